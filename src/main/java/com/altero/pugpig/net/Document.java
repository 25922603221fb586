/*
 * Holds one feed entry, filled by update from DocumentManager, and drives its download. A document
 * with product ids first asks the store for credentials, then fetches the page list into memory,
 * clears its folder and fetches each linked page in turn, writing content.xml last. Since
 * content.xml appears only after every page is saved, checkCacheStatus treats its presence as a
 * complete download. Downloads run through AsynchronousDownloader, so every step after the first
 * request happens on the main thread.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.net.auth.AuthCompletionHandler;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.net.auth.KGMultipleStoreAuthorisation;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.XMLDOMParser;

import org.w3c.dom.Node;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;

/**
 * One edition of the feed. Downloading fetches its page list (content.xml) and then every page into
 * its folder under the caches; the notifications below tell each step, with the document as their
 * object.
 */
public class Document {
    public static final String DownloadDidStartNotification = "DocumentDownloadDidStartNotification";
    public static final String DownloadDidSucceedNotification = "DocumentDownloadDidSucceedNotification";
    public static final String DownloadDidFailNotification = "DocumentDownloadDidFailNotification";
    public static final String DownloadProgressNotification = "DocumentDownloadProgressNotification";

    /**
     * Only these four states are assigned here; the values are not consecutive.
     */
    public static final int StateEmpty = 0;
    public static final int StateDownloading = 1;
    public static final int StateFailed = 3;
    public static final int StateDownloaded = 5;

    private final String uuid;
    /**
     * Package-visible so DocumentManager can reuse the object and reset these from each feed load.
     */
    String name;
    URL coverURL;
    URL contentURL;
    /**
     * Kept as text; DocumentManager sorts documents by it.
     */
    String updated;
    /**
     * Maps a store's key (a category scheme) to the product id that store sells this document as.
     */
    final Dictionary productIds = new Dictionary();

    private int state = StateEmpty;
    /**
     * Survives checkCacheStatus, so a document that failed stays Failed rather than Empty until a
     * new download starts.
     */
    private boolean downloadFailed;
    private String errorMessage;
    private float progress;
    /**
     * Page-list bytes of the latest download; exposed only while the state is Downloading.
     */
    private byte[] pendingContent;

    Document(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Reads the entry's id, title, updated date, cover and content links and its product ids (one
     * category per store, its scheme the store's key).
     */
    void update(XMLDOMParser feed, Node entry, URL base) {
        name = feed.stringFromQuery("atom:title", entry);
        updated = feed.stringFromQuery("atom:updated", entry);
        String cover = feed.stringFromQuery("atom:link[@rel='http://opds-spec.org/image']/@href", entry);
        String content = feed.stringFromQuery("atom:link[@rel='http://opds-spec.org/acquisition']/@href", entry);
        // Relative hrefs resolve against the feed address passed in as base.
        coverURL = cover != null ? URLUtils.URLWithString(cover, base) : null;
        contentURL = content != null ? URLUtils.URLWithString(content, base) : null;
        for (Node category : feed.nodesFromQuery("atom:category[starts-with(@scheme,'http://schema.pugpig.com/productid/')]", entry)) {
            productIds.setObject(feed.stringFromQuery("@term", category), feed.stringFromQuery("@scheme", category));
        }
    }

    public String uuid() {
        return uuid;
    }

    public String name() {
        return name;
    }

    public URL coverURL() {
        return coverURL;
    }

    public int state() {
        return state;
    }

    public float progress() {
        return progress;
    }

    public boolean downloadFailed() {
        return downloadFailed;
    }

    public String errorMessage() {
        return errorMessage;
    }

    public String folderPath() {
        // Resolves to <caches>/documents/<uuid>.
        return StringUtils.stringByAppendingPathComponent(StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "documents"), uuid);
    }

    /**
     * The page list of the download in progress, once fetched; else null.
     */
    public byte[] pendingContent() {
        // Outside a download this gives null even though the bytes are kept.
        return state == StateDownloading ? pendingContent : null;
    }

    /**
     * The page list, present once the download is complete.
     */
    public File contentFile() {
        return new File(folderPath(), "content.xml");
    }

    public String productIdForAuthoriser(Authorisation authorisation) {
        return productIds.stringForKey(authorisation.key());
    }

    public boolean requiresAuthorisation() {
        // Any product-id category makes the document one that needs a store.
        return productIds.count() > 0;
    }

    /**
     * Outside a download, the state follows what lies on disk.
     */
    public void checkCacheStatus() {
        if (state != StateDownloading) {
            // A stored content.xml means Downloaded; otherwise Failed if the last attempt failed,
            // else Empty.
            state = contentFile().exists() ? StateDownloaded : (downloadFailed ? StateFailed : StateEmpty);
        }
    }

