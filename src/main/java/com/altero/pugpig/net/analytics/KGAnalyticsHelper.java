/*
 * Turns document download notifications, store purchase and subscription changes, and page changes
 * into calls on one KGAnalytics object. createSharedInstanceWithAnalytics builds the single
 * instance and registers its handlers with NotificationCenter. Each document's download progress
 * is kept as bit flags under its uuid, and the map is written to a cache file after every change
 * so it survives a restart. Calling markAutomaticDocumentDownload before a download starts makes
 * the start, end and fail handlers also send the auto-download events. The slideshow methods throw
 * NotImplementedException.
 */
package com.altero.pugpig.net.analytics;

import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.net.auth.KGMultipleStoreAuthorisation;
import com.altero.pugpig.net.auth.KGMultipleStoreSubscriptionAuthorisation;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.NotImplementedException;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.StringUtils;

public class KGAnalyticsHelper
{
    /**
     * Flag values are 1, 2 and 128, OR-ed together into one Integer per document uuid.
     */
    private static final int KGAnalyticsHelperDownloadStateTrackedDownloading   = (1 << 0);
    private static final int KGAnalyticsHelperDownloadStateTrackedProcessing    = (1 << 1);
    private static final int KGAnalyticsHelperDownloadStateBackground           = (1 << 7);

    private static KGAnalyticsHelper sharedInstance;

    private KGAnalytics analytics;

    private Document currentDocument;
    private PagedDocControl pageControl;
    private ViewController slideshow;

    private String slideshowSourceScreen;

    private String trackedDownloadsCachePath;
    /**
     * Maps a document uuid to its flag Integer; an entry is removed once the download ends or
     * fails.
     */
    private Dictionary trackedDownloadingDocumentStates;

    private boolean tracking;

    /**
     * Replaces any earlier shared instance; sharedInstance() returns null until this has run.
     */
    public static KGAnalyticsHelper createSharedInstanceWithAnalytics(KGAnalytics analytics)
    {
        sharedInstance = (KGAnalyticsHelper)new KGAnalyticsHelper().initWithAnalytics(analytics);
        return sharedInstance;
    }

    /**
     * Returns null and logs the message if the class cannot be found or cast, or if its init
     * throws.
     */
    public static KGAnalytics customAnalyticsClass(String className, Dictionary configuration)
    {
        KGAnalytics retval = null;

        try
        {
            retval = (KGAnalytics)PPCustomClassHelper.instanceFromName(className, "com.altero.pugpig.net.analytics", KGAnalytics.class);
            retval.init(configuration);
        }
        catch (Exception e)
        {
            retval = null;
            PPLog.Log("customAnalyticsClass: ERROR: %s", e.getLocalizedMessage());
        }

        return retval;
    }

    private void downloadDidFail(Notification notification)
    {
        Document document = (Document)notification.object();
        if (document.downloadFailed())
        {
            Integer state = trackedDownloadingDocumentStates.integerForKey(document.uuid());
            // Events are sent only if a start was recorded (flag 1 or 2); otherwise the call is
            // logged as overtracking.
            if ((state & (KGAnalyticsHelperDownloadStateTrackedDownloading | KGAnalyticsHelperDownloadStateTrackedProcessing)) == 0)
            {
                PPLog.Log("Analytics: %s overtracking a download fail", document.uuid());
            }
            else
            {
                if ((state & KGAnalyticsHelperDownloadStateBackground) != 0)
                    analytics.trackAutoDownloadFailed(document);

                analytics.trackDownloadFailed(document);
            }
        }

        // The entry is dropped even when document.downloadFailed() is false, so a later start is
        // tracked afresh.
        trackedDownloadingDocumentStates.removeObjectForKey(document.uuid());
        writeTrackedDownloadStates();
    }

    private void downloadDidStart(Notification notification)
    {
        Document document = (Document)notification.object();
        Integer state = trackedDownloadingDocumentStates.integerForKey(document.uuid());
        // Proceeds only if no bit other than Background is set. For example, state 128 becomes 129
        // and sends both the auto and plain start events, while state 1 means the start was
        // already tracked and is only logged.
        if ((state & ~KGAnalyticsHelperDownloadStateBackground) == 0)
        {
            Integer newState = state | KGAnalyticsHelperDownloadStateTrackedDownloading;
            trackedDownloadingDocumentStates.setInteger(newState, document.uuid());
            writeTrackedDownloadStates();

            if ((newState & KGAnalyticsHelperDownloadStateBackground) != 0)
                analytics.trackAutoDownloadStart(document);

            analytics.trackDownloadStart(document);
        }
        else
        {
            PPLog.Log("Analytics: %s would have failed to track downloading state", document.uuid());
        }
    }

    private void downloadDidSucceed(Notification notification)
    {
        Document document = (Document)notification.object();
        Integer state = trackedDownloadingDocumentStates.integerForKey(document.uuid());
        // Same guard as in downloadDidFail: a success with no recorded start is logged rather than
        // sent.
        if ((state & (KGAnalyticsHelperDownloadStateTrackedDownloading | KGAnalyticsHelperDownloadStateTrackedProcessing)) == 0)
        {
            PPLog.Log("Analytics: %s overtracking a download end", document.uuid());
        }
        else
        {
            if ((state & KGAnalyticsHelperDownloadStateBackground) != 0)
                analytics.trackAutoDownloadEnd(document);

            analytics.trackDownloadEnd(document);
        }

        trackedDownloadingDocumentStates.removeObjectForKey(document.uuid());
        writeTrackedDownloadStates();
    }

