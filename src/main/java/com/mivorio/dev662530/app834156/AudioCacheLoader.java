/*
 * Loads one cache index per request on the IntentService's single worker thread. Loading it and
 * then checking the cancelled flag decide which outcome is reported: loaded and registered, not
 * found, cancelled or error. Each request ends in exactly one local broadcast whose action names
 * the outcome, so receivers match on the action and read the filename back from the extras.
 */
package com.mivorio.dev662530.app834156;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache index file of the app's files into an AudioCacheMap and registers it with
 * AudioCacheService under the file's name. Every result is broadcast with the FILENAME and
 * MERGE_AND_DELETE extras of the request.
 */
public class AudioCacheLoader extends IntentService {
    public static final String EXTRA_FILENAME =
            "com.mivorio.dev662530.app834156.extra.FILENAME";
    /**
     * The loader only carries this flag from the request into its broadcast; it merges and deletes
     * nothing itself.
     */
    public static final String EXTRA_MERGE_AND_DELETE =
            "com.mivorio.dev662530.app834156.extra.MERGE_AND_DELETE";

    public static final String BROADCAST_LOADED =
            "com.mivorio.dev662530.app834156.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND =
            "com.mivorio.dev662530.app834156.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_CANCELLED =
            "com.mivorio.dev662530.app834156.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR =
            "com.mivorio.dev662530.app834156.AudioCacheLoader.broadcast.ERROR";

    /**
     * Set when the service is destroyed; a load finishing after that is reported as cancelled and
     * not registered.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Absent from the request reads as false.
        boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        String result;
        // A missing or empty name is reported as ERROR without touching storage.
        if (filename == null || filename.length() == 0) {
            result = BROADCAST_ERROR;
        } else {
            try {
                AudioCacheMap map = AudioCacheMap.load(this, filename);
                // Checked after the load, the slow step, so a map read for a service already
                // destroyed is dropped instead of replacing the registered one.
                if (cancelled) {
                    result = BROADCAST_CANCELLED;
                } else {
                    AudioCacheService.registerCacheMap(filename, map);
                    result = BROADCAST_LOADED;
                }
            } catch (FileNotFoundException e) {
                result = BROADCAST_FILE_NOT_FOUND;
            } catch (IOException | JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                result = BROADCAST_ERROR;
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // On the empty-name path this puts back the same null or empty value the request carried.
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
