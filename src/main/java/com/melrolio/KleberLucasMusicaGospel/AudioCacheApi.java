package com.melrolio.KleberLucasMusicaGospel;

import android.app.PendingIntent;

/** What a bound client can ask of the audio cache: downloads, and the records kept per URL. */
public interface AudioCacheApi {

    /** Hears every change of an item's state. */
    interface StatusListener {
        /**
         * Called after each state change, outside the map's lock.
         */
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    void setCurrentFile(String filename);

    /**
     * Marks the record's file as downloaded. Only flagged records lose their file on eviction.
     */
    void setItemFlag(String key, boolean inCache);

    void setItemState(String key, CacheItem.CacheState state);

    void setItemIndex(String key, int index);

    void setItemIndexAndState(String key, int index, CacheItem.CacheState state);

    boolean download(String key);

    boolean downloadItem(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isInCache(String key);

    String getPath(String key);

    String getTempPath(String key);

    void mergeAndDelete(String filename);

    String getCachePath();
}
