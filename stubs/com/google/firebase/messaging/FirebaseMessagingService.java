/*
 * Stand-in for Firebase's FirebaseMessagingService, which is not available here: a plain Service
 * whose onMessageReceived the push host (here the test harness) calls with each data message.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** Called for each message delivered to the app; subclasses handle it. */
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
