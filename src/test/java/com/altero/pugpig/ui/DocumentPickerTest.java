package com.altero.pugpig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import com.altero.pugpig.ProgramTest;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;

/**
 * The document picker: a spinner until documents arrive, the blank message for none, and the
 * newest document as the hero with the rest in the grid below it, with names, buttons and covers.
 */
public class DocumentPickerTest extends ProgramTest {
    @Test
    public void spinnerMessageHeroAndGrid() throws Exception {
        idleUntil(() -> DocumentManager.sharedManager().isLoaded());
        Field cover = Document.class.getDeclaredField("coverURL");
        cover.setAccessible(true);
        cover.set(DocumentManager.sharedManager().documentWithUuid("d2"), new URL("http://127.0.0.1:18080/daily/covers/missing.png"));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        DocumentGridPicker picker = new DocumentGridPicker(RuntimeEnvironment.getApplication());
        picker.setShouldShowDocumentName(true);
        picker.setShouldShowDownloadButton(true);
        picker.setBlankErrorMessage("Nothing yet");
        parent.addView(picker);
        parent.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 1000, 1500);

        picker.setDocuments(null);
        assertTrue(picker.noDocsView() instanceof ActivityIndicatorView);
        picker.setDocuments(new ArrayList());
        Label message = findView(picker.noDocsView(), Label.class);
        assertEquals("Nothing yet", message.getText().toString());

        picker.setDocuments(DocumentManager.sharedManager().documents());
        assertEquals(null, picker.noDocsView());
        // Hero: two thirds of the smaller side. Grid: 3 across, (1000 / 3) - 40 = 293 wide, from
        // the margin (1000 - 333 * 3 + 40) / 2 = 20.5, one spacing below the hero.
        assertEquals(666.7f, picker.heroIssueSize(), 0.1f);
        assertEquals(293f, picker.itemWidth(), 0.01f);
        View hero = viewOf(picker, picker.documents().get(0));
        assertEquals(0, hero.getTop());
        assertEquals(1000, hero.getWidth());
        View first = viewOf(picker, picker.documents().get(1));
        View third = viewOf(picker, picker.documents().get(3));
        assertEquals(20.5f, first.getLeft(), 0.5f);
        assertEquals(666.7f + 40, first.getTop(), 0.5f);
        assertEquals(20.5f + 2 * 333, third.getLeft(), 0.5f);
        Label name = (Label) first.findViewWithTag(3);
        assertEquals(View.VISIBLE, name.getVisibility());
        assertEquals("Daily: Tuesday", name.getText().toString());
        assertEquals(View.VISIBLE, first.findViewWithTag(4).getVisibility());
        // Its cover is missing on the server: the spinner goes once that is known.
        idleUntil(() -> first.findViewWithTag(6).getVisibility() == View.GONE);

        picker.setShouldShowDownloadButton(false);
        assertEquals(View.GONE, first.findViewWithTag(4).getVisibility());
    }
}
