package com.altero.pugpig.ui.toolbar;

import java.util.Map;

/**
 * Supplies each toolbar icon's image, label, visibility and action, and handles taps first.
 */
public interface PPToolbarIconsProvider {
    void init(PPToolbar toolbar);

    /**
     * True when the icons changed for this screen and its extras, so the toolbar rebuilds them.
     */
    boolean updateWithContext(String screen, Map extras);

    int iconAction(String name);

    boolean handleClick(String name);

    int iconResourceID(String name);

    int selectedIconResourceID(String name);

    int textResourceID(String name);

    boolean iconVisible(String name);
}
