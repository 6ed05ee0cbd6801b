package com.prinenor.easyphone.dialer;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
