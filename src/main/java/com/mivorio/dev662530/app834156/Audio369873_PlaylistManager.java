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
 * IntentService runs one intent at a time on a worker thread, while onStartCommand and onDestroy
 * run on the main thread. The status is persisted so other components can read it through
 * readStatus without holding this instance.
 */
public class Audio369873_PlaylistManager extends IntentService {
    // Action codes
    private static final String ACTION_PREFIX = "com.mivorio.dev662530.app834156.Audio369873.PlaylistManager.action.";
    private static final String ACTION_LOAD   = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE   = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    // Parameters
    private static final String EXTRA_PREFIX        = "com.mivorio.dev662530.app834156.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME      = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE       = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID  = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TYPES_RES_ID  = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS        = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLID          = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER    = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    // Actions sent via local broadcast
    private static final String BROADCAST_PREFIX            = "com.mivorio.dev662530.app834156.Audio369873.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED   = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED    = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR    = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    // Shared preference file
    public static final String SHAREDPREF = "com.mivorio.dev662530.app834156.Audio369873.PlaylistManager";
    // Preference keys
    private static final String PREFKEY_STATUS   = "STATUS";
    // 
    private static final int DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000; // 1 Day
    // Fields
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy read or change them from the
     * main thread while onHandleIntent works on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives each service instance and is shared through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

	/**
     * Factory method to create an intent to load a playlist.
     * @param context The current context.
     * @param filename The name of the playlist filename to load.
     * @return The requested intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio369873_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the freshness check; the one-day DEFAULT_MAX_AGE applies only
        // when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }
    
    public static String getActionPrefix() {
    	return "com.mivorio.dev662530.app834156.Audio369873.PlaylistManager.";
    }
    
    /**
	 * Reads the last persisted status.
	 * @return the status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
    	SharedPreferences simplePrefs = context.getSharedPreferences(SHAREDPREF, Context.MODE_PRIVATE);
    	if (simplePrefs != null) {
    		if (simplePrefs.contains(PREFKEY_STATUS)) {
    			// valueOf throws IllegalArgumentException if the stored text no longer names a
    			// PlaylistStatus constant, for example after a constant is renamed.
    			ret = PlaylistStatus.valueOf(simplePrefs.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name())); 
    		}
    	}
        return ret;
    }
    
	/**
	 * Returns true if a load or expand operation is in action
	 * @param context Current context
	 * @return true if an operation is in action or false if not
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// This reads the persisted value, not the status field, so it works without a service
		// instance.
		PlaylistStatus status = Audio369873_PlaylistManager.readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Returns true if a save or expand operation is in action
	 * @param context Current context
	 * @return true if an operation is in action or false if not
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio369873_PlaylistManager.readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Returns true if an expand operation is in action
	 * @param context Current context
	 * @return true if an operation is in action or false if not
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio369873_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
     * Creates the service.
     */
    public Audio369873_PlaylistManager() {
        super("Audio369873_PlaylistManager");
    }
	
