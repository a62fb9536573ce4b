package com.mivorio.dev662530.app834156;

/**
 * One track's entry in an AudioCacheMap, keyed there by the track's URL.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /**
     * Set while a downloaded copy of the track is kept in the cache folder.
     */
    public boolean fileFlag;
    /**
     * Name of the copy inside the cache folder; AudioCacheMap.getPath gives its full path.
     */
    public String path = "";
    /**
     * Playback position to resume from, in milliseconds.
     */
    public int position;

    /**
     * A fresh item for a URL the map does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
