/*
 * Fans analytics calls out to a list of backends held by a lazily created shared instance. Setters
 * for feed name, version, app name and the enabled flag go through all() and reach every backend
 * whatever its state. Events and the other setters go through each(), which checks the manager's
 * own flag and then each backend's flag. Nothing is queued, so only backends registered with
 * addAnalytics before a call receive it. The methods without @Override are not part of the backend
 * interface; they are turned into trackCurrentScreenEvent calls carrying a single tag.
 */
package com.altero.pugpig.net.analytics;

import android.app.Activity;
import android.net.Uri;

import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpigaudio.domain.AudioItem;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Hands every analytics call on to each configured backend, in the order they were added. Calls the
 * backends have no method for become screen events named after them.
 */
public class KGAnalyticsManager implements KGAnalytics {
    /**
     * Lets each forwarding method pass its per-backend call as a lambda, so the loops in all and
     * each are written only once.
     */
    private interface Call {
        void on(KGAnalytics backend);
    }

    /**
     * Built on the first call to sharedInstance and reused after that.
     */
    private static KGAnalyticsManager sharedInstance;

    /**
     * Calls are dispatched in insertion order; there is no duplicate check, so a backend added
     * twice receives every call twice.
     */
    private final ArrayList<KGAnalytics> backends = new ArrayList<>();
    /**
     * The user-level switch: when false, each() skips every backend, but all() still delivers its
     * setters.
     */
    private boolean enabled = true;

    public static KGAnalyticsManager sharedInstance() {
        // Creates the instance on the first call and returns the same one afterwards.
        if (sharedInstance == null) sharedInstance = new KGAnalyticsManager();
        return sharedInstance;
    }

    public void addAnalytics(KGAnalytics backend) {
        // Takes effect only for calls made after it; a null entry would throw when a call is
        // dispatched to it.
        backends.add(backend);
    }

    private void all(Call call) {
        // Has no enabled check, so backends get these setters even while events are off and their
        // context is current once analytics is switched back on.
        for (KGAnalytics backend : backends) call.on(backend);
    }

    /**
     * Events reach only the backends that are enabled, and none while the user has turned analytics
     * off (some backends only switch their SDK).
     */
    private void each(Call call) {
        for (KGAnalytics backend : backends) {
            // Both flags are read for each backend on every call, so toggling either one affects
            // the next event without re-registering anything.
            if (enabled && backend.isEnabled()) call.on(backend);
        }
    }

    private void screenEvent(String action, String label) {
        // Wraps the label in a one-element mutable list, because the backend method takes an
        // ArrayList. In a KGAnalyticsContext backend it becomes the label: trackWishlistAdd("x")
        // sends the action WishlistAdd with label "x".
        trackCurrentScreenEvent(action, new ArrayList<>(Arrays.asList(label)));
    }

    public void setScreenFeedPicker() {
        // Goes through setScreen, so the enabled checks in each() apply.
        setScreen("/FeedPicker");
    }

    public void trackAudioAddSectionToQueue(String section) {
        screenEvent("AudioAddSectionToQueue", section);
    }

    public void trackAudioAddEditionToQueue(String edition) {
        screenEvent("AudioAddEditionToQueue", edition);
    }

    public void trackWishlistAdd(String item) {
        screenEvent("WishlistAdd", item);
    }

    public void trackWishlistRemove(String item) {
        screenEvent("WishlistRemove", item);
    }

    public void trackWishlistClear(String items) {
        screenEvent("WishlistClear", items);
    }

    public void trackWishlistShare(String item) {
        screenEvent("WishlistShare", item);
    }

    /**
     * Neither form touches the backends; the configuration is ignored and the manager itself is
     * returned.
     */
    @Override public Object init() { return this; }
    @Override public Object init(Dictionary config) { return this; }

