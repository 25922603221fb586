package com.altero.pugpig.net.analytics;

import c.a.a.m;
import c.a.a.r0;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.util.Dictionary;

/**
 * Adobe Mobile backend for the full analytics context; setup reads only the DebugLogging key
 * before the base init.
 */
public class AdobeMobileAnalytics extends KGAnalyticsContext 
{

	 // public methods
	 @Override
	 public Object init(Dictionary config) 
	 {
		 m.e(Application.context());
		 Object debugLoggingFlag = config.objectForKey("DebugLogging");
		 // A missing DebugLogging entry means false; any present value must be a Boolean or the
		 // cast throws.
		 boolean debugLogging = (debugLoggingFlag == null) ? false : ((Boolean)debugLoggingFlag).booleanValue();
		 m.g(debugLogging);
		 m.a();
		 return super.init(config);
	 }  
	 
	 @Override
	 public void setEnabled(boolean enabled)
	 {
		 m.h(enabled ? r0.MOBILE_PRIVACY_STATUS_OPT_IN : r0.MOBILE_PRIVACY_STATUS_OPT_OUT);
	 }
	 
	 @Override
	 public void trackViewWillAppear(ViewController view)
	 {
		 m.b(Application.topActivity());
	 }
	 
	 @Override
	 public void trackViewWillDisappear(ViewController view)
	 {
		 m.c();
	 }
}
