/*
 * Inflates the player layout, wires each control to a static call on the audio service, and
 * redraws from the service's getters whenever it hears of a change. It listens only between
 * onResume and onPause. In the same span a one-second tick refreshes the seek bar and elapsed
 * time, since the service sends no updates as playback advances. The track list adapter is
 * refreshed in full on each change. The getters expose each themed view by its resource name, so
 * the host can style them from onAudioPlayerCreated.
 */
package com.altero.pugpigaudio.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigaudio.service.AudioPlayerService;
import com.altero.pugpigaudio.ui.adapter.AudioItemAdapter;
import com.altero.pugpigaudio.util.ResourceUtil;
import com.google.android.material.button.MaterialButton;

/**
 * The player: header controls (clear all, available offline), the track now playing, the track
 * list and the playback controls. The host themes it through the UI event listener once its views
 * exist; every change of the player shows at once.
 */
public class AudioPlayerFragment extends Fragment implements AudioPlayerService.Listener {
    /**
     * The order the rate button cycles through. After 0.75 it wraps back to 1.
     */
    static final float[] PlaybackRates = {1f, 1.25f, 1.5f, 2f, 0.75f};

    /**
     * Set in onCreateView. The getters, the tick and onAudioPlayerChanged all need it.
     */
    private View view;
    private final AudioItemAdapter adapter = new AudioItemAdapter();

