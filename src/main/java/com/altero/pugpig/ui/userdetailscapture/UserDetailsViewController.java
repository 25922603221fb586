/*
 * Shows a form that collects user details and saves them through the push provider when that
 * provider implements PPUserData. viewDidLoad reads the "Fields" specs and the "Allow Skip" flag
 * from config, styles the header, text and buttons, and then builds one EditText plus one error
 * label per accepted "type:key:hint" spec. Because of this, the fields container holds field/label
 * pairs: validation and data collection step through it two children at a time and use each
 * field's tag to find its spec again. Submit validates every field, gathers the values into a
 * Dictionary and saves them asynchronously. The save callback either dismisses the screen or shows
 * an error dialog, and skip records analytics before dismissing.
 */
package com.altero.pugpig.ui.userdetailscapture;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.pushnotification.KGPushProvider;
import com.altero.pugpig.net.userdata.PPUserData;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PPWindowUtils;
import com.altero.pugpig.util.RunnableWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The layout resource R.layout.userdetails is handed to the base controller, which inflates it;
 * the view IDs used below come from that layout.
 */
public class UserDetailsViewController extends AppCompatViewController {
    public UserDetailsViewController() {
        super(R.layout.userdetails);
    }

    /**
     * Each field view's tag holds its index in this list, so the list must not change after the
     * fields are built or the tags would point at the wrong specs.
     */
    private ArrayList<String> fieldSpecs = new ArrayList<>();
    /**
     * Read from "Allow Skip"; it sets whether the skip button is visible, and the error dialog
     * adds its own skip button only when this is false.
     */
    private boolean canSkip;

    private void buildUserDetailsFields(LinearLayout fieldsView) {
        // count tracks the position in fieldSpecs and advances even for rejected specs, so tags
        // stay aligned; with specs [bad, "email:e:Email"], the email field gets tag 1.
        int count = 0;
        // 8 units scaled to display density, used as bottom padding so consecutive fields are
        // spaced apart.
        final int gap = (int)(PPTheme.currentTheme().scaleToDisplayDensity(8.0f));
        for (String spec : fieldSpecs) {
            View field = fieldFromFieldSpec(spec);
            if (field != null) {
                field.setTag(count);
                field.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                fieldsView.addView(field);

                TextView errorLabel = PPTheme.currentTheme().labelWithName("UserDetails.Fields", 12.0f, PPTheme.currentTheme().colorForKey("UserDetails.Fields.BackgroundColor"));
                errorLabel.setTextColor(PPTheme.currentTheme().colorForKey("UserDetails.Fields.TextErrorColor"));
                errorLabel.setLines(1);
                // INVISIBLE rather than GONE keeps the label's line reserved, so showing an error
                // later does not shift the layout.
                errorLabel.setVisibility(View.INVISIBLE);
                errorLabel.setPadding(0, 0, 0, gap);

                // Adding the label right after its field puts fields at even child indexes and
                // labels at the next odd index, which the validation loop relies on.
                fieldsView.addView(errorLabel);
            }
            count++;
        }
    }

    private View fieldFromFieldSpec(String fieldSpec) {
        // split drops trailing empty parts and splits on every colon, so "text:name:" gives 2
        // parts and a hint containing ":" gives more than 3; both are rejected.
        String[] fieldDetails = fieldSpec.split(":");

        if (fieldDetails.length != 3)
            return null;

        String type = fieldDetails[0].toLowerCase(Locale.getDefault());
        String hint = fieldDetails[2];

        View field = null;

        // The five text-like types all become a single-line EditText; "text" has no case in the
        // switch below and keeps the default input type.
        if (Arrays.asList("text", "email", "password", "number", "phone").contains(type)) {
            EditText editor = new EditText(getContext());
            PPTheme.styleEditText(editor, "UserDetails.Fields.", 0, 12.0f, -1);
            editor.setSingleLine();
            editor.setHint(hint);

            switch (type) {
            case "email":
                editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;

            case "password":
                editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                break;

            case "number":
                editor.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;

            case "phone":
                editor.setInputType(InputType.TYPE_CLASS_PHONE);
                break;
            }

            field = editor;

        } else

        if (type.equals("checkbox")) {
            // TODO: support checkboxes
        }

        // Any other type leaves field null, so buildUserDetailsFields adds neither a field nor an
        // error label for it.
        return field;
    }

