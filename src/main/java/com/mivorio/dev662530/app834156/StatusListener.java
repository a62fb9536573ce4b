package com.mivorio.dev662530.app834156;

/**
 * Told by AudioCacheMap whenever an item's state or stored copy changes.
 */
public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.CacheState status);
}
