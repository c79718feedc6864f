// Stand-in for Firebase Cloud Messaging's message (com.google.firebase:firebase-messaging), which
// no registry serves here. It carries the string entries of the bundle it is made from.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle bundle) {
        // Reserved keys stay in data here; FCM leaves them out.
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String) {
                data.put(key, (String) value);
            }
        }
    }

    public Map<String, String> getData() {
        return data;
    }
}
