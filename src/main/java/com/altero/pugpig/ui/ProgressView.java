/*
 * Draws a half-transparent white track across the whole view and an orange fill over its left
 * part, in proportion to progress.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * A thin bar filled to the progress, from 0 to 1.
 */
public class ProgressView extends View {
    private final Paint track = new Paint();
    private final Paint fill = new Paint();
    private float progress;

    public ProgressView(Context context) {
        super(context);
        track.setColor(Color.argb(128, 255, 255, 255));
        fill.setColor(Color.rgb(224, 123, 36));
    }

    public void setProgress(float progress) {
        // Clamped, so 1.4 draws full and -0.2 draws empty; invalidate() triggers the redraw.
        this.progress = Math.max(0, Math.min(1, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), track);
        canvas.drawRect(0, 0, getWidth() * progress, getHeight(), fill);
    }
}
