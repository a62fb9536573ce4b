/*
 * Saves one registered cache index per request, running in the foreground from onCreate so the
 * write is not cut short. The work is a lookup in AudioCacheService's registry followed by
 * AudioCacheMap.save, which writes a temporary file and renames it over the old one. The broadcast
 * action starts as CANCELLED and is overwritten only when a save is tried. Nothing else in the
 * reply changes with the outcome except an error message on failure.
 */
package com.mivorio.dev662530.app834156;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered with AudioCacheService under FILENAME to that file of the
 * app's files, and broadcasts SAVED, CANCELLED (no such map, or the service was destroyed) or
 * ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public static final String EXTRA_FILENAME =
            "com.mivorio.dev662530.app834156.extra.FILENAME";
    public static final String EXTRA_ERROR_MESSAGE =
            "com.mivorio.dev662530.app834156.extra.ERROR_MESSAGE";

    public static final String BROADCAST_SAVED =
            "com.mivorio.dev662530.app834156.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED =
            "com.mivorio.dev662530.app834156.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR =
            "com.mivorio.dev662530.app834156.AudioCacheSaver.broadcast.ERROR";

    /**
     * Read only before a save starts; a save already running is not interrupted and still reports
     * SAVED or ERROR.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * AudioCacheService starts the saver and the updater with startForegroundService, so both go
     * to the foreground at once, in the channel AudioCacheService created.
     */
    static void startForeground(Service service) {
        Notification note = new NotificationCompat.Builder(service.getApplicationContext(), "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
        // AudioCacheUpdater calls this too, so both services show the same notification id and a
        // later call replaces the earlier one.
        service.startForeground(R.id.audio_cache_save_notification, note);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Done in onCreate so the service is in the foreground before any request is handled.
        startForeground(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Defaulting to CANCELLED covers both a filename with no registered map and a destroyed
        // service, with no extra branch.
        Intent broadcast = new Intent(BROADCAST_CANCELLED);
        if (map != null && !cancelled) {
            try {
                map.save(this, filename);
                broadcast.setAction(BROADCAST_SAVED);
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                broadcast.setAction(BROADCAST_ERROR);
                // For a failed rename this is the "Unable to replace" message thrown by save.
                broadcast.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
            }
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers match the reply to their request by this name; SAVED, CANCELLED and ERROR all
        // carry it.
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
