/*
 * Holds the texts until show builds an AlertDialog on whatever screen is on top at that moment.
 */
package com.altero.pugpig.ui;

import android.app.Activity;
import android.app.AlertDialog;

import com.altero.pugpig.app.Application;

/**
 * A message over the top screen with up to two buttons that close it.
 */
public class AlertView {
    private final String title;
    private final String message;
    private final String cancelButtonTitle;
    private final String otherButtonTitle;

    public AlertView(String title, String message, Object delegate, String cancelButtonTitle, String otherButtonTitle) {
        this.title = title;
        this.message = message;
        this.cancelButtonTitle = cancelButtonTitle;
        this.otherButtonTitle = otherButtonTitle;
    }

    public void show() {
        Activity activity = Application.topActivity();
        // With no screen on top, nothing is shown.
        if (activity == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message);
        // A null title leaves that button out. Both buttons get no listener, so either one only
        // closes the dialog.
        if (cancelButtonTitle != null) builder.setNegativeButton(cancelButtonTitle, null);
        if (otherButtonTitle != null) builder.setPositiveButton(otherButtonTitle, null);
        builder.show();
    }
}
