/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the playlist being worked on in the static currentPlaylist, which the rest of the app
 * shares. Each step records a PlaylistStatus both in the status field and in SharedPreferences, so
 * the static readStatus and is... helpers can answer from any context without a service instance.
 * Results go out as local broadcasts: PLAYLIST_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED,
 * PLAYLIST_NOT_LOADED or ERROR, carrying the status, filename and playlist id where known. EXPAND
 * works on whatever currentPlaylist holds, so it depends on an earlier load or setCurrentPlaylist
 * call, and it can chain into a save. A CANCEL intent is acted on in onStartCommand, so it can
 * reach a loader or expander that is already running.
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

public class Audio369868_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance; the LOAD and EXPAND handlers replace it, and
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; the only assignment sets it true, so once set it holds for the rest
     * of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the status that setStatus also persists; broadcastError and the not-loaded
     * broadcast read this copy, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status;
    /**
     * Kept in fields rather than locals so onStartCommand and onDestroy can cancel the job in
     * progress; savePlaylist also stores its loader here.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    public Audio369868_PlaylistManager() {
        super("Audio369868_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD intent with a maximum age of 0, which loadPlaylist treats as accepting data of
     * any age, unlike the one-day default that onHandleIntent uses when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent iLoadPlaylist = new Intent("com.mivorio.dev662530.app834156.Audio369868.PlaylistManager.action.LOAD", null, context, Audio369868_PlaylistManager.class);
        iLoadPlaylist.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", filename);
        iLoadPlaylist.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return iLoadPlaylist;
    }

    /**
     * Returns the playlist only when the load neither failed nor was cancelled and its data is
     * young enough; otherwise it returns null and leaves the reason in the status as STALE,
     * NOT_FOUND or ERROR_LOADING, or leaves LOADING from the caller when the loader reports
     * failure or cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxDataAgeMs) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                long lLoadStarted = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Age is measured from the start of the load. Example: the load started at
                    // 10,000 ms and loader.timestamp is 4,000, so dataAge is 6,000; with
                    // maxDataAgeMs 5,000 the result is STALE, and with 0 or 8,000 it is FRESH. A
                    // negative age counts as STALE unless the maximum is 0 or less.
                    long dataAge = lLoadStarted - this.loader.timestamp;
                    // a non-positive maximum age accepts data of any age
                    if (maxDataAgeMs <= 0 || (dataAge >= 0 && dataAge <= maxDataAgeMs)) {
                        playlist = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this catch must stay before the
                // general one.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so callers in other components need no service
     * instance; it returns UNKNOWN when nothing has been stored. valueOf throws
     * IllegalArgumentException for a string that is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences("com.mivorio.dev662530.app834156.Audio369868.PlaylistManager", 0);
        if (sp != null && sp.contains("STATUS")) {
            return PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Prefix shared by the action and broadcast names this class uses; the extra keys use a
     * different prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev662530.app834156.Audio369868.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an ERROR
     * broadcast; otherwise the status goes to SAVING and then to SAVED with a PLAYLIST_SAVED
     * broadcast, or to ERROR_SAVING on an IOException. Because the loader field is replaced,
     * onDestroy finds a loader while the status is SAVING and leaves it running.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev662530.app834156.Audio369868.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * commit writes synchronously, so readStatus in another component sees the new value as soon
     * as this returns; status must be non-null because its name is stored.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev662530.app834156.Audio369868.PlaylistManager", 0);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Callers set the status first, so the broadcast names the failure; the filename and playlist
     * id are added only when given.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev662530.app834156.Audio369868.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        // LocalBroadcastManager delivers only within this process; broadcastManager is set in
        // onCreate, which runs before any intent is handled.
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status fresh on each call, so they reflect the latest
     * setStatus from any instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while the status is SAVING, so a save in progress runs to its
        // end; otherwise any pending or running loader is marked CANCELLED through its state
        // field.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev662530.app834156.Audio369868.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before the filename is checked, so even a rejected request
                // passes through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME");
                // 86,400,000 ms is one day and applies only when the intent lacks the extra;
                // createLoadIntent always supplies 0.
                long maxDataAgeMS = intent.getLongExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxDataAgeMS);
                    // Cancellation takes priority over a result: a cancel from onStartCommand, a
                    // cancelled loader, or an expander still cancelled from an earlier EXPAND each
                    // end in CANCELLED_LOADING, even if a playlist was loaded.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled())) {
                        if (this.expander == null || !this.expander.isCancelled()) {
                            // A null playlist here means STALE, NOT_FOUND, ERROR_LOADING, or
                            // LOADING after a loader failure, and the broadcast carries that
                            // status so receivers can tell which.
                            if (playlist == null) {
                                Intent notLoadedIntent = new Intent();
                                notLoadedIntent.setAction("com.mivorio.dev662530.app834156.Audio369868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                                notLoadedIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.STATUS", this.status.name());
                                notLoadedIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", filename);
                                this.broadcastManager.sendBroadcast(notLoadedIntent);
                                return;
                            } else if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction("com.mivorio.dev662530.app834156.Audio369868.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory("android.intent.category.DEFAULT");
                                // currentPlaylist is set before its id is read for the broadcast,
                                // so receivers that call getCurrentPlaylist find the new playlist.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", filename);
                                loadedIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id);
                                this.broadcastManager.sendBroadcast(loadedIntent);
                                return;
                            } else {
                                return;
                            }
                        }
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                }
                // Reached only for a null or empty filename.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else if ("com.mivorio.dev662530.app834156.Audio369868.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist playlist2;
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever LOAD or setCurrentPlaylist left here; without it, the
                // request ends at ERROR_EXPANDING with no ids.
                Playlist playlistOrig = currentPlaylist;
                if (playlistOrig != null) {
                    String originalPlaylistId = playlistOrig.id;
                    // The four extras name string-array resources that are handed to the expander;
                    // a missing extra gives 0.
                    int filesResId = intent.getIntExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename2 = intent.getStringExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME");
                    // A null filename still passes the empty-string test, so with the save flag
                    // set, savePlaylist is reached and reports ERROR_SAVING.
                    boolean shouldSave = !"".equals(filename2) && intent.getBooleanExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel received before this point skips the expansion and reports
                    // CANCELLED_EXPANDING right away.
                    if (this.cancelled) {
                        playlist2 = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistOrig.id);
                    } else if (playlistOrig == null) {
                        playlist2 = null;
                    } else {
                        Resources resources = getResources();
                        playlist2 = null;
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(playlistOrig.id, playlistOrig.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Everything except the tracks is copied from the original, so the
                                // expanded playlist keeps its id, name and metadata.
                                this.expander.description = playlistOrig.description;
                                this.expander.author = playlistOrig.author;
                                this.expander.path = playlistOrig.folder;
                                this.expander.imageUrl = playlistOrig.imageUrl;
                                // The expansion runs on this worker thread and can be cancelled
                                // from onStartCommand or onDestroy through the expander field; its
                                // result is checked below.
                                playlist2 = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander discards any result with CANCELLED_EXPANDING; otherwise
                    // a null result is ERROR_EXPANDING. Both error broadcasts carry the id of the
                    // playlist that was being expanded.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (playlist2 != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is notified before currentPlaylist is replaced and
                            // PLAYLIST_EXPANDED is sent; the optional save follows the broadcast,
                            // so SAVED comes after EXPANDED.
                            AudioService.onPlaylistExpanded(playlist2);
                            if (playlist2 != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction("com.mivorio.dev662530.app834156.Audio369868.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expandedIntent.addCategory("android.intent.category.DEFAULT");
                                currentPlaylist = playlist2;
                                expandedIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id);
                                this.broadcastManager.sendBroadcast(expandedIntent);
                            }
                            if (shouldSave) {
                                savePlaylist(playlist2, filename2);
                                return;
                            }
                            return;
                        }
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if ("com.mivorio.dev662530.app834156.Audio369868.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds; savePlaylist turns a null playlist or
                // filename into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev662530.app834156.Audio369868.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here, on the main thread before the intent is queued, because onHandleIntent
        // takes intents one by one and would not see a CANCEL until the running work had finished.
        // Marking the loader and expander reaches the job in progress; super still queues the
        // intent, which onHandleIntent then ignores.
        if (intent != null && "com.mivorio.dev662530.app834156.Audio369868.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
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
