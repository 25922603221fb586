/*
 * Sends SimpleAnalytics events and screens to the Adobe Mobile SDK, with events becoming Adobe
 * actions and screens becoming Adobe states. init sets up the SDK context, debug logging and
 * lifecycle collection before passing the config to the base class. Lifecycle collection resumes
 * when a view appears and pauses when it disappears.
 */
package com.altero.pugpig.net.analytics;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.adobe.mobile.MobilePrivacyStatus;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.util.Dictionary;

import java.util.HashMap;

public class AdobeMobileSimpleAnalytics extends SimpleAnalytics 
{

	 // public methods
	 @Override
	 public Object init(Dictionary config) 
	 {
		 Config.setContext(Application.context());
		 Object debugLoggingFlag = config.objectForKey("DebugLogging");
		 // A missing DebugLogging entry turns logging off; a present one must be a Boolean or the
		 // cast throws.
		 boolean debugLogging = (debugLoggingFlag == null) ? false : ((Boolean)debugLoggingFlag).booleanValue();
		 Config.setDebugLogging(debugLogging);
		 Config.collectLifecycleData();
		 return super.init(config);
	 }  
	 
	@Override
	public void setEnabled(boolean enabled)
	{
		 Config.setPrivacyStatus(enabled ? MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN : MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT);
	}
	
	@Override
	public void trackEvent(String action, HashMap<String,Object> variables)
	{
		Analytics.trackAction(action, variables);
	}
	
	@Override
	public void trackScreen(String screen, HashMap<String,Object> variables)
	{
		Analytics.trackState(screen, variables);
	}

	@Override
	public void trackViewWillAppear(ViewController view)
	{
		// Resumes collection for whichever activity is on top, undoing the pause made in
		// trackViewWillDisappear.
		Config.collectLifecycleData(Application.topActivity());
	}
	
	@Override
	public void trackViewWillDisappear(ViewController view)
	{
		Config.pauseCollectingLifecycleData();
	}
}
