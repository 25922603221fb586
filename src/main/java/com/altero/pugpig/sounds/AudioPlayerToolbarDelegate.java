/*
 * Routes toolbar icon taps on the audio player screen to its view controller, whose return value
 * tells the toolbar whether the identifier was handled.
 */
package com.altero.pugpig.sounds;

import com.altero.pugpig.ui.toolbar.PPToolbarDelegate;

public final class AudioPlayerToolbarDelegate implements PPToolbarDelegate {
    public final AudioPlayerViewController controller;

    public AudioPlayerToolbarDelegate(final AudioPlayerViewController controller) {
        this.controller = controller;
    }

    @Override
    public final boolean handleIconClick(final String identifier) {
        return controller.handleToolbarIcon(identifier);
    }
}
