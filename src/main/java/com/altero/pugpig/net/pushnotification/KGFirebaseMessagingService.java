/*
 * Receives Firebase pushes and token refreshes and first offers them to the app's push provider
 * when that provider implements KGFirebaseEvents. For a message the provider does not take, it
 * reads deepLink, title and body from the data payload. It shows a local notification only for
 * messages without a notification block that carry both a title and a body. It then passes any
 * received deep link to the app service. New tokens are logged and forwarded to the provider.
 */
package com.altero.pugpig.net.pushnotification;

import android.net.Uri;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.util.PPDeepLinkUtils;
import com.altero.pugpig.util.PPLog;

import java.util.Map;

public class KGFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        PPLog.Log("KGFirebaseMessagingService: From: %s", remoteMessage.getFrom());

        // Let the push provider handle the message first

        KGPushProvider pushProvider = ((AppDelegate) Application.delegate()).pushProvider;
        // A true return means the provider consumed the message and nothing below runs.
        // KGFirebasePushNotificationProvider returns false, so with that provider handling always
        // continues.
        if (pushProvider instanceof KGFirebaseEvents && ((KGFirebaseEvents) pushProvider).handleOnMessageReceived(remoteMessage)) {
            return;
        }

        // These stay null when the message has no data payload.
        String deepLink = null;
        String messageTitle = null;
        String messageBody = null;

        // Data message - read deepLink, title and body

        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();
            PPLog.Log("KGFirebaseMessagingService: Message data payload: %s", data);
            deepLink = data.get("deepLink");
            messageTitle = data.get("title");
            messageBody = data.get("body");
        }

        // Notification messages are only logged; otherwise show a notification from the data

        if (remoteMessage.getNotification() != null) {
            PPLog.Log("KGFirebaseMessagingService: Message Notification Body: %s", remoteMessage.getNotification().getBody());
        }
        else if (messageTitle != null && messageBody != null) {
            // Both title and body are required, so a data message with only one of them shows
            // nothing. Tapping the notification uses the clicked form of the deep link.
            PPAppUtils.showNotification(101, messageTitle, messageBody, null, PPDeepLinkUtils.deepLinkClickedUri(deepLink));
        }

        // Handle the deep link, if any

        Uri deepLinkUri = PPDeepLinkUtils.deepLinkReceivedUri(deepLink);
        // The deep link is acted on at receipt, whether or not a notification was shown. When
        // deepLinkReceivedUri gives null, the app service is not started.
        if (deepLinkUri != null) {
            PPAppUtils.startAppService(deepLinkUri);
        }

    }

    @Override
    public void onNewToken(String token) {

        PPLog.Log("KGFirebaseMessagingService: Refreshed token: %s", token);

        KGPushProvider pushProvider = ((AppDelegate) Application.delegate()).pushProvider;
        // Providers that do not implement KGFirebaseEvents get no token updates.
        if (pushProvider instanceof KGFirebaseEvents) {
            ((KGFirebaseEvents) pushProvider).onTokenRefresh(token);
        }
    }
}
