/*
 * Hooks that let a host style or adjust player views as they are built: the player fragment, the
 * empty-queue view, history and queue rows and headers, and the playback-rate button whenever its
 * rate changes.
 */
package com.altero.pugpigaudio.ui;

import com.google.android.material.button.MaterialButton;
import com.altero.pugpigaudio.ui.adapter.AudioItemAdapter;
import com.altero.pugpigaudio.ui.fragment.AudioPlayerFragment;

public interface UIEventListener {
    void onAudioPlayerCreated(AudioPlayerFragment audioPlayerFragment);
    void onEmptyQueueCreated(AudioItemAdapter.EmptyQueueHolder emptyQueueHolder);
    void onHistoryHeaderCreated(AudioItemAdapter.HeaderViewHolder headerViewHolder);
    void onHistoryAudioCreated(AudioItemAdapter.AudioViewHolder audioViewHolder);
    void onQueuedHeaderCreated(AudioItemAdapter.HeaderViewHolder headerViewHolder);
    void onQueuedAudioCreated(AudioItemAdapter.AudioViewHolder audioViewHolder);
    void onPlaybackRateUpdated(MaterialButton materialButton, float playbackRate);
}
