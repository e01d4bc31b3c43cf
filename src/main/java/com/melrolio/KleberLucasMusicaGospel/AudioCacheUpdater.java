package com.melrolio.KleberLucasMusicaGospel;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Records a finished download in the cache file it was asked for from (AUDIO_CACHE_FILENAME),
 * when another file has become current since: the key is flagged in cache and DOWNLOADED, the file
 * is written, and SAVED (or ERROR) is answered with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    static final String PREFIX = AudioCacheLoader.PREFIX;

    public AudioCacheUpdater() { super("AudioCacheUpdater"); }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // Falls back to the file on disk, or to a fresh empty map when there is none. This map
            // is not registered; it is only written.
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // setFlag creates the record if it is missing. The flag is set before the state, so a
            // listener hearing DOWNLOADED already sees inCache as true.
            map.setFlag(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            // Writes the whole map, replacing the file's earlier contents.
            map.save(this, filename);
        } catch (Exception e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent answer = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is copied back, so receivers get the KEY and the cache filename.
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
