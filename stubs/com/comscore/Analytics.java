package com.comscore;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for comScore's Analytics (see Configuration). Starting logs (tag comScore) each
 * publisher it measures for while enabled.
 */
public class Analytics {
    private static final Configuration configuration = new Configuration();

    public static Configuration getConfiguration() {
        return configuration;
    }

    public static void start(Context context) {
        for (PublisherConfiguration client : configuration.clients) {
            if (configuration.isEnabled()) Log.i("comScore", "measuring " + context.getPackageName() + " for publisher " + client.getPublisherId());
        }
    }
}
