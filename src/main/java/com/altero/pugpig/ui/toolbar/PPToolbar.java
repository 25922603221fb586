/*
 * Builds a horizontal bar of a title and icon buttons for one screen. The icon names come from the
 * config's "Toolbars" entry, keyed by the simple name of the context's class. The constructor
 * styles the bar, adds the title and an icon row, hands the toolbar to the icons provider and then
 * builds the icons; refresh can rebuild them later. A tap on an icon first flips a toggle icon's
 * selected state and image, then offers the name to the provider and, only when the provider
 * returns false, to the delegate. setContentView puts a toolbar above a screen's content in one
 * step.
 */
package com.altero.pugpig.ui.toolbar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPTheme;

import java.util.ArrayList;

/**
 * A title and the icons the settings list for the screen ("Toolbars", keyed by the screen's class
 * name). A tap goes to the icons provider first and, when it leaves the icon, to the delegate.
 */
public class PPToolbar extends LinearLayout {
    /**
     * Fixed to PPToolbarIcons; it answers every question about an icon and sees each tap before
     * the delegate.
     */
    private final PPToolbarIconsProvider provider = new PPToolbarIcons();
    private final TextView title;
    private final LinearLayout icons;
    /**
     * The key for both the provider's context update and the icon list in the config.
     */
    private final String screen;
    /**
     * May stay null; taps the provider does not take are then dropped.
     */
    private PPToolbarDelegate delegate;

    public PPToolbar(Context context) {
        this(context, null);
    }

    public PPToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set early because refresh, called at the end of the constructor, looks the icon list up
        // by it.
        screen = context.getClass().getSimpleName();
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        PPTheme theme = PPTheme.currentTheme();
        int background = theme.colorForKey("Toolbar.BackgroundColor");
        // The theme's colour when it has one, else a fixed fallback colour.
        setBackgroundColor(background != PPTheme.NoColour ? background : Color.rgb(31, 78, 121));
        int padding = (int) theme.scaleToDisplayDensity(4);
        setPadding(padding, padding, padding, padding);
        title = new TextView(context);
        title.setSingleLine();
        title.setEllipsize(android.text.TextUtils.TruncateAt.END);
        theme.styleTextViewWithName(title, "Toolbar.Title", 18, background != PPTheme.NoColour ? background : Color.rgb(31, 78, 121));
        // Width 0 with weight 1 gives the title all the width the icons leave, and a long title
        // ends in an ellipsis.
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        icons = new LinearLayout(context);
        addView(icons, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Must come before refresh, which asks the provider about visibility, images and labels.
        provider.init(this);
        refresh();
    }

    /**
     * Sets the screen's content: a toolbar with the title and delegate given, above the view given,
     * which takes the rest of the height.
     */
    public static PPToolbar setContentView(Activity screen, String title, PPToolbarDelegate delegate, View content) {
        LinearLayout view = new LinearLayout(screen);
        view.setOrientation(VERTICAL);
        PPToolbar toolbar = new PPToolbar(screen);
        toolbar.setTitle(title);
        toolbar.setDelegate(delegate);
        view.addView(toolbar);
        // Height 0 with weight 1 lets the content fill whatever height the toolbar leaves below
        // it.
        view.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        screen.setContentView(view);
        // Returned so the screen can refresh the toolbar or find an icon view later.
        return toolbar;
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setDelegate(PPToolbarDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Builds the icons again, for instance when the rules of their visibility changed.
     */
    public void refresh() {
        provider.updateWithContext(screen, null);
        // Old buttons go first, so rebuilding never duplicates an icon; when the config has no
        // list for this screen, the row stays empty.
        icons.removeAllViews();
        ArrayList names = (ArrayList) PPConfig.sharedConfig().dictionaryForKey("Toolbars").objectForKey(screen);
        if (names == null) return;
        // Icons appear left to right in list order, and any the provider reports hidden are left
        // out.
        for (Object name : names) {
            if (provider.iconVisible((String) name)) icons.addView(iconButton((String) name));
        }
    }

    public View iconWithName(String name) {
        // Each button carries its icon name as its tag, so this finds it; the result is null for a
        // hidden or unlisted icon.
        return icons.findViewWithTag(name);
    }

    private Button iconButton(final String name) {
        // The borderless style keeps the button flat on the bar's colour.
        final Button button = new Button(getContext(), null, android.R.attr.borderlessButtonStyle);
        button.setTag(name);
        button.setAllCaps(false);
        button.setTextColor(Color.WHITE);
        button.setTextSize(11);
        // Each icon takes its content's width, so that the title and every icon fit.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        int padding = (int) PPTheme.currentTheme().scaleToDisplayDensity(4);
        button.setPadding(padding, button.getPaddingTop(), padding, button.getPaddingBottom());
        // 0 means no label; the button then shows its image alone and has no content description.
        int text = provider.textResourceID(name);
        if (text != 0) {
            button.setText(text);
            button.setContentDescription(getContext().getString(text));
        }
        // The image goes above the label, and the unselected image is shown first.
        button.setCompoundDrawablesWithIntrinsicBounds(0, provider.iconResourceID(name), 0, 0);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selected state flips before the provider and delegate hear of the tap, so
                // they see the new state; a toggle icon tapped twice shows its selected image and
                // then its own again.
                if (provider.iconAction(name) == PPToolbarIconsHelper.ACTION_TOGGLE) {
                    button.setSelected(!button.isSelected());
                    int image = button.isSelected() ? provider.selectedIconResourceID(name) : provider.iconResourceID(name);
                    button.setCompoundDrawablesWithIntrinsicBounds(0, image, 0, 0);
                }
                // The provider goes first, and a true result stops the tap there; the delegate's
                // own result is not used.
                if (!provider.handleClick(name) && delegate != null) delegate.handleIconClick(name);
            }
        });
        return button;
    }
}
