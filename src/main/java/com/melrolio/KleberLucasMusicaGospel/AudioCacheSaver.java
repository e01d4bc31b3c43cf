package com.melrolio.KleberLucasMusicaGospel;

import android.app.IntentService;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Writes the map registered under a cache file's name to that file in the foreground, and answers
 * SAVED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    static final String PREFIX = AudioCacheLoader.PREFIX;

    public AudioCacheSaver() { super("AudioCacheSaver"); }

    /** Started with startForegroundService, so each service of the cache goes foreground at once. */
    static void startForeground(android.app.Service service) {
        service.startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent gets no answer.
        if (intent == null) return;
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        // Only a map a loader has registered is saved. Otherwise the answer is ERROR and nothing
        // is written.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Intent answer = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // The answer carries the filename so receivers can tell which cache file was saved.
        answer.putExtra(PREFIX + "extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
