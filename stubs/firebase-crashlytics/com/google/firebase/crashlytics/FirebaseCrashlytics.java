package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for Firebase Crashlytics, whose crash-report service cannot be had here: a recorded
 * exception goes to the device log instead of being sent.
 */
public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        if (collectionEnabled) {
            Log.e("FirebaseCrashlytics", "non-fatal exception", throwable);
        }
    }

    /** With collection switched off, recorded exceptions are dropped. */
    private volatile boolean collectionEnabled = true;

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    /** A breadcrumb for the next report: here it goes to the device log. */
    public void log(String message) {
        if (collectionEnabled) {
            Log.i("FirebaseCrashlytics", message);
        }
    }
}
