package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The text view that layouts name for themed text.
 */
public class PPTextView extends AppCompatTextView {
    public PPTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
