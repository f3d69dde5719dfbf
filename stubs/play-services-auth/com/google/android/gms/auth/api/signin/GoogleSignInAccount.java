package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google Sign-In's GoogleSignInAccount (play-services-auth): the signed-in user's
 * account id, email and display name, as given by whoever answered the sign-in.
 */
public class GoogleSignInAccount {

    private final String id;
    private final String email;
    private final String displayName;

    GoogleSignInAccount(String id, String email, String displayName) {
        this.id = id;
        this.email = email;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }
}
