package com.altero.pugpig.ui.toolbar;

/**
 * The screen's part in toolbar taps; true when it handled the icon.
 */
public interface PPToolbarDelegate {
    boolean handleIconClick(String identifier);
}
