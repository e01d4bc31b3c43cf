/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Each step records a PlaylistStatus both
 * in a field and in private SharedPreferences, so the static isX helpers can query progress from
 * any context without the service instance. LOAD reads a file through a PlaylistLoader and stores
 * the result in the static currentPlaylist. EXPAND builds a fuller playlist from that current one
 * plus four string-array resources, and can then save it; SAVE writes currentPlaylist to a file.
 * CANCEL is intercepted in onStartCommand, which flags the loader and builder that are in flight.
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

public class Audio570981_PlaylistManager extends IntentService {
    /**
     * Loader of the latest load or save; onStartCommand and onDestroy flag it from the main thread
     * while the worker thread uses it, hence volatile.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    /**
     * Builder of the latest expand, cancelled from the main thread the same way as fileStore.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Static, so the playlist outlives a service instance that stops between intents; LOAD and
     * EXPAND replace it, while EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set to true by a CANCEL intent on the main thread and read by the worker; this class only
     * ever sets it to true.
     */
    private volatile boolean cancelled;

    /**
     * Obtained in onCreate, so every broadcast helper depends on the service having been created
     * first.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio570981_PlaylistManager() {
        super("Audio570981_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the staleness test in loadPlaylist, so a LOAD built here accepts
     * a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(Actions.LOAD, null, context, Audio570981_PlaylistManager.class);
        i.putExtra(Constants.FILENAME, filename);
        i.putExtra(Constants.MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns the playlist, or null when the read fails, is cancelled, finds no file or finds a
     * stale one; each case leaves its own status for onHandleIntent to broadcast. On success the
     * audio service is told before the caller sets currentPlaylist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        fileStore = new Playlist.PlaylistLoader();

        if (fileStore != null) {
            try {
                // Captured before the load, so the file's age is measured from when the request
                // began.
                long now = System.currentTimeMillis();
                fileStore.load(this, filename);

                // A failed read is an ERROR_LOADING. A cancelled one leaves the status at LOADING
                // here; the caller checks the cancel flags afterwards to report it.
                boolean stop = fileStore.isCancelled() || fileStore.isFailed();
                if (fileStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                if (!stop) {
                    long fileAge = now - fileStore.timestamp;

                    // With maxAgeMillis 86400000 (one day) and a file stamped 172800000 ms before
                    // now, fileAge exceeds the limit and the file is stale. A negative age, from a
                    // timestamp later than now, is stale too, and a maxAgeMillis of 0 or less
                    // skips the test.
                    if (maxAgeMillis > 0L && (fileAge < 0L || fileAge > maxAgeMillis)) {
                        // -- the playlist is stale

                        stop = true;
                        setStatus(PlaylistStatus.STALE);
                    }
                }

                if (!stop) {
                    playlist = fileStore.read(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                }

            } catch (FileNotFoundException fe) {
                // FileNotFoundException is caught before its parent IOException so that a missing
                // file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing is stored; the stored string must be a PlaylistStatus constant
     * name, because valueOf accepts nothing else.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(Actions.STATUS_PREFS, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(Constants.STATUS_KEY)) {
                status = PlaylistStatus.valueOf(prefs.getString(Constants.STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Exposes the prefix on which the action and broadcast names are built, so callers can create
     * or match them.
     */
    public static String getActionPrefix() {
        return Actions.PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Broadcasts PLAYLIST_SAVED after a successful write. A null playlist, a null or empty name,
     * or an IOException instead ends in ERROR_SAVING and an error broadcast carrying fileName.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean saved = false;

        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            fileStore = new Playlist.PlaylistLoader(playlist);
            if (fileStore != null) {
                try {
                    fileStore.write(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;
                    broadcastPlaylistSaved(fileName);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Every status change goes through here so that the field and the stored preference stay in
     * step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        writeStatus(Constants.STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Actions.PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Constants.FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(Actions.STATUS_PREFS, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made right afterwards sees the
                // new value.
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries this.status, so callers set the failure status before calling this;
     * each id extra is left out when it is null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Actions.PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Constants.STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(Constants.FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(Constants.PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they need no running
     * service instance.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any unfinished loading or expanding
        if (status != PlaylistStatus.SAVING) {
            if (fileStore != null && (fileStore.isLoading() || fileStore.isSaving())) {
                fileStore.cancelState = Playlist.PlaylistLoader.LoaderCancelState.CANCELLED;
            }
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each branch sets its starting status first, so the static helpers see the work as in
        // progress while it runs.
        if (intent != null) {
            final String action = intent.getAction();
            if (Actions.LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(Constants.FILENAME);
                // defaults to one day when no maximum age is given
                final long maxAgeMillis =
                        intent.getLongExtra(Constants.MAX_AGE_MILLISECS, 86400000L);
                // A null or empty name never reaches the loader and is reported as ERROR_LOADING.
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                    // A cancel from the CANCEL flag or from the loader takes priority over any
                    // result, so a playlist read just before the cancel is dropped and
                    // currentPlaylist keeps its old value.
                    if (cancelled || (fileStore != null && fileStore.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);

                        return;
                    }

                    if (playlist != null) {
                        // -- broadcast the event using the local broadcast manager

                        Intent i = new Intent();
                        i.setAction(Actions.PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = playlist;
                        i.putExtra(Constants.FILENAME, fileName);
                        i.putExtra(Constants.PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    } else {
                        Intent i = new Intent();
                        i.setAction(Actions.PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status is whatever loadPlaylist left, for example NOT_FOUND, STALE
                        // or ERROR_LOADING.
                        i.putExtra(Constants.STATUS, status.name());
                        i.putExtra(Constants.FILENAME, fileName);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (Actions.EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Works from a local copy of currentPlaylist, so a later reassignment does not
                // change the source while it is expanded.
                Playlist rawPlaylist = currentPlaylist;

                if (rawPlaylist != null) {
                    final String playlistId = rawPlaylist.id;
                    // Each id is 0 when its extra is missing, and each must name a string-array
                    // resource because getStringArray throws Resources.NotFoundException
                    // otherwise.
                    final int filesId = intent.getIntExtra(Constants.FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(Constants.TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(Constants.DESCRIPTIONS_RES_ID, 0);
                    final int typesId = intent.getIntExtra(Constants.TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(Constants.FILENAME);
                    // Saving needs SAVE_AFTER_EXPANDING set and a name other than the empty
                    // string; a missing name passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean save = (!"".equals(fileName)) && intent.getBooleanExtra(Constants.SAVE_AFTER_EXPANDING, false);

                    // A cancel flagged before this point skips reading the resources and building,
                    // so playlist stays null.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, rawPlaylist.id);
                    } else {
                        Resources resources = getResources();

                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(rawPlaylist.id, rawPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] types = resources.getStringArray(typesId);
                                // The built playlist keeps the raw playlist's id, name and
                                // metadata, but its tracks come from the four arrays, passed in
                                // the order files, titles, descriptions, types.
                                expander.title = rawPlaylist.title;
                                expander.author = rawPlaylist.author;
                                expander.description = rawPlaylist.description;
                                expander.imageUrl = rawPlaylist.imageUrl;
                                playlist = expander.withTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // A builder cancelled during the build takes priority over any playlist it
                    // returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service receives the expanded playlist, as currentPlaylist
                        // and the broadcast carry it.
                        AudioService.onPlaylistExpanded(playlist);
                        Intent i = new Intent();
                        i.setAction(Actions.PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist is replaced only after a successful expansion, so a
                        // later SAVE writes the expanded form.
                        currentPlaylist = playlist;
                        i.putExtra(Constants.PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);

                        // The save runs in the same worker call after the EXPANDED broadcast, so
                        // listeners receive EXPANDED before the SAVED or error broadcast.
                        if (save) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no playlist loaded or set there is nothing to expand, and the error
                    // names neither a file nor a playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Actions.SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; savePlaylist reports a null playlist or
                // name as ERROR_SAVING.
                Playlist rawPlaylist = currentPlaylist;
                String fileName = intent.getStringExtra(Constants.FILENAME);

                savePlaylist(rawPlaylist, fileName);
            } else if (Actions.CANCEL.equals(action)) {
                // -- cancelling is handled in onStartCommand
            }
        }

        return;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, so CANCEL acts at once instead of
        // waiting behind the intent the worker is handling. Flagging the loader and cancelling the
        // builder lets the running work see the cancel through the checks in onHandleIntent.
        if (intent != null && Actions.CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileStore != null) {
                fileStore.cancelState =
                        Playlist.PlaylistLoader.LoaderCancelState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // Every intent, CANCEL included, is handed on to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Intent extra keys, plus the preference key under which the status is stored.
     */
    private static class Constants {
        static final String STATUS_KEY = "STATUS";

        static final String FILENAME
                = "com.melrolio.KleberLucasMusicaGospel.PlaylistManager.extra.FILENAME";
        static final String FILES_RES_ID
                = "com.melrolio.KleberLucasMusicaGospel.PlaylistManager.extra.FILES_RES_ID";
        static final String TITLES_RES_ID
                = "com.melrolio.KleberLucasMusicaGospel.PlaylistManager.extra.TITLES_RES_ID";
        static final String DESCRIPTIONS_RES_ID
                = "com.melrolio.KleberLucasMusicaGospel.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        static final String TRACK_TYPES_RES_ID
                = "com.melrolio.KleberLucasMusicaGospel.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        static final String SAVE_AFTER_EXPANDING
                = "com.melrolio.KleberLucasMusicaGospel.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        static final String MAX_AGE_MILLISECS =
                "com.melrolio.KleberLucasMusicaGospel.PlaylistManager.extra.MAX_AGE_MILLISECS";
        static final String STATUS =
                "com.melrolio.KleberLucasMusicaGospel.PlaylistManager.extra.STATUS";
        static final String PLAYLIST_ID =
                "com.melrolio.KleberLucasMusicaGospel.PlaylistManager.extra.PLAYLIST_ID";
    }

    /**
     * Actions handled by onHandleIntent, broadcast action names and the preference file name; the
     * action and broadcast names are built on PREFIX.
     */
    private static class Actions {
        static final String PREFIX = "com.melrolio.KleberLucasMusicaGospel.Audio570981.PlaylistManager.";

        private final static String PLAYLIST_BROADCAST_PREFIX = PREFIX + "broadcast.";

        final static String LOAD = PREFIX + "action.LOAD";
        final static String EXPAND = PREFIX + "action.EXPAND";
        final static String SAVE = PREFIX + "action.SAVE";
        final static String CANCEL = PREFIX + "action.CANCEL";

        final static String PLAYLIST_LOADED = PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_LOADED";
        final static String PLAYLIST_NOT_LOADED = PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
        final static String PLAYLIST_EXPANDED = PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
        final static String PLAYLIST_SAVED = PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_SAVED";
        final static String PLAYLIST_ERROR = PLAYLIST_BROADCAST_PREFIX + "ERROR";

        final static String STATUS_PREFS = "com.melrolio.KleberLucasMusicaGospel.Audio570981.PlaylistManager";
    }
}
