/*
 * Turns app calls into analytics events: each tracking method picks an action or screen name, and
 * variables() merges the custom user properties, the custom screen properties and the shared
 * context map into a fresh HashMap for that one event. The context map is state that persists
 * across calls. setEdition and setPage write edition and page keys that every later event keeps
 * reporting until they are overwritten. Orientation is written only by init, and subscriber status
 * by init or syncSubscriberState. Until those run, events carry neither key.
 */
package com.altero.pugpig.net.analytics;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpigaudio.domain.AudioItem;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base of the analytics backends. It keeps the context that describes what the user is doing (the
 * KGAnalyticsContext* keys: edition, page, section, orientation, versions, subscriber status) and
 * the custom user and screen properties, and turns each call into an action or a screen with its
 * variables. Sending them is up to the backends: see SimpleAnalytics.
 */
public class KGAnalyticsContext implements KGAnalytics {
    /**
     * Used as the label for scrapbook add and remove events, whatever panel is passed.
     */
    static final String ScrapbookName = "Scrapbook";

    /**
     * Shared across all events; a value stays until it is overwritten, or until an edition change
     * clears the page keys.
     */
    private final Dictionary context = new Dictionary();
    /**
     * Not final, because setCustomUserProperties replaces the reference instead of copying
     * entries.
     */
    private Dictionary customUserProperties = new Dictionary();
    /**
     * Filled only through its getter; keys callers add there go out with every later event.
     */
    private final Dictionary customScreenProperties = new Dictionary();
    /**
     * Only stored and returned here; nothing in this class checks it before building an event.
     */
    private boolean enabled = true;

    /**
     * Returns the live map rather than a copy, so changes made through it show up in later events.
     */
    public Dictionary context() {
        return context;
    }

    public Dictionary customUserProperties() {
        return customUserProperties;
    }

    public Dictionary customScreenProperties() {
        return customScreenProperties;
    }

    /**
     * An action with its variables; the base sends nothing.
     */
    protected void action(String name, HashMap<String, Object> variables) {
    }

    /**
     * A screen with its variables; the base sends nothing.
     */
    protected void screen(String name, HashMap<String, Object> variables) {
    }

