/*
 * Looks up app resources by name through the player's shared Context from
 * PugpigAudioPlayer.getContext. Name lookups all go through getIdentifier, which yields 0 both
 * when there is no context and when the app's package has no resource of that name and type.
 */
package com.altero.pugpigaudio.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.altero.pugpigaudio.domain.PugpigAudioPlayer;

public class ResourceUtil {

    public static Drawable getDrawable(String drawable) {
        int drawableId = getIdentifier(drawable, "drawable");

        Drawable drawableRes = null;

        // A result of 0 means the lookup failed, so null is returned and Resources is never asked
        // for an invalid id.
        if (drawableId != 0) {
            Resources resources = PugpigAudioPlayer.getContext().getResources();
            // A fresh theme has no style applied, so theme attribute references inside the
            // drawable do not resolve against the app's theme.
            Resources.Theme theme = resources.newTheme();

            drawableRes = resources.getDrawable(drawableId, theme);
        }

        return drawableRes;
    }

    public static int getId(String id) {
        return getIdentifier(id, "id");
    }

    private static int getIdentifier(String resource, String type) {
        int id = 0;

        Context context = PugpigAudioPlayer.getContext();
        if (context != null) {
            Resources resources = context.getResources();
            id = resources.getIdentifier(resource, type, context.getPackageName());
        }

        return id;
    }

    public static int getLayoutId(String layout) {
        return getIdentifier(layout, "layout");
    }

    public static Resources getResources() {
        return (PugpigAudioPlayer.getContext() != null) ? PugpigAudioPlayer.getContext().getResources() : null;
    }

    public static String getString(int id) {
        String string = null;

        Context context = PugpigAudioPlayer.getContext();
        if (context != null) {
            Resources resources = context.getResources();
            string = resources.getString(id);
        }

        return string;
    }
}
