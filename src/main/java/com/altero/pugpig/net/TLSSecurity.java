/*
 * Holds one shared TLS socket factory and hostname verifier for this package, and asks Google Play
 * services to update the platform security provider the first time the factory is read or written
 * once an application context exists. The provider update is attempted only when Play services
 * reports success, a required update or an update in progress. The hostname verifier is a plain
 * stored value and never triggers the check.
 */
package com.altero.pugpig.net;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Log;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

public class TLSSecurity
{
	private static TLSSecurity StaticSharedManager = null;
	
	private boolean checkedSecurity;
	
	private SSLSocketFactory sslSocketFactory;
	private HostnameVerifier hostnameVerifier;
	
	public static TLSSecurity sharedManager()
	{
		if (StaticSharedManager == null)
			StaticSharedManager = new TLSSecurity();
		return StaticSharedManager;
	}
	
	private TLSSecurity()
	{
		checkedSecurity = false;
		sslSocketFactory = null;
		hostnameVerifier = null;
	}
	
	void checkSecurity()
	{
		if (!checkedSecurity)
		{
			if (Application.context() != null)
			{
				// The flag is set before the attempt, so a failed or unavailable check is not
				// repeated on later calls; only a missing context leaves it unset for a retry.
				checkedSecurity = true;
				try
				{
					int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(Application.context());
					// Update the security provider only when Play services is available, needs an update or is updating
					if (result != ConnectionResult.SUCCESS && result != ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED && result != ConnectionResult.SERVICE_UPDATING)
					{
						Log.log("TLSSecurity: checkSecurity: ProviderInstaller.installIfNeeded: unavailable: %s", result);
					}
					else
					{
						ProviderInstaller.installIfNeeded(Application.context());
						// Any stored factory is discarded after the provider install, so
						// getSSLSocketFactory returns null until setSSLSocketFactory supplies one.
						sslSocketFactory = null;
						Log.log("TLSSecurity: checkSecurity: ProviderInstaller.installIfNeeded: done: %s", result);
					}
				}
				catch (Throwable t)
				{
					Log.log("TLSSecurity: checkSecurity: ERROR: %s", t.getLocalizedMessage());
				}
			}
			else
			{
				Log.log("TLSSecurity: No context available!");
			}
		}
	}
	
	HostnameVerifier getHostnameVerifier()
	{
		return hostnameVerifier;
	}

	SSLSocketFactory getSSLSocketFactory()
	{
		checkSecurity();
		return sslSocketFactory;
	}
	
	void setHostnameVerifier(HostnameVerifier verifier)
	{
		hostnameVerifier = verifier;
	}
	
	void setSSLSocketFactory(SSLSocketFactory factory)
	{
		// The check runs first so that its reset of the factory happens before this assignment and
		// the factory set here is kept.
		checkSecurity();
		sslSocketFactory = factory;
	}
}
