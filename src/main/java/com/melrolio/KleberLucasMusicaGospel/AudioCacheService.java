/*
 * Runs the audio cache as a bound and started Android service: it holds one in-memory
 * AudioCacheMap for the current cache file, starts FileDownloader downloads for its keys, and has
 * separate loader, saver and updater services read and write the persisted cache files. Maps move
 * between these components by filename through the static cacheMaps registry, so a map is
 * registered before a saver is started, and after a LOADED broadcast the registered map is looked
 * up by name. Results come back as local broadcasts to four inner receivers, which update item
 * states, the pending-key set and the active-download counter, and then re-broadcast AudioCache
 * events. onCreate must run first, because it creates the notification channel and registers the
 * receivers. onDestroy unregisters them before it drops the map.
 */
package com.melrolio.KleberLucasMusicaGospel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.collection.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Set in onCreate. Every receiver registration and every outgoing AudioCache event goes
     * through this in-process broadcaster, so the events never leave the app.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Filename-to-map registry shared by every instance and by other classes through getCacheMap.
     * It stays null until the first registration creates it as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the cache file that cache belongs to. It stays empty until setCurrentFile. Download
     * intents carry it, so the downloader receiver can tell whether a broadcast concerns this map
     * or another file.
     */
    private String currentFilename = "";
    /**
     * Filename of the save in progress. startSaver refuses a second save of the same name until
     * one of the saver receiver's SAVED, CANCELLED or ERROR branches resets it to "".
     */
    private String savingFilename;
    /**
     * When it is non-empty as a save finishes, the saver receiver starts a load for this name.
     * startLoader and the LOADED branch clear it when that name begins or ends loading.
     */
    private String queuedFilename = "";
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Filename of the load in progress. It keeps startLoader from starting the same load twice and
     * lets the loader receiver ignore CANCELLED and error broadcasts for other names.
     */
    private String loadingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * When non-null, it receives each status change after the STATUS_CHANGE broadcast has gone
     * out.
     */
    private AudioCacheApi.StatusListener externalListener;
    /**
     * Keys of downloads this service started or saw reported as DOWNLOADING. Every removal path
     * sets the field back to null once the set is empty, so null simply means nothing is pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Together with lastSaveTime, this forms the dirty check. Status change at 1000 and last
     * confirmed save at 900 means dirty. A SAVED confirmation at 1200 makes it clean again.
     */
    private long lastStatusTime;
    /**
     * Written only by the saver receiver when a save of savingFilename is confirmed, not when a
     * save is started.
     */
    private long lastSaveTime;
    /**
     * Raised once per started download by startNotification. Each completion that counts the key
     * as pending lowers it, and the counter reaching zero triggers a save-if-dirty and removes the
     * foreground notification.
     */
    private int activeDownloads;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Passed to every map the service creates or adopts. A successful deletion is reported as
     * DELETED, a failed one as an ERROR broadcast whose message includes the path.
     */
    private AudioCacheMap.DeleteListener fileDeleteListener = new AudioCacheMap.DeleteListener() {

        @Override
        public void onDelete(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }

        }
    };

    // Declared after fileDeleteListener so that the listener is already set when the map is created
    private AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), fileDeleteListener);

    /**
     * Installed on every map the service adopts. Stamping lastStatusTime on each change is what
     * makes isDirty true until the next confirmed save.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {

        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            lastStatusTime = System.currentTimeMillis();
            broadcastStatusChange(key, state);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, state);
            }
        }

    };


    /**
     * Every call increments the counter, once for each download started. The completion paths
     * clamp the counter at zero so it cannot go negative.
     */
    private void startNotification(Notification notification) {

            activeDownloads++;
            // Every call reuses the same notification id, so a second download replaces the
            // foreground notification instead of adding one. PROGRESS updates use this id too.
            startForeground(R.id.audio_download_notification, notification);

    }

    /**
     * Null or empty names are ignored. A null map removes the name's entry, so the registry never
     * holds null values.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                result = cacheMaps.get(filename);
            }
        }
        return result;
    }

    /**
     * Reads a per-file boolean from this service's private preferences under the key "notfound_"
     * plus the filename, defaulting to false. mergeAndDelete uses it to skip files that are
     * already merged or missing.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean result = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * following isNotFound call already sees true.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Registers the map first because the saver receives only the filename and must find the map
     * under it. A repeat request for the name being saved is dropped. Because this uses
     * startForegroundService, on Android 8 and later the saver has to enter the foreground soon
     * after it starts.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (map != null) {
                if (!filename.equals(savingFilename)) {
                    Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                    registerCacheMap(filename, map);
                    saverIntent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.FILENAME", filename);
                    savingFilename = filename;
                    ContextCompat.startForegroundService(this, saverIntent);
                }
            }
        }
    }


    /**
     * Ignores a request for the name already loading. Clearing a matching queuedFilename stops the
     * saver receiver from starting the same load again once a save ends.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(loaderIntent);
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * If no map is registered for the file, a fresh empty map is installed (with merge=true the
     * current map is kept instead) and a load starts; the loader's LOADED broadcast calls back
     * here with merge=true. If a map is registered, it is adopted, and with merge=true the entries
     * of the current map are merged into it first.
     */
    private void switchToFile(String filename, boolean merge) {
        AudioCacheMap filemap = AudioCacheService.getCacheMap(filename);
        if (filemap == null) {
            if (!merge || cache == null) {
                // With merge=false the entries of the previous map are not carried over;
                // setCurrentFile saves that map before it gets here. With merge=true the existing
                // map is kept and becomes the map for the new name.
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), fileDeleteListener);
            }
            // The map gets only the status listener here. The delete listener was already passed
            // to its constructor.
            cache.statusListener = statusListener;
            // Items set on this map before the load ends are kept. When LOADED arrives,
            // switchToFile runs again with merge=true and merges them into the map then registered
            // for this name, or leaves them alone if it is this same map.
            registerCacheMap(filename, cache);
            startLoader(filename);
        } else {
            filemap.deleteListener = fileDeleteListener;
            filemap.statusListener = statusListener;
            if (merge) {
                if (cache != null) {
                    if (filemap != cache) {
                        filemap.mergeFrom(cache);
                    }
                }
            }
            cache = filemap;
        }
        // Set in both branches even though the load has not finished. This is what lets the later
        // LOADED broadcast pass the filename.equals(currentFilename) test.
        currentFilename = filename;
    }

    /**
     * Registering here takes effect even when startSaver drops the request because a save of the
     * same name is already running.
     */
    private void saveCurrentCache() {
        registerCacheMap(currentFilename, cache);
        saveFile(currentFilename);
    }

    /**
     * Strictly greater, so a status change stamped in the same millisecond as the last confirmed
     * save counts as clean.
     */
    private boolean isDirty() {
        return (lastStatusTime > lastSaveTime);
    }

    /**
     * A second call before the saver confirms does not start another save, because startSaver
     * drops a name that equals savingFilename.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            System.currentTimeMillis();
            startSaver(currentFilename, cache);
        }
    }

    @Override
    public void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (!filename.equals(currentFilename)) {
                    if (currentFilename != null && currentFilename.length() > 0) {
                        saveCurrentCache();
                        switchToFile(filename, false);
                    } else {
                        switchToFile(filename, true);
                    }
                }
            } else {
                switchToFile(filename, false);
            }
        }
    }

    /**
     * Built once and then reused, so later calls change only the text and progress. It posts to
     * the "audio_cache" channel, which onCreate creates on Android 8 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public void setItemFlag(String key, boolean inCache) {
        if (cache != null) {
            cache.setFlag(key, inCache);
        }
    }

    @Override
    public void setItemState(String key, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(key, state);
        }
    }

    @Override
    public void setItemIndex(String key, int index) {
        if (cache != null) {
            cache.setIndex(key, index);
        }
    }

    @Override
    public void setItemIndexAndState(String key, int index, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setIndexAndState(key, index, state);
        }
    }

    @Override
    public boolean download(String key) {
        return downloadItem(key,false,false,null);

    }

    @Override
    public boolean downloadItem(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;
        if (isPending(key)) {
            result = true;
        } else {
            if (cache != null) {
                if (key != null && key.length() > 0) {
                    // A download starts on overwrite, when the key is not flagged in the cache, or
                    // when it is flagged but its file is gone from disk. So a stale flag still
                    // leads to a fresh download.
                    if (overwrite || !cache.isInCache(key) || !(new File(cache.getPath(key)).exists())) {
                        String path;
                        if (NetworkState.isConnected()) {
                            // The foreground notification is raised only for a download that
                            // starts, so each one is matched by its completion.
                            startNotification(getNotificationBuilder().setContentText("").build());
                            // QUEUED lasts until the downloader's DOWNLOADING broadcast moves the
                            // item to DOWNLOADING.
                            cache.setState(key, CacheItem.CacheState.QUEUED);
                            (new File(cache.getDirectory())).mkdirs();
                            // The temp path is only stored in the map; the intent's TO_PATH below
                            // is the final path from getPath.
                            path = cache.createTempPath(key);
                            cache.setTempPath(key, path);
                            Intent intent;
                            intent = new Intent(this, FileDownloader.class);
                            intent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.FROM_URI", key);
                            intent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.TO_PATH", cache.getPath(key));
                            intent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.ACCEPT_HEADER", "audio/*");
                            intent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.AUTOPLAY", autoplay);
                            // Lets the receiver compare the broadcast's file against whatever file
                            // is current when the broadcast arrives. The current file may have
                            // changed by then.
                            intent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.AUDIO_CACHE_FILENAME", currentFilename);
                            intent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.TIMESTAMP", System.currentTimeMillis());
                            if (autoplayIntent != null) {
                                intent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.AUTOPLAY_INTENT", autoplayIntent);
                            }
                            // The downloader is always told not to overwrite. The overwrite
                            // argument only decides whether a download is started here.
                            intent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.OVERWRITE", false);
                            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                            unacceptableMimeTypes.add("text/html");
                            intent.putStringArrayListExtra("com.melrolio.KleberLucasMusicaGospel.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                            startService(intent);
                            result = true;
                            // Marked pending only after the downloader has been started. The
                            // DOWNLOADING broadcast adds the key again, which is harmless in a
                            // set.
                            addPending(key);
                        }
                    } else {
                        // The file is present, so no network is needed. The item is set READY and
                        // listeners get ALREADY_IN_CACHE with the existing path.
                        cache.setState(key, CacheItem.CacheState.READY);
                        String path = cache.getPath(key);
                        broadcastAlreadyInCache(key, path);
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Acts only on QUEUED or DOWNLOADING items. The outcome returns as a CANCELLED broadcast from
     * the downloader, and that receiver branch settles the pending set and the counter.
     */
    public void cancelDownload(String key) {
        if (cache != null) {
            if (key != null) {
                if (key.length() > 0) {
                    CacheItem.CacheState state = cache.getState(key);
                    if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                        Intent intent = new Intent("com.melrolio.KleberLucasMusicaGospel.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                        intent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.FROM_URI", key);
                        intent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.TIMESTAMP", System.currentTimeMillis());
                        intent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        startService(intent);
                    }
                }
            }
        }
    }

    /**
     * Requires a network connection and an item flagged in the cache. Returns true from then on,
     * even when the path is empty or the asynchronous deletion later fails. A file already missing
     * from disk only has its flag cleared and its state set to READY.
     */
    public boolean deleteItem(String key) {
        boolean result = false;
        if (cache != null) {
            if (key != null && key.length() > 0) {
                if (NetworkState.isConnected()) {
                    if (cache.isInCache(key)) {
                        result = true;
                        String path = cache.getPath(key);
                        if (path != null && path.length() > 0) {
                            if ((new File(path)).exists()) {
                                // The callback keeps the map, which onDestroy may clear from the
                                // service before the deletion ends.
                                final AudioCacheMap map = cache;
                                (new FileDeleter(new FileDeleter.DeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean success) {
                                        if (success) {
                                            map.setFlag(key, false);
                                            map.setState(key, CacheItem.CacheState.READY);
                                            broadcastDeleted(key, path);
                                        } else {
                                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                })).execute(path);
                            } else {
                                cache.setFlag(key, false);
                                cache.setState(key, CacheItem.CacheState.READY);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }


    @Override
    public CacheItem getItem(String key) {
        CacheItem result;
        if (cache != null) {
            result = cache.getItem(key);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    @Override
    public boolean hasItem(String key) {
        boolean result = false;
        if (cache != null) {
            result = cache.hasItem(key);
        }
        return result;
    }

    @Override
    public boolean isInCache(String key) {
        boolean result = false;
        if (cache != null) {
            result = cache.isInCache(key);
        }
        return result;
    }

    @Override
    public String getPath(String key) {
        // This getter and getTempPath return "" when there is no map.
        String result = "";
        if (cache != null) {
            result = cache.getPath(key);
        }
        return result;
    }

    @Override
    public String getTempPath(String key) {
        String result = "";
        if (cache != null) {
            result = cache.getTempPath(key);
        }
        return result;
    }

    @Override
    public void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            if (!isNotFound(this, filename)) {
                if (!filename.equals(currentFilename)) {
                    Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                    loaderIntent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.FILENAME", filename);
                    loaderIntent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.MERGE_AND_DELETE", true);
                    startService(loaderIntent);
                }
            }
        }
    }

    @Override
    public String getCachePath() {
        String result = "";
        if (cache != null) {
            result = cache.getDirectory();
        }
        return result;
    }

    /**
     * Handles the downloader's five broadcasts. A broadcast is acted on when it names the current
     * file, or when its key is already known to the current map. Only keys that are still pending,
     * or broadcasts for the current file, move the active-download counter.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean identified;
            boolean usingCurrentCache;
            String key;
            String fromURI;
            String path;
            PendingIntent pi;
            String fn;
            NotificationCompat.Builder nb;
            String errorMessage;
            String sourceFilename = intent.getStringExtra("com.melrolio.KleberLucasMusicaGospel.extra.AUDIO_CACHE_FILENAME");
            // False when the broadcast has no cache filename, or when the current file changed
            // after the download started.
            usingCurrentCache = (sourceFilename != null) && (sourceFilename.equals(currentFilename));
            if ("com.melrolio.KleberLucasMusicaGospel.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                key = intent.getStringExtra("com.melrolio.KleberLucasMusicaGospel.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    // cache needs no null check here, since onDestroy unregisters this receiver
                    // before it sets cache to null, and switchToFile always leaves a map.
                    identified = usingCurrentCache || cache.hasItem(key);
                    if (identified) {
                        fromURI = key;
                        path = intent.getStringExtra("com.melrolio.KleberLucasMusicaGospel.extra.TO_PATH");
                        cache.setState(key, CacheItem.CacheState.DOWNLOADING);
                        addPending(key);
                        broadcastDownloading(fromURI, path);
                    }
                }
            }
            if ("com.melrolio.KleberLucasMusicaGospel.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                key = intent.getStringExtra("com.melrolio.KleberLucasMusicaGospel.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    identified = usingCurrentCache || cache.hasItem(key);
                    if (identified) {
                        fromURI = key;
                        path = intent.getStringExtra("com.melrolio.KleberLucasMusicaGospel.extra.TO_PATH");
                        // Computed before the key is removed from pendingDownloads below, because
                        // after the removal isPending would be false.
                        boolean stopService = usingCurrentCache || isPending(key);
                        cache.setFlag(key, true);
                        cache.setState(key, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.melrolio.KleberLucasMusicaGospel.extra.AUTOPLAY", false)) {
                            pi = intent.getParcelableExtra("com.melrolio.KleberLucasMusicaGospel.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    // A cancelled PendingIntent is ignored, so a stale autoplay
                                    // target cannot stop the bookkeeping that follows.
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // No action
                                }
                            }
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromURI, path);
                        // At zero, a dirty map is saved and stopForeground(true) also removes the
                        // notification. The clamp to zero covers decrements that had no matching
                        // startNotification.
                        if (stopService) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download for another cache file is passed to AudioCacheUpdater with all
                    // the original extras, including the autoplay ones. Its SAVED, CANCELLED or
                    // ERROR reply goes to AudioCacheUpdaterReceiver.
                    if (!usingCurrentCache) {
                        fromURI = key;
                        path = intent.getStringExtra("com.melrolio.KleberLucasMusicaGospel.extra.TO_PATH");
                        if ((sourceFilename != null) && (sourceFilename.length() > 0) &&
                                (fromURI != null) && (fromURI.length() > 0) &&
                                (path != null) && (path.length() > 0)) {

                            Intent updaterIntent = new Intent("com.melrolio.KleberLucasMusicaGospel.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.AUDIO_CACHE_FILENAME", sourceFilename);
                            updaterIntent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.KEY", fromURI);
                            updaterIntent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.melrolio.KleberLucasMusicaGospel.FileDownloader.broadcast.PROGRESS".equals(action)) {
                key = intent.getStringExtra("com.melrolio.KleberLucasMusicaGospel.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    identified = usingCurrentCache || cache.hasItem(key);
                    if (identified) {
                        // Missing extras default to 0. Both values are cast to int for the
                        // notification's progress bar.
                        long num = intent.getLongExtra("com.melrolio.KleberLucasMusicaGospel.extra.PROGRESS_BYTES", 0);
                        long den = intent.getLongExtra("com.melrolio.KleberLucasMusicaGospel.extra.TOTAL_BYTES", 0);
                        path = intent.getStringExtra("com.melrolio.KleberLucasMusicaGospel.extra.TO_PATH");
                        if (path != null) {
                            // Only the last path component is shown: "/x/y/song.mp3" gives
                            // "song.mp3". A path with no slash or backslash is shown whole, and a
                            // null path shows nothing.
                            int lastSlashPos = path.lastIndexOf('/');
                            if (lastSlashPos < 0) {
                                lastSlashPos = path.lastIndexOf('\\');
                            }
                            if (lastSlashPos >= 0) {
                                fn = path.substring(lastSlashPos + 1);
                            } else {
                                fn = path;
                            }
                        } else {
                            fn = "";
                        }
                        nb = getNotificationBuilder().setContentText(fn).setProgress((int) den, (int) num, false);
                        // Reusing the foreground id updates the one notification in place.
                        notificationManager.notify(R.id.audio_download_notification, nb.build());
                    }
                }

            } else if ("com.melrolio.KleberLucasMusicaGospel.FileDownloader.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.melrolio.KleberLucasMusicaGospel.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    identified = usingCurrentCache || cache.hasItem(key);
                    if (identified) {
                        cache.setState(key, CacheItem.CacheState.CANCELLED);
                        // Same pending and counter handling as DOWNLOADED, but the item ends in
                        // the CANCELLED state and no file flag is set.
                        boolean stopService = usingCurrentCache || isPending(key);
                        if (stopService) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.melrolio.KleberLucasMusicaGospel.FileDownloader.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.melrolio.KleberLucasMusicaGospel.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    identified = usingCurrentCache || cache.hasItem(key);
                    if (identified) {
                        // A non-empty downloader message is forwarded in the FILE extra of an
                        // AudioCache ERROR broadcast. Without one, broadcastError sends the
                        // generic form.
                        cache.setState(key, CacheItem.CacheState.ERROR);
                        errorMessage = intent.getStringExtra("com.melrolio.KleberLucasMusicaGospel.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.melrolio.KleberLucasMusicaGospel.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        boolean stopService = usingCurrentCache || isPending(key);
                        if (stopService) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's results. LOADED either adopts a freshly loaded current file or, in
     * merge-and-delete mode, folds another file into the current map. CANCELLED and errors matter
     * only for the file in loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.melrolio.KleberLucasMusicaGospel.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.melrolio.KleberLucasMusicaGospel.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.melrolio.KleberLucasMusicaGospel.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // merge and delete
                        boolean mergeDone = false;
                        if (filename.length() > 0) {
                            if (!filename.equals(currentFilename)) {
                                // The map for the other file is taken from the registry. If none
                                // is there, nothing is merged and no LOADED broadcast is sent.
                                AudioCacheMap filemap = AudioCacheService.getCacheMap(filename);
                                if (filemap != null) {
                                    filemap.deleteListener = fileDeleteListener;
                                    filemap.statusListener = statusListener;
                                    if (filemap != cache) {
                                        if (cache != null) {
                                            filemap.mergeFrom(cache);
                                        }
                                    }
                                    // The other file's map, with the current entries merged in,
                                    // becomes the current map and is registered under the current
                                    // name. The other file's name is removed from the registry
                                    // just below.
                                    cache = filemap;
                                    registerCacheMap(currentFilename, cache);
                                    // The stored copy in the app's private files directory is
                                    // deleted and the name marked not found, so later
                                    // mergeAndDelete calls skip it.
                                    File sourceFile = getFileStreamPath(filename);
                                    String sourcePath = sourceFile.getAbsolutePath();
                                    if (sourceFile.exists()) {
                                        FileDeleter deleter = new FileDeleter(new NoOpDeleteCallback(AudioCacheService.this, sourcePath));
                                        deleter.execute(sourcePath);
                                    }
                                    markNotFound(AudioCacheService.this, filename);
                                    if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                    mergeDone = true;
                                }
                            }
                        }
                        if (mergeDone) {
                            // Stamping the status time makes the merged map dirty, so the next
                            // saveIfChanged writes it out under the current name.
                            lastStatusTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // cache loaded
                        if (filename.equals(currentFilename)) {
                            switchToFile(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastStatusTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.melrolio.KleberLucasMusicaGospel.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.melrolio.KleberLucasMusicaGospel.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.melrolio.KleberLucasMusicaGospel.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.melrolio.KleberLucasMusicaGospel.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.melrolio.KleberLucasMusicaGospel.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is only marked, so later mergeAndDelete calls stop
                // asking for it. Otherwise it is reported as an error only when it is the load in
                // progress.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.melrolio.KleberLucasMusicaGospel.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.melrolio.KleberLucasMusicaGospel.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.melrolio.KleberLucasMusicaGospel.extra.MERGE_AND_DELETE", false);
                // In merge mode a load error is ignored, and the file is not marked, so a later
                // mergeAndDelete retries it.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's replies for downloads that belonged to another cache file. A download
     * is counted as finished only if its key is still pending, so one already settled in
     * FileDownloaderReceiver is not counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;
            String fromURI;
            String path;
            PendingIntent pi;
            if ("com.melrolio.KleberLucasMusicaGospel.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.melrolio.KleberLucasMusicaGospel.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    fromURI = key;
                    path = intent.getStringExtra("com.melrolio.KleberLucasMusicaGospel.extra.PATH");
                    if (intent.getBooleanExtra("com.melrolio.KleberLucasMusicaGospel.extra.AUTOPLAY", false)) {
                        pi = intent.getParcelableExtra("com.melrolio.KleberLucasMusicaGospel.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                                // No action
                            }
                        }
                    }
                    boolean stopService = isPending(key);
                    if (stopService) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // DOWNLOADED is broadcast whether or not the key was pending; only the
                        // counter update depends on pending.
                        broadcastDownloaded(fromURI, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromURI, path);
                    }
                }
            } else if ("com.melrolio.KleberLucasMusicaGospel.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.melrolio.KleberLucasMusicaGospel.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    boolean stopService = isPending(key);
                    if (stopService) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.melrolio.KleberLucasMusicaGospel.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.melrolio.KleberLucasMusicaGospel.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    boolean stopService = isPending(key);
                    if (stopService) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the saver's replies only for the file in savingFilename. Each outcome frees
     * savingFilename and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.melrolio.KleberLucasMusicaGospel.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.melrolio.KleberLucasMusicaGospel.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamped when the save is confirmed, so isDirty stays false until the next
                    // status change.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.melrolio.KleberLucasMusicaGospel.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.melrolio.KleberLucasMusicaGospel.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.melrolio.KleberLucasMusicaGospel.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.melrolio.KleberLucasMusicaGospel.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }


    /**
     * Like every helper below, it sends a local broadcast with CATEGORY_DEFAULT, which matches the
     * category that receivers of these actions filter on.
     */
    private void broadcastDownloading(String fromURI, String path) {
        Intent intent;
        intent = new Intent();
        intent.setAction("com.melrolio.KleberLucasMusicaGospel.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.FROM_URI", fromURI);
        intent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromURI, String path) {
        Intent intent;
        intent = new Intent();
        intent.setAction("com.melrolio.KleberLucasMusicaGospel.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.FROM_URI", fromURI);
        intent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);

    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE extra.
     */
    final void broadcastError() {
        Intent intent;
        intent = new Intent();
        intent.setAction("com.melrolio.KleberLucasMusicaGospel.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Despite the parameter name, callers pass an item key, and it travels in the FILE extra.
     */
    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent;
        intent = new Intent();
        intent.setAction("com.melrolio.KleberLucasMusicaGospel.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent;
        intent = new Intent();
        intent.setAction("com.melrolio.KleberLucasMusicaGospel.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.FROM_URI", key);
        intent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);

    }

    /**
     * The state goes out as its enum name string, and the item key goes in the FILE extra.
     */
    private void broadcastStatusChange(String key, CacheItem.CacheState state) {
        Intent intent;
        intent = new Intent();
        intent.setAction("com.melrolio.KleberLucasMusicaGospel.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.STATUS", state.name());
        intent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromURI, String path) {
        Intent intent;
        intent = new Intent();
        intent.setAction("com.melrolio.KleberLucasMusicaGospel.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.FROM_URI", fromURI);
        intent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent;
        intent = new Intent();
        intent.setAction("com.melrolio.KleberLucasMusicaGospel.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent;
        intent = new Intent();
        intent.setAction("com.melrolio.KleberLucasMusicaGospel.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent;
        intent = new Intent();
        intent.setAction("com.melrolio.KleberLucasMusicaGospel.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Null-safe for both a null set and a null key.
     */
    final boolean isPending(String key) {
        boolean result = false;
        if (pendingDownloads != null) {
            if (key != null) {
                result = pendingDownloads.contains(key);
            }
        }
        return result;
    }

    /**
     * Created lazily. Being a set, it ignores a key that is added twice.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer normally supplies the map already. This check only replaces a null
        // map or the shared EMPTY map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), fileDeleteListener);
        }
        // The status listener must be installed here, because the field initializer passes only
        // the delete listener to the map.
        cache.statusListener = statusListener;
        if (downloaderReceiver == null) {
            // Register FileDownloader ActionReceiver
            IntentFilter downloaderFilter = new IntentFilter("com.melrolio.KleberLucasMusicaGospel.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.melrolio.KleberLucasMusicaGospel.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.melrolio.KleberLucasMusicaGospel.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.melrolio.KleberLucasMusicaGospel.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.melrolio.KleberLucasMusicaGospel.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            // Register AudioCacheSaver ActionReceiver
            IntentFilter saverFilter = new IntentFilter("com.melrolio.KleberLucasMusicaGospel.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.melrolio.KleberLucasMusicaGospel.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.melrolio.KleberLucasMusicaGospel.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Registration resets the in-progress save and load names, so stale values from an
                // earlier instance cannot block new requests.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            // Register AudioCacheLoader ActionReceiver
            IntentFilter loaderFilter = new IntentFilter("com.melrolio.KleberLucasMusicaGospel.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.melrolio.KleberLucasMusicaGospel.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.melrolio.KleberLucasMusicaGospel.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.melrolio.KleberLucasMusicaGospel.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            // Register AudioCacheUpdater ActionReceiver
            IntentFilter downloadedFilter = new IntentFilter("com.melrolio.KleberLucasMusicaGospel.AudioCacheUpdater.broadcast.SAVED");
            downloadedFilter.addAction("com.melrolio.KleberLucasMusicaGospel.AudioCacheUpdater.broadcast.CANCELLED");
            downloadedFilter.addAction("com.melrolio.KleberLucasMusicaGospel.AudioCacheUpdater.broadcast.ERROR");
            downloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, downloadedFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("com.melrolio.KleberLucasMusicaGospel.AudioCache.action.START")) {
            String filename;
            filename = intent.getStringExtra("com.melrolio.KleberLucasMusicaGospel.extra.FILENAME");
            if (action.equals("com.melrolio.KleberLucasMusicaGospel.AudioCache.action.SAVE_CACHE")) {
                if (filename == null || filename.length() == 0) {
                    if (currentFilename != null && currentFilename.length() > 0) {
                        filename = currentFilename;
                    }
                }
                if (intent.getBooleanExtra("com.melrolio.KleberLucasMusicaGospel.extra.ONLY_IF_CHANGED", false) && !isDirty()) {
                    // no changes
                } else {
                    saveFile(filename);
                }

            } else if (action.equals("com.melrolio.KleberLucasMusicaGospel.AudioCache.action.LOAD_CACHE")) {
                if (filename == null || filename.length() == 0) {
                    if (currentFilename != null && currentFilename.length() > 0) {
                        filename = currentFilename;
                    }
                }
                startLoader(filename);
            } else if (action.equals("com.melrolio.KleberLucasMusicaGospel.AudioCache.action.SET_ITEM")) {

            } else if (action.equals("com.melrolio.KleberLucasMusicaGospel.AudioCache.action.DOWNLOAD")) {
                downloadItem(
                        intent.getStringExtra("com.melrolio.KleberLucasMusicaGospel.extra.FROM_URI"),
                        intent.getBooleanExtra("com.melrolio.KleberLucasMusicaGospel.extra.OVERWRITE", false),
                        intent.getBooleanExtra("com.melrolio.KleberLucasMusicaGospel.extra.AUTOPLAY", false),
                        intent.getParcelableExtra("com.melrolio.KleberLucasMusicaGospel.extra.AUTOPLAY_INTENT")
                );

            } else if (action.equals("com.melrolio.KleberLucasMusicaGospel.AudioCache.action.DELETE")) {
                deleteItem(intent.getStringExtra("com.melrolio.KleberLucasMusicaGospel.extra.FROM_URI"));
            }
        }
        // After the process is killed, the service is not recreated until something starts it
        // again.
        return START_NOT_STICKY;
    }

    /**
     * Always saves the current map, under whichever filename is given.
     */
    private void saveFile(String filename) {
        startSaver(filename, cache);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Passed as the size argument to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

}
