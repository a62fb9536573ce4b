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
 * IntentService runs queued intents one at a time on a single worker thread. The status is
 * mirrored into shared preferences so other components can read it through readStatus, while
 * cancel requests are handled on the main thread in onStartCommand.
 */
public class Audio369881_PlaylistManager extends IntentService {
    private static final String INTENT_ACTION_PREFIX =
            "com.mivorio.dev662530.app834156.Audio369881.PlaylistManager";
    private static final String BROADCAST_ACTION_PREFIX =
            "com.mivorio.dev662530.app834156.Audio369881.PlaylistManager";
    private static final String PREFS_NAME =
            "com.mivorio.dev662530.app834156.Audio369881.PlaylistManager";
    /**
     * Holds PlaylistStatus.name(). readStatus parses it with valueOf, so renaming or removing an
     * enum constant makes an already stored value throw IllegalArgumentException.
     */
    private static final String PREF_STATUS = "STATUS";
    
    public static final String INTENT_ACTION_LOAD =
            INTENT_ACTION_PREFIX + ".action.LOAD";
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED =
            BROADCAST_ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";

    public static final String INTENT_ACTION_EXPAND =
            INTENT_ACTION_PREFIX + ".action.EXPAND";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
            BROADCAST_ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";

    public static final String INTENT_ACTION_SAVE =
            INTENT_ACTION_PREFIX + ".action.SAVE";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED =
            BROADCAST_ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";

    public static final String INTENT_ACTION_CANCEL =
            INTENT_ACTION_PREFIX + ".action.CANCEL";
    
    public static final String BROADCAST_ACTION_ERROR =
            BROADCAST_ACTION_PREFIX + ".broadcast.ERROR";
    
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
            BROADCAST_ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    
    private static final String EXTRA_PREFIX =
        "com.mivorio.dev662530.app834156.PlaylistManager";
    
    public static final String EXTRA_FILENAME =
        EXTRA_PREFIX + ".extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + ".extra.PLAYLIST_ID";
        public static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS =
        EXTRA_PREFIX + ".extra.STATUS";
    public static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    /** Default cache time-to-live: one day. */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so the playlist outlives each service instance; the service is destroyed whenever
     * its queue drains.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy and broadcastError read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;    

    private LocalBroadcastManager broadcastManager;
    
    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy to
     * cancel work.
     */
    private volatile Playlist.PlaylistLoader store;

    private volatile Playlist.PlaylistExpander expander;

    /** True when the service has been explicitly cancelled. */
    private volatile boolean cancelled;

