package com.altero.pugpig.net.pushnotification;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;

/**
 * Push provider backed by Firebase Cloud Messaging; starts Firebase itself if needed.
 */
public class KGFirebasePushNotificationProvider implements KGPushProvider {

    @Override
    public Object init(Dictionary pushConfig) {

        PPLog.Log("KGFirebasePushNotificationProvider: Starting up");

        // Make sure Firebase app has been initialised
        startFirebase();

        // Log the instance ID once it is available
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        // Runs after init has returned; only success is listened for, so a failed
                        // lookup logs nothing.
                        String token = instanceIdResult.getId();
                        PPLog.Log("KGFirebasePushNotificationProvider: Token: %s", token);
                    }
                });

        // Subscribe to the 'contentpushes' and 'Android' topics
        FirebaseMessaging.getInstance().subscribeToTopic("contentpushes");
        // Subscription requests are not awaited, and their results are not checked.
        FirebaseMessaging.getInstance().subscribeToTopic("Android");

        return this;
    }

    private void startFirebase() {
        try {
            // Throws IllegalStateException when the default Firebase app has not been initialised,
            // which triggers initialisation below.
            FirebaseApp.getInstance();
        }
        catch (IllegalStateException e) {
            FirebaseApp.initializeApp(Application.context());
        }
    }
}
