package com.altero.pugpig.ui;

/**
 * A typeface family, its style (android.graphics.Typeface constants) and a size in pixels.
 */
public class Font {
    public final String name;
    public final int style;
    public final float size;

    public Font(String name, int style, float size) {
        this.name = name;
        this.style = style;
        this.size = size;
    }
}
