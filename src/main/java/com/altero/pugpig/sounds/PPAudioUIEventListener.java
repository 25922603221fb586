/*
 * Applies the current theme and localised text to the audio player's views as the player library
 * reports them created. onAudioPlayerCreated styles the whole player screen, while the tracklist
 * callbacks style each row or header as it is built, sharing themeAudio, themeHeader and
 * themeAudioControlButton. Throughout, a theme key is looked up and applied only when it is set,
 * meaning a colour other than NoColour or an image id other than zero, so unset keys leave the
 * layout's defaults. The theme is read once per listener instance.
 */
package com.altero.pugpig.sounds;

import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

import com.google.android.material.button.MaterialButton;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpigaudio.ui.UIEventListener;
import com.altero.pugpigaudio.ui.adapter.AudioItemAdapter;
import com.altero.pugpigaudio.ui.fragment.AudioPlayerFragment;

public class PPAudioUIEventListener implements UIEventListener {

    /**
     * Captured when the listener is constructed, so this instance does not see a theme change made
     * after that.
     */
    private final PPTheme theme;
    {
        theme = PPTheme.currentTheme();
    }

    /**
     * Shared by history and queued rows: themes the cell container and its four text views, and
     * sets the artwork description.
     */
    private void themeAudio(AudioItemAdapter.AudioViewHolder viewHolder) {
        /* Container. */
        int backgroundColour = theme.colorForKey("AudioPlayer.Tracklist.Cell.BackgroundColor");
        // The raw value, NoColour included, is still passed as the background to the text
        // styling below.
        if (backgroundColour != PPTheme.NoColour) {
            viewHolder.getContainer().setBackgroundColor(backgroundColour);
        }

        /* Title. */
        theme.styleTextViewWithName(viewHolder.getTitle(), "AudioPlayer.Tracklist.Cell.Title", 16, backgroundColour);

        /* Subtitle. */
        theme.styleTextViewWithName(viewHolder.getSubtitle(), "AudioPlayer.Tracklist.Cell.Subtitle", 10, backgroundColour);

        /* Subtitle separator. */
        theme.styleTextViewWithName(viewHolder.getSeparator(), "AudioPlayer.Tracklist.Cell.Subtitle", 10, backgroundColour);

        /* Duration. */
        theme.styleTextViewWithName(viewHolder.getDuration(), "AudioPlayer.Tracklist.Cell.Duration", 10, backgroundColour);

        /* Localised content descriptions. */
        viewHolder.getArt().setContentDescription(StringUtils.getLocalizedString("pugpig_audioplayer_description_tracklist_cell_image", ""));
    }

