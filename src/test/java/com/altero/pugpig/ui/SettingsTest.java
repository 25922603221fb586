package com.altero.pugpig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Switch;

import com.adobe.mobile.Config;
import com.adobe.mobile.MobilePrivacyStatus;
import com.altero.pugpig.ProgramTest;
import com.altero.pugpig.net.analytics.KGAnalytics;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.analytics.KGFirebaseAnalytics;
import com.appsflyer.AppsFlyerLib;
import com.comscore.Analytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The settings screen's one setting: analytics off reaches every backend, and stays off at the next
 * start of the program.
 */
public class SettingsTest extends ProgramTest {
    private void assertAllDisabled() {
        idleUntil(() -> Config.getPrivacyStatus() == MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT);
        assertTrue(AppsFlyerLib.getInstance().isTrackingDisabled());
        assertFalse(FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).isEnabled());
        assertFalse(Analytics.getConfiguration().isEnabled());
        for (KGAnalytics backend : KGAnalyticsManager.sharedInstance().backends()) {
            // The Adobe and Firebase backends switch their SDK (checked above) instead of their own flag.
            String name = backend.getClass().getSimpleName();
            if (!name.contains("Adobe") && !(backend instanceof KGFirebaseAnalytics)) assertFalse(name, backend.isEnabled());
        }
    }

    @Test
    public void analyticsOffReachesEveryBackendAndLasts() {
        assertEquals(9, KGAnalyticsManager.sharedInstance().backends().size());
        SettingsViewController screen = Robolectric.buildActivity(SettingsViewController.class).setup().get();
        Switch analytics = findView(screen.getWindow().getDecorView(), Switch.class);
        assertTrue(analytics.isChecked());
        analytics.performClick();
        assertAllDisabled();

        // The next start finds the SDKs on again and turns them off from the kept setting.
        FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).b(true);
        AppsFlyerLib.getInstance().setDeviceTrackingDisabled(false);
        Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN);
        RuntimeEnvironment.getApplication().onCreate();
        assertAllDisabled();
        Switch again = findView(Robolectric.buildActivity(SettingsViewController.class).setup().get().getWindow().getDecorView(), Switch.class);
        assertFalse(again.isChecked());
    }
}
