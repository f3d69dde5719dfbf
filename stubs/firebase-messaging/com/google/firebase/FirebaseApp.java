package com.google.firebase;

/**
 * Stand-in for Firebase's FirebaseApp (firebase-common): the default app, which here carries no
 * project configuration since no Firebase project can be reached.
 */
public class FirebaseApp {

    private static final FirebaseApp DEFAULT = new FirebaseApp();

    public static FirebaseApp getInstance() {
        return DEFAULT;
    }
}
