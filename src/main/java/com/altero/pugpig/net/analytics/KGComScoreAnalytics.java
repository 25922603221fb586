/*
 * Starts the comScore SDK with the publisher id from the configuration and maps the enabled flag
 * onto the SDK configuration.
 */
package com.altero.pugpig.net.analytics;

import android.text.TextUtils;

import com.comscore.Analytics;
import com.comscore.PublisherConfiguration;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;

public class KGComScoreAnalytics extends KGAnalyticsContext
{
    public Object init(Dictionary configuration)
    {
        super.init(configuration);

        // If the id is missing or empty, the SDK is never started and only a log line is written.
        String publisherId = configuration.stringForKey("Publisher Id");
        if (TextUtils.isEmpty(publisherId))
        {
            PPLog.Log("ComScore: invalid configuration");
        }
        else
        {
            PublisherConfiguration pb = new PublisherConfiguration.Builder().publisherId(publisherId).build();
            Analytics.getConfiguration().addClient(pb);
            // The client must be added before Analytics.start so that the SDK starts with this
            // publisher.
            Analytics.start(Application.context());

            PPLog.Log("ComScore: enabled");
        }

        return this;
    }

    /**
     * Reads the SDK's global state, not a field of this object.
     */
    public boolean isEnabled() { return Analytics.getConfiguration().isEnabled(); }
    public void setEnabled(boolean enabled)
    {
        // Analytics can only be disabled here, never re-enabled
        if (!enabled) Analytics.getConfiguration().disable();
    }
}
