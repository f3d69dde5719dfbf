package com.google.android.gms.auth.api.signin;

import android.app.Activity;

/**
 * Stand-in for Google Sign-In's GoogleSignIn entry point (play-services-auth): makes the sign-in
 * client for an activity.
 */
public final class GoogleSignIn {

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        if (activity == null || options == null) {
            throw new NullPointerException("null reference");
        }
        return new GoogleSignInClient(activity, options);
    }
}
