/*
 * Wraps a WebView in a frame that view() returns, so the frame's background shows behind the page.
 * init must run before loadURL or setBackgroundColor, because both use what it builds.
 */
package com.altero.pugpig.ui;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.altero.pugpig.app.AppCompatViewController;

import java.net.URL;

/**
 * A screen that shows one web page.
 */
public class BrowserViewController extends AppCompatViewController {
    protected WebView webView;
    private FrameLayout view;

    @Override
    public void init() {
        super.init();
        view = new FrameLayout(this);
        webView = new WebView(this);
        view.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(view);
    }

    @Override
    public ViewGroup view() {
        return view;
    }

    public void loadURL(URL url) {
        webView.loadUrl(url.toExternalForm());
    }

    public void setBackgroundColor(int color) {
        // PPTheme.NoColour leaves the frame's background as it is.
        if (color != PPTheme.NoColour) view.setBackgroundColor(color);
    }
}
