/*
 * Builds a themed popup offering Play Now, Add To Queue and Go To Queue for a list of audio
 * tracks. The abstract Window inflates the layout, applies theme colours and icons, and attaches
 * one click listener per button; those listeners call back into playNow, addToQueue or
 * openAudioPlayer. The first two hand the tracks to the audio service and then run a subclass
 * hook, which the article, section and edition variants use only to report analytics under their
 * own labels. Each action dismisses the popup afterwards.
 */
package com.altero.pugpig.sounds;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.service.AudioPlayerService;

import java.util.ArrayList;

public class AudioPopup {

    /**
     * Article variant: both hooks report each track on its own, so a list of three items logs
     * three add-to-queue events.
     */
    public static class ArticleWindow extends Window {
        public ArticleWindow(Activity parent, ArrayList<AudioItem> audioItems) {
            super(parent, audioItems, parent.getString(R.string.pugpig_audioplayer_play_article_now), parent.getString(R.string.pugpig_audioplayer_add_article_to_queue));
        }

        @Override
        void onPlayNow() {
            onAudioAdded();
        }

        @Override
        void onAddToQueue() {
            onAudioAdded();
        }

        public void onAudioAdded() {
            for (AudioItem audioItem : audioItems) {
                KGAnalyticsManager.sharedInstance().trackAudioAddToQueue(audioItem);
            }
        }
    }

    /**
     * Section variant: both hooks log a single event keyed by the section name, whatever the
     * number of tracks.
     */
    public static class SectionWindow extends Window {
        private final String sectionName;

        public SectionWindow(Activity parent, String sectionName, ArrayList<AudioItem> audioItems) {
            super(parent, audioItems, parent.getString(R.string.pugpig_audioplayer_play_section_now), parent.getString(R.string.pugpig_audioplayer_add_section_to_queue));
            this.sectionName = sectionName;
        }

        @Override
        void onPlayNow() {
            KGAnalyticsManager.sharedInstance().trackAudioAddSectionToQueue(sectionName);
        }

        @Override
        void onAddToQueue() {
            KGAnalyticsManager.sharedInstance().trackAudioAddSectionToQueue(sectionName);
        }
    }

    /**
     * Edition variant: like the section window, one event per action, labelled with the edition
     * name.
     */
    public static class EditionWindow extends Window {
        private final String editionName;

        public EditionWindow(Activity parent, String editionName, ArrayList<AudioItem> audioItems) {
            super(parent, audioItems, parent.getString(R.string.pugpig_audioplayer_play_edition_now), parent.getString(R.string.pugpig_audioplayer_add_edition_to_queue));
            this.editionName = editionName;
        }

        @Override
        void onPlayNow() {
            KGAnalyticsManager.sharedInstance().trackAudioAddEditionToQueue(editionName);
        }

        @Override
        void onAddToQueue() {
            KGAnalyticsManager.sharedInstance().trackAudioAddEditionToQueue(editionName);
        }
    }

    abstract static class Window extends PopupWindow {
        final Activity parent;
        final ArrayList<AudioItem> audioItems;

        /**
         * Called after the tracks are handed to the service and before the popup is dismissed.
         */
        abstract void onPlayNow();

        abstract void onAddToQueue();

        Window(Activity parent, ArrayList<AudioItem> audioItems, String playNowTitle, String addToQueueTitle) {
            // The last argument makes the popup focusable; both dimensions wrap the inflated
            // content.
            super(parent.getLayoutInflater().inflate(R.layout.audio_popup_window, null), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

            final View window = getContentView();
            // Measuring with unspecified specs gives the content view a measured size before the
            // popup is shown, with no parent constraints.
            window.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            this.parent = parent;
            this.audioItems = audioItems;

            // Lets the popup receive touches that land outside its window.
            setOutsideTouchable(true);

            // Set the popup window themes.
            final PPTheme theme = PPTheme.currentTheme();

            // With no colour for this key the default popup background is kept, and the buttons are
            // styled against Color.TRANSPARENT instead.
            final int actionsBackgroundColor = theme.colorForKey("AudioPlayer.Actions.BackgroundColour");

            // Set the background colour.
            if (actionsBackgroundColor != PPTheme.NoColour) {
                ColorDrawable backgroundColor = new ColorDrawable(actionsBackgroundColor);
                setBackgroundDrawable(backgroundColor);
            }

            // Elevation models the z axis that controls the size of the shadow.
            setElevation(10);

            // Set the Play Now button.
            Button button = (Button) window.findViewById(R.id.play_now);
            // A zero id means the theme has no icon and the button keeps its layout drawable;
            // otherwise the icon goes at the start of the text.
            int iconId = theme.imageForKey("AudioPlayer.Actions.PlayNow.Icon");
            if (iconId != 0) {
                button.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
            }
            // All three buttons use the same style name and background, so one theme entry styles
            // them alike.
            theme.styleButtonWithName(button, "AudioPlayer.Actions.Button", (actionsBackgroundColor != PPTheme.NoColour) ? actionsBackgroundColor : Color.TRANSPARENT, false);
            button.setText(playNowTitle);
            button.setContentDescription(playNowTitle);
            // The listener captures this window plus the activity and tracks, which it passes back
            // unchanged when Play Now is tapped.
            button.setOnClickListener(new PlayNowClickListener(this, parent, audioItems));

            // Set the Add To Queue button.
            button = (Button) window.findViewById(R.id.add_to_queue);
            iconId = theme.imageForKey("AudioPlayer.Actions.AddToQueue.Icon");
            if (iconId != 0) {
                button.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
            }
            theme.styleButtonWithName(button, "AudioPlayer.Actions.Button", (actionsBackgroundColor != PPTheme.NoColour) ? actionsBackgroundColor : Color.TRANSPARENT, false);
            button.setText(addToQueueTitle);
            button.setContentDescription(addToQueueTitle);
            button.setOnClickListener(new AddToQueueClickListener(this, parent, audioItems));

            // Set the Go To Queue button.
            button = (Button) window.findViewById(R.id.go_to_queue);
            iconId = theme.imageForKey("AudioPlayer.Actions.GoToQueue.Icon");
            if (iconId != 0) {
                button.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
            }
            theme.styleButtonWithName(button, "AudioPlayer.Actions.Button", (actionsBackgroundColor != PPTheme.NoColour) ? actionsBackgroundColor : Color.TRANSPARENT, false);
            // Go To Queue keeps its layout text, and its listener needs only the window.
            button.setOnClickListener(new OpenPlayerClickListener(this));
        }

        public void playNow(Activity parent, ArrayList<AudioItem> audioItems, View view) {
            // Passes true for both flags, which is the only difference from addToQueue, where both
            // are false.
            AudioPlayerService.addTracks(parent, audioItems, true, true);

            onPlayNow();

            dismiss();
        }

        public void addToQueue(Activity parent, ArrayList<AudioItem> audioItems, View view) {
            AudioPlayerService.addTracks(parent, audioItems, false, false);

            onAddToQueue();

            dismiss();
        }

        public void openAudioPlayer(View view) {
            // The cast expects the application delegate to be an AppDelegate; any other type
            // throws ClassCastException.
            AppDelegate appDelegate = (AppDelegate) Application.delegate();
            appDelegate.openAudioPlayer();

            dismiss();
        }
    }
}
