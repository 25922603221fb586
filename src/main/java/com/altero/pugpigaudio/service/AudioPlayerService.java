/*
 * Keeps all player state in static fields, so every caller shares one queue, one history, one
 * MediaPlayer and one set of flags. The Service instance itself only draws the notification. Most
 * controls change that state and end with changed(), which tells listeners and restarts the
 * service so onStartCommand redraws or cancels the notification. Tracks move from the queue to now
 * playing to the history through advance(), and start() builds and asynchronously prepares a fresh
 * MediaPlayer for each track; its callbacks ignore any player that has since been replaced. When
 * offline availability is on, queued network tracks are fetched into app storage, and start()
 * prefers such a file over the source URI.
 */
package com.altero.pugpigaudio.service;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.MediaDescriptionCompat;

import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigaudio.util.MediaUtil;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * The audio player: a track now playing, the queue up next and the history of tracks played, played
 * with MediaPlayer. While a track plays the service shows it in a notification, kept up to date with
 * every change, as listeners are; the analytics manager hears plays, skips, completions, the offline
 * switch and clearing.
 */
public class AudioPlayerService extends Service {
    /**
     * Called after each state change with no details. Implementations read the static getters to
     * redraw.
     */
    public interface Listener {
        void onAudioPlayerChanged();
    }

    /**
     * Every notification is posted and cancelled under this one id, so each post replaces the
     * previous one.
     */
    static final int NotificationId = 202;
    /**
     * Distance of one skip ahead or behind, in milliseconds.
     */
    static final int SkipMilliseconds = 15000;

    /**
     * Index 0 is the next track to play.
     */
    private static final ArrayList<AudioItem> queue = new ArrayList<>();
    /**
     * Most recent first: advance() inserts at index 0, and previous() takes from index 0.
     */
    private static final ArrayList<AudioItem> history = new ArrayList<>();
    private static final ArrayList<Listener> listeners = new ArrayList<>();
    /**
     * Ids of items whose download is in flight. An id is added before the request starts and
     * removed in its completion handler, whatever the outcome, so a second download of the same
     * item is not started meanwhile.
     */
    private static final HashSet<String> downloading = new HashSet<>();
    private static AudioItem nowPlaying;
    /**
     * Replaced by each start() and set to null by stop().
     */
    private static MediaPlayer player;
    /**
     * Means play was asked for, which can be true before the player is prepared. Together with
     * prepared it defines buffering.
     */
    private static boolean playing;
    /**
     * Set only by the current player's onPrepared and cleared by stop(). position(), duration(),
     * seekTo() and pause() touch the player only while it is true.
     */
    private static boolean prepared;
    /**
     * Kept across tracks and applied whenever play() starts a prepared player.
     */
    private static float playbackRate = 1;
    private static boolean availableOffline;

    /**
     * Play now puts the items before the queue and starts the first at once (the track it replaces
     * goes to the history); otherwise they join the end of the queue, and the first becomes the
     * track now playing when there is none.
     */
    public static void addTracks(Activity activity, ArrayList<AudioItem> items, boolean playNow, boolean startPlaying) {
        // An empty list changes nothing and notifies no one.
        if (items.isEmpty()) return;
        if (playNow) {
            // For example, with X playing, queue [C] and play-now items [A, B], the queue becomes
            // [A, B, C]. advance() then moves X to the history and starts A, leaving [B, C].
            queue.addAll(0, items);
            advance(startPlaying);
        } else {
            queue.addAll(items);
            // When a track is already current, the new items only wait at the end.
            if (nowPlaying == null) advance(startPlaying);
        }
        // Newly queued items may need a download if offline availability is on.
        downloadForOffline();
        changed();
    }

    public static AudioItem nowPlaying() {
        return nowPlaying;
    }

    public static ArrayList<AudioItem> queue() {
        return queue;
    }

    public static ArrayList<AudioItem> history() {
        return history;
    }

    public static boolean isPlaying() {
        return playing;
    }

