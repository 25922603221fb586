/*
 * Keeps the documents of one feed address in a lazily created shared instance. setEndpoint
 * switches the address and refresh fetches it; the response rebuilds the list, reusing Document
 * objects by uuid so their download state carries over. finishLoading ends every attempt,
 * successful or not: it marks the feed loaded, posts the change and runs the queued whenLoaded
 * callbacks.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.container.OPDSFeed;
import com.altero.pugpig.ui.GlobalSearchViewController;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.URLUtils;

import org.w3c.dom.Node;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The documents of the active feed, newest first. Loading a feed posts OPDSChangedNotification with
 * the manager as its object, whether it worked or not.
 */
public class DocumentManager {
    public static final String OPDSChangedNotification = "OPDSChangedNotification";

    private static DocumentManager sharedManager;

    private final ArrayList<Document> documents = new ArrayList<>();
    private final ArrayList<Runnable> whenLoaded = new ArrayList<>();
    private String endpoint;
    private boolean loaded;
    private String error;

    public static DocumentManager sharedManager() {
        if (sharedManager == null) sharedManager = new DocumentManager();
        return sharedManager;
    }

    public ArrayList<Document> documents() {
        // The live list, cleared and refilled on each successful load.
        return documents;
    }

    /**
     * True once the active feed has been fetched, or has failed to be.
     */
    public boolean isLoaded() {
        return loaded;
    }

    public String error() {
        return error;
    }

    public Document documentWithUuid(String uuid) {
        for (Document document : documents) {
            if (document.uuid().equals(uuid)) return document;
        }
        return null;
    }

    /**
     * Runs now when the feed is loaded, else once it is.
     */
    public void whenLoaded(Runnable run) {
        // After setEndpoint switches address, loaded is false again, so callbacks wait for the new
        // feed.
        if (loaded) run.run();
        else whenLoaded.add(run);
    }

    /**
     * Makes this feed the active one and loads it; documents of another feed are dropped.
     */
    public void setEndpoint(String url) {
        // The same or a null address keeps the documents and loaded flag and only refreshes.
        if (url != null && !url.equals(endpoint)) {
            endpoint = url;
            documents.clear();
            loaded = false;
        }
        refresh();
    }

    public void refresh() {
        // Captured so a response that arrives after the address changed is dropped at the check
        // below, without ending the newer load.
        final String requested = endpoint;
        final URL url = URLUtils.URLWithString(requested);
        // A missing or unparseable address still ends loading, with an error, so waiting callbacks
        // run.
        if (url == null) {
            finishLoading("No feed address: " + requested);
            return;
        }
        new AsynchronousDownloader(new URLRequest(url), new AsynchronousDownloadCompletionHandler() {
            @Override
            public void run(URLResponse response, byte[] data, Exception failure) {
                if (!requested.equals(endpoint)) return;
                if (failure != null) {
                    finishLoading(failure.getMessage());
                    return;
                }
                OPDSFeed feed = new OPDSFeed(data, url);
                ArrayList<Document> updated = new ArrayList<>();
                for (Node entry : feed.entries()) {
                    String uuid = feed.stringFromQuery("atom:id", entry);
                    // Entries without an id are skipped.
                    if (uuid == null) continue;
                    // Reusing the existing object keeps its state, progress and failure across
                    // refreshes.
                    Document document = documentWithUuid(uuid);
                    if (document == null) document = new Document(uuid);
                    document.update(feed, entry, url);
                    document.checkCacheStatus();
                    updated.add(document);
                }
                Collections.sort(updated, new Comparator<Document>() {
                    @Override
                    public int compare(Document a, Document b) {
                        // Descending text order of the updated strings; this matches time order
                        // only for dates written in one fixed-width form such as ISO 8601. A
                        // missing date compares as "null".
                        return String.valueOf(b.updated).compareTo(String.valueOf(a.updated));
                    }
                });
                // Documents absent from the new feed are dropped.
                documents.clear();
                documents.addAll(updated);
                GlobalSearchViewController.configureWithFeed(feed);
                finishLoading(null);
            }
        });
    }

    private void finishLoading(String failure) {
        // A successful load clears any earlier error.
        error = failure;
        if (failure != null) PPLog.Log("DocumentManager: cannot load %s: %s", endpoint, failure);
        loaded = true;
        NotificationCenter.postNotification(OPDSChangedNotification, this, null);
        // Copying and clearing first lets a callback queue new work, for instance after calling
        // setEndpoint, without disturbing this loop.
        ArrayList<Runnable> runs = new ArrayList<>(whenLoaded);
        whenLoaded.clear();
        for (Runnable run : runs) run.run();
    }
}
