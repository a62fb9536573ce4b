package com.mivorio.dev662530.app834156;

/**
 * What a screen holds of the bound AudioCacheService while it is connected; the screens drop it
 * when the service disconnects.
 */
public interface CacheRequest {
}