    /**
     * Reports only the manager's flag, not any backend's.
     */
    @Override public boolean isEnabled() { return enabled; }
    /**
     * Sets the manager's flag and pushes the same value to every backend, so enabling the manager
     * also re-enables a backend that was switched off on its own.
     */
    @Override public void setEnabled(boolean enabled) { this.enabled = enabled; all(b -> b.setEnabled(enabled)); }
    /**
     * These context setters use all(), so backends learn the feed, version and app name even while
     * disabled.
     */
    @Override public void setFeedName(String feedName) { all(b -> b.setFeedName(feedName)); }
    @Override public void setVersion(String version) { all(b -> b.setVersion(version)); }
    @Override public void setAppName(String appName) { all(b -> b.setAppName(appName)); }
    /**
     * Unlike the setters above, this goes through each(): a disabled backend misses the new
     * properties and still has its old ones after it is re-enabled.
     */
    @Override public void setCustomUserProperties(Dictionary properties) { each(b -> b.setCustomUserProperties(properties)); }
    /**
     * Also filtered, so a subscriber status change made while analytics is off is not picked up
     * until the next sync.
     */
    @Override public void syncSubscriberState() { each(b -> b.syncSubscriberState()); }
    /**
     * The same page control goes to every backend, and each backend reads its own page fields from
     * it.
     */
    @Override public void setPageViewInPageControl(PagedDocControl pageControl) { each(b -> b.setPageViewInPageControl(pageControl)); }
    @Override public void setPageViewInPageControl(PagedDocControl pageControl, Document doc) { each(b -> b.setPageViewInPageControl(pageControl, doc)); }
    @Override public void setPageViewInPageControl(PagedDocControl pageControl, Scrapbook scrapbook) { each(b -> b.setPageViewInPageControl(pageControl, scrapbook)); }
    @Override public void setScreen(String screenName) { each(b -> b.setScreen(screenName)); }
    @Override public void setScreen(String screenName, Document doc) { each(b -> b.setScreen(screenName, doc)); }
    @Override public void setScreen(String screenName, Scrapbook scrapbook) { each(b -> b.setScreen(screenName, scrapbook)); }
    @Override public void trackViewWillAppear(ViewController viewController) { each(b -> b.trackViewWillAppear(viewController)); }
    @Override public void trackViewWillDisappear(ViewController viewController) { each(b -> b.trackViewWillDisappear(viewController)); }
    @Override public void trackFirstRun() { each(b -> b.trackFirstRun()); }
    @Override public void trackOPDSFeedChecked(String urlString) { each(b -> b.trackOPDSFeedChecked(urlString)); }
    @Override public void trackOPDSFeedError(String url) { each(b -> b.trackOPDSFeedError(url)); }
    @Override public void trackDocumentOpen(Document doc) { each(b -> b.trackDocumentOpen(doc)); }
    @Override public void trackPreviewOpen(Document doc) { each(b -> b.trackPreviewOpen(doc)); }
    @Override public void trackLogin() { each(b -> b.trackLogin()); }
    @Override public void trackLoginFailedWithError(AuthError error) { each(b -> b.trackLoginFailedWithError(error)); }
    @Override public void trackLogout() { each(b -> b.trackLogout()); }
    @Override public void trackNightModeChanged(boolean state) { each(b -> b.trackNightModeChanged(state)); }
    @Override public void trackNotificationsChanged(boolean state) { each(b -> b.trackNotificationsChanged(state)); }
    @Override public void trackWifiDownloadsChanged(boolean state) { each(b -> b.trackWifiDownloadsChanged(state)); }
    @Override public void trackMobileDownloadsChanged(boolean state) { each(b -> b.trackMobileDownloadsChanged(state)); }
    @Override public void trackAutoArchiveDurationChanged(int duration) { each(b -> b.trackAutoArchiveDurationChanged(duration)); }
    @Override public void trackSubscriptionChosen(String subscriptionId) { each(b -> b.trackSubscriptionChosen(subscriptionId)); }
    /**
     * Purchase details pass through unchanged; each backend builds its own event from them.
     */
    @Override public void trackSubscriptionPurchase(String title, String label, double price, String currency, String transactionId) { each(b -> b.trackSubscriptionPurchase(title, label, price, currency, transactionId)); }
    @Override public void trackSingleIssuePurchase(String title, String label, double price, String currency, String transactionId) { each(b -> b.trackSingleIssuePurchase(title, label, price, currency, transactionId)); }
    @Override public void trackSearchPerformed(SearchControl searchControl) { each(b -> b.trackSearchPerformed(searchControl)); }
    @Override public void trackSearchOpened() { each(b -> b.trackSearchOpened()); }
    @Override public void trackShareOpened() { each(b -> b.trackShareOpened()); }
    @Override public void trackShare(PagedDocControl pageControl, String shareType, boolean success) { each(b -> b.trackShare(pageControl, shareType, success)); }
    @Override public void trackPromoClicked(String promo) { each(b -> b.trackPromoClicked(promo)); }
    @Override public void trackFullScreenImage(String url) { each(b -> b.trackFullScreenImage(url)); }
    @Override public void trackTextResize(String resize) { each(b -> b.trackTextResize(resize)); }
    @Override public void trackApplicationReset() { each(b -> b.trackApplicationReset()); }
    @Override public void trackUserDataCaptureFailedWithError(Exception e) { each(b -> b.trackUserDataCaptureFailedWithError(e)); }
    @Override public void trackUserDataCapture() { each(b -> b.trackUserDataCapture()); }
    @Override public void trackUserDataCaptureSkipped() { each(b -> b.trackUserDataCaptureSkipped()); }
    @Override public void trackSubscriptionAction() { each(b -> b.trackSubscriptionAction()); }
    @Override public void trackApplicationDidEnterBackground() { each(b -> b.trackApplicationDidEnterBackground()); }
    @Override public void trackApplicationWillEnterForeground() { each(b -> b.trackApplicationWillEnterForeground()); }
    @Override public void trackFilterClicked(String filterType) { each(b -> b.trackFilterClicked(filterType)); }
    @Override public void trackTableOfContentsHidden(boolean state) { each(b -> b.trackTableOfContentsHidden(state)); }
    @Override public void trackNavigatorHidden(boolean state) { each(b -> b.trackNavigatorHidden(state)); }
    @Override public void trackTableOfContentsItemClicked() { each(b -> b.trackTableOfContentsItemClicked()); }
    @Override public void trackNavigatorItemClicked() { each(b -> b.trackNavigatorItemClicked()); }
    @Override public void trackDownloadAction(Document doc) { each(b -> b.trackDownloadAction(doc)); }
    @Override public void trackDownloadStart(Document doc) { each(b -> b.trackDownloadStart(doc)); }
    @Override public void trackDownloadEnd(Document doc) { each(b -> b.trackDownloadEnd(doc)); }
    @Override public void trackDownloadError(Document doc, String errorType, URL url) { each(b -> b.trackDownloadError(doc, errorType, url)); }
    @Override public void trackDownloadFailed(Document doc) { each(b -> b.trackDownloadFailed(doc)); }
    @Override public void trackDownloadCancelled(Document doc) { each(b -> b.trackDownloadCancelled(doc)); }
    @Override public void trackUpdateAction(Document doc) { each(b -> b.trackUpdateAction(doc)); }
    @Override public void trackRefreshAction(Document doc) { each(b -> b.trackRefreshAction(doc)); }
    @Override public void trackArchive(Document doc) { each(b -> b.trackArchive(doc)); }
    @Override public void trackBuyAction(Document doc) { each(b -> b.trackBuyAction(doc)); }
    @Override public void trackPreviewAction(Document doc) { each(b -> b.trackPreviewAction(doc)); }
    @Override public void trackAutoDownloadStart(Document doc) { each(b -> b.trackAutoDownloadStart(doc)); }
    @Override public void trackAutoDownloadEnd(Document doc) { each(b -> b.trackAutoDownloadEnd(doc)); }
    @Override public void trackAutoDownloadFailed(Document doc) { each(b -> b.trackAutoDownloadFailed(doc)); }
    @Override public void trackAddToScrapbook(Scrapbook panel) { each(b -> b.trackAddToScrapbook(panel)); }
    @Override public void trackRemoveFromScrapbook(Scrapbook panel) { each(b -> b.trackRemoveFromScrapbook(panel)); }
    /**
     * Each overload forwards to the matching backend overload, so any default for the missing
     * beacon is up to the backend.
     */
    @Override public void trackCurrentScreenEvent(String action, ArrayList<String> tags) { each(b -> b.trackCurrentScreenEvent(action, tags)); }
    @Override public void trackCurrentScreenEvent(String action, String beacon, ArrayList<String> tags) { each(b -> b.trackCurrentScreenEvent(action, beacon, tags)); }
    @Override public void trackBackgroundEvent(String action, Document doc, ArrayList<String> tags) { each(b -> b.trackBackgroundEvent(action, doc, tags)); }
    @Override public void trackBackgroundEvent(String action, ArrayList<String> tags) { each(b -> b.trackBackgroundEvent(action, tags)); }
    @Override public void trackBackgroundPushReceived() { each(b -> b.trackBackgroundPushReceived()); }
    @Override public void trackBackgroundPushFailed(String error) { each(b -> b.trackBackgroundPushFailed(error)); }
    @Override public void trackBackgroundDownloadDeferred() { each(b -> b.trackBackgroundDownloadDeferred()); }
    @Override public void trackDeepLinkOpened(Uri url) { each(b -> b.trackDeepLinkOpened(url)); }
    @Override public void trackExternalLinkOpened(String url) { each(b -> b.trackExternalLinkOpened(url)); }
    @Override public void trackCustomHTMLInteraction(String prefix) { each(b -> b.trackCustomHTMLInteraction(prefix)); }
    @Override public void trackDeveloperEvent(String action) { each(b -> b.trackDeveloperEvent(action)); }
    @Override public void trackAudioPlayerAppear(Activity activity) { each(b -> b.trackAudioPlayerAppear(activity)); }
    @Override public void trackAudioPlay(AudioItem audioItem) { each(b -> b.trackAudioPlay(audioItem)); }
    @Override public void trackAudioSkipForward(AudioItem audioItem) { each(b -> b.trackAudioSkipForward(audioItem)); }
    @Override public void trackAudioSkipBack(AudioItem audioItem) { each(b -> b.trackAudioSkipBack(audioItem)); }
    @Override public void trackAudioTrackComplete(AudioItem audioItem) { each(b -> b.trackAudioTrackComplete(audioItem)); }
    @Override public void trackAudioOfflineToggle(boolean offline) { each(b -> b.trackAudioOfflineToggle(offline)); }
    @Override public void trackAudioClear() { each(b -> b.trackAudioClear()); }
    @Override public void trackAudioAddToQueue(AudioItem audioItem) { each(b -> b.trackAudioAddToQueue(audioItem)); }
}
