/*
 * Reports analytics callbacks to Urban Airship, both as named events and as a channel tag set kept
 * in mTags. Each tracking method calls the superclass first. It then builds an event whose name is
 * a fixed prefix, sometimes followed by a document uuid or item identifier, and hands it to
 * mUAirship; methods that change mTags also resend the whole set. setCustomUserProperties turns
 * custom-tag properties into per-category tag sets and the UserID property into a user id. It uses
 * knownUserInfo to revisit the categories from the previous call before applying the new ones.
 */
package com.altero.pugpig.net.analytics;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.StringUtils;
import com.urbanairship.UAirship;
import com.urbanairship.x.e_2;
import com.urbanairship.z.p;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class KGUASDKAnalytics extends KGAnalyticsContext
{
	// Current tags for the channel (registered with Urban Airship)
	private Set<String> mTags = new HashSet<String>();
	private final String			mLoggedIn			= "LoggedIn";
	
	private final UAirship			mUAirship = UAirship.I();
	
	public KGUASDKAnalytics()
	{
		super();
		knownUserInfo = new HashSet<String>();
	}
	
	// Keep track of all items in user info (so we can remove ones that no longer exist)
	Set<String> knownUserInfo;

	// Returns the string value, or the first element of a list value; "" otherwise
	private String getStringFromCustomProperty(Object property)
	{
		// An empty list or a value of any other type gives ""; a list whose first element is not a
		// String throws ClassCastException.
		String s = "";
		if ( property instanceof ArrayList )
		{
			ArrayList<Object> l = (ArrayList<Object>) property;
			if (l.size() > 0) s = (String) l.get(0);
		}
		if ( property instanceof String )
		{
			s = (String) property;
		}
		return s;
	}
	
	/**
	 Perform integration with UA Api
	 0) Add tags to the set of current ones
	 1) Remove any previous ones
	 2) Update
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void setCustomUserProperties(Dictionary customUserProperties)
	{
		if (customUserProperties == null)
			customUserProperties = new Dictionary();
		
		// Equal maps mean nothing changed, so the method returns before the superclass stores them
		// and before any tags or user id are sent.
		if (customUserProperties.map().equals(customUserProperties().map()))
			return;
		
		super.setCustomUserProperties(customUserProperties);
		
		String userId = null;
		p tagGroupRegistration = UAirship.I().m().C();
		
		boolean changed = false;
		// Categories from the previous call are each passed to f with an empty string before the
		// new values are given to g below, so a category present in both calls sees f first, then
		// g.
		for (String existingTag : knownUserInfo)
		{
			String key = "http://schema.pugpig.com/custom_tags/";
			if (existingTag.startsWith(key))
			{
				String pugpigOrgCategory = existingTag.substring(key.length());				
				tagGroupRegistration.f(pugpigOrgCategory, "");		
				changed = true;
			}
		}
		// Replaced only after the loop, so the next call revisits exactly this call's keys.
		knownUserInfo = new HashSet<String>(customUserProperties.map().keySet());
		
		for (String key : customUserProperties().allKeys())
		{
			String keyTags = "http://schema.pugpig.com/custom_tags/";
			String keyUserId = "http://schema.pugpig.com/custom_analytics/UserID";
			if (key.startsWith(keyTags))	// Starts with http://schema.pugpig.com/custom_tags/
			{
				// Tags
				String pugpigOrgCategory = key.substring(keyTags.length());
				String tagsCSV = getStringFromCustomProperty(customUserProperties().objectForKey(key));
				
				if (tagsCSV == null) tagsCSV = "";
				
				// For example "news, sport" gives {"news","sport"}, trailing commas add nothing,
				// and an empty value gives a set holding one empty string.
				String[] tags = tagsCSV.split(",");
				for (int i = 0;i<tags.length;i++)
					tags[i] = tags[i].trim();
				
				Set<String> tagsSet = new HashSet<String>(Arrays.asList(tags));
				tagGroupRegistration.g(pugpigOrgCategory, tagsSet);
				changed = true;
			}
			else if (key.startsWith(keyUserId))
			{
				userId = getStringFromCustomProperty(customUserProperties().objectForKey(key));
			}
		}
		
		// c() runs only if a tag category was handled in either loop.
		if (changed)
		{
			tagGroupRegistration.c();
		}
		
		// Update the user id if it changed
		if (!StringUtils.equals(UAirship.I().r().v(), userId))
		{
			UAirship.I().r().y(userId);
			UAirship.I().r().t();
		}
	}

	@Override
	public void trackDocumentOpen(Document document) 
	{
		super.trackDocumentOpen(document);
		
		// Event name and tag are the same string, for example "EditionOpened:abc" for uuid "abc".
		String tagName = "EditionOpened:" + document.uuid();
		e_2.b_2 event = new e_2.b_2(tagName);

		mTags.add(tagName);

		mUAirship.h().q(event.i());
		mUAirship.m().P(mTags);
	}

	@Override
    public void trackDownloadEnd(Document document) {
        super.trackDownloadEnd(document);
        String tagName = "DownloadCompleted:" + document.uuid();
        e_2.b_2 event = new e_2.b_2(tagName);
        mTags.add(tagName);
        mUAirship.h().q(event.i());
        mUAirship.m().P(mTags);
    }

	@Override
    public void trackDownloadFailed(Document document) {
		super.trackDownloadFailed(document);
		// Unlike a completed download, a failure sends only the event and adds no tag.
		String tagName = "DownloadFailed:" + document.uuid();
		e_2.b_2 event = new e_2.b_2(tagName);
		mUAirship.h().q(event.i());
	}

	@Override
    public void trackLogin() {
		super.trackLogin();
		e_2.b_2 event = new e_2.b_2("Login");
		mTags.add(mLoggedIn);
		mUAirship.h().q(event.i());
		mUAirship.m().P(mTags);
	}

	@Override
    public void trackLoginFailedWithError(AuthError error) {
		super.trackLoginFailedWithError(error);
		e_2.b_2 event = new e_2.b_2("LoginFailed");
		mUAirship.h().q(event.i());
	}

	@Override
    public void trackLogout() {
		super.trackLogout();
		e_2.b_2 event = new e_2.b_2("Logout");
		mTags.remove(mLoggedIn);
		mUAirship.h().q(event.i());
		mUAirship.m().P(mTags);
	}

	@Override
    public void trackSingleIssuePurchase(String itemIdentifier,
			String title,
			double price,
			String currencyCode,
			String otherData) {
		super.trackSingleIssuePurchase(itemIdentifier, title, price, currencyCode, otherData);
		// The event name says "Purchase" but the tag says "Purchased": item "issue42" gives event
		// "SingleIssuePurchase:issue42" and tag "SingleIssuePurchased:issue42".
		e_2.b_2 event = new e_2.b_2("SingleIssuePurchase:" + itemIdentifier);
		event.k(price);
		mTags.add("SingleIssuePurchased:" + itemIdentifier);
		mUAirship.h().q(event.i());
		mUAirship.m().P(mTags);
	}

	@Override
    public void trackSubscriptionPurchase(String itemIdentifier,
			String title,
			double price,
			String currencyCode,
			String otherData) { 
		super.trackSubscriptionPurchase(itemIdentifier, title, price, currencyCode, otherData);
		e_2.b_2 event = new e_2.b_2("SubscriptionPurchase:" + itemIdentifier);
		event.k(price);
		mUAirship.h().q(event.i());
		
		// The tag carries no identifier, so any number of subscriptions leaves one tag.
		mTags.add("SubscriptionPurchased");
		mUAirship.m().P(mTags);
	}
}
