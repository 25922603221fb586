package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Builds and fills one view per document for a picker. Each view holds, by tag: 1 the cover's
 * wrapper (holding 2 the cover, 5 the download progress and 6 a spinner), 3 the name and 4 the
 * download button.
 */
public class DocumentPickerSource {
    private static final HashMap<String, Bitmap> covers = new HashMap<>();

    private DocumentPickerSourceDelegate delegate;
    private Context context;
    private ArrayList documents;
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
        for (Document old : new ArrayList<>(views.keySet())) {
            if (!kept.contains(old)) {
                delegate.documentPickerSourceDidRemoveDocument(this, old, views.remove(old));
            }
        }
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
        refreshDocuments();
        for (Object item : documents) {
            Document document = (Document) item;
            View view = views.get(document);
            ((Label) view.findViewWithTag(3)).setText(document.name());
            int state = document.state();
            ((Button) view.findViewWithTag(4)).setText(state == Document.StateDownloaded ? R.string.pugpig_button_read
                    : state == Document.StateDownloading ? R.string.pugpig_button_downloading : R.string.pugpig_button_download);
            ProgressView progress = view.findViewWithTag(5);
            progress.setVisibility(state == Document.StateDownloading ? View.VISIBLE : View.GONE);
            progress.setProgress(document.progress());
            Bitmap cover = covers.get(document.uuid());
            ((ImageView) view.findViewWithTag(2)).setImageBitmap(cover);
            view.findViewWithTag(6).setVisibility(cover == null ? View.VISIBLE : View.GONE);
            if (cover == null) loadCover(document);
            delegate.documentPickerSourceWillRenderDocument(this, document, view);
        }
    }

    private void loadCover(final Document document) {
        if (document.coverURL() == null || covers.containsKey(document.uuid())) return;
        covers.put(document.uuid(), null);
        new AsynchronousDownloader(new URLRequest(document.coverURL()), new AsynchronousDownloadCompletionHandler() {
            @Override
            public void run(URLResponse response, byte[] data, Exception error) {
                Bitmap cover = data != null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
                if (cover == null) {
                    covers.remove(document.uuid());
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
        name.setMaxLines(1);
        view.addView(name);
        Button button = new Button(context);
        button.setTag(4);
        view.addView(button);
        return view;
    }
}
