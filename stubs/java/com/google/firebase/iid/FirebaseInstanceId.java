// Stand-in for Firebase Instance ID (not served in usable form); only the members this app calls.
// The token is made locally (no network) and kept until deleteInstanceId().
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        if (token == null) token = "local-fcm-" + UUID.randomUUID();
        return token;
    }

    public synchronized void deleteInstanceId() {
        token = null;
    }
}