    private Dictionary dictionaryFromUserDetails() {
        Dictionary userDetails = new Dictionary();

        // With no view, the result is an empty Dictionary.
        if (view() != null) {
            ViewGroup fieldsView = view().findViewById(R.id.userdetails_fields);
            if (fieldsView != null) {
                // Stepping by 2 visits only the field views and skips their error labels.
                for (int count = 0; count < fieldsView.getChildCount(); count += 2) {
                    View field = fieldsView.getChildAt(count);
                    // The tag stored during building maps this view back to its spec, even when
                    // earlier specs were rejected.
                    int fieldIndex = ((Integer)field.getTag()).intValue();
                    String[] fieldDetails = fieldSpecs.get(fieldIndex).split(":");
                    if (fieldDetails.length != 3)
                        continue;

                    String type = fieldDetails[0].toLowerCase(Locale.getDefault());
                    String key = fieldDetails[1];

                    if (Arrays.asList("text", "email", "password", "number", "phone").contains(type)) {
                        String text = ((EditText)field).getText().toString();
                        // Each value is stored under the key taken from the middle part of its
                        // spec.
                        userDetails.setObject(text, key);
                    }
                }
            }
        }

        return userDetails;
    }

    private PPUserData getUserDetailsDataProvider() {
        KGPushProvider provider = ((AppDelegate)Application.delegate()).pushProvider;
        // Returns null when there is no push provider or it does not implement PPUserData; in that
        // case submitUserDetails does nothing.
        return  (provider != null && provider instanceof PPUserData) ? (PPUserData)provider : null;
    }

    private void prepopulateUserDetailFields() {
    }

    private void skipUserDetails() {
        // The skip is recorded before the screen is dismissed.
        KGAnalyticsManager.sharedInstance().trackUserDataCaptureSkipped();

        dismissViewController();
    }

    private boolean validateUserDetails() {
        final Pattern emailPattern = Pattern.compile("^[A-Za-z0-9._%+-]+@([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])(\\.([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9]))+$");

        boolean valid = true;

        if (view() != null) {
            ViewGroup fieldsView = view().findViewById(R.id.userdetails_fields);
            if (fieldsView != null) {
                // Every field is visited even after a failure, so all error labels are updated in
                // a single pass.
                for (int count = 0; count < fieldsView.getChildCount(); count += 2) {
                    View field = fieldsView.getChildAt(count);
                    int fieldIndex = ((Integer)field.getTag()).intValue();
                    String[] fieldDetails = fieldSpecs.get(fieldIndex).split(":");
                    String errorMessage = null;

                    // Only email (by the pattern) and password (which must be non-empty) are
                    // checked; other types always pass.
                    if (fieldDetails.length == 3) {
                        String type = fieldDetails[0].toLowerCase(Locale.getDefault());

                        if (type.equals("email")) {
                            if (!emailPattern.matcher(((EditText)field).getText()).matches()) {
                                errorMessage = PPStringUtils.get(R.string.pugpig_error_userdetails_bad_email);
                            }
                        } else if (type.equals("password")) {
                            if (((EditText)field).getText().length() == 0) {
                                errorMessage = PPStringUtils.get(R.string.pugpig_error_userdetails_bad_password);
                            }
                        }
                    }

                    // display error message
                    TextView errorView = (TextView)fieldsView.getChildAt(count + 1);
                    // The error label sits at count + 1; clearing its text and hiding it removes
                    // an error left over from an earlier attempt.
                    errorView.setText(errorMessage != null ? errorMessage : "");
                    errorView.setVisibility(errorMessage != null ? View.VISIBLE : View.INVISIBLE);

                    // Any single error makes the whole result false.
                    valid &= (errorMessage == null);
                }
            }
        }

        return valid;
    }