    /**
     * A document for sale is downloaded with the credentials its store grants; a free one at once.
     * Nothing happens while it is already downloading.
     */
    public void authoriseAndDownload() {
        // Also set during the credential request, so a second tap cannot start a second request.
        if (state == StateDownloading) return;
        if (!requiresAuthorisation()) {
            download(null, null, null);
            return;
        }
        KGMultipleStoreAuthorisation stores = PPPurchasesManager.sharedManager().appStoreSingleAuth;
        Authorisation store = stores != null ? stores.storeForDocument(this) : null;
        // No store set up, or none selling this document, fails without a request.
        if (store == null) {
            fail("No store sells " + name);
            return;
        }
        // Marks the document busy while the store answers.
        state = StateDownloading;
        store.requestCredentialsForProductIdentifier(productIdForAuthoriser(store), new AuthCompletionHandler() {
            @Override
            public void run(String productIdentifier, String username, String password, Dictionary headers, AuthError error) {
                // Cleared first because download sets Downloading again itself, and fail sets
                // Failed.
                state = StateEmpty;
                if (error != null) fail(error.message());
                else download(username, password, headers);
            }
        });
    }

    private void download(final String username, final String password, final Dictionary headers) {
        // A missing content link or no network fails before the start notification is posted.
        if (contentURL == null || !NetworkReachability.isNetworkReachable()) {
            fail(contentURL == null ? "No content for " + name : "No network connection");
            return;
        }
        // Earlier failure details and progress are reset for the new attempt before listeners hear
        // of it.
        state = StateDownloading;
        downloadFailed = false;
        errorMessage = null;
        progress = 0;
        NotificationCenter.postNotification(DownloadDidStartNotification, this, null);
        fetch(contentURL, username, password, headers, new AsynchronousDownloadCompletionHandler() {
            @Override
            public void run(URLResponse response, byte[] data, Exception error) {
                if (error != null) {
                    fail(error.getMessage());
                    return;
                }
                // The old folder is removed only after the page list arrived, so a failed first
                // fetch keeps the earlier copy.
                FileManager.removeItemAtPath(folderPath());
                FileManager.createDirectoryAtPath(folderPath(), true);
                ArrayList<URL> pages = new ArrayList<>();
                pendingContent = data;
                XMLDOMParser content = new XMLDOMParser(data);
                // Audio links are fetched like pages; each href resolves against the page list's
                // own address.
                for (Node link : content.nodesFromQuery("/atom:feed/atom:entry/atom:link[@rel='alternate' or @rel='http://schema.pugpig.com/audio']/@href")) {
                    pages.add(URLUtils.URLWithString(link.getNodeValue(), contentURL));
                }
                fetchPages(pages, 0, data, username, password, headers);
            }
        });
    }

    private void fetchPages(final ArrayList<URL> pages, final int index, final byte[] content, final String username, final String password, final Dictionary headers) {
        // When every page is saved, writing content.xml marks the download complete. An empty page
        // list reaches this at once.
        if (index == pages.size()) {
            DataUtils.writeToURL(content, URLUtils.fileURLWithPath(contentFile().getPath()));
            state = StateDownloaded;
            progress = 1;
            NotificationCenter.postNotification(DownloadDidSucceedNotification, this, null);
            return;
        }
        final URL page = pages.get(index);
        fetch(page, username, password, headers, new AsynchronousDownloadCompletionHandler() {
            @Override
            public void run(URLResponse response, byte[] data, Exception error) {
                if (error != null) {
                    fail(error.getMessage());
                    return;
                }
                String path = page.getPath();
                // Saved under the last segment of the URL path, matching
                // DocumentExtendedDataSource's lookup.
                File target = new File(folderPath(), path.substring(path.lastIndexOf('/') + 1));
                DataUtils.writeToURL(data, URLUtils.fileURLWithPath(target.getPath()));
                // The extra step out of size+1 is left for completion: with 3 pages progress goes
                // 0.25, 0.5, 0.75, then 1 at success.
                progress = (index + 1) / (float) (pages.size() + 1);
                NotificationCenter.postNotification(DownloadProgressNotification, Document.this, null);
                // The next page is requested only after this one is saved, so pages arrive one at
                // a time in order, and a failure ends the chain without writing content.xml.
                fetchPages(pages, index + 1, content, username, password, headers);
            }
        });
    }

    private static void fetch(URL url, String username, String password, Dictionary headers, AsynchronousDownloadCompletionHandler handler) {
        URLRequest request = new URLRequest(url);
        // Basic authorisation is added only when both username and password are given.
        if (username != null && password != null) request.setBasicAuthorisation(username, password);
        if (headers != null) {
            // Takes the value first and the header name second; each store-supplied header is sent
            // as given.
            for (String field : headers.allKeys()) request.setValueForHTTPHeaderField(headers.stringForKey(field), field);
        }
        new AsynchronousDownloader(request, handler);
    }

    private void fail(String message) {
        PPLog.Log("Document %s: download failed: %s", uuid, message);
        // The failure message goes to listeners in userInfo under "message".
        state = StateFailed;
        downloadFailed = true;
        errorMessage = message;
        Dictionary userInfo = new Dictionary();
        userInfo.setObject(message, "message");
        NotificationCenter.postNotification(DownloadDidFailNotification, this, userInfo);
    }
}
