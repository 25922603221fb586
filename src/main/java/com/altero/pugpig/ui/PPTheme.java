/*
 * Loads the app's theme once from the theme.json asset, answers lookups for colours, drawables,
 * numbers, fonts and orientation locks, and applies them to standard Android widgets. Every lookup
 * goes through currentTheme(), which caches one instance for the process. The style helpers build
 * keys from a view name plus a suffix such as .TextColor or .Font, and change a view only for keys
 * the theme defines. Sizes pass through scaleToDisplayDensity, so theme sizes are in dp and the
 * views get pixels.
 */
package com.altero.pugpig.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.StringUtils;

import java.io.InputStream;

/**
 * The theme, read once from assets/theme.json: colours as "#RRGGBB" or "#AARRGGBB", images as
 * drawable names, fonts as {"Family", "Size" in dp, "Bold"}, numbers and orientation locks
 * ("Portrait" or "Landscape"). A missing colour reads as 65793 (0x010101) and a missing image as 0;
 * the style helpers then leave the view as it is.
 */
public class PPTheme {
    /**
     * Also returned for a value that fails to parse, and every helper compares against it before
     * touching a view.
     */
    public static final int NoColour = 65793;

    private static PPTheme currentTheme;

    private final Dictionary values;

    private PPTheme(Dictionary values) {
        this.values = values;
    }

    public static PPTheme currentTheme() {
        // Lazy: the asset is read only on the first call.
        if (currentTheme == null) {
            Dictionary values = null;
            try (InputStream in = context().getAssets().open("theme.json")) {
                values = Dictionary.withJSON(StringUtils.readAll(in));
            } catch (Exception e) {
                PPLog.Log("PPTheme: cannot read theme.json: %s", e.getMessage());
            }
            // The empty theme is cached as well, so a failed read is not retried and every later
            // lookup misses.
            currentTheme = new PPTheme(values != null ? values : new Dictionary());
        }
        return currentTheme;
    }

    private static Context context() {
        return Application.context();
    }

    /**
     * Parsing goes through Color.parseColor, so named colours such as "red" are accepted besides
     * the hex forms. A value it rejects is logged and treated as absent.
     */
    public int colorForKey(String key) {
        String value = values.stringForKey(key);
        if (value == null) return NoColour;
        try {
            return Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            PPLog.Log("PPTheme: %s is no colour: %s", key, value);
            return NoColour;
        }
    }

    /**
     * 0 is the resource id for no image, and getIdentifier also returns 0 for a name with no
     * matching drawable.
     */
    public int imageForKey(String key) {
        String name = values.stringForKey(key);
        return name != null ? imageForResourceName(name) : 0;
    }

    public int imageForResourceName(String name) {
        return context().getResources().getIdentifier(name, "drawable", context().getPackageName());
    }

