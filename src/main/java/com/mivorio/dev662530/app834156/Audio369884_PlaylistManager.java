/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. onHandleIntent dispatches on the action
 * string: LOAD reads a file through a PlaylistLoader, EXPAND builds a new playlist from four
 * string-array resources through a PlaylistExpander, and SAVE writes the static current playlist
 * to a file. Every status change goes through setStatus, which also stores the status name in
 * shared preferences so the static getStatus helpers can read it without a service instance. A
 * CANCEL intent is acted on in onStartCommand on the main thread, where it flags and cancels
 * whatever loader or expander is in flight.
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

public class Audio369884_PlaylistManager extends IntentService {
    /**
     * Created in onCreate, which runs before any intent is handled, so every broadcast in this
     * class has a non-null broadcaster.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives each service instance: successful LOAD and EXPAND replace it, SAVE
     * and EXPAND read it, and setCurrentPlaylist lets other code seed it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand and polled on the worker thread; nothing in this
     * class resets it to false.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recently created loader or expander so that the cancel paths in
     * onStartCommand and onDestroy can reach the one in flight.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio369884_PlaylistManager() {
        super("Audio369884_PlaylistManager");
    }

    /* package */ static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev662530.app834156.Audio369884.PlaylistManager.action.LOAD", null, context, Audio369884_PlaylistManager.class);
        // Callers of this helper get no staleness check; an intent built without the max-age extra
        // falls back to the one-day default in onHandleIntent.
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 disables the staleness check
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when it is stale, not found, unreadable, cancelled or
     * failed. Stale, not-found and IO errors set their own status, but a cancelled or failed
     * loader leaves the status at LOADING, which the caller then inspects.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus status;

        if ((loader = new Playlist.PlaylistLoader()) != null) {
            try {
                // Taken before loading so the file age is measured from the start of the request.
                long curTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileAgeMillis = curTime - loader.timestamp;
                    // With maxAgeMillis 86400000 and a file stamped 90000000 ms ago, the age
                    // exceeds the limit and the result is STALE; a timestamp in the future gives a
                    // negative age and is also stale. A max age of zero or less skips the check.
                    if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent broadcasts
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // This catch must precede the IOException one, because FileNotFoundException is a
                // subclass and would otherwise be reported as ERROR_LOADING.
                status = PlaylistStatus.NOT_FOUND;
                setStatus(status);
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
            }
        }
        return playlist;
    }

    /*package*/ static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // Reports UNKNOWN until a status has been stored; setStatus stores enum names, which
        // valueOf maps back to constants.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev662530.app834156.Audio369884.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    /**
     * Matches the leading part of every action and broadcast string used in this class.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev662530.app834156.Audio369884.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio369884_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Requires a non-null playlist and a non-empty filename; anything else, or an IOException
     * while writing, ends in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            if ((loader = new Playlist.PlaylistLoader(playlist)) != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev662530.app834156.Audio369884.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                    // Without this return the success path would fall through and overwrite SAVED
                    // with ERROR_SAVING.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory field used by broadcastError and onDestroy, then persists the same
     * value for the static status helpers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Store status in shared preferences to allow access by external components
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app834156.Audio369884.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the stored status is current once setStatus
                // returns; blocking is acceptable here because callers run on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is read from the current field, so each caller sets the error status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev662530.app834156.Audio369884.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcastIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcastIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they answer correctly from any component even
     * when the service is not running.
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
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish rather than being cancelled, while a running
        // expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * @param intent the service starting intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Each action branch returns when done, so exactly one action is handled per intent.
        if (intent != null) {
            final String action = intent.getAction();

            // Load action
            if ("com.mivorio.dev662530.app834156.Audio369884.PlaylistManager.action.LOAD".equals(action)) {
                // Stored before validation so isLoadingOrExpanding reports the load while it runs.
                setStatus(PlaylistStatus.LOADING);

                // Get parameters
                final String filename = intent.getStringExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME");
                // Without the extra the maximum age is 86400000 ms, one day.
                final long maxAge = intent.getLongExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // Must have a filename
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked after loading and takes precedence over the result, so a
                // playlist loaded just before a cancel is discarded and never becomes current.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if ((playlist) != null) {
                        // Broadcast results
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev662530.app834156.Audio369884.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before sending so that receivers calling getCurrentPlaylist
                        // already see the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The STATUS extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING from
                    // loadPlaylist, or LOADING when the loader failed without an exception.
                    Intent loadFailedIntent = new Intent();
                    loadFailedIntent.setAction("com.mivorio.dev662530.app834156.Audio369884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadFailedIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.STATUS", status.name());
                    loadFailedIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(loadFailedIntent);
                }
                return;
            }

            // Expand action
            if ("com.mivorio.dev662530.app834156.Audio369884.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Get parameters
                Playlist workingPlaylist = currentPlaylist;
                if (workingPlaylist != null) {
                    String playlistId = workingPlaylist.id;
                    // Each resource id falls back to 0 when absent, so callers need to supply all
                    // four arrays.
                    int filesResId = intent.getIntExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String savedPlaylistFilename = intent.getStringExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag plus a filename other than the empty string; a null
                    // filename passes this test and is then rejected by savePlaylist with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(savedPlaylistFilename)) && intent.getBooleanExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlaylist;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, workingPlaylist.id);
                        expandedPlaylist = null;
                    } else if (workingPlaylist != null) {
                        Resources resources;
                        if (workingPlaylist != null && (resources = getResources()) != null) {
                            // Stored in the field before expanding so a CANCEL or onDestroy
                            // arriving during expand can reach it.
                            expander = new Playlist.PlaylistExpander(workingPlaylist.id, workingPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded playlist inherits the folder, author, description
                                // and image of the current one.
                                expander.path = workingPlaylist.folder;
                                expander.author = workingPlaylist.author;
                                expander.description = workingPlaylist.description;
                                expander.imageUrl = workingPlaylist.imageUrl;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }

                    // A cancel during expansion wins over any result, and the current playlist
                    // stays unchanged.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before it replaces the
                        // current one and before the broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev662530.app834156.Audio369884.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Runs after the EXPANDED broadcast, moving the status on to SAVING and
                        // then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, savedPlaylistFilename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                } else {
                    // No current playlist to expand, so the error broadcast carries neither
                    // filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            }

            // Save action
            if ("com.mivorio.dev662530.app834156.Audio369884.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current at this moment, which may be one set by a
                // recent LOAD or EXPAND.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME"));
                return;
            }

            // Cancel action - intentionally don't do anything
            if ("com.mivorio.dev662530.app834156.Audio369884.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel takes effect immediately instead of waiting in the
        // queue behind the intent it is meant to stop.
        if (intent != null) {
            final String action = intent.getAction();

            // Cancel the processing if the action is cancel
            if ("com.mivorio.dev662530.app834156.Audio369884.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Asks the system to stop the service, which leads to onDestroy and its own
                // cancellation checks.
                stopSelf();
            }
        }
        // The super call still queues the intent, and the CANCEL branch in onHandleIntent then
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
