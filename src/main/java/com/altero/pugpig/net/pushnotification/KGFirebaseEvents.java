package com.altero.pugpig.net.pushnotification;

import com.google.firebase.messaging.RemoteMessage;

/**
 * Firebase messaging events for a push provider.
 */
public interface KGFirebaseEvents {
    /**
     * True when the provider handled the message itself.
     */
    boolean handleOnMessageReceived(RemoteMessage remoteMessage);

    void onTokenRefresh(String token);
}