    private <T extends View> T find(String id) {
        // Looks the view up by resource name on each call. It works only after onCreateView has
        // set view.
        return view.findViewById(ResourceUtil.getId(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(ResourceUtil.getLayoutId("pugpig_audio_player"), container, false);
        RecyclerView list = (RecyclerView) getAudioItemList();
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        getClearAll().setOnClickListener(v -> AudioPlayerService.clear());
        getAvailableOfflineSwitch().setChecked(AudioPlayerService.availableOffline());
        // Set after setChecked so the initial state does not fire setAvailableOffline or its
        // analytics.
        getAvailableOfflineSwitch().setOnCheckedChangeListener((CompoundButton button, boolean checked) -> AudioPlayerService.setAvailableOffline(checked));
        getPlayButton().setOnClickListener(v -> AudioPlayerService.play());
        getPauseButton().setOnClickListener(v -> AudioPlayerService.pause());
        getNextTrackButton().setOnClickListener(v -> AudioPlayerService.next());
        getPreviousTrackButton().setOnClickListener(v -> AudioPlayerService.previous());
        getSkipAheadButton().setOnClickListener(v -> AudioPlayerService.skipAhead());
        getSkipBehindButton().setOnClickListener(v -> AudioPlayerService.skipBehind());
        getPlaybackRateButton().setOnClickListener(v -> {
            // Finds the current rate and picks the one after it. A rate not in the list falls back
            // to index 0, which is 1x. For example, 2 is at index 3, so the next is 0.75. Exact
            // float comparison works because the service stores one of these same constants.
            int next = 0;
            for (int i = 0; i < PlaybackRates.length; i++) {
                if (PlaybackRates[i] == AudioPlayerService.playbackRate()) next = (i + 1) % PlaybackRates.length;
            }
            AudioPlayerService.setPlaybackRate(PlaybackRates[next]);
        });
        getSeekBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek. Progress set by the tick or by onAudioPlayerChanged has
                // fromUser false, so it does not seek back.
                if (fromUser) AudioPlayerService.seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Called after every view and listener is in place, so the host styles a complete player.
        PugpigAudioPlayer.getUIEventListener().onAudioPlayerCreated(this);
        return view;
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            getSeekBar().setProgress(AudioPlayerService.position());
            getTimeElapsed().setText(AudioItemAdapter.formatTime(AudioPlayerService.position()));
            // Reposts itself every second until onPause removes it.
            view.postDelayed(this, 1000);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Registers, then redraws at once to pick up changes made while paused, then starts the
        // tick.
        AudioPlayerService.addListener(this);
        onAudioPlayerChanged();
        view.postDelayed(tick, 1000);
        PugpigAudioPlayer.getAnalyticsManager().trackAudioPlayerAppear(getActivity());
    }

    @Override
    public void onPause() {
        // Stops the tick before the listener goes, so no refresh runs after the fragment leaves.
        view.removeCallbacks(tick);
        AudioPlayerService.removeListener(this);
        super.onPause();
    }

    @Override
    public void onAudioPlayerChanged() {
        AudioItem track = AudioPlayerService.nowPlaying();
        getNowPlayingEmptyMessage().setVisibility(track == null ? View.VISIBLE : View.GONE);
        getNowPlayingTrackTitle().setText(track != null ? track.getTitle() : "");
        getNowPlayingTrackSubtitle().setText(track != null ? track.getSubtitle() : "");
        // A track without an image keeps whatever art was shown.
        if (track != null && track.getImage() != null) getNowPlayingTrackArt().setImageBitmap(track.getImage());
        boolean playing = AudioPlayerService.isPlaying();
        getPlayButton().setVisibility(playing ? View.GONE : View.VISIBLE);
        getPauseButton().setVisibility(playing ? View.VISIBLE : View.GONE);
        getBufferingSpinner().setVisibility(AudioPlayerService.isBuffering() ? View.VISIBLE : View.GONE);
        // With no current track there is nothing to play, pause, skip or seek.
        for (View control : new View[] {getPlayButton(), getPauseButton(), getSkipAheadButton(), getSkipBehindButton(), getSeekBar()}) {
            control.setEnabled(track != null);
        }
        getNextTrackButton().setEnabled(track != null);
        // Stays enabled with history alone, because previous() then starts the last played track.
        getPreviousTrackButton().setEnabled(!AudioPlayerService.history().isEmpty() || track != null);
        // The max is set before the progress, so the progress is not clamped by an older, shorter
        // max.
        getSeekBar().setMax(AudioPlayerService.duration());
        getSeekBar().setProgress(AudioPlayerService.position());
        getTimeElapsed().setText(AudioItemAdapter.formatTime(AudioPlayerService.position()));
        getTrackLength().setText(AudioItemAdapter.formatTime(AudioPlayerService.duration()));
        MaterialButton rate = getPlaybackRateButton();
        // The float is printed as is: 1.25 shows "1.25x", and 1 shows "1.0x".
        rate.setText(AudioPlayerService.playbackRate() + "x");
        PugpigAudioPlayer.getUIEventListener().onPlaybackRateUpdated(rate, AudioPlayerService.playbackRate());
        // The whole list is redrawn because the service gives no detail about what changed.
        adapter.notifyDataSetChanged();
    }

    public View getAudioPlayerContainer() {
        return view;
    }

    public View getHeader() {
        return find("header");
    }

    public View getHeaderControls() {
        return find("header_controls");
    }

    public Button getClearAll() {
        return find("clear_all");
    }

    public TextView getAvailableOfflineLabel() {
        return find("available_offline_label");
    }

    public Switch getAvailableOfflineSwitch() {
        return find("available_offline_switch");
    }

    public View getFirstHeaderSeparator() {
        return find("first_header_separator");
    }

    public View getSecondHeaderSeparator() {
        return find("second_header_separator");
    }

    public View getNowPlayingContainer() {
        return find("now_playing_container");
    }

    public TextView getNowPlayingHeading() {
        return find("now_playing_heading");
    }

    public TextView getNowPlayingEmptyMessage() {
        return find("now_playing_empty");
    }

    public ImageView getNowPlayingTrackArt() {
        return find("now_playing_art");
    }

    public TextView getNowPlayingTrackTitle() {
        return find("now_playing_title");
    }

    public TextView getNowPlayingTrackSubtitle() {
        return find("now_playing_subtitle");
    }

    public View getAudioItemList() {
        return find("audio_item_list");
    }

    public View getControlsContainer() {
        return find("controls_container");
    }

    public SeekBar getSeekBar() {
        return find("seek_bar");
    }

    public TextView getTimeElapsed() {
        return find("time_elapsed");
    }

    public TextView getTrackLength() {
        return find("track_length");
    }

    public ProgressBar getBufferingSpinner() {
        return find("buffering_spinner");
    }

    public MaterialButton getPlaybackRateButton() {
        return find("playback_rate");
    }

    public ImageButton getPreviousTrackButton() {
        return find("previous_track");
    }

    public ImageButton getSkipBehindButton() {
        return find("skip_behind");
    }

    public ImageButton getPlayButton() {
        return find("play");
    }

    public ImageButton getPauseButton() {
        return find("pause");
    }

    public ImageButton getSkipAheadButton() {
        return find("skip_ahead");
    }

    public ImageButton getNextTrackButton() {
        return find("next_track");
    }
}
