/*
 * Two feeds stored under "Endpoints" send the document picker to the feed picker, and it does so
 * again when it resumes without a choice. The feed picker lists both feeds in its table. Tapping
 * the second starts the document picker and loads that feed's documents into the shared
 * DocumentManager. After that, a new document picker starts no other activity.
 */
package com.altero.pugpig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.altero.pugpig.ProgramTest;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.util.Dictionary;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

/**
 * With several feeds in the settings and none chosen, the feed picker comes first, each time, and lists them;
 * tapping one makes it the active feed, and its documents load into the document picker.
 */
public class FeedPickerTest extends ProgramTest {
    /**
     * setObject takes the value first and the key second, here and on the settings.
     */
    static Dictionary feed(String name, String url) {
        Dictionary feed = new Dictionary();
        feed.setObject(name, "Name");
        feed.setObject(url, "URL");
        return feed;
    }

    @Test
    public void choosingAFeedLoadsItsDocuments() {
        ArrayList<Dictionary> feeds = new ArrayList<>();
        feeds.add(feed("The Daily", "http://127.0.0.1:18080/daily/feed.xml"));
        feeds.add(feed("The Weekly", "http://127.0.0.1:18080/weekly/feed.xml"));
        // Stored before any activity is built, so the first picker sees several feeds at setup.
        settings().setObject(feeds, "Endpoints");

        ActivityController<DocumentPickerViewController> first = Robolectric.buildActivity(DocumentPickerViewController.class).setup();
        // Reading the next started activity consumes it, so the check after resume sees only the
        // start that resume caused.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FeedPickerViewController.class.getName(), next.getComponent().getClassName());
        // Backing out of it without a choice asks again.
        first.pause().resume();
        assertEquals(FeedPickerViewController.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // Built from the recorded intent, so it gets whatever the document picker put in it.
        FeedPickerViewController picker = Robolectric.buildActivity(FeedPickerViewController.class, next).setup().get();
        ArrayList<View> intro = new ArrayList<>();
        picker.getWindow().getDecorView().findViewsWithText(intro, "Choose the edition you want to read.", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(((TextView) intro.get(0)).getMaxLines() > 0);
        TableView table = picker.findViewById(com.altero.pugpig.products.lib.R.id.feedPickerTableView);
        // The rows arrive after loading, so the count is waited for.
        idleUntil(() -> table.getChildCount() == 2);
        assertEquals("The Weekly", findView(table.getChildAt(1), TextView.class).getText().toString());

        // Position 1 (id 1) is the second feed, "The Weekly".
        table.performItemClick(table.getChildAt(1), 1, 1);
        assertEquals(DocumentPickerViewController.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // "w1" belongs to the weekly feed, so also waiting for it means the documents checked
        // below are that feed's and not the first one's.
        idleUntil(() -> DocumentManager.sharedManager().isLoaded() && DocumentManager.sharedManager().documentWithUuid("w1") != null);
        ArrayList<Document> documents = DocumentManager.sharedManager().documents();
        assertEquals(2, documents.size());
        assertEquals("Weekly: Issue 2", documents.get(0).name());

        // The choice lasts: the next document picker goes straight to that feed.
        Robolectric.buildActivity(DocumentPickerViewController.class).setup();
        // Null means setting up this picker started no activity.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