    /**
     * True while the track asked to play is still loading.
     */
    public static boolean isBuffering() {
        // For example, play() on a track still preparing sets playing while prepared is false, so
        // this reads true until onPrepared.
        return playing && !prepared;
    }

    public static float playbackRate() {
        return playbackRate;
    }

    public static boolean availableOffline() {
        return availableOffline;
    }

    public static boolean isDownloading(AudioItem item) {
        // Keyed by item id, so two items with the same id share this state.
        return downloading.contains(item.getId());
    }

    public static boolean isDownloaded(AudioItem item) {
        // Checks the disk on every call, for a file in the audio folder named by the item id.
        return offlineFile(item).exists();
    }

    public static void addListener(Listener listener) {
        listeners.add(listener);
    }

    public static void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * The track now playing goes to the history and the next one in the queue takes its place;
     * after the last, nothing plays.
     */
    public static void next() {
        // With no current track, nothing moves to the history and the queue is not started.
        if (nowPlaying == null) return;
        // The next track inherits the current play or pause state.
        advance(playing);
        changed();
    }

    /**
     * Back to the start of the track when it has played a while, else to the last track played.
     */
    public static void previous() {
        // Past 3000 ms, or with no history, the current track restarts instead. For example, 2.5 s
        // into a track with history [B], B starts and the current track returns to the front of
        // the queue.
        if (position() > 3000 || history.isEmpty()) {
            seekTo(0);
            return;
        }
        // Put back at the front of the queue so that next() returns to it.
        if (nowPlaying != null) queue.add(0, nowPlaying);
        AudioItem last = history.remove(0);
        start(last, playing);
        changed();
    }

    public static void play() {
        if (nowPlaying == null) return;
        // Until the player is prepared, only the wish to play is recorded, and onPrepared calls
        // play() again once ready. A missing player is rebuilt for the current track.
        if (player == null || !prepared) {
            playing = true;
            if (player == null) start(nowPlaying, true);
            changed();
            return;
        }
        // The rate is applied only after start() because applyPlaybackRate does nothing unless the
        // player is playing.
        player.start();
        applyPlaybackRate();
        playing = true;
        // A play is counted only when playback really starts. A play asked for during buffering is
        // counted when onPrepared calls back.
        PugpigAudioPlayer.getAnalyticsManager().trackAudioPlay(nowPlaying);
        PugpigAudioPlayer.getEventListener().onPlay();
        changed();
    }

    public static void pause() {
        // Clearing playing also stops a pending onPrepared from starting playback.
        if (player != null && prepared && player.isPlaying()) player.pause();
        playing = false;
        changed();
    }

    public static void skipAhead() {
        if (nowPlaying == null) return;
        PugpigAudioPlayer.getAnalyticsManager().trackAudioSkipForward(nowPlaying);
        // seekTo clamps to the duration. For example, at 50 s of a 60 s track the target of 65000
        // ms becomes 60000.
        seekTo(position() + SkipMilliseconds);
    }

    public static void skipBehind() {
        if (nowPlaying == null) return;
        PugpigAudioPlayer.getAnalyticsManager().trackAudioSkipBack(nowPlaying);
        // Floors at zero: from 10 s, a skip back goes to 0.
        seekTo(Math.max(0, position() - SkipMilliseconds));
    }

    public static void seekTo(int milliseconds) {
        // Caps the target at the duration, for example 70000 becomes 60000 on a 60 s track.
        // Listeners are told even when no player is prepared.
        if (player != null && prepared) player.seekTo(Math.min(milliseconds, Math.max(0, duration())));
        changed();
    }

    public static int position() {
        // Reads 0 while nothing is prepared.
        return player != null && prepared ? player.getCurrentPosition() : 0;
    }

    public static int duration() {
        if (player != null && prepared) return player.getDuration();
        // Before preparation, the item's own duration is used if it is positive, else 0, so the
        // seek bar has a length while the track loads.
        return nowPlaying != null && nowPlaying.getDuration() > 0 ? (int) nowPlaying.getDuration() : 0;
    }

