/*
 * Handles SET_DOWNLOADED requests one at a time in the foreground, using the saver's notification.
 * Each request is checked, then a map is found in AudioCacheService's registry or read from
 * storage. The key's item is updated and the whole index is written back with AudioCacheMap.save.
 * The broadcast starts as ERROR with a copy of the request's extras, and only its action and error
 * message change with the outcome.
 */
package com.mivorio.dev662530.app834156;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache index file that is not AudioCacheService's current one:
 * the map registered under AUDIO_CACHE_FILENAME, or else the file's contents (a new map when there
 * is no file), gets KEY's copy at PATH and is written back. The result is broadcast with the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED =
            "com.mivorio.dev662530.app834156.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.mivorio.dev662530.app834156.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY =
            "com.mivorio.dev662530.app834156.extra.KEY";
    public static final String EXTRA_PATH =
            "com.mivorio.dev662530.app834156.extra.PATH";
    public static final String EXTRA_ERROR_MESSAGE =
            "com.mivorio.dev662530.app834156.extra.ERROR_MESSAGE";

    public static final String BROADCAST_SAVED =
            "com.mivorio.dev662530.app834156.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED =
            "com.mivorio.dev662530.app834156.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR =
            "com.mivorio.dev662530.app834156.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Set in onDestroy and read once, before any work on a request.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        Intent broadcast = new Intent(BROADCAST_ERROR);
        // Copies the extras only, not the action, so receivers get the filename, key and path of
        // the request back with every outcome.
        broadcast.putExtras(intent);
        // A wrong action or any missing or empty extra ends as ERROR with a fixed message; storage
        // is not read.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()) || filename == null || filename.length() == 0
                || key == null || key.length() == 0 || path == null || path.length() == 0) {
            broadcast.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_invalid_parameters));
        } else if (cancelled) {
            broadcast.setAction(BROADCAST_CANCELLED);
        } else {
            try {
                // Using the registered map keeps the in-memory index in step, and its
                // statusListener, if set, is told of each change.
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    try {
                        map = AudioCacheMap.load(this, filename);
                    } catch (FileNotFoundException e) {
                        // With no index file yet, a fresh map is started, so the first recorded
                        // download creates the file.
                        map = new AudioCacheMap(null);
                    }
                }
                // Only the last path segment is stored, for example
                // "/data/audio_cache/track-1.mp3" becomes "track-1.mp3"; AudioCacheMap.getPath
                // joins it with the cache folder again.
                map.setFilename(key, new File(path).getName());
                // Each setter notifies only when its value actually changes, so a repeated request
                // causes no further status events.
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.save(this, filename);
                broadcast.setAction(BROADCAST_SAVED);
            } catch (IOException | JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                broadcast.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
            }
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