    /**
     * The context and custom properties, then the extra pairs given (key, value, key, value...).
     */
    protected HashMap<String, Object> variables(Object... pairs) {
        // Precedence is user properties, then screen properties, then context, then pairs. Each
        // putAll overwrites equal keys, so for a key present in both user properties and context,
        // the context value wins.
        HashMap<String, Object> variables = new HashMap<>(customUserProperties.map());
        variables.putAll(customScreenProperties.map());
        variables.putAll(context.map());
        // Steps in twos and stops when no value follows, so an odd trailing key is ignored: pairs
        // ("A", 1, "B") put only A. Keys are cast to String, so a non-String key throws
        // ClassCastException.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            // A null value is skipped rather than stored, which leaves any earlier value for that
            // key in place instead of clearing it.
            if (pairs[i + 1] != null) variables.put((String) pairs[i], pairs[i + 1]);
        }
        return variables;
    }

    private void labelled(String name, Object label) {
        // Non-string labels go through toString, so 30 becomes "30" and true becomes "true"; a
        // null label adds no label key.
        action(name, variables("KGAnalyticsContextLabel", label == null ? null : label.toString()));
    }

    private void documentAction(String name, Document doc) {
        // The edition is written before variables() runs, so the event already carries the new
        // edition's name, uuid and cost.
        setEdition(doc);
        action(name, variables());
    }

    /**
     * Another edition's page keys are dropped.
     */
    private void setEdition(Document doc) {
        // A null document leaves the previous edition's keys in place, so the event reports
        // whichever edition was last set.
        if (doc == null) return;
        // Compares with the stored uuid, so reopening the same edition keeps its page keys; the
        // result of doc.uuid() is dereferenced and must not be null.
        if (!doc.uuid().equals(context.stringForKey("KGAnalyticsContextEditionUuid"))) {
            // Removes the five page keys so the old edition's page number, name, section, author
            // and type are not reported against the new one.
            for (String key : new String[]{"PageNumber", "PageName", "Section", "Author", "PageType"}) context.removeObjectForKey("KGAnalyticsContext" + key);
        }
        context.setObject(doc.name(), "KGAnalyticsContextEditionName");
        context.setObject(doc.uuid(), "KGAnalyticsContextEditionUuid");
        // requiresAuthorisation true gives "Paid", false gives "Free".
        context.setObject(doc.requiresAuthorisation() ? "Paid" : "Free", "KGAnalyticsContextEditionCost");
    }

    @Override
    public Object init() {
        // Only an orientation value of 2 is reported as Landscape; any other value gives Portrait.
        // It is read once here, so it reflects the state at init time.
        context.setObject(Application.orientation() == 2 ? "Landscape" : "Portrait", "KGAnalyticsContextOrientation");
        // Seeds subscriber status, so events sent before any explicit sync still carry it.
        syncSubscriberState();
        return this;
    }

    @Override
    public Object init(Dictionary config) {
        // The configuration is ignored; this behaves exactly like init().
        return init();
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void setFeedName(String feedName) {
        // Each of these setters writes one context key that every later event includes.
        context.setObject(feedName, "KGAnalyticsContextFeedName");
    }

    @Override
    public void setVersion(String version) {
        context.setObject(version, "KGAnalyticsContextAppVersion");
    }

    @Override
    public void setAppName(String appName) {
        context.setObject(appName, "KGAnalyticsContextAppName");
    }

    /**
     * Keeps the properties given; the getter returns them from now on.
     */
    @Override
    public void setCustomUserProperties(Dictionary properties) {
        // A null argument installs an empty Dictionary, so variables() always has a map to copy
        // from; otherwise the caller's object is kept, and the caller's later changes to it reach
        // events.
        customUserProperties = properties != null ? properties : new Dictionary();
    }

    @Override
    public void syncSubscriberState() {
        // Reads the purchases manager at call time, so it must be called again after a purchase or
        // login for later events to report the new status.
        context.setObject(PPPurchasesManager.sharedManager().isSubscriber() ? "Subscriber" : "Non-Subscriber", "KGAnalyticsContextSubscriberStatus");
    }

    /**
     * "/Edition/PageView/&lt;edition&gt;/&lt;page&gt;", after the page's fields are in the context.
     */
    public String screenNameForPage(PagedDocControl pageControl, Document doc) {
        // With a null doc the edition segment is empty: page name "Cover" gives
        // "/Edition/PageView//Cover", and doc name "Spring" gives
        // "/Edition/PageView/Spring/Cover".
        return "/Edition/PageView/" + (doc != null ? doc.name() : "") + "/" + context.stringForKey("KGAnalyticsContextPageName");
    }

    private void setPage(PagedDocControl pageControl) {
        DocumentExtendedDataSource pages = pageControl.dataSource();
        int page = pageControl.pageNumber();
        // The control's page number is zero-based and is stored one-based, so page 0 becomes "1".
        context.setObject(String.valueOf(page + 1), "KGAnalyticsContextPageNumber");
        // The title lookup needs a data source and a non-negative page; otherwise the page name is
        // set from null.
        String title = pages != null && page >= 0 ? pages.titleForPageNumber(page) : null;
        context.setObject(title, "KGAnalyticsContextPageName");
        // Section, author and page type each keep only the first value of the page's schema
        // property list, and are null when there is no data source.
        context.setObject(pages != null ? first(pages.propertiesForPageNumber(page, "http://schema.pugpig.com/section")) : null, "KGAnalyticsContextSection");
        context.setObject(pages != null ? first(pages.propertiesForPageNumber(page, "http://schema.pugpig.com/author")) : null, "KGAnalyticsContextAuthor");
        context.setObject(pages != null ? first(pages.propertiesForPageNumber(page, "http://schema.pugpig.com/pagetype")) : null, "KGAnalyticsContextPageType");
    }

    private static String first(ArrayList<String> values) {
        // An empty list yields null; the list itself must not be null, since isEmpty is called on
        // it.
        return values.isEmpty() ? null : values.get(0);
    }

    @Override
    public void setPageViewInPageControl(PagedDocControl pageControl) {
        // The cast selects the Document overload over the Scrapbook one. With no document, the
        // edition keys from the last call stay in place and the edition segment of the screen name
        // is empty.
        setPageViewInPageControl(pageControl, (Document) null);
    }

    @Override
    public void setPageViewInPageControl(PagedDocControl pageControl, Document doc) {
        // The edition must be set first: setEdition may clear the page keys on an edition change,
        // so running it after setPage would erase the page just written.
        setEdition(doc);
        setPage(pageControl);
        // screenNameForPage reads the page name that setPage has just stored.
        screen(screenNameForPage(pageControl, doc), variables());
    }

    @Override
    public void setPageViewInPageControl(PagedDocControl pageControl, Scrapbook scrapbook) {
        // Edition keys are left untouched, so the last edition's name and uuid still go out with
        // scrapbook page views.
        setPage(pageControl);
        screen("/Scrapbook/PageView/" + context.stringForKey("KGAnalyticsContextPageName"), variables());
    }

    @Override
    public void setScreen(String screenName) {
        // A null screen name sends nothing.
        if (screenName != null) screen(screenName, variables());
    }

    @Override
    public void setScreen(String screenName, Document doc) {
        // The edition is set first, so the screen event carries it.
        setEdition(doc);
        setScreen(screenName);
    }

    @Override
    public void setScreen(String screenName, Scrapbook scrapbook) {
        setScreen(screenName);
    }

    @Override
    public void trackViewWillAppear(ViewController viewController) {
    }

    @Override
    public void trackViewWillDisappear(ViewController viewController) {
    }

    @Override
    public void trackFirstRun() {
        action("FirstRun", variables());
    }

    @Override
    public void trackOPDSFeedChecked(String urlString) {
        labelled("OPDSFeedChecked", urlString);
    }

    @Override
    public void trackOPDSFeedError(String url) {
        labelled("OPDSFeedError", url);
    }

    @Override
    public void trackDocumentOpen(Document doc) {
        documentAction("EditionOpened", doc);
    }

    @Override
    public void trackPreviewOpen(Document doc) {
        documentAction("PreviewOpened", doc);
    }

    @Override
    public void trackLogin() {
        action("Login", variables());
    }

    @Override
    public void trackLoginFailedWithError(AuthError error) {
        labelled("LoginFailed", error != null ? error.message() : null);
    }

    @Override
    public void trackLogout() {
        action("Logout", variables());
    }

    @Override
    public void trackNightModeChanged(boolean state) {
        // Boolean settings are reported as "On" or "Off" labels.
        labelled("NightModeChanged", state ? "On" : "Off");
    }

    @Override
    public void trackNotificationsChanged(boolean state) {
        labelled("NotificationsChanged", state ? "On" : "Off");
    }

    @Override
    public void trackWifiDownloadsChanged(boolean state) {
        labelled("WifiDownloadsChanged", state ? "On" : "Off");
    }

    @Override
    public void trackMobileDownloadsChanged(boolean state) {
        labelled("MobileDownloadsChanged", state ? "On" : "Off");
    }

    @Override
    public void trackAutoArchiveDurationChanged(int duration) {
        labelled("AutoArchiveDurationChanged", duration);
    }

    @Override
    public void trackSubscriptionChosen(String subscriptionId) {
        labelled("SubscriptionChosen", subscriptionId);
    }

    @Override
    public void trackSubscriptionPurchase(String title, String label, double price, String currency, String transactionId) {
        // Both purchase events share one variable set; only the action name differs.
        action("SubscriptionPurchase", purchaseVariables(title, label, price, currency, transactionId));
    }

    @Override
    public void trackSingleIssuePurchase(String title, String label, double price, String currency, String transactionId) {
        action("SingleIssuePurchase", purchaseVariables(title, label, price, currency, transactionId));
    }

    private HashMap<String, Object> purchaseVariables(String title, String label, double price, String currency, String transactionId) {
        // The price is boxed to a Double and so is always included, while a null title, label,
        // currency or transaction id is left out.
        return variables("KGAnalyticsContextTitle", title, "KGAnalyticsContextLabel", label, "KGAnalyticsContextPrice", price,
                "KGAnalyticsContextCurrency", currency, "KGAnalyticsContextTransactionId", transactionId);
    }

    @Override
    public void trackSearchPerformed(SearchControl searchControl) {
        // The search text becomes the label; a null control gives no label.
        labelled("SearchPerformed", searchControl != null ? searchControl.getText() : null);
    }

    @Override
    public void trackSearchOpened() {
        action("SearchOpened", variables());
    }

    @Override
    public void trackShareOpened() {
        action("ShareOpened", variables());
    }

    @Override
    public void trackShare(PagedDocControl pageControl, String shareType, boolean success) {
        // Without a page control, the page keys from the last page view are reported as they
        // stand.
        if (pageControl != null) setPage(pageControl);
        // The share type is the label, and success chooses between the Share and ShareFailed
        // actions.
        action(success ? "Share" : "ShareFailed", variables("KGAnalyticsContextLabel", shareType));
    }

    @Override
    public void trackPromoClicked(String promo) {
        labelled("PromoClicked", promo);
    }

    @Override
    public void trackFullScreenImage(String url) {
        labelled("FullScreenImage", url);
    }

    @Override
    public void trackTextResize(String resize) {
        labelled("TextResize", resize);
    }

    @Override
    public void trackApplicationReset() {
        action("ApplicationReset", variables());
    }

    @Override
    public void trackUserDataCaptureFailedWithError(Exception e) {
        labelled("UserDataCaptureFailed", e != null ? e.getMessage() : null);
    }

    @Override
    public void trackUserDataCapture() {
        action("UserDataCapture", variables());
    }

    @Override
    public void trackUserDataCaptureSkipped() {
        action("UserDataCaptureSkipped", variables());
    }

    @Override
    public void trackSubscriptionAction() {
        action("SubscriptionAction", variables());
    }

    @Override
    public void trackApplicationDidEnterBackground() {
        action("ApplicationDidEnterBackground", variables());
    }

    @Override
    public void trackApplicationWillEnterForeground() {
        action("ApplicationWillEnterForeground", variables());
    }

    @Override
    public void trackFilterClicked(String filterType) {
        labelled("FilterClicked", filterType);
    }

    @Override
    public void trackTableOfContentsHidden(boolean state) {
        // The boolean is passed unchanged, so the label is "true" or "false" rather than On or
        // Off.
        labelled("TableOfContentsHidden", state);
    }

    @Override
    public void trackNavigatorHidden(boolean state) {
        labelled("NavigatorHidden", state);
    }

    @Override
    public void trackTableOfContentsItemClicked() {
        action("TableOfContentsItemClicked", variables());
    }

    @Override
    public void trackNavigatorItemClicked() {
        action("NavigatorItemClicked", variables());
    }

    @Override
    public void trackDownloadAction(Document doc) {
        documentAction("DownloadAction", doc);
    }

    @Override
    public void trackDownloadStart(Document doc) {
        documentAction("DownloadStarted", doc);
    }

    @Override
    public void trackDownloadEnd(Document doc) {
        documentAction("DownloadCompleted", doc);
    }

    @Override
    public void trackDownloadError(Document doc, String errorType, URL url) {
        setEdition(doc);
        // The URL is turned into a string; the URL and the error type are each left out of the
        // event when null.
        action("DownloadError", variables("KGAnalyticsContextLabel", errorType, "KGAnalyticsContextURL", url != null ? url.toString() : null));
    }

    @Override
    public void trackDownloadFailed(Document doc) {
        documentAction("DownloadFailed", doc);
    }

    @Override
    public void trackDownloadCancelled(Document doc) {
        documentAction("DownloadCancelled", doc);
    }

    @Override
    public void trackUpdateAction(Document doc) {
        documentAction("UpdateAction", doc);
    }

    @Override
    public void trackRefreshAction(Document doc) {
        documentAction("RefreshAction", doc);
    }

    @Override
    public void trackArchive(Document doc) {
        documentAction("Archive", doc);
    }

    @Override
    public void trackBuyAction(Document doc) {
        documentAction("BuyAction", doc);
    }

    @Override
    public void trackPreviewAction(Document doc) {
        documentAction("PreviewAction", doc);
    }

    @Override
    public void trackAutoDownloadStart(Document doc) {
        documentAction("AutoDownloadStarted", doc);
    }

    @Override
    public void trackAutoDownloadEnd(Document doc) {
        documentAction("AutoDownloadCompleted", doc);
    }

    @Override
    public void trackAutoDownloadFailed(Document doc) {
        documentAction("AutoDownloadFailed", doc);
    }

    @Override
    public void trackAddToScrapbook(Scrapbook panel) {
        labelled("AddToScrapbook", ScrapbookName);
    }

    @Override
    public void trackRemoveFromScrapbook(Scrapbook panel) {
        labelled("RemoveFromScrapbook", ScrapbookName);
    }

    @Override
    public void trackCurrentScreenEvent(String action, ArrayList<String> tags) {
        trackCurrentScreenEvent(action, null, tags);
    }

    @Override
    public void trackCurrentScreenEvent(String action, String beacon, ArrayList<String> tags) {
        // Tags are joined with commas, so ["a", "b"] gives the label "a,b" and an empty list gives
        // an empty label; a null beacon is left out.
        action(action, variables("KGAnalyticsContextLabel", tags != null ? TextUtils.join(",", tags) : null, "KGAnalyticsContextBeacon", beacon));
    }

    @Override
    public void trackBackgroundEvent(String action, Document doc, ArrayList<String> tags) {
        // Sets the edition, then shares the tag handling of the two-argument form.
        setEdition(doc);
        trackBackgroundEvent(action, tags);
    }

    @Override
    public void trackBackgroundEvent(String action, ArrayList<String> tags) {
        action(action, variables("KGAnalyticsContextLabel", tags != null ? TextUtils.join(",", tags) : null));
    }

    @Override
    public void trackBackgroundPushReceived() {
        action("BackgroundPushReceived", variables());
    }

    @Override
    public void trackBackgroundPushFailed(String error) {
        labelled("BackgroundPushFailed", error);
    }

    @Override
    public void trackBackgroundDownloadDeferred() {
        action("BackgroundDownloadDeferred", variables());
    }

    @Override
    public void trackDeepLinkOpened(Uri url) {
        // The Uri is labelled through its toString.
        labelled("DeepLinkOpened", url);
    }

    @Override
    public void trackExternalLinkOpened(String url) {
        labelled("ExternalLinkOpened", url);
    }

    @Override
    public void trackCustomHTMLInteraction(String prefix) {
        labelled("CustomHTMLInteraction", prefix);
    }

    @Override
    public void trackDeveloperEvent(String action) {
        // The action name is the caller's string, sent with only the shared variables.
        action(action, variables());
    }

    @Override
    public void trackAudioPlayerAppear(Activity activity) {
        // Reported as a screen named /AudioPlayer; the activity is not read.
        setScreen("/AudioPlayer");
    }

    @Override
    public void trackAudioPlay(AudioItem audioItem) {
        // The item is dereferenced for its title, so a null item throws; the same holds for the
        // other audio item events.
        labelled("AudioPlay", audioItem.getTitle());
    }

    @Override
    public void trackAudioSkipForward(AudioItem audioItem) {
        labelled("AudioSkipForward", audioItem.getTitle());
    }

    @Override
    public void trackAudioSkipBack(AudioItem audioItem) {
        labelled("AudioSkipBack", audioItem.getTitle());
    }

    @Override
    public void trackAudioTrackComplete(AudioItem audioItem) {
        labelled("AudioTrackComplete", audioItem.getTitle());
    }

    @Override
    public void trackAudioOfflineToggle(boolean offline) {
        labelled("AudioOfflineToggle", offline ? "On" : "Off");
    }

    @Override
    public void trackAudioClear() {
        action("AudioClear", variables());
    }

    @Override
    public void trackAudioAddToQueue(AudioItem audioItem) {
        labelled("AudioAddToQueue", audioItem.getTitle());
    }
}
