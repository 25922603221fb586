/*
 * Decides whether a global search page exists for the loaded feed and shows it in the inherited
 * browser view. When the user is offline or not authorised, it shows a message instead.
 * configureWithFeed must run first, because it sets the shared static URL that
 * canPerformGlobalSearch and searchPageUrl read. viewDidLoad checks reachability and
 * authorisation, then loads the page with the user's search token appended when there is one.
 */
package com.altero.pugpig.ui;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.altero.pugpig.container.OPDSFeed;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;

public class GlobalSearchViewController extends BrowserViewController {
	/**
	 * Shared by all instances; null means the feed has no search link.
	 */
	protected static URL globalSearchUrl;

	public static boolean canPerformGlobalSearch() {
		return globalSearchUrl != null;
	}

	public static void configureWithFeed( OPDSFeed feed ) {
		String xpathSearchHref = "/atom:feed/atom:link[@rel='search']/@href";
		String searchUrlString = feed.stringFromQuery(xpathSearchHref);
		// Diagnose whether search is supported, by asking: is there a global search endpoint?
		globalSearchUrl = searchUrlString != null ? URLUtils.URLWithString("/search.html", feed.baseURL()) : null;
	}
	
	static boolean isAuthorisedForSearch() {
		PPPurchasesManager pm = PPPurchasesManager.sharedManager();
		boolean hasAuthorisation = ((pm.pugpigAuths != null && pm.pugpigAuths.size() > 0) || 
														(pm.appStoreSubsAuth != null && pm.appStoreSubsAuth.availableSubscriptions().size() > 0));
		// Authorisation is needed only when some purchase or subscription route is configured;
		// with none, everyone may search, and otherwise only subscribers may.
		boolean isAuthorised = !hasAuthorisation || pm.isSubscriber();

		return isAuthorised;
	}
	

	@Override
	public void init() {
		super.init();
		PPTheme.currentTheme().setOrientation(this, "Picker.GlobalSearch.LockOrientation");	
	}
	
	@Override
	public void loadURL(URL url) {
		super.loadURL(url);
	}

	private URL searchPageUrl() {
		if( globalSearchUrl == null ) {
			return null;
		}

		PPPurchasesManager pm = PPPurchasesManager.sharedManager();
		Dictionary userInfo = pm.userInfo();

		if( userInfo != null ) {
			// Only the first token in the user's attribute list is used.
			ArrayList tokens = (ArrayList)userInfo.objectForKey("http://schema.pugpig.com/attribute/user_search_token");

			if( tokens != null && !tokens.isEmpty() ) {
				String token = (String)tokens.get(0);

				if( !TextUtils.isEmpty( token ) ) {
					String searchUrlString = globalSearchUrl.toExternalForm();
					String appendStr;

					// The separator depends on what already follows the URL: /search.html becomes
					// /search.html?T, /search.html?a=1 becomes /search.html?a=1&T, and
					// /search.html? becomes /search.html?T.
					int firstParamIdx = searchUrlString.indexOf('?');

					if( firstParamIdx == -1 ) {
						// no params, append with ?
						appendStr = "?";
					}
					else {
						if( ++firstParamIdx < searchUrlString.length() ) {
							// if there's a ? but there's nothing after it, don't append an &
							appendStr = "&";
						}
						else {
							appendStr = "";
						}
					}

					return URLUtils.URLWithString( searchUrlString + appendStr + token );
				}
			}
		}

		// Without a usable token, the plain search URL is returned.
		return globalSearchUrl;
	}

	@Override
	public void viewDidLoad() {
		super.viewDidLoad();

		FrameLayout.LayoutParams viewParams = (FrameLayout.LayoutParams)view().getLayoutParams();
		// The view is pushed down by the status bar height so the page starts below it.
		viewParams.topMargin = PPTheme.dimenResourceValueInPixels(R.dimen.status_bar_height);

		PPTheme theme = PPTheme.currentTheme();
		int bgCol = theme.colorForKey("Picker.GlobalSearch.BackgroundColor");
		setBackgroundColor(bgCol);

		Label msgLabel = theme.labelWithName( "Picker.GlobalSearch", 22f, bgCol );
		msgLabel.setMaxLines(3);

		FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT );
		labelParams.gravity = Gravity.CENTER_VERTICAL;
		msgLabel.setLayoutParams(labelParams);
		msgLabel.setGravity(Gravity.CENTER);
		view().addView(msgLabel);

		boolean reachable = NetworkReachability.isNetworkReachable();
		// Offline is checked before authorisation, so an offline user sees the offline message
		// whatever their subscription; -1 means no message applies.
		int msgResId = !reachable ? R.string.pugpig_label_globalsearch_offline : 
								(!isAuthorisedForSearch() ? R.string.pugpig_label_globalsearch_authorise : -1);

		if( msgResId == -1 ) {
			msgLabel.setVisibility(View.GONE);

			URL searchPageUrl = searchPageUrl();

			if( searchPageUrl != null ) {
				loadURL( searchPageUrl );
			}
		}
		else {				
			msgLabel.setText(PPStringUtils.get(msgResId));
			// When a message is shown, the web view is hidden and no page is loaded.
			webView.setVisibility(View.GONE);
		}
	}

}
