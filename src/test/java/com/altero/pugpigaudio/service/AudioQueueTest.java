package com.altero.pugpigaudio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;

import com.altero.pugpigaudio.domain.AudioItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The player's queue rules, and the audio item's duration rule and parcelling.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioQueueTest {
    static AudioItem item(String title) {
        return new AudioItem(Uri.parse("file:///audio/" + title + ".wav"), null, null, title, "Edition", 0);
    }

    static ArrayList<AudioItem> items(String... titles) {
        ArrayList<AudioItem> items = new ArrayList<>();
        for (String title : titles) items.add(item(title));
        return items;
    }

    static ArrayList<String> titles(ArrayList<AudioItem> items) {
        ArrayList<String> titles = new ArrayList<>();
        for (AudioItem item : items) titles.add(item.getTitle());
        return titles;
    }

    @Test
    public void playNowAddNextCompletionAndClear() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioPlayerService.addTracks(null, items("a", "b"), false, false);
        assertEquals("a", AudioPlayerService.nowPlaying().getTitle());
        assertFalse(AudioPlayerService.isPlaying());
        assertEquals(Arrays.asList("b"), titles(AudioPlayerService.queue()));

        AudioPlayerService.addTracks(null, items("c", "d"), true, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("c", AudioPlayerService.nowPlaying().getTitle());
        assertTrue(AudioPlayerService.isPlaying());
        assertEquals(Arrays.asList("d", "b"), titles(AudioPlayerService.queue()));
        assertEquals(Arrays.asList("a"), titles(AudioPlayerService.history()));

        // A track that plays to its end goes to the history and the next one plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("d", AudioPlayerService.nowPlaying().getTitle());
        assertEquals(Arrays.asList("c", "a"), titles(AudioPlayerService.history()));

        AudioPlayerService.next();
        AudioPlayerService.next();
        assertNull("after the last track nothing plays", AudioPlayerService.nowPlaying());
        assertFalse(AudioPlayerService.isPlaying());
        AudioPlayerService.next();
        assertEquals(Arrays.asList("b", "d", "c", "a"), titles(AudioPlayerService.history()));

        AudioPlayerService.clear();
        assertTrue(AudioPlayerService.queue().isEmpty());
        assertTrue(AudioPlayerService.history().isEmpty());
    }

    @Test
    public void durationRuleAndParcelling() {
        assertEquals(AudioItem.NO_DURATION, item("none").getDuration());
        AudioItem timed = new AudioItem("id-1", Uri.parse("http://example.com/a.mp3"), Uri.parse("http://example.com/a.png"), null, "Title", "Sub", 5000);
        Parcel parcel = Parcel.obtain();
        timed.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertEquals("id-1", copy.getId());
        assertEquals(timed.getSourceUri(), copy.getSourceUri());
        assertEquals(timed.getImageUri(), copy.getImageUri());
        assertEquals("Sub", copy.getSubtitle());
        assertEquals(5000, copy.getDuration());
    }
}
