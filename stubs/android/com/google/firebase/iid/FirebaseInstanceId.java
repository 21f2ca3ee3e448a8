// Stand-in for Firebase's FirebaseInstanceId, because Google's instance ID service is not served
// here. getToken() answers a token generated on first use and kept for the life of the process (a
// random UUID), so the app's token flow (token refresh -> applyFirebaseToken -> POST /devices) has
// a non-empty token to send. A new process gets a new token, as a reinstalled app would.
package com.google.firebase.iid;

import java.util.UUID;

public final class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private String token;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
