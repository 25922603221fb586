/*
 * Opens the document whose uuid arrives in the intent extra, puts a PagedDocControl under a
 * PPToolbar and feeds it pages from a DocumentExtendedDataSource. init builds the views.
 * viewDidLoad binds the document, records it as the app's current document, logs the open and
 * listens for download progress. viewWillAppear starts analytics tracking and shows the first
 * page. documentChanged rebuilds the data source as a download goes on, and the audioarticle icon
 * lists the audio of the page shown.
 */
package com.altero.pugpig.ui;

import android.net.Uri;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.analytics.KGAnalyticsHelper;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.sounds.AudioPopup;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.ui.toolbar.PPToolbarDelegate;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpigaudio.domain.AudioItem;

import java.util.ArrayList;

/**
 * Reads a downloaded document page by page. While it shows, each page change is tracked; the
 * "audioarticle" icon offers the audio of the page shown.
 */
public class ReaderViewController extends AppCompatViewController implements PPToolbarDelegate {
    public static final String DocumentExtra = "document";
    /**
     * Page property whose values are the audio sources that pageAudio lists.
     */
    static final String AudioProperty = "http://schema.pugpig.com/audio";

    private Document document;
    private PagedDocControl pageControl;
    private PPToolbar toolbar;

    @Override
    public void init() {
        super.init();
        // Null when no document matches the uuid; viewDidLoad then closes the screen.
        document = DocumentManager.sharedManager().documentWithUuid(getIntent().getStringExtra(DocumentExtra));
        pageControl = new PagedDocControl(this);
        toolbar = PPToolbar.setContentView(this, null, this, pageControl);
    }

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();
        // Without a document nothing below can run, and viewWillAppear checks for null as well.
        if (document == null) {
            finish();
            return;
        }
        toolbar.setTitle(document.name());
        ((AppDelegate) Application.delegate()).currentDocument = document;
        pageControl.setDataSource(new DocumentExtendedDataSource(document));
        KGAnalyticsManager.sharedInstance().trackDocumentOpen(document);
        // Both notifications are limited to this document and call documentChanged.
        NotificationCenter.addObserver(this, "documentChanged", Document.DownloadProgressNotification, document);
        NotificationCenter.addObserver(this, "documentChanged", Document.DownloadDidSucceedNotification, document);
    }

    /**
     * A document opened while it downloads takes its pages as they arrive.
     */
    void documentChanged() {
        // A fresh source picks up pages that have arrived, and setDataSource keeps the shown page
        // while it is still in range.
        pageControl.setDataSource(new DocumentExtendedDataSource(document));
        // Only a reader still showing nothing moves to the first page.
        if (pageControl.pageNumber() < 0) pageControl.setPageNumber(0);
    }

    @Override
    protected void onDestroy() {
        // Removes this controller's registrations so no notification reaches it after destruction.
        NotificationCenter.removeObserver(this);
        super.onDestroy();
    }

    @Override
    public void viewWillAppear() {
        super.viewWillAppear();
        if (document == null) return;
        // Tracking is attached before the first page is set below.
        KGAnalyticsHelper.sharedInstance().startUpdatingScreensForPageControl(pageControl, document);
        if (pageControl.pageNumber() < 0) pageControl.setPageNumber(0);
    }

    @Override
    public void viewWillDisappear() {
        KGAnalyticsHelper.sharedInstance().stopUpdatingScreensForPageControl();
        super.viewWillDisappear();
    }

    /**
     * The audio of the page shown, titled by the page and subtitled by the document.
     */
    ArrayList<AudioItem> pageAudio() {
        ArrayList<AudioItem> items = new ArrayList<>();
        int page = pageControl.pageNumber();
        DocumentExtendedDataSource pages = pageControl.dataSource();
        // The list is empty while nothing is shown yet.
        if (pages == null || page < 0) return items;
        for (String source : pages.propertiesForPageNumber(page, AudioProperty)) {
            // One item is made per audio value on the page. The page title and document name
            // become title and subtitle, with no known duration.
            items.add(new AudioItem(Uri.parse(source), null, null, pages.titleForPageNumber(page), document.name(), AudioItem.NO_DURATION));
        }
        return items;
    }

    @Override
    public boolean handleIconClick(String identifier) {
        if ("audioarticle".equals(identifier)) {
            ArrayList<AudioItem> items = pageAudio();
            // Returning false when the page has no audio reports the click as unhandled.
            if (items.isEmpty()) return false;
            new AudioPopup.ArticleWindow(this, items).showAsDropDown(toolbar.iconWithName(identifier));
            return true;
        }
        return super.handleIconClick(identifier);
    }
}
