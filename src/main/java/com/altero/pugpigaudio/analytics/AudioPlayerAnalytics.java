/*
 * Defines the callbacks the audio player reports user actions through: the player screen
 * appearing, play, skips, track completion, offline toggling, clearing the queue, and adding an
 * AudioItem to it.
 */
package com.altero.pugpigaudio.analytics;

import android.app.Activity;

import com.altero.pugpigaudio.domain.AudioItem;

public interface AudioPlayerAnalytics {

    void trackAudioPlayerAppear(Activity activity);
    void trackAudioPlay(AudioItem audioItem);
    void trackAudioSkipForward(AudioItem audioItem);
    void trackAudioSkipBack(AudioItem audioItem);
    void trackAudioTrackComplete(AudioItem audioItem);
    void trackAudioOfflineToggle(boolean offline);
    void trackAudioClear();
    void trackAudioAddToQueue(AudioItem audioItem);
}
