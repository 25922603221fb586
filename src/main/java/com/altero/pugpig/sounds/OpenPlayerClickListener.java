/*
 * Forwards a tap on the Go To Queue button to its popup window, which opens the audio player and
 * then dismisses itself.
 */
package com.altero.pugpig.sounds;

import android.view.View;

public final class OpenPlayerClickListener implements View.OnClickListener {
    public final AudioPopup.Window window;

    public OpenPlayerClickListener(final AudioPopup.Window window) {
        this.window = window;
    }

    @Override
    public final void onClick(final View view) {
        this.window.openAudioPlayer(view);
    }
}
