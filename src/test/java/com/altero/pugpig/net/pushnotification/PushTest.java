/*
 * Waits for the push provider to log its token at start and confirms its topic subscriptions, then
 * delivers intents to the messaging service the way Android would. A data message with a title,
 * body and deep link must post notification 101, whose content intent opens the launcher at that
 * link. The same message must start the app service, which, once run, downloads the linked
 * document and tracks it as an automatic download. Opening the launcher with that intent must
 * start the reader. A notification-only message must log its body and post nothing, and a
 * new-token intent must appear in the provider's log.
 */
package com.altero.pugpig.net.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.altero.pugpig.ProgramTest;
import com.altero.pugpig.app.PPAppService;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.ui.DocumentPickerViewController;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Push messages as Android delivers them to the messaging service: a data message shows
 * notification 101 that opens the program at its deep link, and its deep link downloads the document
 * in the background as an automatic download; a notification message is only logged; a new token
 * reaches the provider, which subscribed to its topics at start.
 */
public class PushTest extends ProgramTest {
    private static void deliver(Intent message) {
        // Each message gets a freshly created service, which handles one start command with flags
        // 0 and start id 1.
        Robolectric.buildService(KGFirebaseMessagingService.class, message).create().startCommand(0, 1);
    }

    @Test
    public void messagesNotificationsDeepLinksAndTokens() {
        // The token is logged once the provider has finished starting, so the subscription lines
        // are already in the log.
        idleUntil(() -> logged("Pugpig", "KGFirebasePushNotificationProvider: Token: "));
        assertTrue(logged("FirebaseMessaging", "subscribed to contentpushes"));
        assertTrue(logged("FirebaseMessaging", "subscribed to Android"));

        deliver(new Intent(FirebaseMessagingService.MessagingEvent).putExtra("from", "sender")
                .putExtra("title", "New edition").putExtra("body", "Tuesday is out").putExtra("deepLink", "pugpig://document/d2"));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getNotification(101);
        assertEquals("New edition", shadowOf(shown).getContentTitle().toString());
        assertEquals("Tuesday is out", shadowOf(shown).getContentText().toString());
        // The saved intent is the one the pending intent was built from; reading it does not fire
        // the intent.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(DocumentPickerViewController.class.getName(), open.getComponent().getClassName());
        assertEquals("pugpig://document/d2", open.getDataString());

        // Robolectric only records started services and does not run them, so the app service
        // started by the data message is run by hand below.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PPAppService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(PPAppService.class, service).create().startCommand(0, 1);
        // d2 may not exist until the feed has loaded, so its presence is checked before its state.
        idleUntil(() -> DocumentManager.sharedManager().documentWithUuid("d2") != null
                && DocumentManager.sharedManager().documentWithUuid("d2").state() == Document.StateDownloaded);
        assertTrue(logged("AppsFlyer", "event AutoDownloadStarted"));

        // Tapping the notification opens the program at the document.
        Robolectric.buildActivity(DocumentPickerViewController.class, open).setup();
        // Opening the launcher with the deep-link intent forwards to the reader, which shows up as
        // the next started activity.
        assertEquals("com.altero.pugpig.ui.ReaderViewController", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // Clearing the notifications first means the check for 101 below proves that the
        // notification message posted nothing.
        notifications.cancelAll();
        // The gcm.notification.body key makes the message a notification message, which is only
        // logged.
        deliver(new Intent(FirebaseMessagingService.MessagingEvent).putExtra("gcm.notification.body", "Only a notification"));
        assertTrue(logged("Pugpig", "Message Notification Body: Only a notification"));
        assertNull(shadowOf(notifications).getNotification(101));

        deliver(new Intent(FirebaseMessagingService.NewToken).putExtra("token", "token-2"));
        assertTrue(logged("Pugpig", "KGFirebasePushNotificationProvider: New token: token-2"));
    }
}
