/*
 * Requests arrive as started intents whose action onStartCommand dispatches, while bound screens
 * call the getters and setters directly. Each track gets a fresh MediaPlayer in play(), is
 * prepared asynchronously, and starts in onPrepared; onCompletion advances through the playlist
 * and onError stops. Every state change goes through setState, which mirrors it into the playlist
 * and broadcasts it. A PLAY for a list not yet held is parked in pendingPlaylistId and
 * pendingTrack until a playlist manager reports the list through the static hooks, which reach the
 * service via running.
 */
package com.melrolio.KleberLucasMusicaGospel;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer: assets from the app, remote files from the audio
 * cache when downloaded or else streamed, live streams from their URL. It runs in the foreground
 * while playing, moves on at a track's end by the list's repeat and shuffle modes, and reports by
 * local broadcast. Screens bind it for its state and start it with the actions it hands out.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Mirrored into the playlist's playerState and broadcast by name in STATE_CHANGED.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.melrolio.KleberLucasMusicaGospel.";
    private static final String ACTION = PREFIX + "audio.action.";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String BROADCAST = PREFIX + "broadcast.";
    private static final String CHANNEL = "audio_playback";
    /**
     * The same id for every foreground notification, so each startForeground call replaces the
     * previous one.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The created service, which the playlist managers' static hooks reach. */
    private static volatile AudioService running;

    /** Where the next track starts, in milliseconds, when a resume is requested. */
    public int startPosition;
    /**
     * With startPosition above 0, onPrepared seeks before starting; nothing here clears it, so it
     * holds for every track prepared while it stays set.
     */
    private boolean resumeRequested;
    private Playlist playlist;
    /**
     * Used only while no playlist is held; setRepeatMode writes both this and the playlist's mode.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only between onPrepared and releasePlayer; it gates position, duration and seeking.
     */
    private boolean prepared;
    /**
     * True for live streams and for remote tracks with no cached file; false for assets.
     */
    private boolean streaming;
    private String nowPlayingText = "";
    private AudioItem currentItem;
    /** A PLAY for a list the service does not hold yet: its id and track. */
    private String pendingPlaylistId;
    /**
     * Read by setPlaylist once the pending list arrives.
     */
    private int pendingTrack = -1;
    /**
     * Bound to the main looper, so the static hooks touch the pending fields on the main thread.
     */
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    /**
     * Screens build their start intents with these actions, and onStartCommand matches against
     * them.
     */
    public String getPlayAction() { return ACTION + "PLAY"; }

    public String getPauseAction() { return ACTION + "PAUSE"; }

    public String getStopAction() { return ACTION + "STOP"; }

    public String getPreviousAction() { return ACTION + "PREVIOUS"; }

    public String getNextAction() { return ACTION + "NEXT"; }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // From Android 8.0 on, a notification must name an existing channel, so the channel is
        // made before any startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL, getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Set last, so the static hooks never see a service whose handler is still null.
        running = this;
    }

    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<AudioService>(this); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // Without TRACK_INDEX, the held list's current index is used, or 0 when no list is
            // held.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // Deferred when an id and a load intent are both given and the held list differs. E.g.
            // holding "a", PLAY for "b" track 3 records ("b", 3), sends the load intent, and
            // setPlaylist later plays track 3 of "b".
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                pendingPlaylistId = playlistId;
                pendingTrack = index;
                String title = intent.getStringExtra(EXTRA + "TITLE");
                if (title != null) setNowPlayingText(title);
                sendPending(loadIntent);
            } else if (state == PlaybackState.Paused && playlist != null && playlist.isCurrentIndex(index)) {
                player.start();
                setState(PlaybackState.Playing);
                startForeground();
            } else {
                // A negative index becomes 0; an index outside the list, e.g. 7 in a five-track
                // list, is dropped by play().
                play(index < 0 ? 0 : index);
            }
        } else if (getPauseAction().equals(action)) {
            // Only Playing pauses; a track still Preparing is left alone. stopForeground(false)
            // keeps the notification shown.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
                stopForeground(false);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // A track is played only when the playlist actually moved.
            if (playlist != null && playlist.previous()) play(playlist.getCurrentIndex());
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) play(playlist.getCurrentIndex());
        }
        // A killed service is not recreated to redeliver commands.
        return START_NOT_STICKY;
    }

    /**
     * A cancelled intent is ignored, so the pending id stays recorded.
     */
    private static void sendPending(PendingIntent intent) {
        try {
            intent.send();
        } catch (PendingIntent.CanceledException e) {
            // the screen that made it is gone
        }
    }

    /** A playlist manager loaded a list; a PLAY that waits for it goes on with it. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Read once into a local, so the null check and the post use the same instance.
        final AudioService service = running;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Any list whose id is not the pending one is ignored, and so is every list
                    // when nothing is pending.
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) service.setPlaylist(loaded);
                }
            });
        }
    }

    /** A playlist manager expanded a list; a PLAY that waits for it goes on with the expansion. */
    public static void onPlaylistExpanded(final Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    public Playlist getPlaylist() { return playlist; }

    /**
     * A matching id clears the pending id before playing, so setting the same list again does not
     * replay the track.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null && playlist.id != null && playlist.id.equals(pendingPlaylistId)) {
            int track = pendingTrack;
            pendingPlaylistId = null;
            play(track);
        }
    }

    public void setResumeRequested(boolean resume) { resumeRequested = resume; }

    private void play(int index) {
        // Nothing changes for a missing list or a bad index; the current player keeps playing.
        if (playlist == null || !playlist.isValidIndex(index)) return;
        // Only one MediaPlayer exists at a time; the old one is released before the new is built.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getCurrentItem();
        setNowPlayingText(currentItem.title);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // E.g. folder "music" and uri "a.mp3" give the asset "music/a.mp3".
                String path = playlist.folder != null && !playlist.folder.isEmpty() ? playlist.folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                // The descriptor may be closed once setDataSource has returned.
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
                streaming = false;
            } else {
                // The empty map only maps the URL to the cache file name, the file a download of
                // that URL is stored in. A live stream plays from its URL even when such a file
                // exists.
                File cached = new File(AudioCacheMap.EMPTY.getPath(currentItem.uri));
                streaming = currentItem.type.isLiveStream() || !cached.exists();
                player.setDataSource(streaming ? currentItem.uri : cached.getPath());
            }
            // Listeners hear Preparing and the track change before onPrepared.
            setState(PlaybackState.Preparing);
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any setup failure stops playback and broadcasts an error naming the track.
            fail(getString(R.string.error_playing_track, currentItem.title));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // The seek comes before start so playback begins at the requested point.
        if (resumeRequested && startPosition > 0) mp.seekTo(startPosition);
        mp.start();
        setState(PlaybackState.Playing);
        startForeground();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // next with END_OF_TRACK applies the repeat and shuffle modes; false means the list is
        // done.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.END_OF_TRACK)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.error_playing_track, currentItem != null ? currentItem.title : ""));
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    private void fail(String message) {
        // Stopping first means listeners get Stopped before ERROR.
        stop();
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // true also removes the notification.
        stopForeground(true);
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void startForeground() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setSmallIcon(R.drawable.ic_play_arrow_black_24dp)
                .setOngoing(true);
        // The notification opens the playlist's own screen, marked with fromNotification;
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing pending intent with request code
        // 0.
        if (playlist != null && playlist.activityClassName != null) {
            Intent open = new Intent().setComponent(new ComponentName(this, playlist.activityClassName));
            open.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        startForeground(NOTIFICATION_ID, builder.build());
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) playlist.playerState = newState;
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        // This service always reports player type 0.
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        // A null title is stored and broadcast as "".
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public boolean isPrepared() { return prepared && player != null; }

    public String getNowPlayingText() { return nowPlayingText; }

    /**
     * Position and duration are -1 until the track is prepared.
     */
    public int getCurrentPosition() { return isPrepared() ? player.getCurrentPosition() : -1; }

    public int getDuration() { return isPrepared() ? player.getDuration() : -1; }

    public AudioItem getCurrentItem() { return currentItem; }

    public PlaybackState getState() { return state; }

    public boolean isPlaying() { return state == PlaybackState.Playing; }

    public boolean isPaused() { return state == PlaybackState.Paused; }

    public boolean isStopped() { return state == PlaybackState.Stopped; }

    public boolean isStreaming() { return streaming; }

    public void seekTo(int position) {
        // An unprepared player ignores the seek and sends no POSITION_CHANGED.
        if (isPrepared()) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    /**
     * The held playlist's mode takes precedence over the service's own field.
     */
    public Playlist.RepeatMode getRepeatMode() { return playlist != null ? playlist.repeatMode : repeatMode; }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() { return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL; }

    @Override
    public void onDestroy() {
        releasePlayer();
        // A newer instance already registered in running is left in place.
        if (running == this) running = null;
        super.onDestroy();
    }
}
