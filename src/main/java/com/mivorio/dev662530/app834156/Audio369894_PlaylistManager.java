/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one intent at a
 * time. It records each step as a PlaylistStatus held in memory and written to private
 * SharedPreferences, so other components can query it through the static readStatus helpers
 * without binding. Load and expand results replace the static currentPlaylist before a local
 * broadcast announces them, and AudioService is notified first. Cancel intents are caught in
 * onStartCommand on the main thread, so they can flag the loader or expander the worker is using.
 */
package com.mivorio.dev662530.app834156;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev662530.app834156.Playlist.PlaylistExpander;
import com.mivorio.dev662530.app834156.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio369894_PlaylistManager extends IntentService {
    
    /**
     * Prefix for every result action below; ACTION_BROADCAST and the four request actions all
     * begin with the string returned by getActionPrefix.
     */
    public static final String ACTION_BROADCAST = "com.mivorio.dev662530.app834156.Audio369894.PlaylistManager.broadcast";
    public static final String ACTION_LOAD = "com.mivorio.dev662530.app834156.Audio369894.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev662530.app834156.Audio369894.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.mivorio.dev662530.app834156.Audio369894.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.mivorio.dev662530.app834156.Audio369894.PlaylistManager.action.CANCEL";
    
    public static final String EXTRA_FILENAME = "com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME";
    /**
     * A long in milliseconds; onHandleIntent uses 86400000 (24 hours) when it is absent, and zero
     * or less turns off the age check.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev662530.app834156.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev662530.app834156.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev662530.app834156.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev662530.app834156.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev662530.app834156.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev662530.app834156.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev662530.app834156.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev662530.app834156.PlaylistManager.extra.STATUS";
    
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST + ".PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST + ".PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST + ".PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST + ".PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST + ".ERROR";
    
    /**
     * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
     * volatile; each broadcast also carries its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent and never reset, so any later load or expand handled by the same
     * service instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * Volatile so that onStartCommand and onDestroy, on the main thread, see the loader or
     * expander the worker created most recently; each load, save or expand replaces it and nothing
     * clears it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    /**
     * Static so the playlist outlives each service instance, which stops once its queue is empty,
     * and stays readable through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Max age 0 makes the load accept a saved file of any age; an intent built without this extra
     * would get the one-day default instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio369894_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    static void setCurrentPlaylist(final Playlist value) {
        Audio369894_PlaylistManager.currentPlaylist = value;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Every result and error broadcast goes through this manager, which onCreate sets before
        // any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    public Audio369894_PlaylistManager() {
        super("Audio369894_PlaylistManager");
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Cancellation is handled here because queued intents only reach onHandleIntent one after another.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    // The loader is cancelled by writing its state directly, the expander through
                    // cancel(); both are then seen by the isCancelled checks on the worker.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which also cancels a loader or expander that is
                // still pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still queued; onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty name reports ERROR_LOADING without creating a loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked only after loading ends; if the flag was set after a
                    // successful read, AudioService has already been told but currentPlaylist is
                    // left unchanged and CANCELLED_LOADING is broadcast.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent bi = new Intent();
                            bi.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            bi.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers calling getCurrentPlaylist get
                            // the new playlist.
                            currentPlaylist = playlist;
                            bi.putExtra(EXTRA_FILENAME, filename);
                            bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(bi);
                        }
                    } else {
                        // EXTRA_STATUS gives the reason set by loadPlaylist: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING when the loader reported failure without
                        // throwing.
                        final Intent bi = new Intent();
                        bi.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        bi.addCategory(Intent.CATEGORY_DEFAULT);
                        bi.putExtra(EXTRA_STATUS, status.name());
                        bi.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(bi);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy keeps one playlist for the whole expansion even if
                // setCurrentPlaylist is called meanwhile.
                final Playlist cp = currentPlaylist;
                if (cp != null) {
                    Playlist expandedPlaylist = null;
                    final String playlistId = cp.id;
                    // All four array IDs must be supplied; 0 names no resource, and getStringArray
                    // throws Resources.NotFoundException for a missing ID, which nothing here
                    // catches.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test because "".equals(null) is false; with the
                    // flag set, savePlaylist then rejects it and broadcasts ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename))
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, cp.id);
                    } else if (cp != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Only id and name go to the constructor; author, folder, description
                            // and image URL are copied from the current playlist before expand
                            // runs.
                            playlistExpander = new Playlist.PlaylistExpander(cp.id, cp.name);
                            if (playlistExpander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.author = cp.author;
                                playlistExpander.path = cp.folder;
                                playlistExpander.description = cp.description;
                                playlistExpander.imageUrl = cp.imageUrl;
                                final Playlist.PlaylistExpander expander = playlistExpander.expand(
                                    files, titles, descriptions, trackTypes);
                                expandedPlaylist = expander.build();
                            }
                        }
                    }
                    // Only the expander is checked here; a cancel during expansion also calls its
                    // cancel(), so it is still detected.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // Status becomes EXPANDED before AudioService is notified, and
                        // currentPlaylist is replaced before the broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent bi = new Intent();
                            bi.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            bi.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            bi.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(bi);
                        }
                        // Saving happens after the expanded broadcast, so status moves on from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand; the error carries
                    // neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist cp = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; a null playlist or missing filename ends in
                // ERROR_SAVING.
                savePlaylist(cp, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
    
    /**
     * Success broadcasts PLAYLIST_SAVED and returns early; a null playlist, a null or empty
     * filename and an IOException all fall through to ERROR_SAVING with the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field so onDestroy can see it; onDestroy leaves the loader
            // alone while status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent bi = new Intent();
                bi.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                bi.addCategory(Intent.CATEGORY_DEFAULT);
                bi.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(bi);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    private void setStatus(final PlaylistStatus value) {
        status = value;
        // The preferences name must match the one in readStatus, because that is how other
        // components see this value.
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app834156.Audio369894.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", value.name());
                // commit() writes synchronously, so the stored status has changed by the time
                // setStatus returns.
                editor.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException for
     * a name that is not a PlaylistStatus constant, which holds as long as only setStatus writes
     * the key.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev662530.app834156.Audio369894.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            value = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return value;
    }
    
    /**
     * These helpers read the stored value, which outlasts the service: a status such as LOADING
     * stays until the next setStatus call.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Matches the action constants but not the EXTRA_ keys, which lack the Audio369894 segment.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev662530.app834156.Audio369894.PlaylistManager.";
    }
    
    /**
     * Carries the current status, so callers set it first; filename and playlist id are added only
     * when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent bi = new Intent();
        bi.setAction(ACTION_BROADCAST_ERROR);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bi.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(bi);
    }
    
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before load runs, so the time spent loading does not count toward the age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // A non-positive maximum age disables the staleness check.
                    final long age = now - playlistLoader.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        // Only this branch returns a playlist; every other outcome returns null.
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    @Override
    public void onDestroy() {
        // A loader in a save is not cancelled, so a save that is under way can finish.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }
    
}
