/*
 * Sets up Zendesk support from configuration parameters and keeps the name and email used as the
 * user's identity. init sets the static available flag only when the app id, client id and Zendesk
 * URL are all non-empty strings. authenticateUser does nothing until then, and runs at most once
 * per process. setCustomUserProperties copies name and email into UserDefaults, where
 * authenticateUser later reads them. After authenticateUser has set the stored
 * pp_zendesk_authenticated flag, that copying stops.
 */
package com.altero.pugpig.net.analytics;

import android.text.TextUtils;

import c.f.b.a_2;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.UserDefaults;

import zendesk.core.AnonymousIdentity;
import zendesk.core.Identity;
import zendesk.core.Zendesk;
import zendesk.support.Support;

public class KGZendesk extends KGAnalyticsContext
{
	/**
	 * Static, so shared by every instance; authenticated resets with the process, while the
	 * matching UserDefaults flag persists.
	 */
	private static boolean available = false;
	private static boolean authenticated = false;
	
	// Globally authenticate our zendesk user
	public static void authenticateUser()
	{
		if (available && !authenticated)
		{
			UserDefaults defaults = new UserDefaults();
			String name = defaults.stringForKey("pp_zendesk_username");
			String email = defaults.stringForKey("pp_zendesk_email");
			// Stored before the identity is built, so later property updates stop overwriting the
			// cached name and email.
			defaults.setBool(true, "pp_zendesk_authenticated");
			defaults.synchronize();
			
			AnonymousIdentity.Builder builder = new AnonymousIdentity.Builder();
			builder.withNameIdentifier(name);
			builder.withEmailIdentifier(email);
			Identity identity = builder.build();
			Zendesk.INSTANCE.setIdentity(identity);
			authenticated = true;
			
			PPLog.Log("KGZendesk setting identity to %@ / %@", (name==null?"(null)" : name), (email==null?"(null)" : email));
		}
	}
	
	public static boolean isAvailable()
	{
		return available;
	}

	@Override
	public Object init(Dictionary parameters)
	{
		super.init(parameters);
		Object appId = parameters.objectForKey("App Id");
		// A missing, non-string or empty value is logged and set to null; init still returns this,
		// but available stays false.
		if (!(appId instanceof String) || TextUtils.isEmpty((String)appId))
		{
			PPLog.Log("ZenDesk integration: App Id missing");
			appId = null;
		}
		
		Object clientId = parameters.objectForKey("Client Id");
		if (!(clientId instanceof String) || TextUtils.isEmpty((String)clientId))
		{
			PPLog.Log("ZenDesk integration: Client Id missing");
			clientId = null;
		}
		Object zenUrl = parameters.objectForKey("ZenDesk Url");
		if (!(zenUrl instanceof String) || TextUtils.isEmpty((String)zenUrl))
		{
			PPLog.Log("ZenDesk integration: ZenDesk Url missing");
			zenUrl = null;
		}
		
		if (zenUrl != null && appId != null && clientId != null)
		{
			// Register with Zendesk
			Object logLevel = parameters.objectForKey("Log Level");
			// Only a Number above zero leads to the a_2.j(true) call; a string such as "1" does
			// not.
			if (logLevel instanceof Number && ((Number)logLevel).intValue() > 0)
				a_2.j(true);
			
			Zendesk.INSTANCE.init(Application.context(), (String) zenUrl, (String) appId, (String) clientId);
			Support.INSTANCE.init(Zendesk.INSTANCE);
			available = true;
		}
		
		return this;
	}
	
	@Override
	public void setCustomUserProperties(Dictionary customUserProperties)
	{
		if (customUserProperties == null)
			customUserProperties = new Dictionary();
		
		if (customUserProperties.map().equals(customUserProperties().map()))
			return;
		
		super.setCustomUserProperties(customUserProperties);
		
		// Recache the user identity - if we aren't overriding it
		UserDefaults defaults = new UserDefaults();
		if (!defaults.boolForKey("pp_zendesk_authenticated"))
		{
			// A non-String value here throws ClassCastException.
			String name = (String) customUserProperties.objectForKey("http://schema.pugpig.com/attribute/name");
			String email = (String) customUserProperties.objectForKey("http://schema.pugpig.com/attribute/email");
			
			// Only update if we have a name or email
			if (name != null || email != null)
			{
				defaults.setObject(name, "pp_zendesk_username");
				defaults.setObject(email, "pp_zendesk_email");
				defaults.synchronize();
			}
		}
	}

}
