package com.altero.pugpig.ui;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.altero.pugpig.app.Application;

/**
 * Frames in the style of absolute layout: a frame is kept in the view's layout parameters and
 * applied at once, so the view's size is known straight after it is set.
 */
public class ViewUtils {
    private static final int FlexibleWidth = 2;
    private static final int FlexibleHeight = 16;

    /**
     * A flexible width or height in the mask makes that side follow the parent.
     */
    public static void addSubview(ViewGroup parent, View view, Rect frame, int autoresizingMask) {
        parent.addView(view);
        setViewFrame(view, frame);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if ((autoresizingMask & FlexibleWidth) != 0) params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        if ((autoresizingMask & FlexibleHeight) != 0) params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        view.setLayoutParams(params);
    }

    public static void setViewFrame(View view, Rect frame) {
        if (view == null) return;
        int x = Math.round(frame.origin.x);
        int y = Math.round(frame.origin.y);
        int width = Math.max(0, Math.round(frame.size.width));
        int height = Math.max(0, Math.round(frame.size.height));
        ViewGroup.LayoutParams current = view.getLayoutParams();
        ViewGroup.MarginLayoutParams params = current instanceof ViewGroup.MarginLayoutParams
                ? (ViewGroup.MarginLayoutParams) current : new FrameLayout.LayoutParams(width, height);
        params.width = width;
        params.height = height;
        params.leftMargin = x;
        params.topMargin = y;
        view.setLayoutParams(params);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(x, y, x + width, y + height);
    }

    public static Rect getViewFrame(View view) {
        return new Rect(view.getLeft(), view.getTop(), view.getWidth(), view.getHeight());
    }

    /**
     * The view's background colour, or transparent when its background is no plain colour.
     */
    public static int getBackgroundColor(View view) {
        Drawable background = view.getBackground();
        return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : 0;
    }

    public static float screenDensity() {
        return Application.context().getResources().getDisplayMetrics().density;
    }

    public static void setCornerRadius(View view, float radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(getBackgroundColor(view));
        shape.setCornerRadius(radius);
        view.setBackground(shape);
    }
}
