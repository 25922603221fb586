/*
 * Starts d3's download, then opens the reader from the document's cover while it is still
 * downloading. Once the download is done it checks the page count, the first page's URL and the
 * edition-open and page-view log lines. A right-to-left swipe then turns to the second page. After
 * the reader is paused, setting the page logs no further page view. Last, the log is cleared and
 * d1 is downloaded to check that its event carries no page name. Analytics are read from ShadowLog
 * by tag, so each check depends on what has been logged before it.
 */
package com.altero.pugpig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.altero.pugpig.ProgramTest;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Tapping a document opens the reader on its first page, once it has arrived; a swipe turns the
 * page, and each page shown while the reader shows is tracked.
 */
public class ReaderTest extends ProgramTest {
    @Test
    public void opensDownloadedDocumentAndTracksPages() {
        DocumentPickerViewController screen = Robolectric.buildActivity(DocumentPickerViewController.class).setup().get();
        DocumentGridPicker picker = findView(screen.getWindow().getDecorView(), DocumentGridPicker.class);
        idleUntil(() -> picker.documents() != null && !picker.documents().isEmpty());
        Document wednesday = DocumentManager.sharedManager().documentWithUuid("d3");
        // The download is not waited for here, so the reader opens on a document that is still
        // arriving.
        wednesday.authoriseAndDownload();

        // Still downloading, it opens from its cover and takes its pages as they arrive.
        viewOf(picker, wednesday).findViewWithTag(1).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ReaderViewController.class.getName(), open.getComponent().getClassName());
        // The reader is built from the recorded intent, since started activities are only
        // recorded.
        ActivityController<ReaderViewController> controller = Robolectric.buildActivity(ReaderViewController.class, open).setup();
        PagedDocControl pages = findView(controller.get().getWindow().getDecorView(), PagedDocControl.class);
        idleUntil(() -> wednesday.state() == Document.StateDownloaded);
        // After the download, d3 has two pages and the reader is on the first.
        assertEquals(2, pages.dataSource().numberOfPages());
        assertEquals(0, pages.pageNumber());
        assertTrue(shadowOf(findView(pages, WebView.class)).getLastLoadedUrl().endsWith("/documents/d3/p1.html"));
        assertTrue(logged("UAirship", "EditionOpened:d3"));
        assertTrue(logged("FirebaseAnalytics", "screen /Edition/PageView/Daily: Wednesday/News: World"));

        long now = SystemClock.uptimeMillis();
        // The finger goes down at x 300, moves to 200 and lifts at 20, a 280 px drag to the left
        // within 20 ms that turns forward one page.
        pages.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 200, 0));
        pages.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 200, 200, 0));
        pages.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 20, 200, 0));
        assertEquals(1, pages.pageNumber());
        assertTrue(logged("FirebaseAnalytics", "screen /Edition/PageView/Daily: Wednesday/Culture: Books"));

        // Once the reader no longer shows, page changes are not tracked.
        controller.pause();
        pages.setPageNumber(0);
        int screens = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            if (item.msg.contains("/Edition/PageView/")) screens++;
        }
        assertEquals(2, screens);

        // Another edition's events carry none of this one's page.
        ShadowLog.clear();
        DocumentManager.sharedManager().documentWithUuid("d1").authoriseAndDownload();
        assertTrue(logged("FirebaseAnalytics", "event DownloadStarted"));
        assertFalse(logged("FirebaseAnalytics", "KGPageName"));
    }
}
