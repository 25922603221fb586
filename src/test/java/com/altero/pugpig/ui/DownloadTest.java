/*
 * Checks a document download and two ways it can fail, through the picker's button and the
 * download notifications. All four download notifications go to record, which reduces each to a
 * "Verb uuid" string in posted, so their order can be checked by index. d1 downloads from its
 * button, with Start posted first, Progress somewhere after it and Succeed last. d2 then fails
 * twice: first with no active network, which fails at once and shows an alert, and then with the
 * stub server stopped, where the failure arrives later.
 */
package com.altero.pugpig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.altero.pugpig.ProgramTest;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import server.StubServer;

/**
 * Tapping a document's button downloads it, with progress and the download notifications; a failed
 * download (network down, or the server gone) is posted and shown.
 */
public class DownloadTest extends ProgramTest {
    /**
     * Holds the posted notifications in the order they arrived, which the assertions read as first
     * and last.
     */
    final ArrayList<String> posted = new ArrayList<>();

    /**
     * The name is stripped of "DocumentDownload", an optional "Did" and "Notification"; a name
     * such as "DocumentDownloadDidStartNotification" would give "Start". The observer is
     * registered by the method's name as a string, so renaming this means changing that string
     * too.
     */
    void record(Notification n) {
        posted.add(n.name().replaceAll("DocumentDownload(Did)?|Notification", "") + " " + ((Document) n.object()).uuid());
    }

    @Test
    public void downloadsWithProgressAndFailsVisibly() {
        for (String name : new String[] {Document.DownloadDidStartNotification, Document.DownloadProgressNotification, Document.DownloadDidSucceedNotification, Document.DownloadDidFailNotification}) {
            // The sender filter is null for every name.
            NotificationCenter.addObserver(this, "record", name, null);
        }
        DocumentPickerViewController screen = Robolectric.buildActivity(DocumentPickerViewController.class).setup().get();
        DocumentGridPicker picker = findView(screen.getWindow().getDecorView(), DocumentGridPicker.class);
        idleUntil(() -> picker.documents() != null && !picker.documents().isEmpty());
        Document monday = DocumentManager.sharedManager().documentWithUuid("d1");
        View item = viewOf(picker, monday);
        assertEquals(Document.StateEmpty, monday.state());

        item.findViewWithTag(4).performClick();
        // The state changes as soon as the button is clicked, before any idling.
        assertEquals(Document.StateDownloading, monday.state());
        idleUntil(() -> monday.state() == Document.StateDownloaded);
        assertEquals("Start d1", posted.get(0));
        assertTrue(posted.contains("Progress d1"));
        assertEquals("Succeed d1", posted.get(posted.size() - 1));
        assertTrue(monday.contentFile().exists());
        assertEquals("Read", ((TextView) item.findViewWithTag(4)).getText().toString());

        // Network down: the download fails at once, is posted and shown.
        Document tuesday = DocumentManager.sharedManager().documentWithUuid("d2");
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so it can be restored before the server case.
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no active network the download fails before this call returns, so nothing has to be
        // waited for.
        tuesday.authoriseAndDownload();
        assertEquals(Document.StateFailed, tuesday.state());
        assertTrue(tuesday.downloadFailed());
        assertEquals("Fail d2", posted.get(posted.size() - 1));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No network connection", shadowOf(alert).getMessage().toString());

        // The server refuses: the failure arrives from the download.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Stopping the stub server makes the download fail from the request itself rather than
        // from the network check.
        StubServer.stop();
        viewOf(picker, tuesday).findViewWithTag(4).performClick();
        idleUntil(() -> tuesday.state() == Document.StateFailed && posted.size() > 0 && posted.get(posted.size() - 1).equals("Fail d2"));
        // The failed download leaves no content file behind.
        assertFalse(tuesday.contentFile().exists());
    }
}
