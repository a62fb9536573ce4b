/*
 * Keeps a map of cached audio tracks keyed by their source address, starts separate download,
 * load, save and update services through intents, and follows their results through four local
 * broadcast receivers. Requests arrive as intent actions in onStartCommand or as direct calls
 * through the binder from onBind, and end in enqueueDownload, deleteCachedFile, loadFile or
 * startSaver. Each helper service reports back by local broadcast; the receivers update the active
 * cacheMap, shrink the pending set, lower activeDownloads and resend the outcome as this service's
 * own AudioCache broadcasts. A static registry lets a map be found again by its cache filename,
 * and a save runs when lastChangeTime is newer than lastSaveTime. Receivers are registered in
 * onCreate and removed in onDestroy, which also saves a changed map before letting it go.
 */
package com.mivorio.dev662530.app834156;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The public final methods are the bound call surface; they read and change whichever map is in
 * cacheMap when called, so a switch of cache file in between two calls changes which map the
 * second call sees.
 */
public class AudioCacheService extends Service implements CacheRequest {

    /**
     * Static, so it outlives any single service instance and is shared by every caller of
     * registerCacheMap and getCacheMap. It stays null until the first registration with a
     * non-empty filename.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the cache file the active cacheMap belongs to; empty until setCurrentFile picks one.
     * It is stamped onto every download intent so replies can be matched back to this map.
     */
    private String currentFilename = "";
    /**
     * A cache file waiting to be loaded; the saver receiver starts its load once the running save
     * reports back, and loadFile clears it when that name is loaded.
     */
    private String pendingFilename = "";
    /**
     * Name of the load in flight; loadFile refuses a second start for the same name and loader
     * replies for other names are ignored. It is null until onCreate sets it to empty, and
     * equals(null) is false, so the guard still holds before that.
     */
    private String loadingFilename;
    /**
     * Name of the save in flight; startSaver refuses to start the same name twice, and saver
     * replies naming another file are ignored.
     */
    private String savingFilename;

    /**
     * Source addresses handed to the downloader or reported as downloading. It is created lazily
     * and set back to null whenever the last entry is removed, so callers test for null before
     * use.
     */
    private Set<String> pendingUrls;
    /**
     * Count of downloads started by enqueueDownload that keep the foreground notification up. Each
     * finished, cancelled or failed reply lowers it; at zero or below it is reset to zero, the map
     * is saved if changed and the notification is removed.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;
    /**
     * Built lazily and reused, so later progress updates change the same notification instead of
     * creating new ones.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Optional extra receiver of status changes; statusListener forwards to it only when it is
     * non-null.
     */
    private StatusListener listener;

    /**
     * Set on every status change and after a merge or load, marking the cache as changed.
     */
    private long lastChangeTime;
    /**
     * Copied from savingStartTime when a save is confirmed. Because the start time is used, a
     * change made during the save keeps the cache dirty: save starts at 1000, a status change at
     * 1500, SAVED arrives at 2000, so lastSaveTime becomes 1000 and 1500 > 1000 still asks for a
     * save.
     */
    private long lastSaveTime;
    private long savingStartTime;

