/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * each picked by an action string built from getActionPrefix(). Each step records its progress
 * through setStatus, which keeps the status both in a field and in shared preferences, so the
 * static readStatus helpers can query it from other components. The last loaded or expanded
 * playlist is kept in a static field shared by all instances; SAVE writes that playlist and EXPAND
 * works on it, so a LOAD or setCurrentPlaylist must come first. Results go out as local
 * broadcasts. A CANCEL intent is caught in onStartCommand before it is queued, and it marks the
 * running loader or expander cancelled.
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

public class Audio369893_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcaster;

    /**
     * Set only by a CANCEL intent in onStartCommand, which runs on the main thread while
     * onHandleIntent runs on the worker thread; volatile so the worker thread sees the change.
     */
    private volatile boolean cancelled;

    /**
     * Each load, expand or save replaces these; they are kept in fields so onStartCommand and
     * onDestroy can reach and cancel the work in progress.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last status set, used for the STATUS extra of the error and not-loaded
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance; it is set by a successful load or expand,
     * or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns the playlist only if it loaded, was not cancelled and is fresh enough; otherwise it
     * returns null. A cancelled or failed loader returns null with the status left unchanged. The
     * other failures leave their reason in status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return null;
        }
        PlaylistStatus playlistStatus;
        try {
            // The clock is read before load, so the age is measured from when loading began.
            long currentTimeMillis = System.currentTimeMillis();
            this.loader.load(this, fileName);
            if (this.loader.isCancelled() || this.loader.hasFailed()) {
                return null;
            }
            long timestamp = this.loader.timestamp;
            long age = currentTimeMillis - timestamp;
            // A maxAgeMillis of zero or less turns the age check off. Example: with a limit of
            // 86400000 (one day), a file stamped 90000000 ms before the clock reading is STALE. A
            // timestamp later than the clock reading gives a negative age and is STALE too.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist playlist = this.loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told of the playlist here, before onHandleIntent stores it as
            // current and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            playlistStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            playlistStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(playlistStatus);
        return null;
    }

    /**
     * Writes the playlist to fileName through a loader that wraps it. Success sets SAVED and
     * broadcasts PLAYLIST_SAVED with the file name. A null playlist, a null or empty name, or an
     * IOException sets ERROR_SAVING and broadcasts ERROR.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, (String) null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in the loader field; onDestroy skips cancelling it while the status is SAVING, so
        // destroying the service does not cut a save short.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(Audio369893_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", fileName);
            this.broadcaster.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, (String) null);
        }
    }

    /**
     * Stores the status in the field and, by enum name, under the key STATUS in this service's
     * private preferences. commit writes synchronously, so the value is in place before the next
     * step runs.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev662530.app834156.Audio369893.PlaylistManager", 0);
        SharedPreferences.Editor editor;
        if (sharedPreferences != null && (editor = sharedPreferences.edit()) != null) {
            editor.putString("STATUS", playlistStatus.name());
            editor.commit();
        }
    }

    /**
     * The STATUS extra tells receivers what failed; the file name and playlist id extras are added
     * only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio369893_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    public Audio369893_PlaylistManager() {
        super("Audio369893_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev662530.app834156.Audio369893.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Can be called from any context. It returns UNKNOWN when the preferences or the key are
     * absent; a stored name not in PlaylistStatus makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev662530.app834156.Audio369893.PlaylistManager", 0);
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", playlistStatus.name()));
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts sent through this reach only receivers inside this app.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a running or pending loader unless a save is under way, and a running or pending
     * expander, so work still in progress stops when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || !(this.loader.isRunning() || this.loader.isPending()))) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (!(this.expander == null || !(this.expander.isRunning() || this.expander.isPending()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * A MAX_AGE_MILLISECS of 0 turns off the freshness check. An intent without that extra falls
     * back to one day (86400000 ms) in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(Audio369893_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audio369893_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Runs on the worker thread, one intent at a time, and branches on the action: LOAD, EXPAND or
     * SAVE. A CANCEL intent that reaches here does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ((Audio369893_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is stored before the file name is checked, so readStatus reports it for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, (String) null);
                    return;
                }
                Playlist loadPlaylist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation is checked first, since a cancelled load also returns null and
                // would otherwise be reported as PLAYLIST_NOT_LOADED.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, (String) null);
                } else if (loadPlaylist != null) {
                    if (loadPlaylist != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction(Audio369893_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        intent2.addCategory("android.intent.category.DEFAULT");
                        // Stored as current before the broadcast, so receivers that call
                        // getCurrentPlaylist get this playlist.
                        currentPlaylist = loadPlaylist;
                        intent2.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", fileName);
                        intent2.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.PLAYLIST_ID", loadPlaylist.id);
                        this.broadcaster.sendBroadcast(intent2);
                    }
                } else {
                    // Null result without cancellation; STATUS carries whatever reason
                    // loadPlaylist left, such as NOT_FOUND, STALE or ERROR_LOADING.
                    Intent intent3 = new Intent();
                    intent3.setAction(Audio369893_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    intent3.addCategory("android.intent.category.DEFAULT");
                    intent3.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.STATUS", this.status.name());
                    intent3.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcaster.sendBroadcast(intent3);
                }
            } else if ((Audio369893_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a current playlist from an earlier LOAD or setCurrentPlaylist;
                // without one it fails at once with no file name or id in the error.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                    return;
                }
                String playlistId = playlist.id;
                int filesResId = intent.getIntExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME");
                // Saving needs both the SAVE_AFTER_EXPANDING flag and a file name. An empty name
                // turns it off here; a null name reaches savePlaylist, which reports ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(fileName) ? false : intent.getBooleanExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expandedPlaylist = null;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, playlist.id);
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander playlistExpander = this.expander;
                            // The expander starts from the current playlist's id and name and
                            // copies its folder, author, description and image URL, so the
                            // expanded playlist keeps them.
                            playlistExpander.path = playlist.folder;
                            playlistExpander.author = playlist.author;
                            playlistExpander.description = playlist.description;
                            playlistExpander.imageUrl = playlist.imageUrl;
                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked before the null result, so a cancelled expansion is reported as
                // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, playlistId);
                    return;
                }
                if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, playlistId);
                    return;
                }
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told first. Then the expanded playlist replaces the current one
                // and PLAYLIST_EXPANDED is broadcast, all before any save.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent intent4 = new Intent();
                    intent4.setAction(Audio369893_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    intent4.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = expandedPlaylist;
                    intent4.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    this.broadcaster.sendBroadcast(intent4);
                }
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, fileName);
                }
            } else if ((Audio369893_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
                // SAVE writes the current playlist; if none has been loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME"));
            } else if ((Audio369893_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can reach
     * work that onHandleIntent is doing now. The cancelled flag is never reset, so any request
     * this instance handles afterwards is treated as cancelled. The CANCEL intent is still passed
     * on to the superclass.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!(intent == null || !(Audio369893_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