    public static void setPlaybackRate(float rate) {
        // Stored even when it cannot be applied yet, so the next play() uses it.
        playbackRate = rate;
        applyPlaybackRate();
        changed();
    }

    /**
     * Moves a queued track to another place in the queue.
     */
    public static void moveTrack(int from, int to) {
        // Both indices are queue indices. Moving from 0 to 2 in [A, B, C, D] removes A to give [B,
        // C, D], then inserts at 2 to give [B, C, A, D]. No change notification is sent here; the
        // list adapter that calls this moves its own row.
        queue.add(to, queue.remove(from));
    }

    /**
     * Clears the queue and the history; the track now playing stays.
     */
    public static void clear() {
        queue.clear();
        history.clear();
        // Reports the clearing to the analytics manager.
        PugpigAudioPlayer.getAnalyticsManager().trackAudioClear();
        changed();
    }

    /**
     * While on, queued tracks from the network are downloaded and then played from the device.
     */
    public static void setAvailableOffline(boolean offline) {
        // Turning this off neither deletes files nor cancels downloads, and start() still plays
        // any file already on disk.
        availableOffline = offline;
        PugpigAudioPlayer.getAnalyticsManager().trackAudioOfflineToggle(offline);
        downloadForOffline();
        changed();
    }

    private static void advance(boolean startPlaying) {
        // The current track goes to the front of the history before the next one starts, on next,
        // completion and error alike.
        if (nowPlaying != null) history.add(0, nowPlaying);
        if (queue.isEmpty()) {
            // At the end of the queue the player is released and nothing is current. The next
            // changed() then closes the notification.
            stop();
            nowPlaying = null;
            playing = false;
        } else {
            start(queue.remove(0), startPlaying);
        }
    }

