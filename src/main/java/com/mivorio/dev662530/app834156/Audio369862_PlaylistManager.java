/*
 * Runs playlist work (loading a file, expanding the current playlist from string-array resources,
 * saving it back) one intent at a time on the IntentService worker thread, and reports each
 * outcome through local broadcasts. Progress is kept in a PlaylistStatus that setStatus writes
 * both to a field and to SharedPreferences, so the static getStatus and is... helpers can read it
 * from other components without a service instance. The playlist itself lives in a static field: a
 * load sets it, an expand reads it and replaces it with the expanded result, and a save writes it,
 * so an expand or save needs a prior load or setCurrentPlaylist call. CANCEL intents are caught in
 * onStartCommand on the main thread, which flags the running loader or expander while
 * onHandleIntent is still busy.
 */
package com.mivorio.dev662530.app834156;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio369862_PlaylistManager extends IntentService {

    /**
     * The action picks the branch in onHandleIntent; CANCEL is acted on in onStartCommand before
     * it ever reaches the queue.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev662530.app834156.Audio369862.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev662530.app834156.Audio369862.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.mivorio.dev662530.app834156.Audio369862.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev662530.app834156.Audio369862.PlaylistManager.action.SAVE";
    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    private static final String BROADCAST_ERROR = "com.mivorio.dev662530.app834156.Audio369862.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev662530.app834156.Audio369862.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev662530.app834156.Audio369862.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev662530.app834156.Audio369862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev662530.app834156.Audio369862.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev662530.app834156.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev662530.app834156.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECONDS = "com.mivorio.dev662530.app834156.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev662530.app834156.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev662530.app834156.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev662530.app834156.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev662530.app834156.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev662530.app834156.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Preference file and key under which setStatus stores the status as an enum name, which
     * getStatus turns back with valueOf.
     */
    private static final String PREFS_NAME = "com.mivorio.dev662530.app834156.Audio369862.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";
    /**
     * Static, so it outlives a single service instance: an IntentService is destroyed when its
     * queue empties, and the next intent gets a new instance.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * reads these on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader    loader;
    private volatile Playlist.PlaylistExpander  expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio369862_PlaylistManager() {
        super("Audio369862_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file loaded from this
     * intent is never reported STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent playlistLoaderIntent = new Intent(ACTION_LOAD, null, context, Audio369862_PlaylistManager.class);
        playlistLoaderIntent.putExtra(EXTRA_FILENAME, filename);
        playlistLoaderIntent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, (long) 0);
        return playlistLoaderIntent;

    }

    /**
     * Returns the loaded playlist, or null when the load was cancelled, failed, stale or missing,
     * with the reason left in status. The loader goes into the field first so that a cancel
     * arriving mid-load can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // Taken before the load, so time spent loading does not count toward the data's
                // age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Cancelled or failed while loading. Abort.
                if (loader.isCancelled() || loader.hasFailed()) {
                    return result;
                }
                // Ensure the data is still current.
                long loadedAgeInMillis = now - loader.timestamp;
                if (maxAgeInMillis > 0 && (loadedAgeInMillis < 0 || loadedAgeInMillis > maxAgeInMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent sends the LOADED broadcast.
                    AudioService.onPlaylistLoaded(result);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Gives UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
        if (null != prefs && prefs.contains(PREF_KEY_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getKeyPrefix() {
        return "com.mivorio.dev662530.app834156.Audio369862.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Null or empty input sets ERROR_SAVING and broadcasts an error without touching the loader.
     * Otherwise the playlist is wrapped in a loader held in the field, which onDestroy leaves
     * alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (null != loader) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously, so the static status helpers see the new value as soon as this
     * returns, at the cost of blocking the calling thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(PREF_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which step failed. The filename and
     * playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read the persisted status, not the field, so they work from any component without a
     * service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast sent from onHandleIntent depends on this being set here first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while a save is in progress, so a running save is not cut
        // short when the service stops.
        if ((status != PlaylistStatus.SAVING) && (null != loader)) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((null != expander) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;

        if (null == intent) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Set before any check, so isLoadingOrExpanding reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default applies only when the extra is missing. createLoadIntent always sets it
            // to 0.
            final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 86400000L);
            if (null == filename || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            playlist = loadPlaylist(filename, maxAgeMilliseconds);
            // A cancel can arrive either as the flag from onStartCommand or as a state set
            // directly on the loader or expander, so every source is checked.
            if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (null != playlist) {
                if (null != playlist) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is updated before the broadcast, so a receiver that
                    // calls getCurrentPlaylist gets the new one.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status left by loadPlaylist (for example STALE, NOT_FOUND or ERROR_LOADING)
                // tells receivers why nothing was loaded.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion works on the playlist left by a load or by setCurrentPlaylist.
            playlist = currentPlaylist;
            if (null == playlist) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = playlist.id;
            // Each of the four extras must name a string-array resource. A missing extra gives 0,
            // for which Resources.getStringArray throws NotFoundException.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename disables the save. A null filename still passes this test, and
            // savePlaylist then rejects it with ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
            } else if (null != playlist) {
                final Resources resources = getResources();
                if (null != resources) {
                    // Kept in the field so onStartCommand and onDestroy can cancel it while expand
                    // runs.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (null != expander) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.author = playlist.author;
                        expander.path = playlist.folder;
                        expander.description = playlist.description;
                        expander.imageUrl = playlist.imageUrl;
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Checked after expand returns, because a cancel from onStartCommand can land while it
            // is running.
            if (null != expander && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (null != expandedPlaylist) {
                setStatus(PlaylistStatus.EXPANDED);
                // As with loading, AudioService is notified before the broadcast goes out.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (null != expandedPlaylist) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                // The save runs after the EXPANDED broadcast, so receivers get EXPANDED first and
                // then SAVED or an error, and the status ends as SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again for valid input, or ERROR_SAVING for a null playlist
            // or a missing filename.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here because onHandleIntent processes intents one after another, so a queued
        // CANCEL would only run after the work it is meant to stop. The intent is still passed to
        // super, which queues it to the empty CANCEL branch.
        if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (null != loader) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (null != expander) {
                expander.cancel();
            }
            // Asks the system to stop the service. The resulting onDestroy repeats the
            // cancellation of any pending or running loader or expander.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
