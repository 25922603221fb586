/*
 * Plays a page's audio from start to finish in one run, with each step relying on the state the
 * earlier steps leave. It downloads document d3, opens the reader on it and uses the toolbar's
 * audio popup to play the page, queue it and open the player screen. It then works the player's
 * controls and checks them against the static state of AudioPlayerService: what is playing, the
 * queue, the history and the position. Along the way it checks the notification, the fragment's
 * colours and text size, the list's sections and the analytics lines in the log. Later it makes
 * the media info provider return null so a track can't be played, then restores it to test
 * reordering the queue by dragging, and it ends with both ways out of the player.
 */
package com.altero.pugpig.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpig.ProgramTest;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.ReaderViewController;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.service.AudioPlayerService;
import com.altero.pugpigaudio.ui.adapter.AudioItemAdapter;
import com.altero.pugpigaudio.ui.fragment.AudioPlayerFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The audio of a page, from the reader's popup to the player screen: its lists, controls, theming
 * and analytics.
 */
public class AudioTest extends ProgramTest {
    /**
     * Set once the reader activity is built from d3, so popup() only works after that.
     */
    private ReaderViewController reader;

    /**
     * The title becomes both the file name in the URI and the item's title, so later assertions
     * can tell items apart through getTitle().
     */
    private static AudioItem track(String title) {
        return new AudioItem(Uri.parse("file:///audio/" + title + ".wav"), null, null, title, "Edition", 60000);
    }

