/*
 * Holds process-wide static configuration for the audio player: a context source, an application
 * id, analytics, event and UI listeners, and a notification delegate. Every listener and delegate
 * starts as an implementation whose methods do nothing or return empty values, so callers can
 * invoke them without null checks until a host replaces them through the setters or setUp. The
 * context delegate has no default, so getContext, getApplicationName and helpers built on them,
 * such as ResourceUtil, depend on setUp having run first.
 */
package com.altero.pugpigaudio.domain;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;

import com.google.android.material.button.MaterialButton;
import com.altero.pugpigaudio.analytics.AudioPlayerAnalytics;
import com.altero.pugpigaudio.service.ServiceNotificationDelegate;
import com.altero.pugpigaudio.ui.UIEventListener;
import com.altero.pugpigaudio.ui.adapter.AudioItemAdapter;
import com.altero.pugpigaudio.ui.fragment.AudioPlayerFragment;

public class PugpigAudioPlayer {

    /**
     * Public and mutable; it stays empty until setUp stores the host's value.
     */
    public static String applicationId = "";

    private static ContextDelegate contextDelegate;
    /**
     * The default analytics sink discards every tracking call, so playback code can report events
     * unconditionally.
     */
    private static AudioPlayerAnalytics analyticsManager = new AudioPlayerAnalytics() {
        @Override
        public void trackAudioAddToQueue(AudioItem audioItem) {}

        @Override
        public void trackAudioClear() {}

        @Override
        public void trackAudioOfflineToggle(boolean offline) {}

        @Override
        public void trackAudioPlay(AudioItem audioItem) {}

        @Override
        public void trackAudioPlayerAppear(Activity activity) {}

        @Override
        public void trackAudioSkipBack(AudioItem audioItem) {}

        @Override
        public void trackAudioSkipForward(AudioItem audioItem) {}

        @Override
        public void trackAudioTrackComplete(AudioItem audioItem) {}
    };
    private static EventListener eventListener = PugpigAudioPlayer::noOp;
    private static UIEventListener uiEventListener = new UIEventListener() {
        @Override
        public void onAudioPlayerCreated(AudioPlayerFragment audioPlayerFragment) {}

        @Override
        public void onEmptyQueueCreated(AudioItemAdapter.EmptyQueueHolder emptyQueueHolder) {}

        @Override
        public void onHistoryAudioCreated(AudioItemAdapter.AudioViewHolder audioViewHolder) {}

        @Override
        public void onHistoryHeaderCreated(AudioItemAdapter.HeaderViewHolder headerViewHolder) {}

        @Override
        public void onPlaybackRateUpdated(MaterialButton materialButton, float playbackRate) {}

        @Override
        public void onQueuedAudioCreated(AudioItemAdapter.AudioViewHolder audioViewHolder) {}

        @Override
        public void onQueuedHeaderCreated(AudioItemAdapter.HeaderViewHolder headerViewHolder) {}
    };
    /**
     * Fallback notification settings are empty channel names, no fallback image and a small icon
     * id of 0, which is never a valid Android resource id.
     */
    private static ServiceNotificationDelegate serviceNotificationDelegate = new ServiceNotificationDelegate() {
        @Override
        public String getAudioPlayerChannelName() {
            return "";
        }

        @Override
        public String getDownloaderChannelName() {
            return "";
        }

        @Override
        public Bitmap getFallbackImage() {
            return null;
        }

        @Override
        public int getSmallIcon() {
            return 0;
        }
    };

    // Default onPlay handler, does nothing.
    static void noOp() {}

    public static AudioPlayerAnalytics getAnalyticsManager() {
        return analyticsManager;
    }

    /**
     * Prefers the label string resource; when labelRes is 0 the manifest gave a literal label
     * instead, which is read from nonLocalizedLabel. Returns null if the delegate yields no
     * context.
     */
    public static String getApplicationName() {
        Context context = contextDelegate.getContext();

        if (context == null) return null;

        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    public static Context getContext() {
        return contextDelegate.getContext();
    }

    public static EventListener getEventListener() {
        return eventListener;
    }

    public static ServiceNotificationDelegate getServiceNotificationDelegate() {
        return serviceNotificationDelegate;
    }

    public static UIEventListener getUIEventListener() {
        return uiEventListener;
    }

    public static void setAnalyticsManager(AudioPlayerAnalytics audioPlayerAnalytics) {
        analyticsManager = audioPlayerAnalytics;
    }

    public static void setEventListener(EventListener eventListener) {
        PugpigAudioPlayer.eventListener = eventListener;
    }

    public static void setUIEventListener(UIEventListener uiEventListener) {
        PugpigAudioPlayer.uiEventListener = uiEventListener;
    }

    /**
     * Replaces the notification delegate and discards the default. The context delegate stored
     * here is queried on every getContext call; no Context is cached.
     */
    public static void setUp(ContextDelegate contextDelegate,
                             String applicationId,
                             ServiceNotificationDelegate serviceNotificationDelegate) {
        PugpigAudioPlayer.contextDelegate = contextDelegate;
        PugpigAudioPlayer.applicationId = applicationId;
        PugpigAudioPlayer.serviceNotificationDelegate = serviceNotificationDelegate;
    }

    /**
     * Supplies the Context lazily, so callers get whatever the host returns at call time, which
     * may be null.
     */
    public interface ContextDelegate {
        Context getContext();
    }

    public interface EventListener {
        void onPlay();
    }
}
