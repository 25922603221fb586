package com.altero.pugpig.net.analytics;

import c.a.a.d_2;
import c.a.a.m;
import c.a.a.r0;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.util.Dictionary;

import java.util.HashMap;

/**
 * Simple-analytics variant of the Adobe Mobile backend, with the same setup and privacy switch.
 */
public class AdobeMobileSimpleAnalytics extends SimpleAnalytics 
{

	 // public methods
	 @Override
	 public Object init(Dictionary config) 
	 {
		 m.e(Application.context());
		 Object debugLoggingFlag = config.objectForKey("DebugLogging");
		 // A missing DebugLogging entry means false; a present value that is not a Boolean makes
		 // the cast throw.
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
	public void trackEvent(String action, HashMap<String,Object> variables)
	{
		// Events and screens are passed on unchanged, variables included.
		d_2.a(action, variables);
	}
	
	@Override
	public void trackScreen(String screen, HashMap<String,Object> variables)
	{
		d_2.b(screen, variables);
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
