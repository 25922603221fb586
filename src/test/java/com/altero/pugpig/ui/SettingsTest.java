/*
 * sending() fires a download-end event and returns the log tags of the backends that logged
 * "DownloadCompleted". The test compares that set with all five backends before the settings
 * switch is turned off, after it is off, after the application's onCreate runs again, and after
 * the switch is back on. Each time the switch comes from a newly built SettingsViewController, so
 * its checked state shows what the screen reads at setup.
 */
package com.altero.pugpig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Switch;

import com.altero.pugpig.ProgramTest;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

/**
 * The settings screen's one setting: with analytics off no backend sends an event, also at the next
 * start of the program; turned on, they send again.
 */
public class SettingsTest extends ProgramTest {
    /**
     * These are the log tags the backends write under, compared by Set equality so order plays no
     * part.
     */
    static final Set<String> Backends = new TreeSet<>(Arrays.asList("ADBMobile", "Answers", "AppsFlyer", "FirebaseAnalytics", "UAirship"));

    /**
     * The backends that send an event the program tracks now.
     */
    private static Set<String> sending() {
        // Clearing the log first means only this event's lines count.
        ShadowLog.clear();
        idleUntil(() -> DocumentManager.sharedManager().isLoaded());
        KGAnalyticsManager.sharedInstance().trackDownloadEnd(DocumentManager.sharedManager().documentWithUuid("d1"));
        // Idling for 500 ms of wall-clock time catches backends that log some time after the call.
        long end = System.currentTimeMillis() + 500;
        idleUntil(() -> System.currentTimeMillis() > end);
        Set<String> tags = new TreeSet<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // A backend counts only if a line under its tag mentions the event.
            if (Backends.contains(item.tag) && item.msg.contains("DownloadCompleted")) tags.add(item.tag);
        }
        return tags;
    }

    private static Switch analyticsSwitch() {
        SettingsViewController screen = Robolectric.buildActivity(SettingsViewController.class).setup().get();
        return findView(screen.getWindow().getDecorView(), Switch.class);
    }

    @Test
    public void analyticsOffReachesEveryBackendAndLasts() {
        assertEquals(Backends, sending());
        Switch analytics = analyticsSwitch();
        assertTrue(analytics.isChecked());
        analytics.performClick();
        assertFalse(KGAnalyticsManager.sharedInstance().isEnabled());
        assertEquals(new TreeSet<>(), sending());

        // Running the application's onCreate again repeats start-up, and analytics must stay off
        // through it.
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(new TreeSet<>(), sending());
        Switch again = analyticsSwitch();
        // A new settings screen shows the switch still off after start-up.
        assertFalse(again.isChecked());
        again.performClick();
        assertEquals(Backends, sending());
    }
}
