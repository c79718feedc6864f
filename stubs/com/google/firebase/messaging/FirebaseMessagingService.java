// Stand-in for Firebase Cloud Messaging's service (com.google.firebase:firebase-messaging), which
// no registry serves here. There is no push service: nothing delivers messages or tokens to it.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
