package com.altero.pugpig.ui;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A container whose children sit at the frames given to them (ViewUtils.setViewFrame).
 */
public class FixedAbsoluteLayout extends FrameLayout {
    public FixedAbsoluteLayout(Context context) {
        super(context);
    }
}
