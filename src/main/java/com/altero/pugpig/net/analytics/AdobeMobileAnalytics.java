/*
 * Forwards app lifecycle and opt-in state to the Adobe Mobile SDK. init sets the SDK context and
 * debug logging and starts lifecycle collection before handing the config to the base class; a
 * view appearing resumes collection for the top activity and a view disappearing pauses it.
 */
package com.altero.pugpig.net.analytics;

import com.adobe.mobile.Config;
import com.adobe.mobile.MobilePrivacyStatus;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.util.Dictionary;

public class AdobeMobileAnalytics extends KGAnalyticsContext 
{

	 // public methods
	 @Override
	 public Object init(Dictionary config) 
	 {
		 Config.setContext(Application.context());
		 Object debugLoggingFlag = config.objectForKey("DebugLogging");
		 // A missing DebugLogging entry means logging is off; a present one must be a Boolean or
		 // the cast throws.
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
	 public void trackViewWillAppear(ViewController view)
	 {
		 Config.collectLifecycleData(Application.topActivity());
	 }
	 
	 @Override
	 public void trackViewWillDisappear(ViewController view)
	 {
		 // Paired with trackViewWillAppear, which resumes what this pauses.
		 Config.pauseCollectingLifecycleData();
	 }
}