    /**
     * Only JSON numbers count, so a string such as "5" gives defaultValue. intValue truncates
     * fractions, so 2.9 gives 2.
     */
    public int intForKey(String key, int defaultValue) {
        Object value = values.objectForKey(key);
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    /**
     * The font of the key, else the default family at the size given; sizes are in dp and the font's
     * in pixels for this display.
     */
    public Font fontForKey(String key, float defaultSize) {
        // A key that is missing or not an object falls back entirely to sans-serif, normal weight
        // and defaultSize in dp.
        Object value = values.objectForKey(key);
        if (!(value instanceof Dictionary)) return new Font("sans-serif", Typeface.NORMAL, scaleToDisplayDensity(defaultSize));
        Dictionary font = (Dictionary) value;
        Object size = font.objectForKey("Size");
        String family = font.stringForKey("Family");
        // Each field falls back on its own, so a font with only Size keeps sans-serif. Example:
        // {"Size": 14} on a display of density 3 gives a 42 px font.
        return new Font(family != null ? family : "sans-serif", font.boolForKey("Bold") ? Typeface.BOLD : Typeface.NORMAL,
                scaleToDisplayDensity(size instanceof Number ? ((Number) size).floatValue() : defaultSize));
    }

    public Label labelWithName(String name, float size, int backgroundColor) {
        Label label = new Label(context());
        styleTextViewWithName(label, name, size, backgroundColor);
        return label;
    }

    public void styleTextViewWithName(TextView view, String name) {
        // Converts the view's pixel size back to dp so that fontForKey, which scales again, keeps
        // it when the theme has no font: 32 px at density 2 becomes 16 dp and then 32 px again.
        // NoColour means no background is known, so no contrasting colour is picked.
        styleTextViewWithName(view, name, view.getTextSize() / scaleToDisplayDensity(1), NoColour);
    }

    /**
     * Without a theme colour, text on a known background is black or white, whichever reads better.
     */
    public void styleTextViewWithName(TextView view, String name, float size, int backgroundColor) {
        int color = colorForKey(name + ".TextColor");
        // The alpha check skips a fully transparent background, whose RGB says nothing about what
        // shows behind it.
        if (color != NoColour) view.setTextColor(color);
        else if (backgroundColor != NoColour && Color.alpha(backgroundColor) > 0) view.setTextColor(contrastingColor(backgroundColor));
        Font font = fontForKey(name + ".Font", size);
        // The family comes from the theme or falls back to sans-serif, and the style from the
        // theme's Bold flag.
        view.setTypeface(Typeface.create(font.name, font.style));
        // Pixel units are used because fontForKey has already scaled to pixels; passing dp here
        // would scale twice.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
    }

    public void styleButtonWithName(Button button, String name, int backgroundColor) {
        int background = colorForKey(name + ".BackgroundColor");
        if (background != NoColour) button.setBackgroundTintList(ColorStateList.valueOf(background));
        // The theme background, when set, is the one the text contrasts with; otherwise the
        // caller's colour is used, and NoColour from both leaves the text colour alone.
        styleTextViewWithName(button, name, button.getTextSize() / scaleToDisplayDensity(1), background != NoColour ? background : backgroundColor);
    }

    /**
     * The last argument sets whether the title shows in capitals.
     */
    public void styleButtonWithName(Button button, String name, int backgroundColor, boolean allCaps) {
        styleButtonWithName(button, name, backgroundColor);
        button.setAllCaps(allCaps);
    }

    public void styleSwitch(Switch view, String name) {
        // One tint colours both thumb and track.
        int tint = colorForKey(name + ".TintColor");
        if (tint != NoColour) {
            view.setThumbTintList(ColorStateList.valueOf(tint));
            view.setTrackTintList(ColorStateList.valueOf(tint));
        }
    }

    public void styleSeekBarWithName(SeekBar view, String name) {
        int tint = colorForKey(name + ".TintColor");
        if (tint != NoColour) {
            view.setProgressTintList(ColorStateList.valueOf(tint));
            view.setThumbTintList(ColorStateList.valueOf(tint));
        }
    }

    /**
     * Keys are the prefix followed by TextColor and Font.
     */
    public static void styleTextView(TextView view, String prefix, int typeface, float size) {
        PPTheme theme = currentTheme();
        int color = theme.colorForKey(prefix + "TextColor");
        if (color != NoColour) view.setTextColor(color);
        Font font = theme.fontForKey(prefix + "Font", size);
        // fontForKey reports NORMAL when the key is missing, so the caller's typeface is used only
        // then; any value under the key decides the style itself.
        view.setTypeface(Typeface.create(font.name, theme.values.objectForKey(prefix + "Font") != null ? font.style : typeface));
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
    }

    /**
     * Keys are the prefix followed by TextColor, HintColor and BackgroundColor; a background of -1
     * leaves the field's own.
     */
    public static void styleEditText(EditText view, String prefix, int typeface, float size, int backgroundColor) {
        // Text colour and font are set first through styleTextView, then the hint and background
        // that only a field has.
        styleTextView(view, prefix, typeface, size);
        PPTheme theme = currentTheme();
        int hint = theme.colorForKey(prefix + "HintColor");
        if (hint != NoColour) view.setHintTextColor(hint);
        int background = theme.colorForKey(prefix + "BackgroundColor");
        // A theme background wins over the argument, which is used only when the theme has none.
        if (background == NoColour) background = backgroundColor;
        if (background != -1 && background != NoColour) view.setBackgroundColor(background);
    }

    public static void styleImageView(ImageView view, String name) {
        int tint = currentTheme().colorForKey(name + ".TintColor");
        // SRC_ATOP paints the tint only where the image is opaque, so its shape is kept.
        if (tint != NoColour) view.setColorFilter(tint, PorterDuff.Mode.SRC_ATOP);
    }

    public void setOrientation(Object screen, String key) {
        String lock = values.stringForKey(key);
        // Anything other than an Activity, or a key the theme lacks, leaves the orientation as it
        // is. Values match ignoring case, and any other value is ignored.
        if (screen instanceof Activity && lock != null) {
            if ("Portrait".equalsIgnoreCase(lock)) ((Activity) screen).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else if ("Landscape".equalsIgnoreCase(lock)) ((Activity) screen).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Scales a length laid out for a 1024 pixel wide screen to the longer side of this display.
     */
    public float scaleToDisplaySize(float value) {
        DisplayMetrics metrics = context().getResources().getDisplayMetrics();
        // Example: on a 1080 by 2340 display, 100 becomes 100 × 2340 / 1024 ≈ 228.5. The result is
        // the same however the device is held, because the longer side is used.
        return value * Math.max(metrics.widthPixels, metrics.heightPixels) / 1024f;
    }

    public float scaleToDisplayDensity(float value) {
        // Density is 1 at 160 dpi, so 16 dp is 42 px at density 2.625.
        return value * context().getResources().getDisplayMetrics().density;
    }

    public static int dimenResourceValueInPixels(int resourceId) {
        return context().getResources().getDimensionPixelSize(resourceId);
    }

    public static boolean isPhone() {
        // smallestScreenWidthDp does not change with rotation, so the answer is the same in both
        // orientations.
        return context().getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    static int contrastingColor(int background) {
        // Weighted brightness runs from 0 to 255. White gives 255, so the text is black; pure red
        // gives 255 × 299 / 1000 = 76, so it is white. A mid grey of 128 gives exactly 128, which
        // is not above 128, so it also gets white.
        return (Color.red(background) * 299 + Color.green(background) * 587 + Color.blue(background) * 114) / 1000 > 128 ? Color.BLACK : Color.WHITE;
    }
}