	/**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
	 * Returns the value of currentPlaylist
	 * @return the current Playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Sets the playlist that will be the basis for other operations like expanding or saving.
	 * @param playlist the playlist to set
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Loads a playlist. 
	 * @param filename Name of the file from which to load the playlist.
	 * @param maxage Maximum age (milliseconds) for considering the current playlist fresh; 0 or less means no limit.
	 * @return The loaded playlist or null if it was not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxage) {
        Playlist ret = null;
        // Stored in the field so a cancel from onStartCommand or onDestroy can reach a load that
        // is running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
	        try {
	        	// The time is taken before loading, so a slow load does not count toward the
	        	// playlist's age.
	        	long now = System.currentTimeMillis();
	        	loader.load(this, filename);
	        	
	        	// Did the load get interrupted? If so, stop here
	        	if ((loader.isCancelled()) || (loader.hasFailed())) {
	        		// No status is set here. After an abort without a cancel, the status stays
	        		// LOADING, and the NOT_LOADED broadcast reports that value.
	        		return ret;
	        	}
	        	
	        	// Check whether the loaded playlist is recent enough.
        		long playlistage = now - loader.timestamp;
	        	if ((maxage <= 0) || ((playlistage >= 0) && (playlistage <= maxage))) {
	        		ret = loader.getPlaylist(this);
	        		setStatus(PlaylistStatus.FRESH);
	        		// AudioService is told before onHandleIntent broadcasts the result.
	        		AudioService.onPlaylistLoaded(ret);
	        	} else {
	        		setStatus(PlaylistStatus.STALE);
	        	}
	        } catch(FileNotFoundException fnfe) {
	        	ret = null;
		        setStatus(PlaylistStatus.NOT_FOUND);
	        } catch(IOException ioe) {
	        	ioe.printStackTrace();
	        	ret = null;
		        setStatus(PlaylistStatus.ERROR_LOADING);
	        } 
        }
        return ret;
    }
	
	/**
	 * Saves a song playlist.
	 * @param playlist The playlist to write.
	 * @param filename The name of the file where the playlist will be written.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and the
		// error broadcast.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
	        setStatus(PlaylistStatus.SAVING);
	        loader = new Playlist.PlaylistLoader(playlist);
	        if (loader != null) {
		        try {
		            loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					// Broadcast a message
			    	Intent intent = new Intent();
			    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
				    // Add other data
			    	intent.addCategory(Intent.CATEGORY_DEFAULT);
			    	intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					// Only a completed save reaches this return, which skips the error reporting
					// below.
					return;
		        } catch (IOException e1) {
		            e1.printStackTrace();
		        }
	        }
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
	}
	
	/**
	 * Records the status and persists it in the shared preferences.
	 */
	 private void setStatus(PlaylistStatus status) {
		 // The field is set first because broadcastError reads it. commit writes synchronously, so
		 // readStatus sees the value once this returns.
		 this.status = status;
        SharedPreferences simplePrefs = getSharedPreferences(SHAREDPREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = null;
        if (simplePrefs != null) {
            prefsEditor = simplePrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREFKEY_STATUS, status.name());
                prefsEditor.commit();
            }
        } 
    }
	 
	 /**
	  * Broadcasts an error together with the current status.
	  */
	 private void broadcastError(String filename, String playlistId) {
     	Intent broadcast = new Intent();
    	broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
	    // Add other data
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	// The status comes from the field, so callers must call setStatus before this.
    	broadcast.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
    	if (playlistId != null) broadcast.putExtra(EXTRA_PLID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	 }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
    	// If there is anything going on, stop it cold
    	if ((status != PlaylistStatus.SAVING) && (loader != null)) {
    		// A save in progress is not cancelled on destroy. A load or pending load is stopped by
    		// setting loadMode directly.
    		if ((loader.isRunning()) || (loader.isPending())) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
    	if ((expander != null) && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
	        final String action = intent.getAction();
	        
	        // Dispatch the actions
	        if (ACTION_LOAD.equals(action)) {
	        	// LOADING is persisted before the filename is checked, so isLoadingOrExpanding is
	        	// true for the whole request.
	        	setStatus(PlaylistStatus.LOADING);
	        	// The intent knows which file to load
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	long maxage = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
	        	if ((filename != null) && (!"".equals(filename))) {
	        		Playlist pl = loadPlaylist(filename, maxage);
	        		// Any cancel signal, whether from the flag, the loader or the expander,
	        		// reports CANCELLED_LOADING even when pl was loaded.
	        		if ((cancelled) || ((loader != null) && (loader.isCancelled())) 
	        				||  ((expander != null) && (expander.isCancelled()))){
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(filename, null);
	        		} else {
	        			if (pl != null) {
	        				// Broadcast a message
	    			    	Intent broadcast = new Intent();
	    			    	broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
	    				    // Add other data
	    			    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    			    	// currentPlaylist is replaced before the broadcast, so receivers
	    			    	// calling getCurrentPlaylist get the new playlist.
	    			    	currentPlaylist = pl;
	    			    	broadcast.putExtra(EXTRA_FILENAME, filename);
	    			    	broadcast.putExtra(EXTRA_PLID, pl.id);
	    					broadcastManager.sendBroadcast(broadcast);
	        			} else {
		    				// Broadcast a message
					    	Intent broadcast = new Intent();
					    	broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						    // Add other data
					    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					    	// The status may be STALE, NOT_FOUND, ERROR_LOADING or LOADING;
					    	// receivers tell them apart by this extra.
					    	broadcast.putExtra(EXTRA_STATUS, status.name());
					    	broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
	        			}
	        		}
	        	} else {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		        	broadcastError(filename, null);
	        	}
	        } else if (ACTION_EXPAND.equals(action)) {
	        	// Determine the playlist to expand
	        	setStatus(PlaylistStatus.EXPANDING);
		        // A snapshot of the static field, so a concurrent setCurrentPlaylist does not
		        // change which playlist is expanded.
		        final Playlist playlist = currentPlaylist;
		        String expandedPlaylistId =  ((playlist != null) ? playlist.id : null);
	        	if (playlist != null) {
	        		// Get all needed info from the intent
		        	int resFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        	int resTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        	int resDescriptions = intent.getIntExtra(EXTRA_DESCRS_RES_ID, 0);
		        	int resTypes = intent.getIntExtra(EXTRA_TYPES_RES_ID, 0);
		        	String filename = intent.getStringExtra(EXTRA_FILENAME);
		        	// A null filename still passes the empty-string test, and savePlaylist then
		        	// reports ERROR_SAVING.
		        	boolean saveExpanded = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER, false);
		        	
		        	// Process the request
	        		Playlist newPlaylist = null;
	        		if (cancelled) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, playlist.id);
	        		} else if (playlist != null) {
	        			// Get the audio resources that will be used for expansion
					    Resources res = getResources();
					    if (res != null) {
					    	// Stored in the field so onStartCommand or onDestroy can cancel the
					    	// expansion.
					    	expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					        if (expander != null) {
						    	String[] files = res.getStringArray(resFiles);
						    	String[] titles = res.getStringArray(resTitles);
						    	String[] description = res.getStringArray(resDescriptions);
						    	String[] types = res.getStringArray(resTypes);
						        // The constructor takes only id and title, so the remaining
						        // metadata is copied from the source playlist.
						        expander.description = playlist.description;
						    	expander.imageUrl = playlist.imageUrl;
						    	expander.author = playlist.author;
						    	expander.path = playlist.folder;
		        				newPlaylist = expander.expand(files, titles, description, types).build();
					        }
					     }
	        		}
	        		
        			// Cancellation is checked again after expanding and reports the source
        			// playlist's id.
        			if ((expander != null) && (expander.isCancelled())) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);	
	        			broadcastError(null, expandedPlaylistId);
        			} else if (newPlaylist != null) {
        				setStatus(PlaylistStatus.EXPANDED);
        				// AudioService receives newPlaylist, which also becomes currentPlaylist.
        				AudioService.onPlaylistExpanded(newPlaylist);
	        			// Broadcast a message
				    	if (newPlaylist != null) {
					    	Intent broadcast = new Intent();
					    	broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						    // Add other data
					    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					    	currentPlaylist = newPlaylist;
					    	
					    	broadcast.putExtra(EXTRA_PLID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
				    	} 
				    	// The save runs after the EXPANDED broadcast and moves the status on to
				    	// SAVING, then SAVED or ERROR_SAVING.
				    	if (saveExpanded) {
				    		savePlaylist(newPlaylist, filename);
				    	}
        			} else {
        				setStatus(PlaylistStatus.ERROR_EXPANDING);
    	        		broadcastError(null, expandedPlaylistId);
        			}
	        	} else {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, expandedPlaylistId);
	        	}
	        } else if (ACTION_SAVE.equals(action)) {
	        	// Determine the playlist to save
	        	setStatus(PlaylistStatus.SAVING);
		        final Playlist playlist = currentPlaylist;
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	savePlaylist(playlist, filename);
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// Do nothing (special case). This is handled in onStartCommand().
	        }
    	}
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so the flags reach an operation already running on the
        // worker. The intent still goes to super and is queued, where onHandleIntent ignores it.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
        	cancelled = true;
        	if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	if (expander != null) expander.cancel();
        	// stopSelf without an id stops the service even if other intents are still queued.
        	stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
