package com.melrolio.KleberLucasMusicaGospel;

/** The cache's record of one URL: its download or play state, whether its file is in, and where. */
public class CacheItem {

    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    public boolean inCache;
    public String filename = "";
    public String tempPath = "";
    public int index;

    /**
     * Every call returns the same shared instance, so a change to its public fields is seen by
     * every caller.
     */
    public static CacheItem empty() { return EMPTY; }
}
