/*
 * Loads the feed, downloads document d1 and sets a page-view screen for it. It then reads each
 * backend's log tag to find the event or screen in the form that backend's SDK receives it. Next
 * it sets custom user properties and checks Urban Airship's tag groups and named user and
 * Zendesk's identity. It then sets properties with no tags and no user id and sees both cleared.
 * Finally it tracks a custom event to check how Firebase names are rewritten. Each check is
 * ProgramTest.logged, a substring match within one tag's lines, so the order of lines does not
 * matter.
 */
package com.altero.pugpig.net.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.altero.pugpig.ProgramTest;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.util.Dictionary;
import com.urbanairship.UAirship;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Every backend the settings name gets the program's events and screens and hands them to its SDK
 * as its code maps them.
 */
public class AnalyticsBackendsTest extends ProgramTest {
    @Test
    public void eachBackendHandsEventsToItsSdk() {
        KGAnalyticsManager analytics = KGAnalyticsManager.sharedInstance();
        idleUntil(() -> DocumentManager.sharedManager().isLoaded());
        Document monday = DocumentManager.sharedManager().documentWithUuid("d1");
        monday.authoriseAndDownload();
        idleUntil(() -> monday.state() == Document.StateDownloaded);
        // The screen path is set after d1 has finished downloading, so the content-view checks
        // below carry d1's edition name in the path.
        analytics.setScreen("/Edition/PageView/Daily: Monday/News: World", monday);

        assertTrue(logged("ADBMobile", "internalaction=Lifecycle"));
        assertTrue(logged("ADBMobile", "action=DownloadStarted"));
        // The edition name arrives percent-encoded in the Adobe hit: "Daily: Monday" becomes
        // Daily%3A%20Monday.
        assertTrue(logged("ADBMobile", "EditionName=Daily%3A%20Monday"));
        // The trailing "&" makes the match stop at the end of the value, so a longer version such
        // as 1.0.1 would not pass.
        assertTrue(logged("ADBMobile", "AppVersion=1.0&"));
        assertTrue(logged("Answers", "CustomEvent{name=DownloadCompleted, Edition=d1}"));
        assertTrue(logged("Answers", "ContentViewEvent{contentId=/Edition/PageView/Daily: Monday/News: World"));
        assertTrue(logged("AppsFlyer", "event DownloadCompleted"));
        assertTrue(logged("AppsFlyer", "event af_content_view"));
        assertTrue(logged("AppsFlyer", "af_content_id=/Edition/PageView/Daily: Monday/News: World"));
        assertTrue(logged("comScore", "for publisher 1000001"));
        assertTrue(logged("FirebaseAnalytics", "event DownloadStarted"));
        assertTrue(logged("FirebaseAnalytics", "KGEditionCost=Free"));
        assertTrue(logged("UAirship", "event DownloadCompleted:d1"));
        assertTrue(logged("Zendesk", "initialised for http://127.0.0.1:18080/support app sample-app client sample-client"));

        // Custom user properties: Urban Airship's tag groups and named user, Zendesk's identity.
        Dictionary user = new Dictionary();
        // The value has padding and a repeated entry. It must come out as the group "interests"
        // holding [news, sport], trimmed and deduplicated in order of first appearance.
        user.setObject(" news, sport ,news", "http://schema.pugpig.com/custom_tags/interests");
        // The user id is given as a one-item list, and its item "user-7" becomes the named user
        // that is checked below.
        user.setObject(new ArrayList<>(Arrays.asList("user-7")), "http://schema.pugpig.com/custom_analytics/UserID");
        user.setObject("Ann", "http://schema.pugpig.com/attribute/name");
        user.setObject("ann@example.com", "http://schema.pugpig.com/attribute/email");
        analytics.setCustomUserProperties(user);
        assertTrue(logged("UAirship", "tag groups {interests=[news, sport]}"));
        assertEquals("user-7", UAirship.I().r().v());
        KGZendesk.authenticateUser();
        assertTrue(logged("Zendesk", "identity AnonymousIdentity(Ann, ann@example.com)"));

        Dictionary noTags = new Dictionary();
        noTags.setObject("Ann", "http://schema.pugpig.com/attribute/name");
        // The log is cleared so that the empty tag-group line found below can only come from the
        // next call.
        ShadowLog.clear();
        // These properties have neither tags nor a user id: the tag groups are logged empty, and
        // the value checked earlier as "user-7" goes back to null.
        analytics.setCustomUserProperties(noTags);
        assertTrue(logged("UAirship", "tag groups {}"));
        assertEquals(null, UAirship.I().r().v());

        // Firebase names: context keys shortened, custom ones prefixed, reserved prefixes avoided.
        analytics.trackCurrentScreenEvent("google_search now", new ArrayList<>(Arrays.asList("first")));
        // A worked case: "google_search now" has its space replaced with an underscore and gets
        // the "pp_" prefix, giving pp_google_search_now, so the name no longer starts with the
        // reserved "google_".
        assertTrue(logged("FirebaseAnalytics", "event pp_google_search_now"));
        assertTrue(logged("FirebaseAnalytics", "KGLabel=first"));
    }
}
