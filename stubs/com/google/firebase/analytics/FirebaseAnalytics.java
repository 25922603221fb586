package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;

/**
 * Stand-in for Firebase Analytics, whose servers can't be reached here. It keeps the collection
 * flag and user properties, and logs (tag FirebaseAnalytics) each event and screen it receives,
 * with its data, while collection is on.
 */
public class FirebaseAnalytics {
    static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private boolean enabled = true;
    private final HashMap<String, String> userProperties = new HashMap<>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void logEvent(String name, Bundle parameters) {
        if (enabled) Log.i(TAG, "event " + name + " " + parameters + " user " + userProperties);
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        this.enabled = enabled;
        Log.i(TAG, "collection " + (enabled ? "enabled" : "disabled"));
    }

    public void setUserProperty(String name, String value) {
        userProperties.put(name, value);
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        if (enabled) Log.i(TAG, "screen " + screenName + " in " + activity.getClass().getSimpleName());
    }
}
