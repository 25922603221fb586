/*
 * Posts notifications that open DocumentPickerViewController, and starts PPAppService for a link.
 * Both take their context from Application.context(), so Application.start must already have run.
 */
package com.altero.pugpig.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.DocumentPickerViewController;

/**
 * Notifications and the background service of the program.
 */
public class PPAppUtils {
    /**
     * The same id names the channel and is given to the builder on API 26 and later.
     */
    static final String NotificationChannelId = "pugpig";

    /**
     * Tapping the notification opens the program at the link, or at its first screen when there is
     * none.
     */
    public static void showNotification(int id, String title, String body, Bitmap image, Uri link) {
        Context context = Application.context();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; creating an existing channel again leaves it as it is.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(NotificationChannelId, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = new Intent(context, DocumentPickerViewController.class).setData(link);
        // With a link the picker gets ACTION_VIEW and the link as data; without one it opens as
        // from the launcher.
        open.setAction(link != null ? Intent.ACTION_VIEW : Intent.ACTION_MAIN);
        // NEW_TASK is needed when starting from the application context; CLEAR_TOP brings a
        // running picker to the top and closes screens above it.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The notification id doubles as the request code, so notifications with different ids
        // keep separate pending intents.
        PendingIntent tap = PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        android.app.Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new android.app.Notification.Builder(context, NotificationChannelId) : new android.app.Notification.Builder(context);
        builder.setContentTitle(title).setContentText(body).setSmallIcon(R.drawable.download)
                .setLargeIcon(image).setContentIntent(tap).setAutoCancel(true);
        // Posting with an id already shown replaces that notification.
        manager.notify(id, builder.build());
    }

    public static void startAppService(Uri uri) {
        Context context = Application.context();
        context.startService(new Intent(context, PPAppService.class).setData(uri));
    }
}
