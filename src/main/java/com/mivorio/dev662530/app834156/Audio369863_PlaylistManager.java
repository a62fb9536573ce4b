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

/**
 * This is a background service used for loading and saving a playlist, or
 * for expanding a Playlist from string array resources.
 * <p/>
 * We do the work on a separate thread so we don't "freeze" the activity.
 * <p/>
 * The static "currentPlaylist" is set to the last loaded/expanded Playlist
 * (it can be overridden so we expand or save a Playlist from another source).
 * We retain the status in the SharedPreferences for later use.
 * <p/>
 * Results are sent out as local broadcasts. A load or expand in progress can
 * be stopped with ACTION_CANCEL.
 */
public class Audio369863_PlaylistManager extends IntentService {

    // ------------------------------------------------- constants

    private final static String PREFS =
            "com.mivorio.dev662530.app834156.Audio369863.PlaylistManager";

    /** Prefix of the extras, which differs from the one of the actions. */
    private final static String EXTRAS =
            "com.mivorio.dev662530.app834156.PlaylistManager";

    /** These are actions we accept: dispatch tasks to the correct methods. */
    public final static String ACTION_LOAD = PREFS + ".action.LOAD";
    /**
     * Actions are built on PREFS and extras on EXTRAS, so the two prefixes differ; senders must
     * use these constants rather than retyping the strings.
     */
    public final static String ACTION_SAVE = PREFS + ".action.SAVE";
    public final static String ACTION_EXPAND = PREFS + ".action.EXPAND";
    public final static String ACTION_CANCEL = PREFS + ".action.CANCEL";

    /** These are extras for information the caller passes to the Intent. */
    public final static String EXTRA_FILENAME = EXTRAS + ".extra.FILENAME";
    public final static String EXTRA_MAX_AGE_MILLISECS = EXTRAS +
            ".extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_PLAYLIST_ID = EXTRAS +
            ".extra.PLAYLIST_ID";
    public final static String EXTRA_FILES_RES_ID = EXTRAS +
            ".extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = EXTRAS +
            ".extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRAS +
            ".extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRAS +
            ".extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRAS +
            ".extra.SAVE_AFTER_EXPANDING";

    /** These are broadcast actions we send out, for the listener(s). */
    public final static String
            BROADCAST_ERROR =
            // When an error occurs
            PREFS + ".broadcast.ERROR",
            // When we have loaded a Playlist
            BROADCAST_PLAYLIST_LOADED =
                    PREFS + ".broadcast.PLAYLIST_LOADED",
    // When we haven't loaded a Playlist
    BROADCAST_PLAYLIST_NOT_LOADED =
            PREFS + ".broadcast.PLAYLIST_NOT_LOADED",
    // When we have expanded a Playlist
    BROADCAST_PLAYLIST_EXPANDED =
            PREFS + ".broadcast.PLAYLIST_EXPANDED",
    // When we have successfully saved a Playlist
    BROADCAST_PLAYLIST_SAVED =
                    PREFS + ".broadcast.PLAYLIST_SAVED";

    /** These are extras for information we add to the broadcast Intent. */
    public final static String EXTRA_STATUS = EXTRAS + ".extra.STATUS";

    /**
     * Static, so it outlives each service instance. The worker replaces it only after a successful
     * load or expand; callers replace it with setCurrentPlaylist().
     */
    static private Playlist currentPlaylist;

    // ------------------------------------------------- variables

    private LocalBroadcastManager localBroadcastManager;

    /** Status tells us what is happening (loading, expanding, complete, etc.).
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** To do the loading and saving we need a loader for the Playlist. */
    private volatile Playlist.PlaylistLoader loader;

    /** To do the expanding we need an expander for the Playlist. */
    private volatile Playlist.PlaylistExpander expander;

    /** Set when the user cancels; volatile because it is set from another
     * thread than the one doing the work.
     */
    private volatile boolean cancelled;

    // ------------------------------------------------- constructor