    private Object initWithAnalytics(KGAnalytics analytics)
    {
        trackedDownloadsCachePath = StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(),"KGAnalyticsTrackedDownloads");
        // Creates the parent caches directory so that later writeToFile calls have somewhere to
        // write.
        FileManager.createDirectoryAtPath(StringUtils.stringByDeletingLastPathComponent(trackedDownloadsCachePath), true);
        this.analytics = analytics;

        // Each observer is registered under the name of one of this class's private handler
        // methods.
        NotificationCenter.addObserver(this, "paymentQueueUpdatedTransactions", "KGAuthChangeNotification", null);
        NotificationCenter.addObserver(this, "downloadDidStart", Document.DownloadDidStartNotification, null);
        NotificationCenter.addObserver(this, "downloadDidSucceed", Document.DownloadDidSucceedNotification, null);
        NotificationCenter.addObserver(this, "downloadDidFail", Document.DownloadDidFailNotification, null);

        // Reloads the states saved by an earlier run, so downloads already in progress still match
        // their start; if there is no file, it starts with an empty map.
        trackedDownloadingDocumentStates = Dictionary.withContentsOfFile(trackedDownloadsCachePath);
        if (trackedDownloadingDocumentStates == null)
            trackedDownloadingDocumentStates = new Dictionary();

        return this;
    }

    private void paymentQueueUpdatedTransactions(Notification notification)
    {
        if (notification != null && notification.userInfo() != null)
        {
            // The userInfo keys provider, type, identifier and extra are read as posted with
            // KGAuthChangeNotification.
            String provider = (String)notification.userInfo().objectForKey("provider");
            Authorisation.ChangeType changeType = (Authorisation.ChangeType) notification.userInfo().objectForKey("type");
            String identifier = (String)notification.userInfo().objectForKey("identifier");
            Object purchase = notification.userInfo().objectForKey("extra");

            if (changeType == Authorisation.ChangeType.purchase)
            {
                KGMultipleStoreAuthorisation singleAuth = PPPurchasesManager.sharedManager().appStoreSingleAuth;
                if (singleAuth != null) {
                    PPLog.Log("KGAnalyticsHelper: paymentQueueUpdatedTransactions - purchase tracked (%s) (%s)", identifier, provider);
                    // The product identifier is passed as both of the first two arguments; price,
                    // currency and transaction id come from the single-issue store.
                    analytics.trackSingleIssuePurchase(identifier, identifier, singleAuth.getPriceValue(identifier), singleAuth.getPriceCurrency(identifier), singleAuth.getTransactionId(purchase));
                } else {
                    PPLog.Log("KGAnalyticsHelper: paymentQueueUpdatedTransactions - no purchase store found (%s) (%s)", identifier, provider);
                }
            }
            else if (changeType == Authorisation.ChangeType.subscribe)
            {
                KGMultipleStoreSubscriptionAuthorisation subsAuth = PPPurchasesManager.sharedManager().appStoreSubsAuth;
                if (subsAuth != null) {
                    PPLog.Log("KGAnalyticsHelper: paymentQueueUpdatedTransactions - subscription tracked (%s) (%s)", identifier, provider);
                    analytics.trackSubscriptionPurchase(identifier, identifier, subsAuth.getPriceValue(identifier), subsAuth.getPriceCurrency(identifier), subsAuth.getTransactionId(purchase));
                } else {
                    PPLog.Log("KGAnalyticsHelper: paymentQueueUpdatedTransactions - no subscription store found (%s) (%s)", identifier, provider);
                }
            }
            else
            {
                analytics.syncSubscriberState();
                PPLog.Log("KGAnalyticsHelper: paymentQueueUpdatedTransactions - unhandled changeType %s (%s) (%s)", changeType, identifier, provider);
            }

        }
    }

    public static KGAnalyticsHelper sharedInstance()
    {
        return sharedInstance;
    }

    private void writeTrackedDownloadStates()
    {
        trackedDownloadingDocumentStates.writeToFile(trackedDownloadsCachePath);
    }

    protected Object init()
    {
        return this;
    }

    /**
     * Sets the Background bit (128) and keeps any bits already set, so this must come before the
     * start notification for the auto-download events to fire.
     */
    public void markAutomaticDocumentDownload(Document document)
    {
        Integer state = trackedDownloadingDocumentStates.integerForKey(document.uuid());
        state |= KGAnalyticsHelperDownloadStateBackground;
        trackedDownloadingDocumentStates.setInteger(state, document.uuid());
        writeTrackedDownloadStates();
    }

    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context)
    {
        // Each observed pageNumber change from the current page control becomes a page view for
        // currentDocument.
        if (object == pageControl)
        {
            analytics.setPageViewInPageControl(pageControl, currentDocument);
        }
        else if (object == slideshow)
        {
            throw new NotImplementedException();
        }
    }

    public void startUpdatingScreensForPageControl(PagedDocControl pageControl, Document document)
    {
        // Stops observing any earlier control first, so only one page control is observed at a
        // time.
        stopUpdatingScreensForPageControl();
        currentDocument = document;
        this.pageControl = pageControl;
        pageControl.addObserver(this, "pageNumber", 0, null);
    }

    public void startUpdatingScreensForSlideshow(ViewController slideshow)
    {
        throw new NotImplementedException();
    }

    public void stopUpdatingScreensForPageControl()
    {
        if (pageControl != null)
        {
            pageControl.removeObserver(this, "pageNumber");
            pageControl = null;
        }
        // Cleared even when no control was being observed.
        currentDocument = null;
    }

    public void stopUpdatingScreensForSlideshow()
    {
        throw new NotImplementedException();
    }
}
