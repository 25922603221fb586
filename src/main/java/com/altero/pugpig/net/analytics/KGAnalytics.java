/*
 * Declares every analytics hook the app can call. They cover setup and opt-in, app and user
 * properties, screen and page changes, view lifecycle, documents and downloads, purchases, search
 * and sharing, settings toggles, scrapbook changes, background and push events, links, and
 * developer events.
 */
package com.altero.pugpig.net.analytics;

import android.net.Uri;

import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpigaudio.analytics.AudioPlayerAnalytics;

import java.net.URL;
import java.util.ArrayList;

public interface KGAnalytics extends AudioPlayerAnalytics 
{
	 Object init();
	 /**
	  * Provider settings arrive in config; for example, the init overrides in this package read
	  * DebugLogging, Dev_Key and Debug from it.
	  */
	 Object init(Dictionary config);

	 boolean isEnabled(); 
	 /**
	  * Switches collection on or off; the overrides here map it to Adobe opt-in or opt-out and to
	  * AppsFlyer device tracking.
	  */
	 void setEnabled(boolean enabled); 
	 
	 void setFeedName(String feedName); 
	 void setVersion(String version);
	 void setAppName(String appName); 
	 void setCustomUserProperties(Dictionary properties);
	 
	 void syncSubscriberState();	 

	 /**
	  * Called on each page change; the independent Adobe variant uses the document form to record
	  * the subsection and the beyond-first-page flag before reporting the screen.
	  */
	 void setPageViewInPageControl(PagedDocControl pageControl);
	 void setPageViewInPageControl(PagedDocControl pageControl, Document doc);
	 void setPageViewInPageControl(PagedDocControl pageControl, Scrapbook scrapbook);

	 /**
	  * Screen names are path-like strings; in the independent Adobe variant, names under
	  * /Edition/, /Scrapbook/PageView/ and similar prefixes get extra edition and page data.
	  */
	 void setScreen(String screenName);
	 void setScreen(String screenName, Document doc);
	 void setScreen(String screenName, Scrapbook scrapbook);
	 

	 /**
	  * The Adobe variants resume lifecycle collection on appear and pause it on disappear, so the
	  * two calls act as a pair.
	  */
	 void trackViewWillAppear(ViewController viewController); 
	 void trackViewWillDisappear(ViewController viewController); 

	 void trackFirstRun(); 
	 void trackOPDSFeedChecked(String urlString); 
	 void trackOPDSFeedError(String url); 
	 /**
	  * In the independent Adobe variant both open hooks clear the beyond-first-page flag, so each
	  * newly opened document starts with that flag unset.
	  */
	 void trackDocumentOpen(Document doc); 
	 void trackPreviewOpen(Document doc);
	 void trackLogin();
	 void trackLoginFailedWithError(AuthError error);
	 void trackLogout();

	 void trackNightModeChanged(boolean state); 
	 void trackNotificationsChanged(boolean state);
	 void trackWifiDownloadsChanged(boolean state); 
	 void trackMobileDownloadsChanged(boolean state); 
	 void trackAutoArchiveDurationChanged(int duration); 

	 void trackSubscriptionChosen(String subscriptionId); 
	 void trackSubscriptionPurchase(String title, String label, double price, String currency, String transactionId); 
	 void trackSingleIssuePurchase(String title, String label, double price, String currency, String transactionId); 

	 void trackSearchPerformed(SearchControl searchControl); 
	 void trackSearchOpened(); 
	 void trackShareOpened(); 
	 void trackShare(PagedDocControl pageControl, String shareType, boolean success);
	 void trackPromoClicked(String promo); 
	 void trackFullScreenImage(String url); 
	 void trackTextResize(String resize);
	 void trackApplicationReset(); 
	 void trackUserDataCaptureFailedWithError(Exception e); 
	 void trackUserDataCapture();
	 void trackUserDataCaptureSkipped(); 
	 void trackSubscriptionAction();
	 void trackApplicationDidEnterBackground();
	 void trackApplicationWillEnterForeground(); 
	 
	 void trackFilterClicked(String filterType);
	 
	 void trackTableOfContentsHidden(boolean state); 
	 void trackNavigatorHidden(boolean state);
	 void trackTableOfContentsItemClicked(); 
	 void trackNavigatorItemClicked(); 

	 void trackDownloadAction(Document doc);
	 void trackDownloadStart(Document doc); 
	 void trackDownloadEnd(Document doc); 
	 void trackDownloadError(Document doc, String errorType, URL url);
	 void trackDownloadFailed(Document doc); 
	 void trackDownloadCancelled(Document doc); 
	 void trackUpdateAction(Document doc);
	 void trackRefreshAction(Document doc);
	 void trackArchive(Document doc); 
	 void trackBuyAction(Document doc);
	 void trackPreviewAction(Document doc);
	 void trackAutoDownloadStart(Document doc); 
	 void trackAutoDownloadEnd(Document doc); 
	 void trackAutoDownloadFailed(Document doc); 
	 
	 void trackAddToScrapbook(Scrapbook panel); 
	 void trackRemoveFromScrapbook(Scrapbook panel); 

	 void trackCurrentScreenEvent(String action,  ArrayList<String> tags);
	 void trackCurrentScreenEvent(String action,  String beacon,  ArrayList<String> tags);

	 void trackBackgroundEvent(String action,  Document doc,  ArrayList<String> tags);
	 void trackBackgroundEvent(String action,  ArrayList<String> tags); 
	 void trackBackgroundPushReceived();
	 void trackBackgroundPushFailed(String error);
	 void trackBackgroundDownloadDeferred(); 

	 void trackDeepLinkOpened(Uri url);
	 void trackExternalLinkOpened(String url); 

	 void trackCustomHTMLInteraction(String prefix);

	 void trackDeveloperEvent(String action);
}