    /**
     * Derives both keys from the prefix: for "AudioPlayer.Control.PlayButton" it reads
     * "AudioPlayer.Control.PlayButton.Image" and "AudioPlayer.Control.PlayButton.TintColor". A set
     * image replaces the button's drawable, and a set tint recolours it with SRC_ATOP, which
     * paints the colour only over the image's opaque pixels and so keeps its shape.
     */
    private void themeAudioControlButton(ImageButton button, String param) {
        int imageId = theme.imageForKey(String.format("%s.Image", param));
        if (imageId != 0) {
            button.setImageResource(imageId);
        }

        int tintColour = theme.colorForKey(String.format("%s.TintColor", param));
        if (tintColour != PPTheme.NoColour) {
            button.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(tintColour, BlendModeCompat.SRC_ATOP));
        }
    }

    /**
     * identifier picks the localised strings, so "history" gives the title key
     * "pugpig_audioplayer_header_title_history", and key picks the separator colour, so "History"
     * gives "AudioPlayer.Tracklist.Header.History.SeparatorColor". The two sections therefore
     * share one background and title style but can differ in text and separator colour.
     */
    private void themeHeader(AudioItemAdapter.HeaderViewHolder viewHolder, String identifier, String key) {
        /* Localised content descriptions. */
        viewHolder.itemView.setContentDescription(StringUtils.getLocalizedString(String.format("pugpig_audioplayer_description_tracklist_header_%s", identifier), ""));

        /* Title. */
        TextView title = viewHolder.getTitle();
        title.setText(StringUtils.getLocalizedString(String.format("pugpig_audioplayer_header_title_%s", identifier), ""));
        int backgroundColour = theme.colorForKey("AudioPlayer.Tracklist.Header.BackgroundColor");
        if (backgroundColour != PPTheme.NoColour) {
            viewHolder.getContainer().setBackgroundColor(backgroundColour);
        }
        // As with cells, the header colour is passed to the title styling without the NoColour
        // check.
        theme.styleTextViewWithName(title, "AudioPlayer.Tracklist.Header.Title", 16, backgroundColour);

        /* Separator. */
        int separatorColour = theme.colorForKey(String.format("AudioPlayer.Tracklist.Header.%s.SeparatorColor", key));
        if (separatorColour != PPTheme.NoColour) {
            viewHolder.getSeparator().setBackgroundColor(separatorColour);
        }
    }

    @Override
    public void onAudioPlayerCreated(AudioPlayerFragment audioPlayerFragment) {
        /* Container. */
        int backgroundColour = theme.colorForKey("AudioPlayer.BackgroundColor");
        if (backgroundColour != PPTheme.NoColour) {
            audioPlayerFragment.getAudioPlayerContainer().setBackgroundColor(backgroundColour);
        }

        /* Header. */
        int headerBackgroundColour = theme.colorForKey("AudioPlayer.HeaderView.BackgroundColor");
        if (headerBackgroundColour != PPTheme.NoColour) {
            audioPlayerFragment.getHeader().setBackgroundColor(headerBackgroundColour);
        }

        /* Header controls. */
        int headerControlsBackgroundColour = theme.colorForKey("AudioPlayer.HeaderView.Controls.BackgroundColor");
        if (headerControlsBackgroundColour != PPTheme.NoColour) {
            audioPlayerFragment.getHeaderControls().setBackgroundColor(headerControlsBackgroundColour);
        }

        /* Clear All. */
        Button clearAllButton = audioPlayerFragment.getClearAll();
        // Label and description come from separate localised keys, so a screen reader can announce
        // different text from what is shown.
        clearAllButton.setText(StringUtils.getLocalizedString("pugpig_audioplayer_clear_all_label", ""));
        clearAllButton.setContentDescription(StringUtils.getLocalizedString("pugpig_audioplayer_description_clear_all_button", ""));
        // Styled against the header-controls colour fetched just above for the controls container.
        theme.styleButtonWithName(clearAllButton, "AudioPlayer.HeaderView.Controls.ClearAllButton", headerControlsBackgroundColour, false);

        /* Available Offline - Label. */
        TextView availableOfflineTextView = audioPlayerFragment.getAvailableOfflineLabel();
        availableOfflineTextView.setText(StringUtils.getLocalizedString("pugpig_audioplayer_available_offline_label", ""));
        theme.styleTextViewWithName(availableOfflineTextView, "AudioPlayer.HeaderView.Controls.AvailableOfflineLabel", 16, headerControlsBackgroundColour);

        /* Available Offline - Switch. */
        Switch availableOfflineSwitch = audioPlayerFragment.getAvailableOfflineSwitch();
        availableOfflineSwitch.setContentDescription(StringUtils.getLocalizedString("pugpig_audioplayer_description_offline_switch", ""));
        // The switch is themed from its own key prefix, with no background colour argument.
        theme.styleSwitch(availableOfflineSwitch, "AudioPlayer.HeaderView.Control.AvailableOffline");

        /* Header Separator. */
        int firstSeparatorColour = theme.colorForKey("AudioPlayer.HeaderView.SeparatorColor");
        // One colour, when set, is applied to both header separators.
        if (firstSeparatorColour != PPTheme.NoColour) {
            audioPlayerFragment.getFirstHeaderSeparator().setBackgroundColor(firstSeparatorColour);
            audioPlayerFragment.getSecondHeaderSeparator().setBackgroundColor(firstSeparatorColour);
        }

        /* Now Playing. */
        int backgroundColor = theme.colorForKey("AudioPlayer.HeaderView.Controls.BackgroundColor");
        if (backgroundColor != PPTheme.NoColour) {
            audioPlayerFragment.getNowPlayingContainer().setBackgroundColor(backgroundColor);
        }

        /* Now Playing - Heading. */
        TextView headingTextView = audioPlayerFragment.getNowPlayingHeading();
        headingTextView.setText(StringUtils.getLocalizedString("pugpig_audioplayer_now_playing_title", ""));
        TextView emptyMessageTextView = audioPlayerFragment.getNowPlayingEmptyMessage();
        emptyMessageTextView.setText(StringUtils.getLocalizedString("pugpig_audioplayer_now_playing_nothing", ""));

        /* Now Playing - Track name. */
        theme.styleTextViewWithName(emptyMessageTextView, "AudioPlayer.HeaderView.NowPlaying.Track.Title", 16, backgroundColor);
        theme.styleTextViewWithName(headingTextView, "AudioPlayer.HeaderView.NowPlaying.Title", 16, backgroundColor);
        theme.styleTextViewWithName(audioPlayerFragment.getNowPlayingTrackTitle(), "AudioPlayer.HeaderView.NowPlaying.Track.Title", 16, backgroundColor);
        theme.styleTextViewWithName(audioPlayerFragment.getNowPlayingTrackSubtitle(), "AudioPlayer.HeaderView.NowPlaying.Track.Subtitle", 16, backgroundColor);

        /* Now Playing - Track icon. */
        ImageView trackArt = audioPlayerFragment.getNowPlayingTrackArt();
        trackArt.setContentDescription(StringUtils.getLocalizedString("pugpig_audioplayer_description_now_playing_image", ""));

        /* Tracklist. */
        int tracklistBackgroundColour = theme.colorForKey("AudioPlayer.Tracklist.BackgroundColor");
        if (tracklistBackgroundColour != PPTheme.NoColour) {
            audioPlayerFragment.getAudioItemList().setBackgroundColor(tracklistBackgroundColour);
        }

        /* Controls. */
        int controlsBackgroundColour = theme.colorForKey("AudioPlayer.Control.BackgroundColor");
        if (controlsBackgroundColour != PPTheme.NoColour) {
            audioPlayerFragment.getControlsContainer().setBackgroundColor(controlsBackgroundColour);
        }

        /* Seek Bar. */
        SeekBar seekBar = audioPlayerFragment.getSeekBar();
        seekBar.setContentDescription(StringUtils.getLocalizedString("pugpig_audioplayer_description_control_slider", ""));
        theme.styleSeekBarWithName(seekBar, "AudioPlayer.Control");

        /* Time Elapsed. */
        TextView timeElapsedTextView = audioPlayerFragment.getTimeElapsed();
        timeElapsedTextView.setContentDescription(StringUtils.getLocalizedString("pugpig_audioplayer_description_time_elapsed", ""));
        // The elapsed and total time labels are styled against the controls container colour.
        theme.styleTextViewWithName(timeElapsedTextView, "AudioPlayer.Control.TimeElapsed", 10, controlsBackgroundColour);

        /* Track Length. */
        TextView trackLengthTextView = audioPlayerFragment.getTrackLength();
        trackLengthTextView.setContentDescription(StringUtils.getLocalizedString("pugpig_audioplayer_description_duration", ""));
        theme.styleTextViewWithName(trackLengthTextView, "AudioPlayer.Control.TrackLength", 10, controlsBackgroundColour);

        /* Speed. */
        MaterialButton materialButton = audioPlayerFragment.getPlaybackRateButton();
        // Only the speed button's style is set here; its content description depends on the rate
        // and is set in onPlaybackRateUpdated.
        theme.styleButtonWithName(materialButton, "AudioPlayer.Control.PlaybackRate", controlsBackgroundColour, false);

        /* Previous Track. */
        ImageButton previousTrackButton = audioPlayerFragment.getPreviousTrackButton();
        previousTrackButton.setContentDescription(StringUtils.getLocalizedString("pugpig_audioplayer_description_control_previous", ""));
        // Each of the six transport buttons gets a description and is themed from its key prefix
        // by themeAudioControlButton.
        themeAudioControlButton(previousTrackButton, "AudioPlayer.Control.PreviousTrackButton");

        /* Skip Behind. */
        ImageButton skipBehindButton = audioPlayerFragment.getSkipBehindButton();
        skipBehindButton.setContentDescription(StringUtils.getLocalizedString("pugpig_audioplayer_description_control_skip_behind", ""));
        themeAudioControlButton(skipBehindButton, "AudioPlayer.Control.SkipBehindButton");

        /* Play. */
        ImageButton playButton = audioPlayerFragment.getPlayButton();
        playButton.setContentDescription(StringUtils.getLocalizedString("pugpig_audioplayer_description_control_play", ""));
        themeAudioControlButton(playButton, "AudioPlayer.Control.PlayButton");

        /* Pause. */
        ImageButton pauseButton = audioPlayerFragment.getPauseButton();
        pauseButton.setContentDescription(StringUtils.getLocalizedString("pugpig_audioplayer_description_control_pause", ""));
        themeAudioControlButton(pauseButton, "AudioPlayer.Control.PauseButton");

        /* Skip Ahead. */
        ImageButton skipAheadButton = audioPlayerFragment.getSkipAheadButton();
        skipAheadButton.setContentDescription(StringUtils.getLocalizedString("pugpig_audioplayer_description_control_skip_ahead", ""));
        themeAudioControlButton(skipAheadButton, "AudioPlayer.Control.SkipAheadButton");

        /* Next Track. */
        ImageButton nextTrackButton = audioPlayerFragment.getNextTrackButton();
        nextTrackButton.setContentDescription(StringUtils.getLocalizedString("pugpig_audioplayer_description_control_next", ""));
        themeAudioControlButton(nextTrackButton, "AudioPlayer.Control.NextTrackButton");

        /* Progress Spinner. */
        int progressSpinnerColour = theme.colorForKey("AudioPlayer.Control.LoadingSpinner.Color");
        ProgressBar progressSpinner = audioPlayerFragment.getBufferingSpinner();
        progressSpinner.setContentDescription(StringUtils.getLocalizedString("pugpig_audioplayer_description_control_loading_spinner", ""));
        if (progressSpinnerColour != PPTheme.NoColour) {
            // SRC_IN keeps the colour only within the drawable's drawn shape; the filter goes on
            // the indeterminate drawable, the one a spinner without progress values displays.
            progressSpinner.getIndeterminateDrawable().setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(progressSpinnerColour, BlendModeCompat.SRC_IN));
        }
    }

    @Override
    public void onEmptyQueueCreated(AudioItemAdapter.EmptyQueueHolder emptyQueueHolder) {
        TextView textView = emptyQueueHolder.getMessage();

        // Passes 0 as the background colour, unlike the other styling calls, which pass a theme
        // colour or NoColour.
        theme.styleTextViewWithName(textView, "AudioPlayer.Tracklist.NoTracks.Title", 16, 0);
        textView.setText(StringUtils.getLocalizedString("pugpig_audioplayer_no_tracks_up_next_title", ""));
    }

    @Override
    public void onHistoryAudioCreated(AudioItemAdapter.AudioViewHolder viewHolder) {
        // History and queued rows share themeAudio; history rows add only a row-level description.
        themeAudio(viewHolder);

        /* Localised content descriptions. */
        viewHolder.itemView.setContentDescription(StringUtils.getLocalizedString("pugpig_audioplayer_description_tracklist_cell_history", ""));
    }

    @Override
    public void onHistoryHeaderCreated(AudioItemAdapter.HeaderViewHolder viewHolder) {
        // "history" selects the localised header strings and "History" selects the separator
        // colour key.
        themeHeader(viewHolder, "history", "History");
    }

    @Override
    public void onPlaybackRateUpdated(MaterialButton materialButton, float playbackRate) {
        String description = StringUtils.getLocalizedString("pugpig_audioplayer_description_control_playback_rate", "");
        // The localised description is used as a format string: with a template such as "Speed
        // %.1fx" and a rate of 1.5f, the result is "Speed 1.5x". The float is boxed for
        // String.format, so the template needs a floating-point conversion, or formatting throws
        // IllegalFormatConversionException.
        materialButton.setContentDescription(String.format(description, playbackRate));
    }

    @Override
    public void onQueuedAudioCreated(AudioItemAdapter.AudioViewHolder viewHolder) {
        // Queued rows add download icons and a drag handle on top of the shared row theme.
        themeAudio(viewHolder);

        /* Localise content descriptions. */
        viewHolder.itemView.setContentDescription(StringUtils.getLocalizedString("pugpig_audioplayer_description_tracklist_cell_up_next", ""));

        ImageView downloadView = viewHolder.getDownload();
        ImageView downloadingView = viewHolder.getDownloading();
        downloadView.setContentDescription(StringUtils.getLocalizedString("pugpig_audioplayer_description_tracklist_cell_download_icon", ""));
        downloadingView.setContentDescription(StringUtils.getLocalizedString("pugpig_audioplayer_description_tracklist_cell_downloading_icon", ""));

        // One tint colour covers both download states, so the idle and in-progress icons match.
        int downloadIconTintColor = theme.colorForKey("AudioPlayer.Tracklist.Cell.DownloadButton.TintColor");
        if (downloadIconTintColor != PPTheme.NoColour) {
            downloadView.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(downloadIconTintColor, BlendModeCompat.SRC_ATOP));
            downloadingView.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(downloadIconTintColor, BlendModeCompat.SRC_ATOP));
        }

        // Only the idle download icon can be replaced from the theme; the downloading icon keeps
        // its layout image.
        int downloadIconImageId = theme.imageForKey("AudioPlayer.Tracklist.Cell.DownloadButton.Image");
        if (downloadIconImageId != 0) {
            downloadView.setImageResource(downloadIconImageId);
        }

        ImageView handle = viewHolder.getHandle();

        // Set the drag handle icon.
        int iconId = theme.imageForKey("AudioPlayer.Tracklist.Cell.DragButton.Image");
        if (iconId != 0) {
            handle.setImageResource(iconId);
        }

        int handleColor = theme.colorForKey("AudioPlayer.Tracklist.Cell.DragButton.TintColor");
        if (handleColor != PPTheme.NoColour) {
            handle.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(handleColor, BlendModeCompat.SRC_ATOP));
        }
    }

    @Override
    public void onQueuedHeaderCreated(AudioItemAdapter.HeaderViewHolder viewHolder) {
        // Same as the history header, with "up_next" for the strings and "UpNext" for the
        // separator key.
        themeHeader(viewHolder, "up_next", "UpNext");
    }
}