    private static void start(final AudioItem item, final boolean startPlaying) {
        // Releases the previous player before a new one is built.
        stop();
        nowPlaying = item;
        playing = startPlaying;
        // A new instance per track lets the callbacks below tell the current player from released
        // ones by identity.
        player = new MediaPlayer();
        try {
            File offline = offlineFile(item);
            // A downloaded file is used whenever it exists, whether or not the offline switch is
            // on.
            player.setDataSource(PugpigAudioPlayer.getContext(), offline.exists() ? Uri.fromFile(offline) : item.getSourceUri());
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // Ignores a late callback from a player that has since been replaced.
                    if (mediaPlayer != player) return;
                    prepared = true;
                    // If play was asked for while loading, play() starts it now; otherwise
                    // listeners are told so the duration shows.
                    if (playing) play();
                    else changed();
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    if (mediaPlayer != player) return;
                    PugpigAudioPlayer.getAnalyticsManager().trackAudioTrackComplete(item);
                    // Always goes on playing the next queued track.
                    advance(true);
                    changed();
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    // Returning true marks the error as handled, so MediaPlayer does not then call
                    // the completion listener.
                    if (mediaPlayer != player) return true;
                    PPLog.Log("AudioPlayerService: cannot play %s: error %d", item.getSourceUri(), what);
                    // Passes over the failing track and keeps the current play state for the next
                    // one.
                    advance(playing);
                    changed();
                    return true;
                }
            });
            // Returns at once, and onPrepared sets prepared later.
            player.prepareAsync();
        } catch (Exception e) {
            // A track that can't be played is passed over, as at its end.
            PPLog.Log("AudioPlayerService: cannot play %s: %s", item.getSourceUri(), e.getMessage());
            // The failing item is already current, so advance() moves it to the history and
            // start() releases the half-built player.
            advance(startPlaying);
        }
    }

    private static void stop() {
        // After release the player must not be touched, which is why it is set to null and
        // prepared is cleared.
        if (player != null) player.release();
        player = null;
        prepared = false;
    }

    private static void applyPlaybackRate() {
        // PlaybackParams needs API 23. A paused or unprepared player is left alone, and play()
        // applies the rate once playback starts.
        if (player == null || !prepared || !player.isPlaying() || Build.VERSION.SDK_INT < 23) return;
        try {
            player.setPlaybackParams(new PlaybackParams().setSpeed(playbackRate));
        } catch (RuntimeException e) {
            // An unsupported rate is only logged; the stored rate stays as set.
            PPLog.Log("AudioPlayerService: rate %s not set: %s", playbackRate, e.getMessage());
        }
    }

    private static File offlineFile(AudioItem item) {
        // The files directory, then "audio", then the item id.
        return new File(new File(PugpigAudioPlayer.getContext().getFilesDir(), "audio"), item.getId());
    }

    private static void downloadForOffline() {
        if (!availableOffline) return;
        for (final AudioItem item : queue) {
            String scheme = item.getSourceUri().getScheme();
            // Only http and https sources are downloaded. Local and other schemes are skipped, as
            // are items already on disk or in flight.
            if (!("http".equals(scheme) || "https".equals(scheme)) || isDownloaded(item) || isDownloading(item)) continue;
            // Marked before the request starts, so a second call during the download skips the
            // item.
            downloading.add(item.getId());
            new AsynchronousDownloader(new URLRequest(URLUtils.URLWithString(item.getSourceUri().toString())), new AsynchronousDownloadCompletionHandler() {
                @Override
                public void run(URLResponse response, byte[] data, Exception error) {
                    // Cleared whatever the result, so a failed download can be tried again on a
                    // later call.
                    downloading.remove(item.getId());
                    // Data is null when the download fails, and then nothing is written.
                    if (data != null) {
                        File file = offlineFile(item);
                        // Creates the audio folder on the first download.
                        file.getParentFile().mkdirs();
                        DataUtils.writeToURL(data, URLUtils.fileURLWithPath(file.getPath()));
                    }
                    // Tells listeners so the download icons in the list update.
                    changed();
                }
            });
        }
    }

    private static void changed() {
        // Iterates over a copy so a listener can remove itself during the callback without a
        // ConcurrentModificationException.
        for (Listener listener : new ArrayList<>(listeners)) listener.onAudioPlayerChanged();
        showNotification();
    }

    private static void showNotification() {
        Context context = PugpigAudioPlayer.getContext();
        // Restarts the service on every change; onStartCommand then decides whether to show or
        // close the notification.
        context.startService(new Intent(context, AudioPlayerService.class));
    }

    /**
     * Shows the track now playing, or closes when nothing plays.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ServiceNotificationDelegate delegate = PugpigAudioPlayer.getServiceNotificationDelegate();
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Paused or empty: the notification is cancelled and the service stops, so it shows only
        // while a track plays.
        if (nowPlaying == null || !playing) {
            manager.cancel(NotificationId);
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        String channel = delegate.getAudioPlayerChannelName();
        android.app.Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // The channel name serves as both id and name. Creating an existing channel again with
            // the same values changes nothing.
            manager.createNotificationChannel(new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_LOW));
            builder = new android.app.Notification.Builder(this, channel);
        } else {
            builder = new android.app.Notification.Builder(this);
        }
        // The media description built from the item supplies the title and subtitle.
        MediaDescriptionCompat track = MediaUtil.buildItem(nowPlaying.getId(), nowPlaying.getSourceUri(), nowPlaying.getImageUri(), nowPlaying.getImage(),
                nowPlaying.getTitle(), nowPlaying.getSubtitle(), nowPlaying.getDuration()).getDescription();
        builder.setContentTitle(track.getTitle()).setContentText(track.getSubtitle()).setSmallIcon(delegate.getSmallIcon())
                .setLargeIcon(nowPlaying.getImage() != null ? nowPlaying.getImage() : delegate.getFallbackImage());
        manager.notify(NotificationId, builder.build());
        // Not sticky: if the system kills the service, it is not recreated until the next
        // changed().
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the player is driven through its static methods.
        return null;
    }
}
