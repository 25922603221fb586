/*
 * Marks d1 as an automatic download, downloads it and counts AppsFlyer events to see that the
 * plain and automatic versions of start and end are each tracked once. The state kept for d1 is
 * set while the download runs and removed at the end. A repeated success notification is refused
 * and logged. The test then writes a start for d2 as a previous run would have left it, rebuilds
 * the helper and fails d2's download with no network. It expects one plain failure and an empty
 * state file.
 */
package com.altero.pugpig.net.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.altero.pugpig.ProgramTest;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.NotificationCenter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Each download is tracked once: its start, then its end or failure, an automatic one as such too,
 * from the state kept under the caches even across a restart.
 */
public class DownloadTrackingTest extends ProgramTest {
    /**
     * The space after the name makes the prefix match stop at the end of the name, so a longer
     * event name beginning with the same word is not counted.
     */
    static int events(String name) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppsFlyer")) {
            if (item.msg.startsWith("event " + name + " ")) count++;
        }
        return count;
    }

    static Dictionary states() {
        // The file is read again on every call, so each check sees what the helper has written to
        // disk.
        return Dictionary.withContentsOfFile(FileManager.cachesDirectoryPath() + "/KGAnalyticsTrackedDownloads");
    }

    @Test
    public void downloadsAreTrackedOnceAcrossARestart() {
        idleUntil(() -> DocumentManager.sharedManager().isLoaded());
        Document monday = DocumentManager.sharedManager().documentWithUuid("d1");
        KGAnalyticsHelper.sharedInstance().markAutomaticDocumentDownload(monday);
        // Marking the download as automatic stores 128; starting it adds 1, giving 129 at the next
        // check.
        assertEquals(Integer.valueOf(128), states().integerForKey("d1"));
        monday.authoriseAndDownload();
        assertEquals(Integer.valueOf(129), states().integerForKey("d1"));
        idleUntil(() -> monday.state() == Document.StateDownloaded);
        assertEquals(1, events("AutoDownloadStarted"));
        assertEquals(1, events("DownloadStarted"));
        assertEquals(1, events("AutoDownloadCompleted"));
        assertEquals(1, events("DownloadCompleted"));
        // Once both the start and the end have been tracked, d1's entry is removed from the file.
        assertEquals(null, states().objectForKey("d1"));

        // A second success notification for a download that has already ended must add no
        // DownloadCompleted event.
        NotificationCenter.postNotification(Document.DownloadDidSucceedNotification, monday, null);
        assertEquals(1, events("DownloadCompleted"));
        assertTrue(logged("Pugpig", "d1 overtracking a download end"));

        // A start kept by the last run is ended in this one.
        Dictionary kept = new Dictionary();
        // The value 1 has no 128 added, so the failure below is tracked only as a plain
        // DownloadFailed and not as an automatic one.
        kept.setInteger(1, "d2");
        kept.writeToFile(FileManager.cachesDirectoryPath() + "/KGAnalyticsTrackedDownloads");
        // The old helper stops observing, so only the new instance, which reads the kept file,
        // handles the notifications that follow.
        NotificationCenter.removeObserver(KGAnalyticsHelper.sharedInstance());
        KGAnalyticsHelper.createSharedInstanceWithAnalytics(KGAnalyticsManager.sharedInstance());
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, d2's download fails at once, so the counts below are checked
        // without waiting.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        DocumentManager.sharedManager().documentWithUuid("d2").authoriseAndDownload();
        assertEquals(1, events("DownloadFailed"));
        assertEquals(0, events("AutoDownloadFailed"));
        assertEquals(0, states().count());
    }
}
