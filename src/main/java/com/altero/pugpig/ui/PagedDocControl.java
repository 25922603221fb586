/*
 * Holds a WebView that loads the URL of the current page from a DocumentExtendedDataSource, and
 * turns pages on horizontal flings seen by a GestureDetector. Every page change passes through
 * setPageNumber. It checks the page, loads it, then calls each "pageNumber" observer reflectively
 * with an old/new change dictionary and the context given at registration.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.util.Dictionary;

import java.util.ArrayList;

/**
 * Shows a document one page at a time; a swipe turns the page. Observers of "pageNumber" are told
 * through their observeValueForKeyPath(String, Object, Dictionary, Object) method.
 */
public class PagedDocControl extends FrameLayout {
    private final WebView webView;
    private final GestureDetector gestures;
    /**
     * Each entry is {observer, keyPath, context}, and only "pageNumber" entries are ever added.
     */
    private final ArrayList<Object[]> observers = new ArrayList<>();
    private DocumentExtendedDataSource dataSource;
    private int pageNumber = -1;

    public PagedDocControl(Context context) {
        super(context);
        webView = new WebView(context);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent down, MotionEvent up, float velocityX, float velocityY) {
                // Mostly vertical flings are left alone and reported as unhandled.
                if (Math.abs(velocityX) <= Math.abs(velocityY)) return false;
                // A leftward fling, with negative velocity, moves forward; setPageNumber ignores a
                // step past either end.
                setPageNumber(pageNumber + (velocityX < 0 ? 1 : -1));
                return true;
            }
        });
    }

    /**
     * Every touch is watched for a swipe and still reaches the page.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        gestures.onTouchEvent(event);
        super.dispatchTouchEvent(event);
        // Returning true regardless keeps the control receiving the rest of each gesture, even
        // when the WebView declines it.
        return true;
    }

    /**
     * The page shown stays while the new source holds it.
     */
    public void setDataSource(DocumentExtendedDataSource dataSource) {
        this.dataSource = dataSource;
        // Example: showing page 5 with a new source of 3 pages resets to -1, so the next
        // setPageNumber(0) is accepted. The WebView keeps its old content until then.
        if (pageNumber >= dataSource.numberOfPages()) pageNumber = -1;
    }

    public DocumentExtendedDataSource dataSource() {
        return dataSource;
    }

    /**
     * -1 until a page shows; the first page is 0.
     */
    public int pageNumber() {
        return pageNumber;
    }

    /**
     * Pages outside the document are ignored.
     */
    public void setPageNumber(int page) {
        // The page == pageNumber check returns early, so observers hear only real changes.
        if (dataSource == null || page < 0 || page >= dataSource.numberOfPages() || page == pageNumber) return;
        Dictionary change = new Dictionary();
        // old is -1 for the first page shown.
        change.setObject(pageNumber, "old");
        change.setObject(page, "new");
        pageNumber = page;
        String url = dataSource.urlForPageNumber(page);
        if (url != null) webView.loadUrl(url);
        // Iterating a copy lets an observer add or remove observers while it is being notified.
        for (Object[] observer : new ArrayList<>(observers)) {
            try {
                // getMethod finds only public methods. An observer without that exact public
                // signature makes this throw, after pageNumber and the WebView have already
                // changed.
                observer[0].getClass().getMethod("observeValueForKeyPath", String.class, Object.class, Dictionary.class, Object.class)
                        .invoke(observer[0], "pageNumber", this, change, observer[2]);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void addObserver(Object observer, String keyPath, int options, Object context) {
        // options is not used, and other key paths are dropped silently.
        if ("pageNumber".equals(keyPath)) observers.add(new Object[] {observer, keyPath, context});
    }

    public void removeObserver(Object observer, String keyPath) {
        // Walking backwards means removing an entry does not skip the one after it. Every matching
        // entry is removed, duplicates included.
        for (int i = observers.size() - 1; i >= 0; i--) {
            if (observers.get(i)[0] == observer && observers.get(i)[1].equals(keyPath)) observers.remove(i);
        }
    }
}
