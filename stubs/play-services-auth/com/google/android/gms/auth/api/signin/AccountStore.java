package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Part of the Google Sign-In stand-in (play-services-auth), not a real class of the library: keeps
 * the last signed-in account on the device, in SharedPreferences. save is for the code that reads
 * a sign-in result (GoogleSignIn.getSignedInAccountFromIntent); load serves silent sign-in.
 */
final class AccountStore {

    private static final String PREFS = "com.google.android.gms.signin";
    private static final String KEY_ID = "id";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_DISPLAY_NAME = "displayName";

    private AccountStore() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static synchronized void save(Context context, GoogleSignInAccount account) {
        prefs(context).edit()
                .putString(KEY_ID, account.getId())
                .putString(KEY_EMAIL, account.getEmail())
                .putString(KEY_DISPLAY_NAME, account.getDisplayName())
                .commit();
    }

    /** The last signed-in account, or null when no one is signed in. */
    static synchronized GoogleSignInAccount load(Context context) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            return null;
        }
        return new GoogleSignInAccount(id, prefs.getString(KEY_EMAIL, null),
                prefs.getString(KEY_DISPLAY_NAME, null));
    }

    static synchronized void clear(Context context) {
        prefs(context).edit().clear().commit();
    }
}
