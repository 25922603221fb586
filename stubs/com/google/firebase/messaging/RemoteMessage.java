package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a Firebase push message, read from the extras of the intent that delivers it:
 * "from", the notification part under "gcm.notification.*", every other key as data.
 */
public class RemoteMessage {
    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }

    private final String from;
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle extras) {
        from = extras.getString("from");
        for (String key : extras.keySet()) {
            if (!key.equals("from") && !key.startsWith("gcm.") && extras.get(key) instanceof String) data.put(key, extras.getString(key));
        }
        String title = extras.getString("gcm.notification.title");
        String body = extras.getString("gcm.notification.body");
        notification = title != null || body != null ? new Notification(body) : null;
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }
}
