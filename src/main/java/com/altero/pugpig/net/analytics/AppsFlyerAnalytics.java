/*
 * Translates this app's analytics events into AppsFlyer events. trackEvent copies the caller's
 * variables, renames known context keys and action names to their af_ forms, and sends the result.
 * trackScreen turns only edition and scrapbook page views into af_content_view events and drops
 * all other screens. init starts the SDK only when the application context is an
 * android.app.Application.
 */
package com.altero.pugpig.net.analytics;

import com.appsflyer.AppsFlyerLib;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;

import java.util.HashMap;

public class AppsFlyerAnalytics extends SimpleAnalytics 
{
	/**
	 * Moves the value from oldKey to newKey in place, overwriting any value already under newKey.
	 * When oldKey is absent the map is left as it was, and the same map object is returned either
	 * way.
	 */
	private HashMap<String, Object> replaceContextKey(HashMap<String, Object> variables, String oldKey, String newKey)
	{
		if (variables.containsKey(oldKey)) {
			variables.put(newKey, variables.get(oldKey));
			variables.remove(oldKey);
		}
		return variables;
	}

	private HashMap<String, Object> rewritePurchaseContext(HashMap<String, Object> variables) 
	{
		variables = replaceContextKey(variables, "KGAnalyticsContextLabel", "af_content_id");
		variables = replaceContextKey(variables, "KGAnalyticsContextPrice", "af_revenue");
		variables = replaceContextKey(variables, "KGAnalyticsContextCurrency", "af_currency");
		variables = replaceContextKey(variables, "KGAnalyticsContextTransactionId", "af_order_id");
		return variables;
	}

	// public methods
	@Override
	public Object init(Dictionary config) {
		String devKey = (String)config.objectForKey("Dev_Key");
		// A missing or empty key is only logged; initialisation still goes on with that key.
		if (devKey == null || devKey.length() == 0) {
			PPLog.Log("AppsFlyerAnalytics: AppsFlyer key missing");
		}
		Object app = Application.context();
		if (app instanceof android.app.Application) {
			AppsFlyerLib.getInstance().init(devKey, null, Application.context());
			AppsFlyerLib.getInstance().startTracking((android.app.Application)app);
			if ( config.boolForKey("Debug") ) {
				AppsFlyerLib.getInstance().setDebugLog(true);	
			}
		}
		else
		{
			PPLog.Log("AppsFlyerAnalytics: No application to attach AppsFlyer");
		}
		
		return super.init(config);
	}

	@Override
	public void setEnabled(boolean enabled) 
	{
		super.setEnabled(enabled);
		AppsFlyerLib.getInstance().setDeviceTrackingDisabled(!enabled);
	}

	@Override
	public void trackEvent(String action, HashMap<String, Object> variables) {
		// The renaming works on a shallow copy, so the caller's map is never altered.
		HashMap<String, Object> vars = new HashMap<>(variables);
		if (action.equals("SingleIssuePurchase") || action.equals("SubscriptionPurchase")) 
		{
			vars = rewritePurchaseContext(vars);
		}
		if (action.equals("Login")) {
			action = "af_login";
		}
		// For example, ShareOpened with KGAnalyticsContextPageName set to Cover is sent as
		// af_share with af_description set to Cover.
		if (action.equals("ShareOpened")) {
			vars = replaceContextKey(vars, "KGAnalyticsContextPageName", "af_description");
			action = "af_share";
		}
		if (action.equals("SearchPerformed")) {
			vars = replaceContextKey(vars, "KGAnalyticsContextLabel", "af_description");
			action = "af_search";
		}
		
		AppsFlyerLib.getInstance().trackEvent(Application.context(), action, vars);
	}

	@Override
	public void trackScreen(String screen, HashMap<String, Object> variables) {
		HashMap<String, Object> vars = new HashMap<>(variables);
		if (screen.startsWith("/Edition/PageView/") || screen.startsWith("/Scrapbook/PageView/")) 
		{
			// The whole screen path is stored as the content id, and the page name, if present,
			// moves to af_content.
			vars.put("af_content_id", screen);
			vars = replaceContextKey(vars, "KGAnalyticsContextPageName", "af_content");
			AppsFlyerLib.getInstance().trackEvent(Application.context(), "af_content_view", vars);
		}
	}
}
