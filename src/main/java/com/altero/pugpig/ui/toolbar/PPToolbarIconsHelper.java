package com.altero.pugpig.ui.toolbar;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class PPToolbarIconsHelper {
    public static final int ACTION_PRESS = 0;
    public static final int ACTION_TOGGLE = 1;

    private static final List<String> toggles = Arrays.asList(PPToolbarIcons.ICON_SCRAPBOOK_TOGGLE, PPToolbarIcons.ICON_SCRAPBOOK_DIRECT_TOGGLE,
            PPToolbarIcons.ICON_NIGHTMODE_TOGGLE, "edit", PPToolbarIcons.ICON_REORDER);

    /**
     * Icons with a selected image toggle between it and their own; the rest are pressed.
     */
    public static int iconAction(String name) {
        return name != null && toggles.contains(name.toLowerCase(Locale.getDefault())) ? ACTION_TOGGLE : ACTION_PRESS;
    }
}
