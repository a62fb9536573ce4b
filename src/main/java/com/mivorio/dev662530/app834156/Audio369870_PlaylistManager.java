/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step also writes a status name to
 * private shared preferences, so other components can query progress through the static status
 * methods without an instance. The playlist that is loaded or expanded is kept in a static field
 * shared by all instances; expand and save read that field, so they need an earlier successful
 * load or a call to setCurrentPlaylist. A cancel request is caught in onStartCommand, which sets a
 * flag and cancels the current loader or expander. onDestroy cancels them in the same way, but
 * leaves a loader alone while a save is running.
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

/**
 * Load, expand and save playlists in an IntentService.
 */
public class Audio369870_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names are built from this prefix, which getActionPrefix exposes for
     * receivers; the extra keys below are spelled out separately and do not use it.
     */
    static final String actionPrefix = "com.mivorio.dev662530.app834156.Audio369870.PlaylistManager.";

    final static String ACTION_LOAD = actionPrefix + "action.LOAD";
    final static String ACTION_EXPAND = actionPrefix + "action.EXPAND";
    final static String ACTION_SAVE = actionPrefix + "action.SAVE";
    final static String ACTION_CANCEL = actionPrefix + "action.CANCEL";
    final static String EXTRA_FILENAME = "com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME";
    final static String EXTRA_FILES_RES_ID = "com.mivorio.dev662530.app834156.PlaylistManager.extra.FILES_RES_ID";
    final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev662530.app834156.PlaylistManager.extra.TITLES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev662530.app834156.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev662530.app834156.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev662530.app834156.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev662530.app834156.PlaylistManager.extra.MAX_AGE_MILLISECS";
    final static String BROADCAST_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
    final static String BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    final static String BROADCAST_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
    final static String BROADCAST_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";
    final static String BROADCAST_PLAYLIST_ERROR = actionPrefix + "broadcast.ERROR";
    final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev662530.app834156.PlaylistManager.extra.PLAYLIST_ID";
    final static String EXTRA_STATUS = "com.mivorio.dev662530.app834156.PlaylistManager.extra.STATUS";

    // Name of shared preferences
    private static final String PREFS_NAME = "com.mivorio.dev662530.app834156.Audio369870.PlaylistManager";
    /**
     * setStatus writes the enum constant's name under this key, and getStatus turns it back into
     * an enum with valueOf.
     */
    private static final String PREFS_STATUS = "STATUS";


    /**
     * Static, so it outlives any one service instance and is shared with other classes through
     * getCurrentPlaylist and setCurrentPlaylist; only a successful load or expand replaces it
     * here.
     */
    private static Playlist playlist;
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request and not cleared within this instance, so every later load or
     * expand that this instance handles is reported as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;


    public Audio369870_PlaylistManager() {
        super("Audio369870_PlaylistManager");
    }

    /**
     * Max age 0 turns off the age check in loadPlaylist, so a file loaded with this intent is
     * accepted however old its timestamp is; an intent without this extra gets the default
     * instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio369870_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load a Playlist from a file.
     * @param filename
     * @param maxAgeMillis Time in ms that a playlist in our cache is considered valid. If older, use null
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The current time is taken before loading, and age is measured against the
                // loader's timestamp; e.g. a timestamp two hours old gives age 7,200,000, which is
                // within a one-day limit of 86,400,000, so the playlist is FRESH.
                long lastModified = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) { // neither cancelled nor failed
                    long age = lastModified - loader.timestamp;
                    // A negative age, from a timestamp later than now, counts as STALE unless
                    // maxAgeMillis is 0 or less; a cancelled or failed loader that throws nothing
                    // leaves the status unchanged and returns null.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))  {
                        pl = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(pl);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Reads only preferences, so it works from any context; it returns UNKNOWN when no status has
     * been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null && sp.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(sp.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return actionPrefix;
    }

    /**
     * Lets a caller supply the playlist that EXPAND and SAVE act on without loading it from a
     * file.
     */
    static void setCurrentPlaylist(Playlist pl) {
        playlist = pl;
    }


    /**
     * Save Playlist to a file, notify result via broadcast.
     */
    private void savePlaylist(final Playlist pl, final String filename) {

        // Status is set before broadcastError because the broadcast carries the current status
        // field.
        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces the shared loader field, so onDestroy would see this saver; it skips cancelling
        // it while status is SAVING.
        loader = new Playlist.PlaylistLoader(pl);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Notify the caller of the saved playlist through a LocalBroadcast
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);

            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously, so getStatus called from another component sees the new value
     * as soon as this returns.
     */
    private void setStatus(PlaylistStatus newstatus) {
        status = newstatus;
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(PREFS_STATUS, newstatus.name());
                ed.commit();
            }
        }
    }



    /**
     * The status extra is whatever the field holds now, so callers must call setStatus first;
     * filename and id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Return the Playlist or null. Note that the playlist is under modification while expanding.
     * @return Playlist or null
     */
    static Playlist getCurrentPlaylist() {
        return playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both checks read the stored status rather than the instance field, so they reflect the last
     * step written by whichever instance ran.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get an instance of the LocalBroadcastManager to send local broadcasts
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Request cancellation if Loading or Expanding
        if (status != PlaylistStatus.SAVING) { // don't cancel saving
        	// Sets the loader state directly, which loader.isCancelled() presumably reports
        	// afterwards; a running save is left to finish so the file is written.
        	if (loader != null && (loader.isPending() || loader.isRunning())) {
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        }
        // The expander is cancelled whatever the status is.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {  // Load Playlist
            // Passing filename and (optional) maxAgeMillis as extras
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME); // required
            // This default applies only when the extra is absent; createLoadIntent always supplies
            // 0.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);  // default 1 day
            Playlist pl = null;
            if (filename == null || "".equals(filename)) { // error in arguments
            	setStatus(PlaylistStatus.ERROR_LOADING);
            	broadcastError(filename, null);
            	return;
            }

            pl = loadPlaylist(filename, maxAgeMillis);      // set instance field !
            // The expander checked here can be left over from an earlier expand handled by this
            // instance.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else {
                // On success or failure, send a broadcast
            	if (pl != null) {    // success is pl
                    if (pl != null) {
                        Intent intentLoaded = new Intent();
                        intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                        intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // also make playlist available through static attribute
                        Audio369870_PlaylistManager.playlist = pl;
                        intentLoaded.putExtra(EXTRA_FILENAME, filename);
                        intentLoaded.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        broadcastManager.sendBroadcast(intentLoaded);
                    }
            	} else {
                    // A null result with no cancellation carries STALE, NOT_FOUND or
                    // ERROR_LOADING, or LOADING if the loader failed without throwing.
                    Intent intentLoadError = new Intent();
                    intentLoadError.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intentLoadError.addCategory(Intent.CATEGORY_DEFAULT);
                    intentLoadError.putExtra(EXTRA_STATUS, status.name());
                    intentLoadError.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intentLoadError);
            	}
            }

    	} else if (ACTION_EXPAND.equals(action)) {
    		// expands the playlist in the singleton.
    		setStatus(PlaylistStatus.EXPANDING);

    		// Note that the playlist will be changed here!
            Playlist ppl = playlist;  // expander will use first one and expanded as second
            Playlist epl = null;
            String originId = null;	// keep the id for error reporting
    		String filename = null;
            // A missing resource extra stays 0, which is never a valid resource id, so
            // getStringArray would throw Resources.NotFoundException.
            int fileResID = 0, titleResID = 0, descrResID = 0, trackResID = 0;
            boolean saveFlag = false;

            if (ppl != null) {  // Has a playlist, get some parameters
            	originId = ppl.id;
    	        fileResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    	        titleResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    	        descrResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    	        trackResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    	        filename = intent.getStringExtra(EXTRA_FILENAME);
    	        // A null filename still makes saveFlag true when the save extra is set, because
    	        // "".equals(null) is false; savePlaylist then rejects it with ERROR_SAVING.
    	        saveFlag = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            } else {  // no playlist to expand
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // The cancel flag is checked before any resource arrays are read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, ppl.id);
            } else {
	            final Resources res = getResources();
	            if (res != null) {
	                expander = new Playlist.PlaylistExpander(ppl.id, ppl.name);
	                if (expander != null) {
	                	// Fetch all metadata using resource IDs
	                	String[] files = res.getStringArray(fileResID);
	                	String[] titles = res.getStringArray(titleResID);
	                	String[] descrs = res.getStringArray(descrResID);
	                	String[] tracks = res.getStringArray(trackResID);
	                	
	                    // Copy the remaining playlist properties to the expander
	                    expander.description = ppl.description;
	                    expander.path = ppl.folder;
	                    expander.author = ppl.author;
	                    expander.imageUrl = ppl.imageUrl;
	                    epl = expander.expand(files, titles, descrs, tracks).build();
	                }
	            }
            }

            // Cancellation inside the expander is checked before its result is used, so a
            // cancelled expansion never replaces the shared playlist.
            if (expander != null && expander.isCancelled()) { // cancelled in expander
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null,  originId);	// originating ID to find status for
            	return;
            }

    		if (epl != null) {
				// The order is status EXPANDED, then AudioService is notified, the shared field is
				// replaced and the broadcast is sent; an optional save follows, which moves the
				// status on to SAVING and then SAVED or ERROR_SAVING and sends its own broadcast.
				setStatus(PlaylistStatus.EXPANDED);
				// notify the service that the playlists have changed!
				AudioService.onPlaylistExpanded(epl);
	            if (epl != null) {    // success is epl
	                Intent intentLoaded = new Intent();
	                intentLoaded.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
	                // also make playlist available through static attribute
	                Audio369870_PlaylistManager.playlist = epl;
	                intentLoaded.putExtra(EXTRA_PLAYLIST_ID, epl.id);
	                broadcastManager.sendBroadcast(intentLoaded);
	            }
				if (saveFlag) {
					savePlaylist(epl, filename);
				}
    		} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, originId);	// originating ID to find status for
    			return;
    		}


    	} else if (ACTION_SAVE.equals(action)) { // broadcast will be send with Filename for which it should be done!
    		// Note: EXTRA_FILENAME must be passed as extra -- or else how to know which playlist it is!
    		setStatus(PlaylistStatus.SAVING);

            // Saves whatever the shared field holds; if no playlist was loaded or set,
            // savePlaylist broadcasts ERROR_SAVING.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
    		return;

    	} else if (ACTION_CANCEL.equals(action)) { // do nothing, as onStartCommand catches this
    		return;
    	}
    }


    /**
     * Runs on the main thread when the intent arrives, before it is queued, so a cancel takes
     * effect while a long load or expand is still running on the worker; the cancel intent is
     * still passed to super and later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Catch cancel action. Could break a stuck Intent by setting a flag
    	if (intent != null) {
    		String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    			if (loader != null) {
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if (expander != null)
    			    expander.cancel();
    			stopSelf();
    		}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
}
