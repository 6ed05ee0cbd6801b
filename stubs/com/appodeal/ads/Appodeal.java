// Stand-in for the Appodeal ad SDK, which is not rebuilt here: only the members MainActivity calls.
// It shows no ad and does nothing else.
package com.appodeal.ads;

import android.app.Activity;

public class Appodeal {
    public static void setBannerViewId(int viewId) {
    }

    public static void initialize(Activity activity, String appKey, int adTypes) {
    }

    public static void show(Activity activity, int adTypes) {
    }

    public static void onResume(Activity activity, int adTypes) {
    }
}
