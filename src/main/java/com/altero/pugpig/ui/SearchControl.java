package com.altero.pugpig.ui;

import android.content.Context;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The field a search is typed in; its text is what was searched for.
 */
public class SearchControl extends AppCompatEditText {
    public SearchControl(Context context) {
        super(context);
    }
}
