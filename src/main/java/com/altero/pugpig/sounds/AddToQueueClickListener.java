/*
 * Forwards a tap on the popup's Add To Queue button to the owning window, passing back the
 * activity and track list that the window captured when it built its buttons.
 */
package com.altero.pugpig.sounds;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;

public final class AddToQueueClickListener implements View.OnClickListener {
    public final AudioPopup.Window window;
    public final Activity activity;
    public final ArrayList audioItems;

    public AddToQueueClickListener(final AudioPopup.Window window, final Activity activity, final ArrayList audioItems) {
        this.window = window;
        this.activity = activity;
        this.audioItems = audioItems;
    }

    @Override
    public final void onClick(final View view) {
        this.window.addToQueue(activity, audioItems, view);
    }
}
