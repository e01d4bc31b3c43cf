/*
 * Loads, expands and saves playlists on the IntentService worker thread, driven by intents whose
 * actions are built from PACKAGE_PREFIX. Each step records progress through setStatus, which
 * updates a volatile field and also persists the value to SharedPreferences, so static helpers
 * such as isLoading can query it from other components. Results go out as local broadcasts
 * carrying the filename, playlist id or status name. A load (or setCurrentPlaylist) stores the
 * playlist in the static currentPlaylist, which expand and save then read, so one of those must
 * run before expand or save has any input. Cancel intents are acted on in onStartCommand, before
 * they are queued, and set flags that the handlers check once their work returns.
 */
package com.melrolio.KleberLucasMusicaGospel;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio570993_PlaylistManager extends IntentService {
    /**
     * The name passed to IntentService is used to name its worker thread.
     */
    public Audio570993_PlaylistManager() { super("Audio570993_PlaylistManager"); }

    /**
     * Actions and broadcast names are built from this prefix, and getPackagePrefix exposes it so
     * receivers can match them.
     */
    private static final String PACKAGE_PREFIX="com.melrolio.KleberLucasMusicaGospel.Audio570993.PlaylistManager.";

    // extras use a prefix without the Audio570993 segment
    private static final String EXTRA_PREFIX = "com.melrolio.KleberLucasMusicaGospel.PlaylistManager.";

    public static String getPackagePrefix() { return PACKAGE_PREFIX; }

    private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";

    /**
     * Create an intent for use in loading a playlist asynchronously.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit component intent, so it is delivered only to this service, with no data URI.
        Intent intent=new Intent(ACTION_LOAD, null, context, Audio570993_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which needs maxAge > 0, so
        // a load from this factory reads the file whatever its timestamp. Load intents without
        // this extra fall back to the one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    /**
     * Set to true by a cancel in onStartCommand on the main thread and read on the worker thread,
     * so volatile makes the write visible there.
     */
    private volatile boolean cancelled = false;

    /**
     * Holds the loader of the most recent load or save; each call replaces it, and cancel and
     * onDestroy set its cancelState.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Holds the builder of the most recent expansion, so cancel and onDestroy can call cancel() on
     * it while it runs.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; this fits in an int, so the int multiplication
     * does not overflow before widening.
     */
    private static final long DEFAULT_PLAYLIST_MAXAGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Returns a playlist only when the file loaded, was neither cancelled nor failed, and is fresh
     * enough. In every other case it returns null, and each outcome except cancellation sets a
     * matching status for onHandleIntent to report.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Captured before load, so the age is measured from when this call started, not
                // from when the load finished.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now gives
                    // age > maxAge, so STALE and null. A timestamp in the future gives a negative
                    // age and is also treated as stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent stores the playlist in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Static, so it outlives a single intent and a single service instance within the process, and
     * is shared with getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String ACTION_BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

    /**
     * In-memory copy used for the broadcast extras; the static helpers read the persisted copy
     * instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static final String PREFERENCES_KEY_PLAYLIST_STATUS = "STATUS";

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored string that is not an enum
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFERENCES_KEY_PLAYLIST_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREFERENCES_KEY_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * saveStatus and readStatus both use this name, so the worker and other components share one
     * preference store.
     */
    private static final String PREFERENCES_NAME = "com.melrolio.KleberLucasMusicaGospel.Audio570993.PlaylistManager";

    private void saveStatus(String statusKey, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(statusKey, status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows setStatus is sent.
                edit.commit();
            }
        }
    }

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private LocalBroadcastManager broadcastManager;

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Sends the current status field as EXTRA_STATUS, so callers set the status first. The
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null playlist, or a null or empty filename, is rejected with ERROR_SAVING and an error
     * broadcast. Otherwise the playlist is wrapped in a new loader and written, ending in SAVED or
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the field, then persists it, so later broadcasts and readStatus both see the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFERENCES_KEY_PLAYLIST_STATUS, status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expansion
     * isExpanding, isLoading and isSaving all return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts from this service go through LocalBroadcastManager, so they reach only
        // receivers registered in this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not marked cancelled while the status is SAVING, so destroying the service
        // leaves a write in progress alone but cancels a load.
        if (status != PlaylistStatus.SAVING
                && playlistLoader != null
                && (playlistLoader.isLoading() || playlistLoader.isSaving()))
                playlistLoader.cancelState = Playlist.PlaylistLoader.LoaderCancelState.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is even checked, so observers see
                // loading start at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents without this extra use the one-day default; createLoadIntent sends 0,
                // which disables the check.
                long playlistMaxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAXAGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, playlistMaxAgeMillis);
                    boolean loaderCanceled = (playlistLoader != null && playlistLoader.isCancelled());
                    boolean expansionCanceled = (playlistExpander != null && playlistExpander.isCancelled());
                    // Any of the three cancel signals gives CANCELLED_LOADING, even when a
                    // playlist was read.
                    if (cancelled || loaderCanceled || expansionCanceled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so a receiver that calls
                        // getCurrentPlaylist gets the new playlist.
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    } else {
                        Intent i = new Intent();
                        i.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why nothing loaded.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String sourcePlaylistId = sourcePlaylist.id;

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); // no default: caller MUST set a value
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0); // no default: caller MUST set a value
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0); // no default: caller MUST set a value
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0); // no default: caller MUST set a value
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null, not "", so it passes this check; savePlaylist
                    // then rejects the null with ERROR_SAVING after the expansion succeeds.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder takes the source playlist's id and name, so the expanded
                            // playlist keeps that identity.
                            playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                            if (playlistExpander != null) {
                                // extract tracks from application or Library module resources
                                String[] filenames = resources.getStringArray(filesResId);
                                // The four arrays are looked up by the ids from the intent; an id
                                // of 0 makes getStringArray throw Resources.NotFoundException.
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Sort order, shuffle, repeat and volume are copied from the
                                // source, so expansion changes only the track list.
                                playlistExpander.sortOrder = sourcePlaylist.sortOrder;
                                playlistExpander.shuffleMode = sourcePlaylist.shuffleMode;
                                playlistExpander.repeatMode = sourcePlaylist.repeatMode;
                                playlistExpander.volume = sourcePlaylist.volume;
                                playlist = playlistExpander
                                        .withTracks(filenames, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Cancellation is checked after build returns, so a cancel during the build
                    // gives CANCELLED_EXPANDING even if a playlist was produced.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // This receives the expanded playlist, before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(playlist);
                        Intent i = new Intent();
                        i.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                        // The save runs after the EXPANDED broadcast, so the status moves on from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    // No current playlist means there is nothing to expand, so the error broadcast
                    // has neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; with no prior load or expansion it is
                // null, and savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Runs on the main thread before the intent is queued, so a cancel takes effect while
            // onHandleIntent is still busy with earlier work.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.cancelState = Playlist.PlaylistLoader.LoaderCancelState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued here; when it reaches onHandleIntent,
        // that method does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
