package com.altero.pugpig.net.pushnotification;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.userdata.PPUserData;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.RunnableWith;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.IOException;

/**
 * Push provider backed by Firebase Cloud Messaging; starts Firebase itself if needed.
 */
public class KGFirebasePushNotificationProvider implements KGPushProvider, KGFirebaseEvents, PPUserData {

    @Override
    public Object init(Dictionary pushConfig) {

        PPLog.Log("KGFirebasePushNotificationProvider: Starting up");

        // Hand the details the user gave before to the analytics again
        Dictionary userData = Dictionary.withContentsOfFile(userDataPath());
        if (userData != null) {
            KGAnalyticsManager.sharedInstance().setCustomUserProperties(userData);
        }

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

    /**
     * Messages are left to the messaging service.
     */
    @Override
    public boolean handleOnMessageReceived(RemoteMessage remoteMessage) {
        return false;
    }

    @Override
    public void onTokenRefresh(String token) {
        PPLog.Log("KGFirebasePushNotificationProvider: New token: %s", token);
    }

    /**
     * Keeps the details in the app's files and gives them to the analytics as custom user
     * properties, each named as a Pugpig attribute ("email" becomes
     * http://schema.pugpig.com/attribute/email).
     */
    @Override
    public void saveUserData(Dictionary userData, RunnableWith<Exception> completion) {
        Dictionary attributes = new Dictionary();
        for (String key : userData.allKeys()) {
            attributes.setObject(userData.objectForKey(key), key.contains("://") ? key : "http://schema.pugpig.com/attribute/" + key);
        }
        if (!attributes.writeToFile(userDataPath())) {
            completion.run(new IOException("Cannot save the user details"));
            return;
        }
        KGAnalyticsManager.sharedInstance().setCustomUserProperties(attributes);
        completion.run(null);
    }

    static String userDataPath() {
        return new File(Application.context().getFilesDir(), "userdata.json").getPath();
    }
}
