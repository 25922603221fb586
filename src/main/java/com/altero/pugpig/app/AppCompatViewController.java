/*
 * Turns the Android activity lifecycle into controller-style hooks that subclasses override, and
 * reports appearance and disappearance to KGAnalyticsManager. It tracks the current orientation so
 * rotation hooks can be told both the new and the previous value. Screens started through the
 * handler form of startActivityForResult get their result delivered to that handler, keyed by
 * request code. An optional OnBackPressedHandler can take the back press before the activity's own
 * handling.
 */
package com.altero.pugpig.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.appcompat.app.AppCompatActivity;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;

/**
 * Base of the program's screens. init() runs as the screen is created, before its layout (the one
 * given to the constructor) is set; viewDidLoad() once the screen is built; viewWillAppear() each
 * time it shows, once its views have their size; viewWillDisappear() as it leaves.
 */
public class AppCompatViewController extends AppCompatActivity implements ViewController {
    /**
     * Returning true consumes the back press; false lets the activity handle it as usual, normally
     * by closing.
     */
    public interface OnBackPressedHandler {
        boolean hasHandledBackPress();
    }

    /**
     * Zero means the constructor set no layout, so onCreate calls no setContentView and the
     * subclass supplies its own content.
     */
    private final int layoutId;
    private OnBackPressedHandler onBackPressedHandler;
    /**
     * Keyed by request code; a second start with the same code replaces the earlier handler, which
     * then never runs.
     */
    private final SparseArray<IntentCompletionHandler> resultHandlers = new SparseArray<>();
    /**
     * Last orientation seen, so didRotateFromInterfaceOrientation can be given the one before a
     * change.
     */
    private int orientation;

    public AppCompatViewController() {
        this(0);
    }

    public AppCompatViewController(int layoutId) {
        this.layoutId = layoutId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recorded before any configuration change arrives, so the first rotation has a correct
        // "from" value.
        orientation = getResources().getConfiguration().orientation;
        // init runs before setContentView, so views of the constructor's layout cannot be found
        // from it yet.
        init();
        if (layoutId != 0) setContentView(layoutId);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        viewDidLoad();
    }

    @Override
    protected void onResume() {
        super.onResume();
        final View view = view();
        // A width of zero means no layout pass has happened yet. The listener waits for the first
        // one and removes itself, so viewWillAppear runs once per resume. With no content view,
        // viewWillAppear runs at once.
        if (view != null && view.getWidth() == 0) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    viewWillAppear();
                }
            });
        } else {
            viewWillAppear();
        }
    }

    @Override
    protected void onPause() {
        // The hook runs while the screen is still resumed, before super.onPause.
        viewWillDisappear();
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The will-hook gets the new orientation before the field changes; the did-hook gets the
        // old one afterwards. Going from portrait (1) to landscape (2) calls willRotate(2), then
        // didRotate(1).
        int from = orientation;
        willRotateToInterfaceOrientation(newConfig.orientation);
        super.onConfigurationChanged(newConfig);
        orientation = newConfig.orientation;
        didRotateFromInterfaceOrientation(from);
    }

    @Override
    public void onBackPressed() {
        // With no handler set, or one that declines, the default back behaviour runs.
        if (onBackPressedHandler == null || !onBackPressedHandler.hasHandledBackPress()) {
            super.onBackPressed();
        }
    }

    public void init() {
    }

    public void viewDidLoad() {
    }

    public void viewWillAppear() {
        // Overrides that skip super leave the screen's appearance untracked.
        KGAnalyticsManager.sharedInstance().trackViewWillAppear(this);
    }

    public void viewWillDisappear() {
        KGAnalyticsManager.sharedInstance().trackViewWillDisappear(this);
    }

    public void willRotateToInterfaceOrientation(int toInterfaceOrientation) {
    }

    public void didRotateFromInterfaceOrientation(int fromInterfaceOrientation) {
    }

    /**
     * A toolbar's "back" closes the screen; a screen that is a PPToolbarDelegate gets this answer
     * for the icons it leaves.
     */
    public boolean handleIconClick(String identifier) {
        if ("back".equalsIgnoreCase(identifier)) {
            finish();
            return true;
        }
        return false;
    }

    public void setOnBackPressedHandler(OnBackPressedHandler handler) {
        onBackPressedHandler = handler;
    }

    /**
     * The root of the screen's content, or null before it has content.
     */
    public View view() {
        // android.R.id.content is the frame that setContentView fills, so its first child is the
        // root of the screen's layout.
        ViewGroup content = findViewById(android.R.id.content);
        return content != null && content.getChildCount() > 0 ? content.getChildAt(0) : null;
    }

    public Context getContext() {
        return this;
    }

    /**
     * Closes the screen as done: the screen that started it gets RESULT_OK.
     */
    public void dismissViewController() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, IntentCompletionHandler handler) {
        // The handler is stored before the activity starts, so it is in place however soon the
        // result arrives.
        resultHandlers.put(requestCode, handler);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for codes with no stored handler go only to super. The handler is removed before
        // it runs, so it runs once, and a new request it makes with the same code keeps its own
        // handler.
        IntentCompletionHandler handler = resultHandlers.get(requestCode);
        if (handler != null) {
            resultHandlers.remove(requestCode);
            handler.run(resultCode, data);
        }
    }
}
