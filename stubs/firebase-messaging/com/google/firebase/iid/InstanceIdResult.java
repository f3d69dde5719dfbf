package com.google.firebase.iid;

/**
 * Stand-in for Firebase's InstanceIdResult (firebase-iid): the registration token of this app
 * instance.
 */
public interface InstanceIdResult {

    String getToken();
}
