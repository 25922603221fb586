/*
 * A text view whose setMaxLines reads 0 as no limit, and which takes its typeface, style and pixel
 * size from a Font.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

public class Label extends AppCompatTextView {
    public Label(Context context) {
        super(context);
    }

    /**
     * 0 means no limit, as the program's callers use it.
     */
    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines == 0 ? Integer.MAX_VALUE : maxLines);
    }

    public void setFont(Font font) {
        setTypeface(Typeface.create(font.name, font.style));
        // The size is in pixels, so it is not scaled by the user's text size setting.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
    }
}
