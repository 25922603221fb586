/*
 * Resolves string resources through the Application context and sets them on text views; text
 * measuring is done by StringUtils.
 */
package com.altero.pugpig.util;

import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.ui.Font;
import com.altero.pugpig.ui.Label;
import com.altero.pugpig.ui.Size;

/**
 * The app's strings by resource id. Text measuring hands on to StringUtils.
 */
public class PPStringUtils {
    /**
     * Throws Resources.NotFoundException when no string has that id.
     */
    public static String get(int resourceId) {
        return Application.context().getString(resourceId);
    }

    public static void setTextView(int resourceId, TextView textView) {
        textView.setText(get(resourceId));
    }

    public static Size stringSizeWithFont(String string, Font font, Size maximum) {
        return StringUtils.stringSizeWithFont(string, font, maximum);
    }

    public static Size stringSizeWithLabel(CharSequence string, Label label, Size maximum) {
        return StringUtils.stringSizeWithLabel(string, label, maximum);
    }
}
