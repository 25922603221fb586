/*
 * Runs the document picker, reader and settings screens under Robolectric and checks their
 * PPToolbar. The tap helper clicks an icon by name and returns the next activity the application
 * started, so each assertion sees only what that one tap opened. The steps run in order: icons
 * present or absent, the audio and settings targets, search once it is ready, the reader's home
 * icon, then the settings back icon after the Toolbars setting is rewritten.
 */
package com.altero.pugpig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import com.altero.pugpig.ProgramTest;
import com.altero.pugpig.sounds.AudioPlayerViewController;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.util.Dictionary;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The document picker's toolbar: the icons the settings name, each with its image and label, the
 * ones whose rule hides them left out, and each tap going where the program sends it.
 */
public class ToolbarTest extends ProgramTest {
    /**
     * Returns null if the click started no activity, so the callers' getComponent calls then fail
     * with an exception rather than an assertion message.
     */
    private Intent tap(PPToolbar toolbar, String icon) {
        toolbar.iconWithName(icon).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void iconsShowAndLeadToTheirScreens() {
        DocumentPickerViewController screen = Robolectric.buildActivity(DocumentPickerViewController.class).setup().get();
        PPToolbar toolbar = findView(screen.getWindow().getDecorView(), PPToolbar.class);
        for (String icon : new String[] {"globalsearch", "audio", "settings"}) {
            Button button = (Button) toolbar.iconWithName(icon);
            // Index 1 of getCompoundDrawables is the top drawable, so each icon must draw its
            // image above its label.
            assertNotNull(icon, button.getCompoundDrawables()[1]);
            assertTrue(icon, button.getText().length() > 0);
        }
        // A hidden icon is left out of the toolbar entirely, so looking it up by name gives null.
        assertNull("no account to show", toolbar.iconWithName("account"));
        assertNull("no scrapbook", toolbar.iconWithName("scrapbook"));

        assertEquals(AudioPlayerViewController.class.getName(), tap(toolbar, "audio").getComponent().getClassName());
        assertEquals(SettingsViewController.class.getName(), tap(toolbar, "settings").getComponent().getClassName());
        // Waits until search reports it can run before tapping its icon, so the tap below opens
        // the search screen.
        idleUntil(() -> GlobalSearchViewController.canPerformGlobalSearch());
        // The provider leaves "globalsearch" to the screen, which opens the search.
        assertEquals(GlobalSearchViewController.class.getName(), tap(toolbar, "globalsearch").getComponent().getClassName());

        Intent home = new Intent(RuntimeEnvironment.getApplication(), ReaderViewController.class);
        ReaderViewController reader = Robolectric.buildActivity(ReaderViewController.class, home).setup().get();
        Intent back = tap(findView(reader.getWindow().getDecorView(), PPToolbar.class), "home");
        assertEquals(DocumentPickerViewController.class.getName(), back.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing picker forward and closes the screens above
        // it, rather than stacking a second picker.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // Icon names are matched ignoring case, "back" too.
        ((Dictionary) settings().objectForKey("Toolbars")).setObject(new ArrayList<>(Arrays.asList("BACK")), "SettingsViewController");
        // The screen is built only after the setting is changed, so its toolbar holds just the
        // upper-case BACK icon.
        SettingsViewController settings = Robolectric.buildActivity(SettingsViewController.class).setup().get();
        findView(settings.getWindow().getDecorView(), PPToolbar.class).iconWithName("BACK").performClick();
        // Back closes the current screen instead of starting another one.
        assertTrue(settings.isFinishing());
    }
}