    /**
     * Each call clicks the reader toolbar's "audioarticle" icon and returns the newest popup
     * window Robolectric has recorded. A popup closes after play_now, so each later step opens a
     * fresh one instead of reusing the old one.
     */
    private PopupWindow popup() {
        findView(reader.getWindow().getDecorView(), PPToolbar.class).iconWithName("audioarticle").performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    @Config(qualifiers = "h640dp-xxhdpi")
    public void popupPlayerControlsThemingAndAnalytics() {
        // Every source reports a 60000 ms duration with no preparation delay, so playback can
        // start at once and a track ends after 60 s of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // d3 is downloaded all the way before the reader opens, so its page audio is there when
        // the popup asks for it.
        idleUntil(() -> DocumentManager.sharedManager().isLoaded());
        Document wednesday = DocumentManager.sharedManager().documentWithUuid("d3");
        wednesday.authoriseAndDownload();
        idleUntil(() -> wednesday.state() == Document.StateDownloaded);
        reader = Robolectric.buildActivity(ReaderViewController.class, new Intent().putExtra(ReaderViewController.DocumentExtra, "d3")).setup().get();

        PopupWindow window = popup();
        Button playNow = window.getContentView().findViewById(R.id.play_now);
        assertEquals("Play article now", playNow.getText().toString());
        playNow.performClick();
        // Pressing play dismisses the popup.
        assertFalse(window.isShowing());
        // Playback is waited for instead of asserted right away.
        idleUntil(() -> AudioPlayerService.isPlaying());
        // The title is that of d3's first page, the same one the reader tracks as "News: World".
        assertEquals("News: World", AudioPlayerService.nowPlaying().getTitle());
        // Queuing while a track plays adds the page behind it, so the queue holds exactly one
        // item.
        popup().getContentView().findViewById(R.id.add_to_queue).performClick();
        assertEquals(1, AudioPlayerService.queue().size());
        assertTrue(logged("AppsFlyer", "event AudioAddToQueue"));
        popup().getContentView().findViewById(R.id.go_to_queue).performClick();
        // Robolectric records started activities without launching them, so the intent is read and
        // the player is built from it, which keeps its extras.
        Intent player = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AudioPlayerViewController.class.getName(), player.getComponent().getClassName());

        ActivityController<AudioPlayerViewController> controller = Robolectric.buildActivity(AudioPlayerViewController.class, player).setup();
        AudioPlayerFragment fragment = (AudioPlayerFragment) controller.get().getSupportFragmentManager().getFragments().get(0);
        assertEquals("News: World", fragment.getNowPlayingTrackTitle().getText().toString());
        assertEquals(View.VISIBLE, fragment.getPauseButton().getVisibility());
        assertEquals(Color.parseColor("#1F4E79"), ((ColorDrawable) fragment.getControlsContainer().getBackground()).getColor());
        assertNull("no theme colour: the view keeps its own", fragment.getHeader().getBackground());
        // At xxhdpi the density is 3, so 48 px of text is 16 dp.
        assertEquals("default sizes are in dp", 48, fragment.getNowPlayingHeading().getTextSize(), 0.1);
        assertTrue(logged("FirebaseAnalytics", "screen /AudioPlayer"));

        // The notification follows the player: shown while it plays, gone once paused.
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Starting the service directly runs its start command, and while playing it posts
        // notification 202.
        Robolectric.buildService(AudioPlayerService.class).create().startCommand(0, 1);
        assertNotNull(shadowOf(notifications).getNotification(202));
        // Cleared so that the next started service read below is the one that pausing sends.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        fragment.getPauseButton().performClick();
        assertFalse(AudioPlayerService.isPlaying());
        // The service intent that pausing sent is replayed into a new service instance (start id
        // 2), and afterwards the notification is gone.
        Robolectric.buildService(AudioPlayerService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 2);
        assertNull(shadowOf(notifications).getNotification(202));
        assertEquals(View.VISIBLE, fragment.getPlayButton().getVisibility());
        fragment.getPlayButton().performClick();
        // The position is taken after pressing play, so the skips are measured from it.
        int start = AudioPlayerService.position();
        fragment.getSkipAheadButton().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Skipping ahead adds 15000 ms once the main looper has run the seek; the 100 ms tolerance
        // allows for playback moving between reads. For example, a start of 3000 is expected at
        // 18000 ± 100.
        assertEquals(start + 15000, AudioPlayerService.position(), 100);
        fragment.getSkipBehindButton().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(start, AudioPlayerService.position(), 100);
        // One tap moves the rate from its default to the next step, 1.25x.
        fragment.getPlaybackRateButton().performClick();
        assertEquals("1.25x", fragment.getPlaybackRateButton().getText().toString());
        // Moving to the next track takes the queued item off the queue and puts the finished track
        // into history.
        fragment.getNextTrackButton().performClick();
        assertEquals(0, AudioPlayerService.queue().size());
        assertEquals(1, AudioPlayerService.history().size());
        // 61 s of looper time is past the 60000 ms duration, so the track completes and nothing is
        // left playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertNull(AudioPlayerService.nowPlaying());
        assertTrue(logged("AppsFlyer", "event AudioTrackComplete"));
        assertEquals("Nothing is playing", fragment.getNowPlayingEmptyMessage().getText().toString());
        fragment.getAvailableOfflineSwitch().performClick();
        fragment.getClearAll().performClick();
        assertEquals(0, AudioPlayerService.history().size());
        // Clearing the history changes the list, so the looper is idled before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) fragment.getAudioItemList();
        assertEquals(3, list.getAdapter().getItemCount());
        // createViewHolder only creates the holder without binding it, so each text checked here
        // is what that position's view type has from creation: the "Up next" header, the
        // empty-queue row and the "History" header.
        RecyclerView.ViewHolder upNext = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(0));
        assertEquals("Up next", findView(upNext.itemView, TextView.class).getText().toString());
        assertEquals(Color.parseColor("#E8EEF4"), ((ColorDrawable) upNext.itemView.getBackground()).getColor());
        RecyclerView.ViewHolder empty = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(1));
        assertEquals("No tracks up next", ((TextView) empty.itemView).getText().toString());
        RecyclerView.ViewHolder history = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(2));
        assertEquals("History", findView(history.itemView, TextView.class).getText().toString());
        // The event name is the failure message, so a missing event is named.
        for (String event : new String[] {"AudioPlay", "AudioSkipForward", "AudioSkipBack", "AudioOfflineToggle", "AudioClear"}) {
            assertTrue(event, logged("AppsFlyer", "event " + event + " "));
        }

        // A page audio that can't be played is passed over, as at its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        // Playing a page whose audio can't be played leaves nothing playing and puts the page into
        // history first, as if it had ended, without leaving the player buffering.
        popup().getContentView().findViewById(R.id.play_now).performClick();
        assertNull(AudioPlayerService.nowPlaying());
        assertEquals("News: World", AudioPlayerService.history().get(0).getTitle());
        assertFalse(AudioPlayerService.isBuffering());

        // A queued row dragged by its handle moves in the queue.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Three tracks are added: "now" plays and the other two queue in order, once 100 ms of
        // looper time has passed.
        AudioPlayerService.addTracks(null, new ArrayList<>(Arrays.asList(track("now"), track("first"), track("second"))), false, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("first", AudioPlayerService.queue().get(0).getTitle());
        // Adapter position 1 is the row below the "Up next" header, which is the track "first".
        AudioItemAdapter.AudioViewHolder row = (AudioItemAdapter.AudioViewHolder) list.findViewHolderForAdapterPosition(1);
        int[] at = new int[2];
        row.getHandle().getLocationInWindow(at);
        // The drag goes 4/3 of a row's height, past the next row; for a 120 px row that is 160 px.
        int below = row.itemView.getHeight() * 4 / 3;
        long now = SystemClock.uptimeMillis();
        for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 10}, {MotionEvent.ACTION_MOVE, below}, {MotionEvent.ACTION_UP, below}}) {
            // Touches are sent to the root view and land 5 px inside the handle. A 10 px move
            // comes first, then the full drag. Arguments are evaluated left to right, so each
            // event's down time is the previous event's time and its event time is 50 ms later.
            list.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now += 50, step[0], at[0] + 5, at[1] + 5 + step[1], 0));
        }
        // "first" has moved below "second" in the service's queue.
        assertEquals("second", AudioPlayerService.queue().get(0).getTitle());

        findView(controller.get().getWindow().getDecorView(), PPToolbar.class).iconWithName("back").performClick();
        assertTrue(controller.get().isFinishing());
        // A player built without an intent also finishes when back is pressed.
        AudioPlayerViewController again = Robolectric.buildActivity(AudioPlayerViewController.class).setup().get();
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }
}
