package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase's messaging service. Android delivers a push as an intent started at the
 * service: action com.google.firebase.MESSAGING_EVENT with the message in its extras becomes
 * onMessageReceived; com.google.firebase.messaging.NEW_TOKEN with a "token" extra becomes onNewToken.
 */
public class FirebaseMessagingService extends Service {
    public static final String MessagingEvent = "com.google.firebase.MESSAGING_EVENT";
    public static final String NewToken = "com.google.firebase.messaging.NEW_TOKEN";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && MessagingEvent.equals(intent.getAction()) && intent.getExtras() != null) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        } else if (intent != null && NewToken.equals(intent.getAction())) {
            onNewToken(intent.getStringExtra("token"));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }
}
