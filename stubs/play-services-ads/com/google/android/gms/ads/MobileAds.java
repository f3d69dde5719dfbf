package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Google Mobile Ads' MobileAds (play-services-ads), whose ad service is not rebuilt
 * here: initialize checks its arguments and records, once per process, that the SDK was set up
 * for the given app id. No ad server is contacted.
 */
public class MobileAds {

    private static final Object lock = new Object();
    private static String appId;

    public static void initialize(Context context, String applicationCode) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null.");
        }
        synchronized (lock) {
            if (appId != null) {
                return;
            }
            appId = applicationCode;
        }
        Log.i("MobileAds", "initialized for " + applicationCode + " (stand-in: no ad service)");
    }
}
