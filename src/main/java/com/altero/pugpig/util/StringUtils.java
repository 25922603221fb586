/*
 * String, path and text helpers: null-safe equality, joining, resource lookup, locale-free
 * formatting, path trimming, encoding, UTF-8 reading of streams and URLs, and text measuring. Both
 * measuring methods prepare a TextPaint and a line limit and share measure, which lays the text
 * out in a StaticLayout at the maximum width and reads back the widest line and the height, each
 * capped by the maximum.
 */
package com.altero.pugpig.util;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.ui.Font;
import com.altero.pugpig.ui.Label;
import com.altero.pugpig.ui.Size;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

public class StringUtils {
    public static boolean equals(String a, String b) {
        // Two nulls are equal, while null and a string are not.
        return a == null ? b == null : a.equals(b);
    }

    public static String componentsJoinedByString(ArrayList components, String separator) {
        StringBuilder joined = new StringBuilder();
        for (Object component : components) {
            if (joined.length() > 0) joined.append(separator);
            // Components are appended in their string form, so a null one shows as "null".
            joined.append(component);
        }
        return joined.toString();
    }

    /**
     * The app's string resource of that name, or the default when it has none.
     */
    public static String getLocalizedString(String key, String defaultValue) {
        Context context = Application.context();
        // getIdentifier gives 0 when the app has no string of that name.
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : defaultValue;
    }

    /**
     * Formats without the user's locale, for text that machines read.
     */
    public static String machineFormat(String format, Object... args) {
        // Locale.US fixes the digits and the decimal point, so 1.5 stays "1.5" on any device.
        return String.format(Locale.US, format, args);
    }

    public static String stringByAppendingPathComponent(String path, String component) {
        return path.endsWith("/") ? path + component : path + "/" + component;
    }

    public static String stringByDeletingLastPathComponent(String path) {
        // Searching from the second-last character ignores a trailing slash: "/a/b/" gives "/a",
        // "/a" gives "/", and "a" gives "".
        int slash = path.lastIndexOf('/', path.length() - 2);
        return slash <= 0 ? (slash == 0 ? "/" : "") : path.substring(0, slash);
    }

    public static byte[] stringDataUsingEncoding(String string, String encoding) {
        // Throws when Java does not know the encoding name.
        return string.getBytes(java.nio.charset.Charset.forName(encoding));
    }

    public static String stringWithContentsOfURL(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            return readAll(in);
        }
    }

    public static String readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        // The bytes are gathered first and decoded as one block, so a multi-byte character split
        // across reads stays intact.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public static Size stringSizeWithFont(String string, Font font, Size maximum) {
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.create(font.name, font.style));
        paint.setTextSize(font.size);
        // No line limit, so every laid-out line counts.
        return measure(string, paint, maximum, Integer.MAX_VALUE);
    }

    public static Size stringSizeWithLabel(CharSequence string, Label label, Size maximum) {
        // A limit of zero or less means no limit.
        int maxLines = label.getMaxLines() > 0 ? label.getMaxLines() : Integer.MAX_VALUE;
        return measure(string, label.getPaint(), maximum, maxLines);
    }

    private static Size measure(CharSequence string, TextPaint paint, Size maximum, int maxLines) {
        // Null measures as empty text.
        if (string == null) string = "";
        // The width is at least 1 pixel, so a maximum width of 0.4 gives 1.
        int width = Math.max(1, (int) Math.ceil(maximum.width));
        StaticLayout layout = new StaticLayout(string, paint, width, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        int lines = Math.min(layout.getLineCount(), maxLines);
        float measured = 0;
        for (int i = 0; i < lines; i++) measured = Math.max(measured, layout.getLineWidth(i));
        // The height is the bottom of the last counted line, so lines past the limit add nothing.
        float height = lines > 0 ? layout.getLineBottom(lines - 1) : 0;
        // Both sides round up and never exceed the maximum.
        return new Size((float) Math.ceil(Math.min(measured, maximum.width)), (float) Math.ceil(Math.min(height, maximum.height)));
    }
}
