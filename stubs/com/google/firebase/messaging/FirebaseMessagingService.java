/*
 * Stand-in for Firebase's push-receiving service (com.google.firebase.messaging.
 * FirebaseMessagingService): an android.app.Service the app extends. Messages reach it by a
 * call to onMessageReceived (from a run or test); it cannot be bound.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public FirebaseMessagingService() {
    }

    /** Called for each message; does nothing unless overridden. */
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
