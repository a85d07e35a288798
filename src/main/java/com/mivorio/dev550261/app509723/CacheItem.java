package com.mivorio.dev550261.app509723;

/**
 * One entry of the audio cache, keyed by the URL of its track.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem("");

    public final String url;
    /** The copy's file, relative to the cache directory; "" when there is none. */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /** A complete local copy can be used. */
    public boolean available;
    public int progress;

    CacheItem(String url) {
        this.url = url;
    }

    CacheItem(CacheItem item) {
        url = item.url;
        fileName = item.fileName;
        state = item.state;
        available = item.available;
        progress = item.progress;
    }

    /** The shared entry handed out for unknown URLs; nothing writes to it. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
