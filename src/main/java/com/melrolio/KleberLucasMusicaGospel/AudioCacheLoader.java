/*
 * Loads a named cache file on the IntentService worker thread, one request at a time, registers
 * the map with AudioCacheService, and reports the outcome by local broadcast.
 */
package com.melrolio.KleberLucasMusicaGospel;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads a cache file into a map, registers it with AudioCacheService under the file's name and
 * answers LOADED, FILE_NOT_FOUND or ERROR, carrying FILENAME and MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {
    static final String PREFIX = "com.melrolio.KleberLucasMusicaGospel.";

    public AudioCacheLoader() { super("AudioCacheLoader"); }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent gets no answer broadcast.
        if (intent == null) return;
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result;
        try {
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The result is the action's last segment, e.g.
        // "...AudioCacheLoader.broadcast.FILE_NOT_FOUND".
        Intent answer = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(PREFIX + "extra.FILENAME", filename);
        // Echoed from the request, false when absent.
        answer.putExtra(PREFIX + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
