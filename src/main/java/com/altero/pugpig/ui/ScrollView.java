/*
 * Scrolls by moving its own scroll offset, clamped to contentSize minus the view's size, and
 * reports to a ScrollViewDelegate. Touches go to the children until a move exceeds 16 px. From
 * then on onInterceptTouchEvent takes them and onTouchEvent drags the offset.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Scrolls its content, of the size given, in either direction by dragging. Children sit at their
 * frames in content coordinates.
 */
public class ScrollView extends FrameLayout {
    private Size contentSize = new Size(0, 0);
    private ScrollViewDelegate delegate;
    private float lastX;
    private float lastY;
    private boolean dragging;

    public ScrollView(Context context) {
        super(context);
    }

    public void setDelegate(ScrollViewDelegate delegate) {
        this.delegate = delegate;
    }

    public void setContentSize(Size contentSize) {
        this.contentSize = contentSize;
        // Re-clamps the current offset to the new size.
        scrollTo(getScrollX(), getScrollY());
    }

    public Rect.Point contentOffset() {
        Rect.Point offset = new Rect.Point();
        offset.x = getScrollX();
        offset.y = getScrollY();
        return offset;
    }

    /**
     * Keeps the offset inside the content.
     */
    @Override
    public void scrollTo(int x, int y) {
        // Example: content 2000 wide in an 800 wide view allows 0 to 1200, so scrollTo(1500, 0)
        // lands on 1200. Content narrower than the view allows only 0.
        int maxX = Math.max(0, (int) contentSize.width - getWidth());
        int maxY = Math.max(0, (int) contentSize.height - getHeight());
        int newX = Math.max(0, Math.min(x, maxX));
        int newY = Math.max(0, Math.min(y, maxY));
        // The delegate hears only actual offset changes.
        if (newX != getScrollX() || newY != getScrollY()) {
            super.scrollTo(newX, newY);
            if (delegate != null) delegate.scrollViewDidScroll(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastX = event.getX();
            lastY = event.getY();
            dragging = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Distance is summed over both axes, so 10 px right plus 10 px down gives 20 and
            // starts a drag.
            dragging = Math.abs(event.getX() - lastX) + Math.abs(event.getY() - lastY) > 16;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                // Returning true on down asks for the rest of the gesture.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && delegate != null) delegate.scrollViewWillBeginDragging(this);
                dragging = true;
                // The offset moves against the finger: a finger moving 30 px left scrolls 30 px
                // right.
                scrollTo(getScrollX() + (int) (lastX - event.getX()), getScrollY() + (int) (lastY - event.getY()));
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging && delegate != null) {
                    // The scroll stops with the finger, so decelerate is always passed false.
                    delegate.scrollViewDidEndDragging(this, false);
                }
                dragging = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
