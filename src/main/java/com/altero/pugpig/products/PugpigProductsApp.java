/*
 * Builds the program's shared objects once, in order, when the process starts. The AppDelegate is
 * registered first; then analytics backends, push provider and store are created from sections of
 * the PPConfig settings, each skipped when its section is absent or fails. The audio player is
 * wired to the same analytics manager, the stored feed is handed to DocumentManager, and only then
 * is the launch notification posted. onTerminate posts the matching termination notification.
 */
package com.altero.pugpig.products;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.analytics.KGAnalytics;
import com.altero.pugpig.net.analytics.KGAnalyticsHelper;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.auth.google.GoogleAuthorisation;
import com.altero.pugpig.net.pushnotification.KGPushProvider;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.sounds.PPAudioUIEventListener;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigaudio.service.ServiceNotificationDelegate;

/**
 * Starts the program from its settings: analytics backends, push provider, store, audio player and
 * the active feed, then posts Application.DidFinishLaunchingNotification.
 */
public class PugpigProductsApp extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
        final AppDelegate delegate = new AppDelegate();
        // Runs before the settings are read, so every later step has the delegate and context
        // registered.
        Application.start(this, delegate);
        PPConfig config = PPConfig.sharedConfig();
        // Called only for its effect; the result is not kept.
        PPTheme.currentTheme();

        KGAnalyticsManager analytics = KGAnalyticsManager.sharedInstance();
        // Each Analytics entry names a Class and may carry Settings; Settings that are not a
        // dictionary become an empty Dictionary, and an entry that yields no instance is skipped
        // without stopping the rest.
        for (Object item : config.listForKey("Analytics")) {
            Dictionary backend = (Dictionary) item;
            Object settings = backend.objectForKey("Settings");
            KGAnalytics created = KGAnalyticsHelper.customAnalyticsClass(backend.stringForKey("Class"), settings instanceof Dictionary ? (Dictionary) settings : new Dictionary());
            if (created != null) analytics.addAnalytics(created);
        }
        analytics.setAppName(getString(R.string.app_name));
        // A missing package is logged and the version left unset; startup continues.
        try {
            analytics.setVersion(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            PPLog.Log("PugpigProductsApp: no version: %s", e.getMessage());
        }
        // The stored opt-in is applied before the shared helper is created around this manager.
        analytics.setEnabled(delegate.analyticsEnabled());
        KGAnalyticsHelper.createSharedInstanceWithAnalytics(analytics);

        Dictionary push = config.dictionaryForKey("PushProvider");
        // Only when a Class is named. Any failure finding, casting or starting the provider is
        // logged and pushProvider stays null.
        if (push.objectForKey("Class") != null) {
            try {
                KGPushProvider provider = (KGPushProvider) PPCustomClassHelper.instanceFromName(push.stringForKey("Class"), "com.altero.pugpig.net.pushnotification", KGPushProvider.class);
                Object settings = push.objectForKey("Settings");
                provider.init(settings instanceof Dictionary ? (Dictionary) settings : new Dictionary());
                delegate.pushProvider = provider;
            } catch (Exception e) {
                PPLog.Log("PugpigProductsApp: no push provider: %s", e.getMessage());
            }
        }

        Dictionary store = config.dictionaryForKey("GoogleAuthorisation");
        // The store is set up only when a PublicKey is given; the static key and test mode are set
        // before the GoogleAuthorisation is built. It joins the single-issue stores, which answer
        // in the order added.
        if (store.objectForKey("PublicKey") != null) {
            GoogleAuthorisation.setPublicKey(store.stringForKey("PublicKey"));
            GoogleAuthorisation.setTestMode(store.boolForKey("TestMode"));
            PPPurchasesManager.sharedManager().appStoreSingleAuth.stores.add(
                    new GoogleAuthorisation(store.stringForKey("EndPoint"), store.stringForKey("SkuPrefix"), null));
        }

        // Kept final so the notification delegate reads the channel names from it when asked, not
        // now.
        final Dictionary audio = config.dictionaryForKey("Audio");
        PugpigAudioPlayer.setUp(new PugpigAudioPlayer.ContextDelegate() {
            @Override
            public Context getContext() {
                return PugpigProductsApp.this;
            }
        }, getPackageName(), new ServiceNotificationDelegate() {
            @Override
            public String getAudioPlayerChannelName() {
                return audio.stringForKey("PlayerChannel");
            }

            @Override
            public String getDownloaderChannelName() {
                return audio.stringForKey("DownloaderChannel");
            }

            @Override
            public Bitmap getFallbackImage() {
                // The same drawable serves as fallback image and small icon.
                return BitmapFactory.decodeResource(getResources(), R.drawable.audio);
            }

            @Override
            public int getSmallIcon() {
                return R.drawable.audio;
            }
        });
        PugpigAudioPlayer.setUIEventListener(new PPAudioUIEventListener());
        // The same manager configured above, so its enabled setting also governs what the player
        // sends through it.
        PugpigAudioPlayer.setAnalyticsManager(analytics);

        // The feed is handed over only when one is known; otherwise DocumentManager's endpoint is
        // left untouched here.
        if (delegate.activeEndpoint() != null) DocumentManager.sharedManager().setEndpoint(delegate.activeEndpoint());
        // Posted last, so observers find analytics, push, store, audio and feed already in place.
        NotificationCenter.postNotification(Application.DidFinishLaunchingNotification, this, null);
    }

    @Override
    public void onTerminate() {
        // Posted before super.onTerminate so observers run first.
        NotificationCenter.postNotification(Application.WillTerminateNotification, this, null);
        super.onTerminate();
    }
}
