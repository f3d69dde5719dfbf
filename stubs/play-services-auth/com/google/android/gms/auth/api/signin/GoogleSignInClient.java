package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Google Sign-In's GoogleSignInClient (play-services-auth); the Google sign-in service
 * cannot be had here. The sign-in intent is answered by whoever plays the user: it names what is
 * asked (server client id, scopes) and the account comes back in the result intent's extras.
 * Silent sign-in gives the last signed-in account kept on the device (AccountStore); sign-out
 * forgets it.
 */
public class GoogleSignInClient {

    /** Action of the interactive sign-in intent. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    /** Extra of the sign-in intent: the server client id an ID token is asked for (may be absent). */
    public static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";
    /** Extra of the sign-in intent: the requested scope names (String ArrayList). */
    public static final String EXTRA_SCOPES = "scopes";

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(ACTION_SIGN_IN);
        if (options.serverClientId != null) {
            intent.putExtra(EXTRA_SERVER_CLIENT_ID, options.serverClientId);
        }
        intent.putStringArrayListExtra(EXTRA_SCOPES, options.scopeNames());
        return intent;
    }

    /** Succeeds with the last signed-in account, or fails when no one is signed in. */
    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = AccountStore.load(context);
        if (account == null) {
            return Tasks.forException(new Exception("4: SIGN_IN_REQUIRED"));
        }
        return Tasks.forResult(account);
    }

    public Task<Void> signOut() {
        AccountStore.clear(context);
        return Tasks.forResult(null);
    }
}
