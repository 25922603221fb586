/*
 * Replaces the Analytics entry of the settings with six backend entries, each broken in its own
 * way except the last one, for Answers. It then runs the application's onCreate again so that
 * analytics are set up from these entries. The log must name each problem, AppsFlyer must stay
 * idle without its key, and a background event must still reach Answers.
 */
package com.altero.pugpig.net.analytics;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.altero.pugpig.ProgramTest;
import com.altero.pugpig.util.Dictionary;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * Backends whose settings are missing or wrong are skipped, or left idle, as their code says, and
 * logged; the others still work.
 */
public class AnalyticsSettingsTest extends ProgramTest {
    @Test
    public void badSettingsAreSkippedAndLogged() throws Exception {
        // The entries are: an unknown class, a setting given as the string "yes", an empty
        // comScore settings object, a Zendesk entry with an empty App Id and no Url, AppsFlyer
        // with no settings, and Answers with no settings.
        String json = "{\"Analytics\": ["
                + "{\"Class\": \"NoSuchAnalytics\"},"
                + "{\"Class\": \"AdobeMobileAnalytics\", \"Settings\": {\"DebugLogging\": \"yes\"}},"
                + "{\"Class\": \"KGComScoreAnalytics\", \"Settings\": {}},"
                + "{\"Class\": \"KGZendesk\", \"Settings\": {\"App Id\": \"\"}},"
                + "{\"Class\": \"KGAppsFlyerAnalytics\"},"
                + "{\"Class\": \"AnswersAnalytics\"}]}";
        ArrayList backends = (ArrayList) Dictionary.withJSON(json).objectForKey("Analytics");
        // The settings must be replaced before onCreate, because onCreate reads them.
        settings().setObject(backends, "Analytics");
        RuntimeEnvironment.getApplication().onCreate();

        assertTrue(logged("Pugpig", "customAnalyticsClass: ERROR: com.altero.pugpig.net.analytics.NoSuchAnalytics"));
        // A Boolean setting given as the string "yes" causes a cast failure, and that failure is
        // logged the same way as the unknown class.
        assertTrue(logged("Pugpig", "customAnalyticsClass: ERROR: class java.lang.String cannot be cast to class java.lang.Boolean"));
        assertTrue(logged("Pugpig", "ComScore: invalid configuration"));
        assertTrue(logged("Pugpig", "ZenDesk integration: App Id missing"));
        assertTrue(logged("Pugpig", "ZenDesk integration: ZenDesk Url missing"));
        assertTrue(logged("Pugpig", "AppsFlyerAnalytics: AppsFlyer key missing"));
        assertTrue(logged("AppsFlyer", "no dev key: not tracking"));

        KGAnalyticsManager.sharedInstance().trackBackgroundEvent("DownloadStarted", new ArrayList<>());
        // AppsFlyer, left without a key, logs no event, while Answers, set up from the same list,
        // receives the event.
        assertFalse(logged("AppsFlyer", "event DownloadStarted"));
        assertTrue(logged("Answers", "CustomEvent{name=DownloadStarted"));
    }
}