    private void showUserDetailsError(final Exception error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(PPStringUtils.get(R.string.pugpig_title_userdetails_failed));
        builder.setMessage(PPStringUtils.get(R.string.pugpig_error_userdetails_failed));
        // The retry button's listener is empty: the dialog closes and the form stays open for
        // another submit.
        builder.setPositiveButton(PPStringUtils.get(R.string.pugpig_button_userdetailsretry), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        // This skip option records the failure together with its error in analytics before
        // dismissing.
        if (!canSkip) {
            builder.setNegativeButton(PPStringUtils.get(R.string.pugpig_button_userdetailsskip), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    KGAnalyticsManager.sharedInstance().trackUserDataCaptureFailedWithError(error);

                    dismissViewController();
                }
            });
        }
        builder.show();
    }

    private void submitUserDetails() {
        // If validation fails nothing is sent; the inline error labels already show why.
        if (validateUserDetails()) {
            Dictionary userDetails = dictionaryFromUserDetails();

            PPUserData userDetailsProvider = getUserDetailsDataProvider();
            // Without a data provider the screen simply stays as it is.
            if (userDetailsProvider != null) {
                userDetailsProvider.saveUserData(userDetails, new RunnableWith<Exception>() {
                    @Override
                    public void run(Exception error) {
                        // In the callback, an error opens the retry dialog; a null error records a
                        // successful capture and dismisses the screen.
                        if (error != null)
                            showUserDetailsError(error);
                        else {
                            KGAnalyticsManager.sharedInstance().trackUserDataCapture();

                            dismissViewController();
                        }
                    }
                });
            }
        }
    }

    // AppCompatViewController

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any touch on the screen hides the soft keyboard before normal dispatch.
        PPWindowUtils.hideKeyboard(this);

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void init() {
        super.init();

        // Locks the orientation as configured under the theme key "UserDetails.LockOrientation".
        PPTheme.currentTheme().setOrientation(this, "UserDetails.LockOrientation");
    }

    @Override
    public void viewDidLoad() {
        PPTheme theme = PPTheme.currentTheme();

        int backgroundColor = theme.colorForKey("UserDetails.BackgroundColor");
        findViewById(R.id.container).setBackgroundColor(backgroundColor);

        Dictionary userDetailsConfig = PPConfig.sharedConfig().userDetails();

        // If "Fields" is missing, an empty list is used instead, so no fields are built and
        // validation passes trivially.
        fieldSpecs = (ArrayList<String>)userDetailsConfig.objectForKey("Fields");
        if (fieldSpecs == null)
            fieldSpecs = new ArrayList<>();

        // A missing "Allow Skip" key counts as false, which hides the skip button.
        canSkip = userDetailsConfig.objectForKey("Allow Skip") != null  &&  userDetailsConfig.boolForKey("Allow Skip");

        int headerBackgroundColor = theme.colorForKey("UserDetails.Header.BackgroundColor");
        View titleView = view().findViewById(R.id.userdetails_title_container);
        titleView.setBackgroundColor(headerBackgroundColor);

        TextView headerLabel = (TextView)view().findViewById(R.id.userdetails_title);
        // An optional drawable named userdetailslogo is looked up at runtime; if it exists, it
        // replaces the text header and uses the heading string as its accessibility description.
        int resourceID = getResources().getIdentifier("userdetailslogo", "drawable", getPackageName());
        if (resourceID != 0) {
            headerLabel.setVisibility(View.GONE);
            ImageView logoView = (ImageView) view().findViewById(R.id.userdetails_title_image);
            logoView.setImageResource(resourceID);
            logoView.setVisibility(View.VISIBLE);
            logoView.setContentDescription(PPStringUtils.get(R.string.pugpig_heading_userdetails));
        } else {
            theme.styleTextViewWithName(headerLabel, "UserDetails.Header", 16.0f, headerBackgroundColor);
            PPStringUtils.setTextView(R.string.pugpig_heading_userdetails, headerLabel);
        }

        TextView copyLabel = (TextView)view().findViewById(R.id.userdetails_copy);
        PPStringUtils.setTextView(R.string.pugpig_copy_userdetails, copyLabel);
        // An empty copy string hides this label; the two help labels below follow the same rule.
        if (copyLabel.getText().length() == 0)
            copyLabel.setVisibility(View.GONE);
        else
            theme.styleTextViewWithName(copyLabel, "UserDetails.Copy");

        TextView helpTitleView = (TextView)view().findViewById(R.id.userdetails_help_title);
        PPStringUtils.setTextView(R.string.pugpig_heading_userdetailshelp, helpTitleView);
        if (helpTitleView.getText().length() == 0)
            helpTitleView.setVisibility(View.GONE);
        else
            theme.styleTextViewWithName(helpTitleView, "UserDetails.HelpTitle", 16.0f, backgroundColor);

        TextView helpLabel = (TextView)view().findViewById(R.id.userdetails_help_copy);
        PPStringUtils.setTextView(R.string.pugpig_copy_userdetailshelp, helpLabel);
        if (helpLabel.getText().length() == 0)
            helpLabel.setVisibility(View.GONE);
        else
            theme.styleTextViewWithName(helpLabel, "UserDetails.Help");

        Button submitButton = (Button)view().findViewById(R.id.userdetails_submitbutton);
        PPStringUtils.setTextView(R.string.pugpig_button_userdetailssubmit, submitButton);
        PPTheme.currentTheme().styleButtonWithName(submitButton, "UserDetails.SubmitButton", backgroundColor);

        Button skipButton = (Button)view().findViewById(R.id.userdetails_skipbutton);
        PPStringUtils.setTextView(R.string.pugpig_button_userdetailsskip, skipButton);
        PPTheme.currentTheme().styleButtonWithName(skipButton, "UserDetails.SkipButton", backgroundColor);
        skipButton.setVisibility(canSkip ? View.VISIBLE : View.GONE);

        LinearLayout fields = (LinearLayout)view().findViewById(R.id.userdetails_fields);
        ((View)fields.getParent()).setBackgroundColor(theme.colorForKey("UserDetails.Fields.BackgroundColor"));
        // fieldSpecs and canSkip must already be loaded at this point, because building the fields
        // reads the specs.
        buildUserDetailsFields(fields);
        prepopulateUserDetailFields();

        // Submit and skip listeners are attached only after the fields exist, since both paths
        // read or dismiss this screen.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitUserDetails();
            }
        });
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipUserDetails();
            }
        });
    }
}
