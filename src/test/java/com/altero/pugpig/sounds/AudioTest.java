package com.altero.pugpig.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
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
import com.altero.pugpigaudio.service.AudioPlayerService;
import com.altero.pugpigaudio.ui.fragment.AudioPlayerFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/**
 * The audio of a page, from the reader's popup to the player screen: its lists, controls, theming
 * and analytics.
 */
public class AudioTest extends ProgramTest {
    private ReaderViewController reader;

    private PopupWindow popup() {
        findView(reader.getWindow().getDecorView(), PPToolbar.class).iconWithName("audioarticle").performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void popupPlayerControlsThemingAndAnalytics() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        idleUntil(() -> DocumentManager.sharedManager().isLoaded());
        Document wednesday = DocumentManager.sharedManager().documentWithUuid("d3");
        wednesday.authoriseAndDownload();
        idleUntil(() -> wednesday.state() == Document.StateDownloaded);
        reader = Robolectric.buildActivity(ReaderViewController.class, new Intent().putExtra(ReaderViewController.DocumentExtra, "d3")).setup().get();

        PopupWindow window = popup();
        Button playNow = window.getContentView().findViewById(R.id.play_now);
        assertEquals("Play article now", playNow.getText().toString());
        playNow.performClick();
        assertFalse(window.isShowing());
        idleUntil(() -> AudioPlayerService.isPlaying());
        assertEquals("News: World", AudioPlayerService.nowPlaying().getTitle());
        popup().getContentView().findViewById(R.id.add_to_queue).performClick();
        assertEquals(1, AudioPlayerService.queue().size());
        assertTrue(logged("AppsFlyer", "event AudioAddToQueue"));
        popup().getContentView().findViewById(R.id.go_to_queue).performClick();
        Intent player = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AudioPlayerViewController.class.getName(), player.getComponent().getClassName());

        ActivityController<AudioPlayerViewController> controller = Robolectric.buildActivity(AudioPlayerViewController.class, player).setup();
        AudioPlayerFragment fragment = (AudioPlayerFragment) controller.get().getSupportFragmentManager().getFragments().get(0);
        assertEquals("News: World", fragment.getNowPlayingTrackTitle().getText().toString());
        assertEquals(View.VISIBLE, fragment.getPauseButton().getVisibility());
        assertEquals(Color.parseColor("#1F4E79"), ((ColorDrawable) fragment.getControlsContainer().getBackground()).getColor());
        assertNull("no theme colour: the view keeps its own", fragment.getHeader().getBackground());
        assertTrue(logged("FirebaseAnalytics", "screen /AudioPlayer"));

        fragment.getPauseButton().performClick();
        assertFalse(AudioPlayerService.isPlaying());
        assertEquals(View.VISIBLE, fragment.getPlayButton().getVisibility());
        fragment.getPlayButton().performClick();
        int start = AudioPlayerService.position();
        fragment.getSkipAheadButton().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(start + 15000, AudioPlayerService.position(), 100);
        fragment.getSkipBehindButton().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(start, AudioPlayerService.position(), 100);
        fragment.getPlaybackRateButton().performClick();
        assertEquals("1.3x", fragment.getPlaybackRateButton().getText().toString());
        fragment.getNextTrackButton().performClick();
        assertEquals(0, AudioPlayerService.queue().size());
        assertEquals(1, AudioPlayerService.history().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertNull(AudioPlayerService.nowPlaying());
        assertTrue(logged("AppsFlyer", "event AudioTrackComplete"));
        assertEquals("Nothing is playing", fragment.getNowPlayingEmptyMessage().getText().toString());
        fragment.getAvailableOfflineSwitch().performClick();
        fragment.getClearAll().performClick();
        assertEquals(0, AudioPlayerService.history().size());
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) fragment.getAudioItemList();
        assertEquals(3, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder upNext = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(0));
        assertEquals("Up next", findView(upNext.itemView, TextView.class).getText().toString());
        assertEquals(Color.parseColor("#E8EEF4"), ((ColorDrawable) upNext.itemView.getBackground()).getColor());
        RecyclerView.ViewHolder empty = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(1));
        assertEquals("No tracks up next", ((TextView) empty.itemView).getText().toString());
        RecyclerView.ViewHolder history = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(2));
        assertEquals("History", findView(history.itemView, TextView.class).getText().toString());
        for (String event : new String[] {"AudioPlay", "AudioSkipForward", "AudioSkipBack", "AudioOfflineToggle", "AudioClear"}) {
            assertTrue(event, logged("AppsFlyer", "event " + event + " "));
        }

        findView(controller.get().getWindow().getDecorView(), PPToolbar.class).iconWithName("back").performClick();
        assertTrue(controller.get().isFinishing());
        AudioPlayerViewController again = Robolectric.buildActivity(AudioPlayerViewController.class).setup().get();
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }
}
