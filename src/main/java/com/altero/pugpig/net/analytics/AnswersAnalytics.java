/*
 * Turns the app's analytics events and screen views into Crashlytics Answers events. trackEvent
 * chooses an Answers event by the event name and reads its details from eventData under the
 * KGAnalyticsContext keys. Names it does not list are ignored. trackScreen reports only edition
 * page views. Search queries, edition ids and page details pass through croppedString before they
 * are sent.
 */
package com.altero.pugpig.net.analytics;

import android.text.TextUtils;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.LoginEvent;
import com.crashlytics.android.answers.PurchaseEvent;
import com.crashlytics.android.answers.SearchEvent;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;

public class AnswersAnalytics extends SimpleAnalytics {

	@Override
	public void trackEvent(String eventName, HashMap<String, Object> eventData) {
		// Switching on a String throws NullPointerException when eventName is null.
		switch (eventName) {
			// Login and LoginFailed both log a "Service" login and differ only in the success
			// flag.
			case "Login":
				Answers.getInstance().logLogin(new LoginEvent()
						.putMethod("Service")
						.putSuccess(true));
				break;

			case "LoginFailed":
				Answers.getInstance().logLogin(new LoginEvent()
						.putMethod("Service")
						.putSuccess(false));
				break;

			// Both purchase names fall through to one branch, and the name decides the item type,
			// Subscription or Issue.
			case "SubscriptionPurchase":
			case "SingleIssuePurchase":
				String productIdentifier = (String) eventData.get("KGAnalyticsContextLabel");
				// No purchase is logged without a product label, because TextUtils.isEmpty treats
				// null as empty.
				if (!TextUtils.isEmpty(productIdentifier)) {
					PurchaseEvent event = new PurchaseEvent()
							.putSuccess(true)
							.putItemType(eventName.equals("SubscriptionPurchase") ? "Subscription" : "Issue")
							.putItemId(productIdentifier)
							.putItemName(productIdentifier);

					if (eventData.containsKey("KGAnalyticsContextPrice")) {
						// The price must be stored as a Double; any other type throws
						// ClassCastException, which is swallowed, so the purchase is logged
						// without a price.
						try { event.putItemPrice(new BigDecimal(((Double) eventData.get("KGAnalyticsContextPrice")).doubleValue())); }
						catch (Exception e) {}
					}
					if (eventData.containsKey("KGAnalyticsContextCurrency")) {
						// An unknown or null currency code throws inside the try, so the purchase
						// is logged without a currency.
						try { event.putCurrency(Currency.getInstance(((String) eventData.get("KGAnalyticsContextCurrency")))); }
						catch (Exception e) {}
					}
					Answers.getInstance().logPurchase(event);
				}
				break;

			case "SearchPerformed":
				// A missing label reaches putQuery as null, because croppedString returns null for
				// null.
				Answers.getInstance().logSearch(new SearchEvent()
						.putQuery(croppedString((String) eventData.get("KGAnalyticsContextLabel"))));
				break;

			// The three download events share one shape: the edition uuid as the "Edition"
			// attribute.
			case "DownloadStarted":
				Answers.getInstance().logCustom(new CustomEvent("DownloadStarted")
						.putCustomAttribute("Edition", croppedString((String) eventData.get("KGAnalyticsContextEditionUuid"))));
				break;

			case "DownloadCompleted":
				Answers.getInstance().logCustom(new CustomEvent("DownloadCompleted")
						.putCustomAttribute("Edition", croppedString((String) eventData.get("KGAnalyticsContextEditionUuid"))));
				break;

			case "DownloadFailed":
				Answers.getInstance().logCustom(new CustomEvent("DownloadFailed")
						.putCustomAttribute("Edition", croppedString((String) eventData.get("KGAnalyticsContextEditionUuid"))));
				break;

			// Any other event name sends nothing.
			default:
		}
	}

	@Override
	public void trackScreen(String screenName, HashMap<String, Object> eventData) {
		// This is a prefix match, so "/Edition/PageView/12" counts. A null screenName throws
		// NullPointerException.
		if (screenName.startsWith("/Edition/PageView")) {
			ContentViewEvent event = new ContentViewEvent()
					.putContentId(croppedString(screenName));

			// Title and section are optional and are added only when non-empty.
			String pageTitle = (String) eventData.get("KGAnalyticsContextPageName");
			if (!TextUtils.isEmpty(pageTitle)) {
				event.putContentName(croppedString(pageTitle));
			}

			String sectionTitle = (String) eventData.get("KGAnalyticsContextSection");
			if (!TextUtils.isEmpty(sectionTitle)) {
				event.putContentType(croppedString(sectionTitle));
			}

			Answers.getInstance().logContentView(event);
		}
	}

	/**
	 * For a 150-character string this returns its first 100 characters (indices 0 to 99). A string
	 * of 100 characters or fewer comes back unchanged, and null stays null.
	 */
	private String croppedString(String source) {
		// Crop the string to at most 100 characters

		if (source == null) { return null; }

		return (source.length() > 100 ? source.substring(0, 100) : source);
	}
}
