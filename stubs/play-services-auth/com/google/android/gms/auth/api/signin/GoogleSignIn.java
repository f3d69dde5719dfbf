package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Google Sign-In's GoogleSignIn entry point (play-services-auth): makes the sign-in
 * client for an activity, and reads the account that whoever answered the sign-in intent put into
 * the result intent (extras EXTRA_ACCOUNT_ID, EXTRA_EMAIL, EXTRA_DISPLAY_NAME).
 */
public final class GoogleSignIn {

    /** Result-intent extra: the signed-in account's id (required for a successful sign-in). */
    public static final String EXTRA_ACCOUNT_ID = "accountId";
    /** Result-intent extra: the account's e-mail address. */
    public static final String EXTRA_EMAIL = "email";
    /** Result-intent extra: the account's display name. */
    public static final String EXTRA_DISPLAY_NAME = "displayName";

    /** Application context of the last client made; the sign-in result is kept there. */
    private static volatile Context appContext;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        if (activity == null || options == null) {
            throw new NullPointerException("null reference");
        }
        appContext = activity.getApplicationContext() != null ? activity.getApplicationContext() : activity;
        return new GoogleSignInClient(activity, options);
    }

    /**
     * The account in a sign-in result intent. It is kept on the device (AccountStore) so that a
     * later silent sign-in finds it. Fails when the intent carries no account id, i.e. when the
     * sign-in was cancelled or failed.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT_ID);
        if (id == null || id.isEmpty()) {
            return Tasks.forException(new Exception("12501: SIGN_IN_CANCELLED"));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(id, data.getStringExtra(EXTRA_EMAIL),
                data.getStringExtra(EXTRA_DISPLAY_NAME));
        Context context = appContext;
        if (context != null) {
            AccountStore.save(context, account);
        }
        return Tasks.forResult(account);
    }
}