    /** Constructor. */
    public Audio369863_PlaylistManager()
    { super("Audio369863_PlaylistManager"); }

    // ------------------------------------------------- methods

    /** A convenience method for a client to create a Load Intent. */
    static Intent createLoadIntent (Context context, String filename) {
        // The component is set explicitly, so only this service receives the intent.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio369863_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero always loads
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /** Load a Playlist file. */
    private Playlist loadPlaylist (String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load(), so the file's age is measured from the moment
                // the request started.
                long now = System.currentTimeMillis();
                // load() may throw FileNotFoundException, which maps to NOT_FOUND; any other
                // IOException maps to ERROR_LOADING. The narrower catch must stay before the
                // IOException one.
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // cancelled or failed: nothing to read
                } else {
                    long filetime = loader.timestamp;
                    long ageMilliSecs = now - filetime;
                    // A max age of zero or less accepts any file. Otherwise the age must lie in
                    // [0, max]. With a max of 86400000 (one day), a file 7200000 ms old is read,
                    // while one 90000000 ms old, or one dated in the future, is STALE.
                    if ((maxAgeMilliSecs <= 0) || ((ageMilliSecs >= 0) &&
                            (ageMilliSecs <= maxAgeMilliSecs))) {
                        // Populate the Playlist from the file
                        playlist = loader.getPlaylist(this);
                        // FRESH is set only after getPlaylist() returns; if it throws, the status
                        // becomes ERROR_LOADING instead.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // A stale file leaves the playlist null, so the caller sends
                        // PLAYLIST_NOT_LOADED with status STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ex) {
                // No such file
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null means nothing usable was read; the stored status tells why.
        return playlist;
    }

    /**
     * This is the Playlist which was last loaded or expanded by the
     * background thread, or set with setCurrentPlaylist().
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets a different value for the current Playlist, for example to expand
     * or save a Playlist from another source.
     * @param playlist who we should set to
     */
    static void setCurrentPlaylist (Playlist playlist)  {
        currentPlaylist = playlist;
    }

    /** This is the status we last saved. Others can call this, and update
     * themselves as appropriate.
     */
    static PlaylistStatus readStatus (ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Mode 0 is Context.MODE_PRIVATE. This is the same file and key that setStatus() writes.
        SharedPreferences prefs = context.getSharedPreferences(PREFS, 0);
        if (prefs != null && prefs.contains("STATUS")) {
            // The stored string must be a PlaylistStatus name; valueOf throws
            // IllegalArgumentException otherwise, so renaming a constant affects values already
            // stored.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /** Is the current status the expanding value? */
    static boolean isExpanding(ContextWrapper context) {
        // These checks read the persisted status, not the field, so they work from any component
        // even when no service instance exists.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /** Is the current status one of the loading or expanding values? */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /** Is the current status one of the saving or expanding values? */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /** The prefix of the keys of this service. */
    public static String getPrefsKeyPrefix () { return PREFS + "."; }

    /** Save a Playlist file, which has already been loaded and expanded. */
    private void savePlaylist (Playlist playlist, String filename) {

        // A null or empty filename never reaches the loader. With a null name, the error broadcast
        // carries no filename extra.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // While the status is SAVING, onDestroy() leaves the loader alone, so a save is not cut
        // short.
        setStatus(PlaylistStatus.SAVING);

        // This replaces any loader left from a load, so later cancels act on the save loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) { return;}
        try {
            loader.save(this, filename);
            // SAVED is set only when save() returns without throwing.
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Send the name back
            intent.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(intent);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /** Save the current status in a retrievable form: in the SharedPrefs. */
    private void setStatus (PlaylistStatus newStatus) {
        // The field is set first because broadcastError() reads it. commit() writes synchronously,
        // so readStatus() sees the new value as soon as this returns.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /** Send a broadcast about an error, with the current status. */
    private void broadcastError (String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Status values are enums
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts depend on this; onCreate() runs before any intent is handled.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /** Stops a loading or expanding which is still going on. */
    @Override
    public void onDestroy() {
        // Load and expand are cancelled here, but a save in progress is not.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This is the workhorse of the IntentService: it handles calls
     * to the commands ACTION_LOAD, ACTION_EXPAND, and ACTION_SAVE.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService may pass a null intent when the service is restarted after its process was
        // killed.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before validation, so a bad filename overwrites it with
            // ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Without the extra, maxAge is 86400000 ms (24 × 60 × 60 × 1000, one day);
            // createLoadIntent() always passes 0, which loads any file.
            Playlist playlist = loadPlaylist(filename, maxAge);
            // A cancel seen after the load wins over its result: the playlist is dropped, and the
            // error broadcast carries CANCELLED_LOADING.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent returnIntent = new Intent();
                    returnIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static is replaced before the broadcast, so receivers calling
                    // getCurrentPlaylist() get the new playlist.
                    currentPlaylist = playlist;
                    // Specific to load
                    returnIntent.putExtra(EXTRA_FILENAME, filename);
                    returnIntent.putExtra(EXTRA_PLAYLIST_ID,
                            playlist.id);
                    localBroadcastManager.sendBroadcast(returnIntent);
                }
            } else {
                Intent returnIntent = new Intent();
                returnIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status lets receivers tell why nothing was loaded, for example STALE or
                // NOT_FOUND.
                returnIntent.putExtra(EXTRA_STATUS, status.name());
                // This is specific to no load
                returnIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(returnIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Source is the currentPlaylist, by definition, so no
            // Bundle extra for it.
            final Playlist original = currentPlaylist;
            Playlist playlist = null;
            if (original == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                // The id is kept for the error broadcasts below, which identify the source
                // playlist.
                String playlistId = original.id;
                // All four array ids must be passed. The default 0 is not a valid resource id, and
                // getStringArray() throws Resources.NotFoundException for it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                        0);
                final int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                                0);
                final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                                0);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);    // file to
                // save at the end
                final boolean saveAfterExpanding =
                        !"".equals(filename) &&
                                intent.getBooleanExtra(
                                        EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel that arrives before this point skips the expansion entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    String source = original.id;
                    broadcastError(null, source);
                } else if (original != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(
                                original.id,
                                original.name);
                        if (expander != null) {
                            // Expand an existing Playlist into a new Playlist
                            String[] files =
                                    res.getStringArray(filesResId);
                            String[] titles =
                                    res.getStringArray(titlesResId);
                            String[] descriptions =
                                    res.getStringArray(
                                            descriptionsResId);
                            String[] trackTypes =
                                    res.getStringArray(
                                            trackTypesResId);
                            // Need to set some attributes of the
                            // Playlist being expanded
                            expander.description =
                                    original.description;
                            expander.imageUrl =
                                    original.imageUrl;
                            expander.author =
                                    original.author;
                            expander.path =
                                    original.folder;
                            playlist =
                                    expander.expand(files,
                                                    titles,
                                                    descriptions,
                                                    trackTypes).build();
                        }
                    }
                }
                // A cancel during expand() drops the result and reports CANCELLED_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent returnIntent = new Intent();
                        returnIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes current before the broadcast and before
                        // any save.
                        currentPlaylist = playlist;
                        // Specific to expand
                        returnIntent.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                        localBroadcastManager.sendBroadcast(returnIntent);
                    }
                    if (saveAfterExpanding) {
                        // The save runs on the same worker thread, so the status goes EXPANDED,
                        // then SAVING, then SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // This saves whatever is current. A null playlist ends in ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand()
        }
    }

    /**
     * Handles ACTION_CANCEL at once, before the queued work: stops the
     * loading or expanding and stops the service.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand() runs on the main thread before the intent is queued, so these
                // flags reach the worker while it is still busy with an earlier intent.
                cancelled = true;
                if (loader != null) {
                    loader.state =
                            Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // onDestroy() then runs and cancels a pending or running loader or expander again.
                // The cancel intent still goes to super below, and onHandleIntent() ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
