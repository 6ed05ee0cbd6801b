// Stand-in for the Google Mobile Ads interstitial, which is not rebuilt here: MainActivity only
// names it as a field's type. It shows no ad.
package com.google.android.gms.ads;

public class InterstitialAd {
}