    /**
     * Gets the status of the service from shared preferences.
     * For usage outside of this service, e.g., by other components.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
            contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // The contains check means the UNKNOWN default is never used here; a stored string
            // that is not a constant name throws.
            status = PlaylistStatus.valueOf(
                prefs.getString(
                    PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * True if the specified Context wrapper is expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * True if the specified Context wrapper is loading a playlist -- or
     * expanding a playlist.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * True if the specified Context wrapper is busy saving or expanding a playlist.
     */
    static boolean isBusy(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Gets the common name prefix of this service, ending in a dot.
     */
    public static String getPrefsName() {
        // All three prefixes are the same string, so this is also PREFS_NAME followed by a dot.
        return INTENT_ACTION_PREFIX + ".";
    }

    /**
     * Creates an intent for loading the playlist from the file specified
     * via the <code>fileName</code> value, bypassing the cache.
     * 
     * @param context Our owner.
     * @param fileName The name of the file to be loaded for this playlist.
     * @return An intent that can be used to load the playlist.
     */
    static Intent createLoadIntent(
            Context context, String fileName) {
        Intent intent = new Intent(
            INTENT_ACTION_LOAD, null, context, Audio369881_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A zero age makes loadPlaylist skip the age check, so any saved copy is read whatever its
        // age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio369881_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Sets the current status and stores it in shared preferences.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value before the next step runs.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Additional initialisation.
     */
    @Override
	public void onCreate() {
    	super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy() {
        // A loader that is writing during SAVING is left alone so the save can finish.
        if (status != PlaylistStatus.SAVING) {
            // Stop an unfinished load unless a save is under way.
            if (store != null) {
                if (store.isRunning() || store.isPending()) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
	}

    public Audio369881_PlaylistManager() {
        // The name is given to the worker thread.
        super("Audio369881_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Do nothing if no intent.
        if (intent == null) return;

        // Get the playlist manager action to be peformed and process it.
        final String action = intent.getAction();
        if (INTENT_ACTION_LOAD.equals(action)) {
            // Load the specified playlist.
            setStatus(PlaylistStatus.LOADING);

            final String playlistFileUrl = intent.getStringExtra(EXTRA_FILENAME);
            // One day applies only when the extra is absent; createLoadIntent always sends 0.
            final long maxAgeMilliseconds = 
            	intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            
            if (playlistFileUrl != null && !"".equals(playlistFileUrl)) {
                Playlist playlist = loadPlaylist(playlistFileUrl, maxAgeMilliseconds);
                // The cancelled flag is only ever set to true, so once a cancel arrives every
                // later load on this instance is reported as cancelled.
                if (cancelled || ( store != null && store.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                    // The current load operation has been cancelled.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFileUrl, null);
                }
                else {
                    // The current load operation has NOT been cancelled.
                	if (playlist != null) {
                        // The playlist has been loaded.
                        if (playlist != null) {
                            // Broadcast the details of the new playlist.
                            final Intent msgIntent = new Intent();
                            msgIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Make the loaded Playlist available via getCurrentPlaylist().
                            setCurrentPlaylist(playlist);

                            msgIntent.putExtra(EXTRA_FILENAME, playlistFileUrl);
                            msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(msgIntent);
                        }
                    } else {
                        // Broadcast the fact that the playlist was not loaded.
                        final Intent msgIntent = new Intent();
                        msgIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever loadPlaylist left, e.g. STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        msgIntent.putExtra(EXTRA_STATUS, status.name());
                        msgIntent.putExtra(EXTRA_FILENAME, playlistFileUrl);
                        broadcastManager.sendBroadcast(msgIntent);
                    }
                }
            }
            else {
                // No playlist specified.
                setStatus(PlaylistStatus.ERROR_LOADING);
                // Reached for a null or empty name; a null name leaves out the filename extra.
                broadcastError(playlistFileUrl, null);
            }
        }
        else if (INTENT_ACTION_EXPAND.equals(action)) {
            // Expand the current playlist.
            setStatus(PlaylistStatus.EXPANDING);

            final Playlist sourcePlaylist = getCurrentPlaylist();
            String playlistId = null;
            Playlist expandedPlaylist = null;

            if (sourcePlaylist != null) {          	
                playlistId = sourcePlaylist.id;
                
                // Get the "expand parameters".
                int filesResId = 
                	intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId =
                	intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId =
                	intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId =
                	intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                
                String playlistFileUrl =
                	intent.getStringExtra(EXTRA_FILENAME);

                // A null file name still passes the empty-string test; savePlaylist then reports
                // ERROR_SAVING.
                boolean savePlaylist =
                	!"".equals(playlistFileUrl) &&
                	intent.getBooleanExtra(
                		EXTRA_SAVE_AFTER_EXPANDING, false);
                
                if (cancelled) {
                    // The service has been cancelled before expanding.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                }
                else {
                    Playlist playlist = sourcePlaylist;
                    if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Copy the basic metadata and then expand the playlist.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                // Read the resources and expand the playlist.
                                String[] fileNames = null;
                                String[] titles = null;
                                String[] descriptions = null;
                                String[] trackTypes = null;

                                fileNames = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descriptionsResId);
                                trackTypes = res.getStringArray(trackTypesResId);

                                expander.path = playlist.folder;
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                
                                expandedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // Cancellation is checked first, so a cancelled expansion is reported as cancelled
                // even if a playlist was produced.
                if (expander != null && expander.isCancelled()) {
                    // The current expand operation has been cancelled.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // Broadcast the details of the new playlist.
                    if (expandedPlaylist != null) {
                        final Intent msgIntent = new Intent();
                        msgIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // Make the expanded Playlist available via getCurrentPlaylist().
                        setCurrentPlaylist(expandedPlaylist);

                        msgIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(msgIntent);
                    }

                    if (savePlaylist) {
                        // savePlaylist replaces EXPANDED with SAVING, then with SAVED or
                        // ERROR_SAVING.
                        savePlaylist(expandedPlaylist, playlistFileUrl);
                    }
                }
                else {
                    // There was an error expanding the playlist -- the old playlist was kept.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                // No current playlist, so playlistId is null and the error carries no id.
                broadcastError(null, playlistId);
            }

        }
        else if (INTENT_ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever is current. With no playlist this ends in ERROR_SAVING.
            Playlist playlist = getCurrentPlaylist();
            String fileName =
            	intent.getStringExtra(EXTRA_FILENAME);
            
            savePlaylist(playlist, fileName);
        }
        else if (INTENT_ACTION_CANCEL.equals(action)) {
        	// See onStartCommand for the facility that performs the cancel --
        	// no further work needed here.
        }
    }

    /**
     * Method invoked by Android each time we are started. We are associated
     * with an "intent" -- which contains information about what we are to do.
     *
     * We process "cancel" actions immediately -- we don't need to wait for all
     * previously scheduled actions to complete to process the cancel. All other
     * actions are forwarded to our internal queue for processing -- that action
     * will take place after all previously scheduled actions have completed.
     */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
	        final String action = intent.getAction();
	        if (Audio369881_PlaylistManager.INTENT_ACTION_CANCEL.equals(action)) {
		    	// onStartCommand runs on the main thread before the intent is queued, so the
		    	// cancel takes effect while earlier intents are still running.
		    	this.cancelled = true;

		    	// Cancel any in-progress load or expand operations.
		        if (store != null) {
		            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		        }
		        if (expander != null) {
		            expander.cancel();
		        }
		        // onDestroy runs its own cancellation checks once the service stops.
		        stopSelf();
		    }
		}
		
		// The superclass queues every intent, including CANCEL, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}

    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
        Playlist playlist = null;
        // Assigned before load so a concurrent cancel can set its mode.
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // Taken before load, so time spent opening counts toward the age. For example, a
                // copy saved 30 minutes before the start is 1,800,000 ms old, well within the
                // one-day default.
                long startTimeMilliseconds = System.currentTimeMillis();

                store.load(this, fileName);
                
                if (!store.isCancelled() && !store.hasFailed()) {
                    long playlistAgeMilliseconds =
                        startTimeMilliseconds - store.timestamp;

                    // A limit of zero or less disables the age check. A negative age, meaning the
                    // saved time is later than the start, counts as stale.
                    if (maxAgeMilliseconds <= 0 || 
                        (playlistAgeMilliseconds >= 0 &&
                        playlistAgeMilliseconds <= maxAgeMilliseconds)){
                        playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before onHandleIntent broadcasts
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);                        
                    }
                    else {
                        // A stale copy returns null, which leads to the PLAYLIST_NOT_LOADED
                        // broadcast.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch(FileNotFoundException fnfe) {
                // Must come before the IOException catch because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    private void savePlaylist(
        Playlist playlist, String fileName) {
        boolean saved = false;
        
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader, so a cancel during the write reaches this writer. onDestroy
            // skips it while the status is SAVING.
            store =
                new Playlist.PlaylistLoader(playlist);
            if (store != null) {
                try {
                    store.save(this, fileName);
                    
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast the details of the saved playlist.
                    final Intent msgIntent = new Intent();
                    msgIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    msgIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(msgIntent);
                }
                catch(IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        
        // saved is set only after write returns. This one path covers a null playlist, a null or
        // empty name and a failed write.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }    

    private void broadcastError(String fileName, String playlistId) {
        // Broadcast the error along with the current status.
        final Intent msgIntent = new Intent();
        msgIntent.setAction(BROADCAST_ACTION_ERROR);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status at send time, so callers set the status before calling this.
        msgIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) msgIntent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(msgIntent);
    }
}
