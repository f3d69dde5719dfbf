package com.google.firebase.iid;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase's FirebaseInstanceId (firebase-iid), whose token service cannot be reached:
 * the registration token is made on the device, from random bytes, once per app and process, and
 * the same token is given on every later request.
 */
public class FirebaseInstanceId {

    private static final Map<FirebaseApp, FirebaseInstanceId> INSTANCES = new HashMap<>();

    private String token;

    public static synchronized FirebaseInstanceId getInstance(FirebaseApp app) {
        FirebaseInstanceId instance = INSTANCES.get(app);
        if (instance == null) {
            instance = new FirebaseInstanceId();
            INSTANCES.put(app, instance);
        }
        return instance;
    }

    public synchronized Task<InstanceIdResult> getInstanceId() {
        if (token == null) {
            byte[] id = new byte[8];
            byte[] secret = new byte[105];
            SecureRandom random = new SecureRandom();
            random.nextBytes(id);
            random.nextBytes(secret);
            int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
            token = Base64.encodeToString(id, flags) + ":" + Base64.encodeToString(secret, flags);
        }
        final String current = token;
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getToken() {
                return current;
            }
        });
    }
}
