package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the AppsFlyer attribution SDK, an ad-attribution service whose servers can't be
 * reached here. It keeps its key, debug and tracking flags, and logs (tag AppsFlyer) each event it
 * receives with its values while tracking is on.
 */
public class AppsFlyerLib {
    static final String TAG = "AppsFlyer";
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private String devKey;
    private boolean started;
    private boolean debug;
    private boolean trackingDisabled;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public AppsFlyerLib init(String devKey, Object conversionListener, Context context) {
        this.devKey = devKey;
        return this;
    }

    public void startTracking(Application application) {
        started = devKey != null && !devKey.isEmpty();
        Log.i(TAG, started ? "tracking started for " + application.getPackageName() : "no dev key: not tracking");
    }

    public void setDebugLog(boolean debug) {
        this.debug = debug;
    }

    public void setDeviceTrackingDisabled(boolean disabled) {
        trackingDisabled = disabled;
        Log.i(TAG, "device tracking " + (disabled ? "disabled" : "enabled"));
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        if (started && !trackingDisabled) Log.i(TAG, "event " + eventName + " " + eventValues + (debug ? " (debug)" : ""));
    }
}
