package com.altero.pugpig.ui;

/**
 * A frame in pixels: origin at the top left, then size.
 */
public class Rect {
    public static class Point {
        public float x;
        public float y;
    }

    public Point origin = new Point();
    public Size size;

    public Rect() {
        this(0, 0, 0, 0);
    }

    public Rect(float x, float y, float width, float height) {
        origin.x = x;
        origin.y = y;
        size = new Size(width, height);
    }

    /**
     * Moves each edge inwards by dx and dy; negative values grow the rect.
     */
    public static Rect inset(Rect rect, float dx, float dy) {
        return new Rect(rect.origin.x + dx, rect.origin.y + dy, rect.size.width - 2 * dx, rect.size.height - 2 * dy);
    }

    public boolean intersects(Rect other) {
        return origin.x < other.origin.x + other.size.width && other.origin.x < origin.x + size.width
                && origin.y < other.origin.y + other.size.height && other.origin.y < origin.y + size.height;
    }
}
