/*
 * Each method forwards its arguments unchanged to the matching ViewUtils method, so both classes
 * place and read view frames identically.
 */
package com.altero.pugpig.ui;

import android.view.View;
import android.view.ViewGroup;

/**
 * Another name for the frame helpers of ViewUtils.
 */
public class PPViewUtils {
    public static void addSubview(ViewGroup parent, View view, Rect frame, int autoresizingMask) {
        ViewUtils.addSubview(parent, view, frame, autoresizingMask);
    }

    public static void setViewFrame(View view, Rect frame) {
        ViewUtils.setViewFrame(view, frame);
    }

    public static Rect getViewFrame(View view) {
        return ViewUtils.getViewFrame(view);
    }
}