    /**
     * Assigned in onCreate; every broadcast helper and receiver registration uses it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * A non-null receiver field means that receiver is registered; onCreate and onDestroy test
     * these fields to register or unregister each one just once.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handed to every map this service uses; a successful delete is reported as DELETED, a failed
     * one as ERROR with a message naming the path.
     */
    private AudioCacheMap.DeleteCallback mapDeleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleted(String fromUri, String Path, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, Path);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, Path));
            }
        }
    };

    /**
     * Built before onCreate runs; onCreate replaces it if it is null or the shared
     * defaultCacheMap, and then attaches statusListener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteCallback);

    /**
     * Attached to the active map. Stamping lastChangeTime here is what makes isCacheDirty true
     * after any status change, so the next saveIfChanged writes the map out.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fromUri, status);
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Empty or null names are ignored. A null map removes the entry, since ConcurrentHashMap
     * accepts no null values; a second map for the same name replaces the first.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any registration, or when nothing is stored under
     * that name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            result = cacheMaps.get(filename);
        }
        return result;
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on API 26 and above. Only-alert-once
     * and ongoing keep repeated progress updates quiet and stop the user from swiping the
     * notification away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each broadcast helper sends through LocalBroadcastManager, so the intent stays inside this
     * app's process, and adds the DEFAULT category so it matches filters that list that category.
     */
    final void broadcastDownloaded(String fromUri, String Path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev662530.app834156.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev662530.app834156.extra.TO_PATH", Path);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastDownloading(String fromUri, String Path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev662530.app834156.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev662530.app834156.extra.TO_PATH", Path);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev662530.app834156.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev662530.app834156.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev662530.app834156.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev662530.app834156.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends ERROR with an empty FILE and no ERROR_MESSAGE extra, unlike broadcastErrorMessage
     * below.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev662530.app834156.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev662530.app834156.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Same ERROR action as broadcastError, but carries the message and the file or address it
     * concerns.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev662530.app834156.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev662530.app834156.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.mivorio.dev662530.app834156.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastStatusChange(String fromUri, CacheItem.CacheState status) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev662530.app834156.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The state is sent as its enum name, so a receiver can turn it back with
        // CacheItem.CacheState.valueOf.
        broadcast.putExtra("com.mivorio.dev662530.app834156.extra.STATUS", status.name());
        broadcast.putExtra("com.mivorio.dev662530.app834156.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String fromUri, String Path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev662530.app834156.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev662530.app834156.extra.TO_PATH", Path);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastAlreadyInCache(String fromUri, String Path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev662530.app834156.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev662530.app834156.extra.TO_PATH", Path);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev662530.app834156.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev662530.app834156.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void startSaver(String filename, AudioCacheMap map) {
        // Skips an empty name, a null map, and a name whose save is still in flight.
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent saver = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // Registered before starting so the map can be found by this filename through
            // getCacheMap while the save runs.
            registerCacheMap(filename, map);
            saver.putExtra("com.mivorio.dev662530.app834156.extra.FILENAME", filename);
            savingFilename = filename;
            // Stored so the SAVED reply can set lastSaveTime to the moment the save began, not
            // when it ended.
            savingStartTime = System.currentTimeMillis();
            // On API 26 and above this starts the saver as a foreground service, which the
            // platform requires to call startForeground soon after starting.
            ContextCompat.startForegroundService(this, saver);
        }
    }

    // Remembers that a cache file was already merged or missing, so it is not loaded again
    private static void markNotFound(Context context, String filename) {
        // Stores a true flag under "notfound_" plus the filename in the private
        // "AudioCacheService" preferences; loadAndMerge reads the same key and skips the file when
        // set. Empty names store nothing.
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves the active map under currentFilename when it has changed since the last confirmed
     * save; startSaver ignores the call if currentFilename is empty.
     */
    private void saveIfChanged() {
        if (isCacheDirty()) {
            System.currentTimeMillis();
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * If a map is already registered for filename, it is reattached to this service's callbacks
     * and, when loadPending is set, the active map's entries are merged into it before it becomes
     * active. Otherwise a fresh empty map becomes active, is registered under filename, and a load
     * is started to fill it. currentFilename changes last, after both branches.
     */
    private void switchCache(String filename, boolean loadPending) {
        AudioCacheMap map = getCacheMap(filename);

        if (map != null) {
            map.deleteCallback = mapDeleteCallback;
            map.statusListener = statusListener;
            if (loadPending && cacheMap != null) {
                // A map merged into itself is skipped.
                if (map != cacheMap) {
                    map.mergeFrom(cacheMap);
                }
            }
            cacheMap = map;
        } else {
            cacheMap = new AudioCacheMap(mapDeleteCallback);
            cacheMap.statusListener = statusListener;
            registerCacheMap(filename, cacheMap);
            loadFile(filename);
        }
        currentFilename = filename;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Wraps this service so a bound client can call its public methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set up first because the receiver registrations below go through it, and NetworkState
        // and the map directory must be ready before any download is queued.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkState.setContext(this);
        AudioCacheMap.setDirectory(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from API 26; the channel is low importance, hidden on the
        // lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= 26) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces the shared default map so this service's callbacks are not attached to it.
        if (cacheMap == null || cacheMap == AudioCacheMap.defaultCacheMap) {
            cacheMap = new AudioCacheMap(mapDeleteCallback);
        }
        cacheMap.statusListener = statusListener;

        // Listens for the downloader's five outcomes; the guard keeps a second onCreate on the
        // same object from registering it twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app834156.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev662530.app834156.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev662530.app834156.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev662530.app834156.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev662530.app834156.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app834156.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev662530.app834156.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev662530.app834156.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // A fresh receiver starts with no save in flight, so an old name cannot block
                // startSaver.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app834156.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev662530.app834156.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev662530.app834156.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev662530.app834156.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Same reset for loads, so loadFile is not blocked by a stale name.
                loadingFilename = "";
            }
        }

        // Replies from AudioCacheUpdater, which handles downloads stamped with a cache file other
        // than the current one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app834156.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev662530.app834156.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev662530.app834156.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so no reply can arrive and touch the map while it is being
        // saved and detached.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The saver runs as its own service, so a save started here can carry on after this
        // service ends.
        saveIfChanged();

        // The map may stay reachable through the static registry, so its callbacks are cleared to
        // stop it calling back into a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();
        if (action.equals("com.mivorio.dev662530.app834156.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev662530.app834156.AudioCache.action.SAVE_CACHE")) {
            String audioCacheFile = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current cache file; if both are empty,
            // startSaver ignores the request.
            if ((audioCacheFile == null || audioCacheFile.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                audioCacheFile = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev662530.app834156.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save runs regardless of whether anything changed.
            if (!onlyIfChanged || isCacheDirty()) {
                saveCache(audioCacheFile);
            }
        } else if (action.equals("com.mivorio.dev662530.app834156.AudioCache.action.LOAD_CACHE")) {
            String audioCacheFile = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.FILENAME");
            // Same fallback as for saving; an empty result makes loadFile do nothing.
            if ((audioCacheFile == null || audioCacheFile.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                audioCacheFile = currentFilename;
            }
            loadFile(audioCacheFile);
        } else if (action.equals("com.mivorio.dev662530.app834156.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev662530.app834156.AudioCache.action.DOWNLOAD")) {
            String songFile = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.FROM_URI");
            boolean overwriteIfExist = intent.getBooleanExtra("com.mivorio.dev662530.app834156.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY", false);
            // Passed through to the downloader and sent when the track has finished downloading
            // with autoplay set.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY_INTENT");
            enqueueDownload(songFile, overwriteIfExist, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev662530.app834156.AudioCache.action.DELETE")) {
            String songFile = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.FROM_URI");
            deleteCachedFile(songFile);
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the platform to call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    private boolean isCacheDirty() {
        // Dirty when the last status change came after the start of the last confirmed save; with
        // no change yet, both are zero and the cache is clean.
        return (lastChangeTime > lastSaveTime);
    }

    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    private void trackPending(String songFile) {
        if (pendingUrls == null) {
            // An ArraySet keeps one entry per address, so repeated tracking of the same download
            // adds nothing.
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(songFile);
    }

    final boolean isPending(String songFile) {
        // False for a null address or while no download is pending.
        boolean result = false;
        if (pendingUrls != null && songFile != null) {
            result = pendingUrls.contains(songFile);
        }
        return result;
    }

    public final void setCurrentFile(String filename) {
        // Empty names are ignored. Choosing the same file again does nothing; switching from a
        // named file registers and saves the old map under its name, then switches without
        // merging.
        if (filename.length() > 0) {
            if (cacheMap == null) {
                switchCache(filename, false);
            } else {
                if (filename.equals(currentFilename)) {
                    return;
                } else {
                    if (currentFilename != null && currentFilename.length() > 0) {
                        registerCacheMap(currentFilename, cacheMap);
                        // The old map is saved before the switch so its changes are written under
                        // the old name, not the new one.
                        saveCache(currentFilename);
                    } else {
                        // With no previous name the current entries belong to no file, so they are
                        // merged into the new file's map if one is registered.
                        switchCache(filename, true);
                        return;
                    }
                }
                switchCache(filename, false);
            }
        }
    }

    /**
     * Starts a load of another cache file flagged MERGE_AND_DELETE; the loader receiver then
     * merges it with the active map and deletes that file. Files marked not found and the current
     * file are skipped.
     */
    public final void loadAndMerge(String filename) {
        int length = filename.length();
        if (length > 0) {
            boolean notfound = false;
            if (length > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notfound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notfound && !filename.equals(currentFilename)) {
                Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loadIntent.putExtra("com.mivorio.dev662530.app834156.extra.FILENAME", filename);
                loadIntent.putExtra("com.mivorio.dev662530.app834156.extra.MERGE_AND_DELETE", true);
                // Started with plain startService, unlike the saver, so it is not asked to run in
                // the foreground.
                startService(loadIntent);
            }
        }
    }

    final void loadFile(String filename) {
        // Null, empty, or the name already loading are ignored, so repeated calls while a load
        // runs start nothing new.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loadIntent.putExtra("com.mivorio.dev662530.app834156.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loadIntent);
            // A load started here satisfies the waiting request, so pendingFilename is cleared to
            // keep the saver receiver from loading it twice.
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    public final boolean downloadFile(String songFile) {
        // Plain download: no overwrite, no autoplay, no PendingIntent.
        return enqueueDownload(songFile, false, false, null);
    }

    public final boolean enqueueDownload(String songFile, boolean overwriteIfExist, boolean autoplay, PendingIntent intent) {
        // A download already handed on counts as success without starting a second one.
        if (isPending(songFile)) {
            return true;
        }

        if (cacheMap != null && songFile != null && songFile.length() > 0) {
            // A cached copy counts only if the file is still on disk; a flagged entry whose file
            // is gone falls through and is downloaded again. overwriteIfExist skips this check.
            if (!overwriteIfExist && cacheMap.isDownloaded(songFile)) {
                String cachePath = cacheMap.getPath(songFile);
                File downloadedFile = new File(cachePath);
                if (downloadedFile.exists()) {
                    // READY plus ALREADY_IN_CACHE tells listeners the track can be used now; no
                    // counter or notification changes on this path.
                    cacheMap.setStatus(songFile, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(songFile, cachePath);
                    return true;
                }
            }

            // Without a network nothing is queued and the method returns false, leaving the status
            // as it was.
            if (NetworkState.isAvailable()) {
                cacheMap.setStatus(songFile, CacheItem.CacheState.QUEUED);
                File destinationPath = new File(cacheMap.getDirectory());
                // The result of mkdirs is not checked; an existing directory also returns false
                // there.
                destinationPath.mkdirs();

                // The generated name is stored before getPath is read below, so TO_PATH points at
                // the new file.
                String destinationFilename = cacheMap.generateFilename(songFile);
                cacheMap.setFilename(songFile, destinationFilename);

                Intent download = new Intent(this, FileDownloader.class);
                download.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", songFile);
                download.putExtra("com.mivorio.dev662530.app834156.extra.TO_PATH", cacheMap.getPath(songFile));
                download.putExtra("com.mivorio.dev662530.app834156.extra.ACCEPT_HEADER", "audio/*");
                download.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY", autoplay);
                // Lets the downloader receiver tell whether this download belongs to the active
                // map or to another cache file.
                download.putExtra("com.mivorio.dev662530.app834156.extra.AUDIO_CACHE_FILENAME", currentFilename);
                download.putExtra("com.mivorio.dev662530.app834156.extra.TIMESTAMP", System.currentTimeMillis());
                if (intent != null) {
                    download.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY_INTENT", intent);
                }
                download.putExtra("com.mivorio.dev662530.app834156.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                // The downloader is told to reject an HTML response.
                download.putStringArrayListExtra("com.mivorio.dev662530.app834156.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                // Raised only for a download handed on, so the cached and no-network paths leave
                // no count and no foreground notification behind.
                Notification note =
                        getNotificationBuilder().setContentText("").build();
                // Counted before the notification goes up; each matching outcome in the receivers
                // lowers it again.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, note);
                startService(download);

                // Tracked after the downloader is started; the isPending check at the top then
                // stops a second request for the same address.
                trackPending(songFile);
                return true;
            }
        }
        return false;
    }

    public final void setPlaybackPosition(String fromUri, int progress) {
        // Does nothing while no map is active.
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    public final void cancelDownload(String fromUri) {
        // Only a queued or running download is cancelled; the downloader's CANCELLED broadcast
        // then updates the status and counters.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                // The TIMESTAMP and cache file name go with the cancel, as they do with the
                // download request.
                Intent i = new Intent("com.mivorio.dev662530.app834156.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class)
                        .putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", fromUri)
                        .putExtra("com.mivorio.dev662530.app834156.extra.TIMESTAMP", System.currentTimeMillis())
                        .putExtra("com.mivorio.dev662530.app834156.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(i);
            }
        }
    }

    /**
     * Returns true once a delete is attempted for a downloaded item, before the asynchronous
     * delete finishes. Returns false when there is no map, no URL, or the item is not flagged as
     * downloaded. A local copy is deleted with or without a network.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        boolean result = false;

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (cacheMap.isDownloaded(fromUri)) {
                final String path = cacheMap.getPath(fromUri);
                // An empty path leaves the item unchanged, yet result is still set to true below.
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The delete runs in the background; the flag, the READY status and the
                        // DELETED or ERROR broadcast follow in onFinished.
                        new FileDeleteTask(
                                new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public final void onFinished(boolean result) {
                                        if (result) {
                                            cacheMap.setDownloaded(fromUri, false);
                                            cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                                            broadcastDeleted(fromUri, path);
                                        } else {
                                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                }).execute(path);
                    } else {
                        // The file is already gone, so the flags are cleared at once and no
                        // DELETED broadcast is sent.
                        cacheMap.setDownloaded(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    }
                }
                result = true;
            }
        }
        return result;
    }

    public final CacheItem getCacheItem(String fromUri) {
        // With no active map, an empty item is returned instead of null.
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean isCached(String fromUri) {
        // True when the map has an entry for the address, whether or not it has been downloaded.
        if (cacheMap != null) {
            return cacheMap.containsItem(fromUri);
        }
        return false;
    }

    public final boolean hasCachedCopy(String fromUri) {
        // Reads the downloaded flag only; it does not check that the file is still on disk, as
        // enqueueDownload does.
        if (cacheMap != null) {
            return cacheMap.isDownloaded(fromUri);
        }
        return false;
    }

    public final String getCachedPath(String fromUri) {
        // Empty string when no map is active.
        if (cacheMap != null) {
            return cacheMap.getPath(fromUri);
        }
        return "";
    }

    public final void setFileFlag(String fromUri, boolean isDownloaded) {
        // Changes the flag without touching the file on disk or the status.
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromUri, isDownloaded);
        }
    }

    /**
     * Handles the saver's replies for the file in savingFilename; replies naming any other file
     * are ignored. Each of the three outcomes clears savingFilename and then starts a waiting
     * load, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev662530.app834156.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String audioCacheFile = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.FILENAME");
                if (audioCacheFile != null && audioCacheFile.equals(savingFilename)) {
                    // The start time, not the reply time, becomes the save time, so changes made
                    // during the save keep the cache dirty.
                    lastSaveTime = savingStartTime;
                    broadcastSaved(audioCacheFile);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // Clearing after loadFile repeats what loadFile does when it starts the
                        // load, and also clears a name that loadFile ignored because it was
                        // already loading.
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev662530.app834156.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String audioCacheFile = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.FILENAME");
                if (audioCacheFile != null && audioCacheFile.equals(savingFilename)) {
                    broadcastCancelled(audioCacheFile);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev662530.app834156.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String audioCacheFile = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.FILENAME");
                if (audioCacheFile != null && audioCacheFile.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's replies: loads flagged MERGE_AND_DELETE fold another cache file into
     * the active one, plain loads make the loaded map the active one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev662530.app834156.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String audioCacheFile = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.FILENAME");
                if (audioCacheFile != null && audioCacheFile.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.mivorio.dev662530.app834156.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        // Merge the loaded cache into the current one, then delete its file
                        if (audioCacheFile.length() > 0 && !audioCacheFile.equals(currentFilename)) {
                            // The loaded map is looked up by its own filename; with no map
                            // registered under that name nothing is merged and nothing is
                            // broadcast.
                            AudioCacheMap map = getCacheMap(audioCacheFile);
                            if (map != null) {
                                map.deleteCallback = mapDeleteCallback;
                                map.statusListener = statusListener;
                                // The active map's entries are merged into the loaded one, which
                                // then becomes active, so entries from both survive.
                                if (map != cacheMap && cacheMap != null) {
                                    map.mergeFrom(cacheMap);
                                }
                                cacheMap = map;
                                // The merged map takes over the current file's name in the
                                // registry, so getCacheMap returns it for currentFilename.
                                registerCacheMap(currentFilename, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the delete result is not used.
                                File audioCacheFileObject = getFileStreamPath(audioCacheFile);
                                String audioCacheFilePath = audioCacheFileObject.getAbsolutePath();
                                if (audioCacheFileObject.exists()) {
                                    new FileDeleteTask(
                                            new FileDeleteTask.FileDeleteCallback() {
                                                @Override
                                                public final void onFinished(boolean result) {
                                                }
                                            }).execute(audioCacheFilePath);
                                }
                                // Marked so loadAndMerge will not load this file again, and its
                                // registry entry is removed since its content now lives under
                                // currentFilename.
                                markNotFound(AudioCacheService.this, audioCacheFile);
                                if (audioCacheFile.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(audioCacheFile);
                                }
                                // Marks the cache dirty so the merged content is written out by
                                // the next save.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(audioCacheFile);
                            }
                        }
                    } else {
                        // A load for a file that is no longer current is dropped, as is its
                        // loadingFilename, which then stays set until another reply clears it.
                        if (audioCacheFile.equals(currentFilename)) {
                            // With a map now registered under this name, switchCache adopts it and
                            // merges the active entries into it.
                            switchCache(audioCacheFile, true);
                            if (audioCacheFile.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(audioCacheFile);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev662530.app834156.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String audioCacheFile = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.FILENAME");
                // A cancel for any other name than the one loading is ignored.
                if (audioCacheFile != null && audioCacheFile.equals(loadingFilename)) {
                    broadcastCancelled(audioCacheFile);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev662530.app834156.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String audioCacheFile = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev662530.app834156.extra.MERGE_AND_DELETE", false);
                // A missing merge source is marked so loadAndMerge stops asking for it; a missing
                // plain load is reported as ERROR.
                if (merge) {
                    markNotFound(AudioCacheService.this, audioCacheFile);
                } else {
                    if (audioCacheFile != null && audioCacheFile.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev662530.app834156.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String audioCacheFile = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev662530.app834156.extra.MERGE_AND_DELETE", false);
                // A failed merge load is dropped silently and not marked, so a later loadAndMerge
                // tries the file again.
                if (merge) {
                } else {
                    if (audioCacheFile != null && audioCacheFile.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which records downloads for cache files other than
     * the current one. Outcomes for addresses still pending here also release the counter and the
     * foreground notification.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev662530.app834156.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String audioCacheKey = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.KEY");
                if (audioCacheKey != null && audioCacheKey.length() > 0) {
                    String audioCachePath = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY", false);
                    // Autoplay is fired from here because the downloader receiver hands such
                    // downloads on without sending the PendingIntent itself.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    if (isPending(audioCacheKey)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(audioCacheKey);
                            // The set goes back to null when empty, matching the null test used by
                            // trackPending and isPending.
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(audioCacheKey, audioCachePath);

                        activeDownloads--;
                        // Resetting to zero keeps the counter from going negative when more
                        // replies arrive than downloads were counted.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Not pending here, so the counter and notification are left alone;
                        // listeners still hear DOWNLOADED.
                        broadcastDownloaded(audioCacheKey, audioCachePath);
                    }
                }
            } else if ("com.mivorio.dev662530.app834156.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String audioCacheKey = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.KEY");
                if (audioCacheKey != null && audioCacheKey.length() > 0) {
                    if (isPending(audioCacheKey)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(audioCacheKey);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev662530.app834156.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String audioCacheKey = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.KEY");
                if (audioCacheKey != null && audioCacheKey.length() > 0) {
                    if (isPending(audioCacheKey)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(audioCacheKey);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the downloader's broadcasts. A broadcast is applied to the active map when it is
     * stamped with currentFilename or when the address already has an entry in the active map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFile = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.AUDIO_CACHE_FILENAME");
            // A null stamp never matches, so such a broadcast is applied only if the address is in
            // the active map.
            boolean fileMatched = audioCacheFile != null && audioCacheFile.equals(currentFilename);

            if ("com.mivorio.dev662530.app834156.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String songFile = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.FROM_URI");

                if (songFile != null && songFile.length() > 0 && (fileMatched || cacheMap.containsItem(songFile))) {
                    String szDirect = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.TO_PATH");

                    cacheMap.setStatus(songFile, CacheItem.CacheState.DOWNLOADING);
                    // Also tracks downloads started elsewhere, so their later outcome clears the
                    // pending entry and lowers the counter here.
                    trackPending(songFile);

                    broadcastDownloading(songFile, szDirect);
                }
            }

            // Tested with its own if, not else if; since one action cannot equal two strings, at
            // most one branch runs.
            if ("com.mivorio.dev662530.app834156.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String songFile = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.FROM_URI");
                if (songFile != null && songFile.length() > 0) {
                    if (fileMatched || cacheMap.containsItem(songFile)) {
                        String destinationFilename = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.TO_PATH");
                        cacheMap.setDownloaded(songFile, true);
                        cacheMap.setStatus(songFile, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before the address is removed from the pending set below, so the
                        // counter decision is not lost.
                        boolean inPending = fileMatched || isPending(songFile);
                        if (pendingUrls != null) {
                            pendingUrls.remove(songFile);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(songFile, destinationFilename);

                        // A download counted by this service lowers activeDownloads; at zero the
                        // map is saved and the foreground notification dropped.
                        if (inPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file, so update that file directly
                    if (!fileMatched) {
                        String destinationFilename = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.TO_PATH");

                        if (audioCacheFile != null && !audioCacheFile.isEmpty() &&
                                songFile != null && !songFile.isEmpty() &&
                                destinationFilename != null && !destinationFilename.isEmpty()) {
                            Intent update = new Intent("com.mivorio.dev662530.app834156.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // The original extras, such as AUTOPLAY and AUTOPLAY_INTENT, are
                                // copied across; the three extras put after them replace any
                                // same-named ones.
                                update.putExtras(intent.getExtras());
                            }
                            update.putExtra("com.mivorio.dev662530.app834156.extra.AUDIO_CACHE_FILENAME", audioCacheFile);
                            update.putExtra("com.mivorio.dev662530.app834156.extra.KEY", songFile);
                            update.putExtra("com.mivorio.dev662530.app834156.extra.PATH", destinationFilename);
                            // The updater's outcome comes back as an AudioCacheUpdater broadcast
                            // to updaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, update);
                        }
                    }
                }
            } else if ("com.mivorio.dev662530.app834156.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String songFile = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.FROM_URI");

                if (songFile != null && songFile.length() > 0 && (fileMatched || cacheMap.containsItem(songFile))) {
                    // Both counts are bytes and are cast to int for setProgress; a missing extra
                    // reads as 0.
                    long progressPercent = intent.getLongExtra("com.mivorio.dev662530.app834156.extra.PROGRESS_BYTES", 0);
                    long progressMax = intent.getLongExtra("com.mivorio.dev662530.app834156.extra.TOTAL_BYTES", 0);
                    String destinationFilename = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.TO_PATH");

                    String title = "";

                    if (destinationFilename != null) {
                        // The title is the last path segment: "/a/b/song.mp3" splits at the last
                        // '/' and gives "song.mp3"; a name with neither separator is used whole.
                        int pathIndex = destinationFilename.lastIndexOf('/');
                        if (pathIndex < 0) {
                            pathIndex = destinationFilename.lastIndexOf('\\');
                        }
                        if (pathIndex >= 0) {
                            title = destinationFilename.substring(pathIndex + 1);
                        } else {
                            title = destinationFilename;
                        }
                    }

                    Notification note =
                            getNotificationBuilder().setContentText(title).setProgress((int) progressMax, (int) progressPercent, false).build();
                    // Posting under the same id as startForeground updates the foreground
                    // notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, note);
                }
            } else if ("com.mivorio.dev662530.app834156.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String songFile = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.FROM_URI");

                if (songFile != null && songFile.length() > 0 && (fileMatched || cacheMap.containsItem(songFile))) {
                    cacheMap.setStatus(songFile, CacheItem.CacheState.CANCELLED);

                    // A pending or stamped download releases the counter; other cancellations only
                    // change the status.
                    boolean canceled = fileMatched || isPending(songFile);
                    if (canceled) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(songFile);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev662530.app834156.FileDownloader.broadcast.ERROR".equals(action)) {
                String songFile = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.FROM_URI");

                if (songFile != null && songFile.length() > 0 && (fileMatched || cacheMap.containsItem(songFile))) {
                    cacheMap.setStatus(songFile, CacheItem.CacheState.ERROR);

                    // The status becomes ERROR before listeners are told, so a listener reading
                    // the item sees the new state.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // A non-empty message goes out with the track's address; without one,
                        // broadcastError sends an empty FILE.
                        broadcastErrorMessage(songFile, errorMessage);
                    } else {
                        broadcastError();
                    }

                    // Same release as for cancellations: pending or stamped downloads lower the
                    // counter, and reaching zero saves a changed map and removes the foreground
                    // notification.
                    boolean erroredOut = fileMatched || isPending(songFile);
                    if (erroredOut) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(songFile);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
