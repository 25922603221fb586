/*
 * Keeps one view per document for a picker and tells its delegate as views come and go.
 * setDocuments matches the new list against the views already held. renderDocuments refreshes them
 * through the delegate and then fills each from its document. Missing covers are fetched in the
 * background and cached in static maps, keyed by document uuid and shared by every source. The
 * delegate and context must be set before documents are given, since building and reporting views
 * uses both.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.products.lib.R;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Builds and fills one view per document for a picker. Each view holds, by tag: 1 the cover's
 * wrapper (holding 2 the cover, 5 the download progress and 6 a spinner), 3 the name and 4 the
 * download button.
 */
public class DocumentPickerSource {
    /**
     * A uuid mapped to null means its cover is being downloaded, which is what shows the spinner;
     * no key means no download is on its way.
     */
    private static final HashMap<String, Bitmap> covers = new HashMap<>();
    // The cover address last asked for, by document; a feed loaded again gives documents new ones.
    private static final HashMap<String, URL> asked = new HashMap<>();

    private DocumentPickerSourceDelegate delegate;
    private Context context;
    private ArrayList documents;
    /**
     * Views are found by document equality, so one document gets one view however often it is
     * listed.
     */
    private final HashMap<Document, View> views = new HashMap<>();

    public Object init() {
        return this;
    }

    public void setDelegate(DocumentPickerSourceDelegate delegate) {
        this.delegate = delegate;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public ArrayList documents() {
        return documents;
    }

    /**
     * Views of documents no longer listed are removed and views for new ones added.
     */
    public void setDocuments(ArrayList documents) {
        ArrayList<Document> kept = new ArrayList<>();
        if (documents != null) {
            for (Object document : documents) kept.add((Document) document);
        }
        // Removals come first and run over a copy of the keys, because the map changes inside the
        // loop.
        for (Document old : new ArrayList<>(views.keySet())) {
            if (!kept.contains(old)) {
                delegate.documentPickerSourceDidRemoveDocument(this, old, views.remove(old));
            }
        }
        // The list is held as given, not copied, and renderDocuments walks it later.
        this.documents = documents;
        for (Document document : kept) {
            if (!views.containsKey(document)) {
                View view = buildView();
                views.put(document, view);
                delegate.documentPickerSourceDidAddControlsForDocument(this, document, view);
            }
        }
    }

    public Document documentForView(View view) {
        // Walks up through the parents until one of them is a document's view, so a tap on the
        // download button (tag 4) finds the document of the frame holding it. Returns null when no
        // ancestor is one.
        for (Object current = view; current instanceof View; current = ((View) current).getParent()) {
            for (HashMap.Entry<Document, View> entry : views.entrySet()) {
                if (entry.getValue() == current) return entry.getKey();
            }
        }
        return null;
    }

    public void refreshDocuments() {
        if (documents == null) return;
        for (Object document : documents) {
            delegate.documentPickerSourceDidRefreshDocument(this, (Document) document, views.get(document));
        }
    }

    /**
     * Lays out every view again and fills it from its document's state: name, cover, button title
     * and progress.
     */
    public void renderDocuments() {
        if (documents == null) return;
        // Refreshing first lets the delegate lay out the views before they are filled.
        refreshDocuments();
        for (Object item : documents) {
            Document document = (Document) item;
            View view = views.get(document);
            ((Label) view.findViewWithTag(3)).setText(document.name());
            int state = document.state();
            Button button = view.findViewWithTag(4);
            button.setText(state == Document.StateDownloaded ? R.string.pugpig_button_read
                    : state == Document.StateDownloading ? R.string.pugpig_button_downloading : R.string.pugpig_button_download);
            // The word is made smaller than the picker's layout sets it when it wouldn't fit.
            float width = button.getPaint().measureText(button.getText().toString());
            // Example: text measuring 120 px on a 100 px button exceeds the 90 px limit, so the
            // size is scaled by 90/120, to three quarters.
            if (width > button.getWidth() * 0.9f) button.setTextSize(TypedValue.COMPLEX_UNIT_PX, button.getTextSize() * button.getWidth() * 0.9f / width);
            ProgressView progress = view.findViewWithTag(5);
            progress.setVisibility(state == Document.StateDownloading ? View.VISIBLE : View.GONE);
            progress.setProgress(document.progress());
            Bitmap cover = covers.get(document.uuid());
            ((ImageView) view.findViewWithTag(2)).setImageBitmap(cover);
            // This runs on every render while the cover is missing; loadCover itself keeps it to
            // one download.
            if (cover == null) loadCover(document);
            // The spinner shows only while a download is under way, which is a key holding null.
            view.findViewWithTag(6).setVisibility(cover == null && covers.containsKey(document.uuid()) ? View.VISIBLE : View.GONE);
            delegate.documentPickerSourceWillRenderDocument(this, document, view);
        }
    }

    /**
     * Each cover is asked for once; one that failed, again once the feed has been loaded again.
     */
    private void loadCover(final Document document) {
        final URL url = document.coverURL();
        // The URL objects are compared by identity. The same object means the cover was already
        // asked for, whether that download is running or has failed, so a new address object from
        // a reloaded feed is needed to try again.
        if (url == null || asked.get(document.uuid()) == url) return;
        asked.put(document.uuid(), url);
        // The null entry marks the download as under way, for the spinner.
        covers.put(document.uuid(), null);
        new AsynchronousDownloader(new URLRequest(url), new AsynchronousDownloadCompletionHandler() {
            @Override
            public void run(URLResponse response, byte[] data, Exception error) {
                Bitmap cover = data != null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
                if (cover == null) {
                    // Dropping the key hides the spinner. The render that follows calls loadCover
                    // again, which stops at the asked check.
                    covers.remove(document.uuid());
                    renderDocuments();
                    return;
                }
                covers.put(document.uuid(), cover);
                renderDocuments();
            }
        });
    }

    private View buildView() {
        FrameLayout view = new FrameLayout(context);
        FixedAbsoluteLayout wrapper = new FixedAbsoluteLayout(context);
        wrapper.setTag(1);
        wrapper.setBackgroundColor(Color.LTGRAY);
        ImageView cover = new ImageView(context);
        cover.setTag(2);
        cover.setScaleType(ImageView.ScaleType.FIT_CENTER);
        wrapper.addView(cover);
        ProgressView progress = new ProgressView(context);
        progress.setTag(5);
        wrapper.addView(progress);
        ActivityIndicatorView spinner = new ActivityIndicatorView(context);
        spinner.setTag(6);
        wrapper.addView(spinner);
        view.addView(wrapper);
        Label name = new Label(context);
        name.setTag(3);
        name.setGravity(android.view.Gravity.CENTER);
        name.setSingleLine();
        name.setEllipsize(TextUtils.TruncateAt.END);
        view.addView(name);
        Button button = new Button(context);
        button.setTag(4);
        // With caps off, the shown text is the same text that renderDocuments measures through
        // getText.
        button.setAllCaps(false);
        view.addView(button);
        return view;
    }
}
