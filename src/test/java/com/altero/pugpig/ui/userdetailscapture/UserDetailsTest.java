/*
 * Puts a UserDetails block in the settings, opens the picker and follows the details screen it
 * requests at start. openFromStart builds that screen from the picker's own intent and keeps its
 * controller in details, so the result can later be handed back to the picker. One test covers
 * field building, validation errors, a failing save, a successful save with its side effects and
 * the picker's state afterwards; the other covers skipping.
 */
package com.altero.pugpig.ui.userdetailscapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altero.pugpig.ProgramTest;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.DocumentPickerViewController;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.UserDefaults;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * User details asked for by the settings: shown at start until submitted or skipped, each field
 * built from its spec and checked by its type, saved through the push provider.
 */
public class UserDetailsTest extends ProgramTest {
    /**
     * Set by openFromStart; the first test reads its intent to return the result to the picker.
     */
    private ActivityController<UserDetailsViewController> details;

    /**
     * Fails unless the picker's next request for a result targets the details screen, then sets up
     * that screen from the same intent.
     */
    private UserDetailsViewController openFromStart(ActivityController<DocumentPickerViewController> picker) {
        ShadowActivity.IntentForResult request = shadowOf(picker.get()).getNextStartedActivityForResult();
        assertEquals(UserDetailsViewController.class.getName(), request.intent.getComponent().getClassName());
        details = Robolectric.buildActivity(UserDetailsViewController.class, request.intent).setup();
        return details.get();
    }

    /**
     * Every submit in these tests goes through the real button, so its click handler runs
     * validation and saving.
     */
    private static void submit(UserDetailsViewController screen) {
        screen.findViewById(R.id.userdetails_submitbutton).performClick();
    }

    @Test
    public void fieldsValidationSavingAndSkipping() {
        Dictionary asked = new Dictionary();
        // Six specs: three well-formed text-like ones, a checkbox, one with an extra part and one
        // with an empty label.
        asked.setObject(new ArrayList<>(Arrays.asList("email:email:Email", "password:pw:Password",
                "phone:tel:Phone", "checkbox:news:News", "text:a:b:c", "text:name:")), "Fields");
        asked.setObject(true, "Allow Skip");
        settings().setObject(asked, "UserDetails");

        ActivityController<DocumentPickerViewController> picker = Robolectric.buildActivity(DocumentPickerViewController.class).setup();
        UserDetailsViewController screen = openFromStart(picker);
        LinearLayout fields = screen.findViewById(R.id.userdetails_fields);
        // Only well-formed text-like specs make fields; each is followed by its error label.
        assertEquals(6, fields.getChildCount());
        // With each input followed by its error label, the six children are three fields: email,
        // password and phone at 0, 2 and 4. The checkbox, the four-part spec and the empty-label
        // name spec made none.
        EditText email = (EditText) fields.getChildAt(0);
        EditText password = (EditText) fields.getChildAt(2);
        EditText phone = (EditText) fields.getChildAt(4);
        assertEquals(InputType.TYPE_CLASS_PHONE, phone.getInputType());
        assertEquals("Email", email.getHint().toString());

        // A bad email writes its message into label 1. The empty password's label 3 shows as well,
        // while the empty phone's label 5 stays hidden, so an empty phone passes here and an empty
        // password does not.
        email.setText("not an email");
        submit(screen);
        assertEquals("Please enter a valid email address.", ((TextView) fields.getChildAt(1)).getText().toString());
        assertEquals(View.VISIBLE, fields.getChildAt(3).getVisibility());
        assertEquals(View.INVISIBLE, fields.getChildAt(5).getVisibility());
        assertFalse(screen.isFinishing());

        // A failing save offers retry.
        File saved = new File(screen.getFilesDir(), "userdata.json");
        // A directory at the save path makes writing the file fail, which is how this step forces
        // a failed save.
        assertTrue(saved.mkdirs());
        email.setText("ann@example.com");
        password.setText("secret");
        submit(screen);
        assertEquals("Sorry", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(screen.isFinishing());

        // With the directory gone, the same submit saves and closes the screen.
        assertTrue(saved.delete());
        submit(screen);
        assertTrue(screen.isFinishing());
        // The email is saved under its schema attribute key and is also copied to the
        // pp_zendesk_email default.
        assertEquals("ann@example.com", Dictionary.withContentsOfFile(saved.getPath()).stringForKey("http://schema.pugpig.com/attribute/email"));
        assertEquals("ann@example.com", new UserDefaults().stringForKey("pp_zendesk_email"));
        assertTrue(logged("AppsFlyer", "event UserDataCapture "));
        // The test hands the screen's result to the picker itself; only after that does the
        // delegate stop asking for user details.
        shadowOf(picker.get()).receiveResult(details.getIntent(), shadowOf(screen).getResultCode(), null);
        assertFalse(((AppDelegate) Application.delegate()).needsUserDetails());
    }

    @Test
    public void skippingIsTrackedAndCloses() {
        Dictionary asked = new Dictionary();
        asked.setObject(new ArrayList<>(Arrays.asList("text:name:Name")), "Fields");
        asked.setObject(true, "Allow Skip");
        settings().setObject(asked, "UserDetails");
        UserDetailsViewController screen = openFromStart(Robolectric.buildActivity(DocumentPickerViewController.class).setup());
        View skip = screen.findViewById(R.id.userdetails_skipbutton);
        assertEquals(View.VISIBLE, skip.getVisibility());
        skip.performClick();
        assertTrue(screen.isFinishing());
        // Skipping still ends with RESULT_OK, the same code a submit returns, and it logs its own
        // skip event.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(logged("AppsFlyer", "event UserDataCaptureSkipped "));
    }
}
