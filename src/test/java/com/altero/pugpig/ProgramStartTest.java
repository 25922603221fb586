/*
 * Starts the launcher activity under Robolectric and waits for the shared document manager to load
 * the feed. It then waits for the grid picker to hold four documents and checks the first one's
 * name, that a toolbar is present and that the application reports this activity as its top one.
 * Finally it draws the window's decor view into a bitmap and saves it as a PNG, printing the
 * file's path. It uses ProgramTest.idleUntil to run the main looper while downloads finish, and
 * findView to return the first match in the view tree.
 */
package com.altero.pugpig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.ui.DocumentGridPicker;
import com.altero.pugpig.ui.DocumentPickerViewController;
import com.altero.pugpig.ui.toolbar.PPToolbar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The program's start, as the README's start command runs it: the application class sets
 * everything up and the launcher shows the feed's documents under its toolbar; the first screen is
 * written to target/first-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramStartTest extends ProgramTest {
    @Test
    public void startShowsTheDocumentPicker() throws Exception {
        // setup() takes the activity through create, start, resume and visible, so the window is
        // laid out before it is measured below; the try block closes the controller when the test
        // ends.
        try (ActivityController<DocumentPickerViewController> controller = Robolectric.buildActivity(DocumentPickerViewController.class).setup()) {
            DocumentPickerViewController screen = controller.get();
            // The picker's contents come from the document manager, so the feed has to be loaded
            // before the picker is checked.
            idleUntil(() -> DocumentManager.sharedManager().isLoaded());
            View decor = screen.getWindow().getDecorView();
            DocumentGridPicker picker = findView(decor, DocumentGridPicker.class);
            // documents() may still be null, or shorter than the feed, while the picker fills, so
            // the wait tests for both.
            idleUntil(() -> picker.documents() != null && picker.documents().size() == 4);
            assertEquals("Daily: Wednesday", ((com.altero.pugpig.net.Document) picker.documents().get(0)).name());
            assertNotNull(findView(decor, PPToolbar.class));
            assertTrue(Application.topActivity() == screen);

            // The width and height come from the layout done by setup; a zero size would make
            // createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File out = new File("target", "first-screen.png");
            try (FileOutputStream os = new FileOutputStream(out)) {
                // PNG is lossless, so the quality argument of 100 has no effect; compress returns
                // false if the image could not be written.
                assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, os));
            }
            System.out.println("First screen: " + out.getAbsolutePath());
        }
    }
}
