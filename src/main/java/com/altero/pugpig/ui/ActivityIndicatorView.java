package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A spinner centred in its frame.
 */
public class ActivityIndicatorView extends FrameLayout {
    private final ProgressBar spinner;

    public ActivityIndicatorView(Context context) {
        super(context);
        spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * The spinner is dark on a light background and light on a dark one.
     */
    public void setStyleForColor(int backgroundColor) {
        boolean light = Color.alpha(backgroundColor) < 128 || (Color.red(backgroundColor) + Color.green(backgroundColor) + Color.blue(backgroundColor)) / 3 > 128;
        spinner.getIndeterminateDrawable().setTint(light ? Color.DKGRAY : Color.WHITE);
    }
}
