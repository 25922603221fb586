/*
 * Sends events and screen names to Firebase Analytics, reshaping names and values into
 * Firebase-safe form. init makes sure a FirebaseApp exists before getting the FirebaseAnalytics
 * instance that every other method uses. trackEvent builds a Bundle of string dimensions with
 * escaped keys and truncated values. trackScreen names the current screen on the top activity and
 * ignores its parameters.
 */
package com.altero.pugpig.net.analytics;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class KGFirebaseAnalytics extends SimpleAnalytics
{
	private FirebaseAnalytics _firebaseAnalytics;

	/**
	 * Turns event labels into a Bundle of string parameters; list values are joined with commas,
	 * and other non-string values are dropped.
	 */
	private Bundle dimensions(HashMap<String, Object> event) {
		Bundle result = new Bundle();

		// Skip screen properties and non-custom user properties; at most 25 dimensions
		int count = 0;
		for (String name : event.keySet())
		{
			if ((customScreenProperties().objectForKey(name) != null) ||
				(customUserProperties().objectForKey(name) != null && !name.startsWith("http://schema.pugpig.com/custom_analytics/")))
			{
				continue;
			}

			Object value = event.get(name);
			if (value == null)
			{
				continue;
			}

			if (value instanceof ArrayList)
			{
				value = StringUtils.componentsJoinedByString((ArrayList)value, ",");
			}

			if (value instanceof String)
			{
				result.putString(escapedKey(name), escapedValue((String)value));
			}

			// The count also goes up for values that were not put, so at most 25 non-null labels
			// are examined.
			if (++count == 25)
			{
				break;
			}
		}

		return result;
	}

	private static String escapedKey(String key)
	{
		if (key.startsWith("KGAnalyticsContext"))
		{
			key = "KG" + key.substring(18);
		}
		else if (key.startsWith("http://schema.pugpig.com/custom_analytics/"))
		{
			key = "KGU_" + key.substring(42);
		}
		else if (key.startsWith("http://schema.pugpig.com/custom_tags/"))
		{
			key = "KGT_" + key.substring(37);
		}

		if (key.startsWith("google_") || key.startsWith("ga_") || key.startsWith("firebase"))
		{
			key = "pp_" + key;
		}

		StringBuilder sb = new StringBuilder(key.length());

		for (int i = 0; i < key.length(); ++i)
		{
			char c = key.charAt(i);

			// Every character that is not a letter or digit becomes an underscore, and leading
			// underscores are dropped, so KGT_my-tag becomes KGT_my_tag.
			if (!Character.isLetterOrDigit(c))
				c = '_';

			if (c != '_' || sb.length() > 0)
				sb.append(c);
		}

		key = sb.toString();
		// The result is cut to 40 characters after escaping.
		if (key.length() > 40)
			key = key.substring(0, 40);

		return key;
	}

	private static String escapedScreenName(String key)
	{
		if (key.length() > 100)
			key = key.substring(0, 100);

		return key;
	}

	private static String escapedValue(String value)
	{
		if (value.length() > 100)
			value = value.substring(0, 100);

		return value;
	}

	private void startFirebase()
	{
		// Handle case where the application has not yet initialized the Firebase SDK
		try {
			FirebaseApp.getInstance();
		} catch (IllegalStateException e) {
			FirebaseApp.initializeApp(Application.context());
		}
	}

	public Object init(Dictionary configuration)
	{
		super.init(configuration);

		startFirebase();
		_firebaseAnalytics = FirebaseAnalytics.getInstance(Application.context());

		if (PPConfig.isDevelopmentMode()) {
			PPLog.Log("KGFirebaseAnalytics: To enable Firebase's analytics logging use these adb commands:\n" +
					  "adb shell setprop log.tag.FA VERBOSE\n" +
					  "adb shell setprop log.tag.FA-SVC VERBOSE");
		}

		return this;
	}

	public void setEnabled(boolean enabled)
	{
		_firebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
	}

	public void setVersion(String version)
	{
		super.setVersion(version);

		// For example, Android PP 1.2 rev 5 becomes A.PP 1.2 r5.
		String shorterVersion = version.replace("Android PP ", "A.PP ").replace(" rev ", " r");
		_firebaseAnalytics.setUserProperty("PP_Version", shorterVersion);
	}

	public void trackEvent(String eventName, HashMap<String, Object> collectorLabels)
	{
		Bundle eventDimensions = dimensions(collectorLabels);
		_firebaseAnalytics.logEvent(escapedKey(eventName), eventDimensions);
	}

	public void trackScreen(String screenName, HashMap<String, Object> parameters) {
		Activity activity = Application.topActivity();

		// Without a top activity, no screen is recorded.
		if (activity != null) {
			String name = escapedScreenName(screenName);
			_firebaseAnalytics.setCurrentScreen(activity, name, null);
		}
	}
}
