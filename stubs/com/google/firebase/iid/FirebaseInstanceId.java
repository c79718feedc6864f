// Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid), which no registry serves
// here. The id is made on this device, once per process, instead of being issued by the service.
package com.google.firebase.iid;

import java.util.UUID;

public final class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    /**
     * A new id on each process start; Firebase keeps one id across launches.
     */
    private final String id = UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public String getId() {
        return id;
    }
}
