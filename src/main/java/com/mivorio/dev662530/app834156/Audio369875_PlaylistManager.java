/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, taking one
 * queued intent at a time and reporting each outcome through a local broadcast. Every status
 * change goes to both a volatile field and SharedPreferences, so the static getStatus and is*
 * queries can read it from any Context without a service instance. The static currentPlaylist
 * links the actions: a successful LOAD or EXPAND sets it, and EXPAND and SAVE read it. A playlist
 * must therefore be loaded, or set through setCurrentPlaylist, before those two actions run.
 * CANCEL is acted on in onStartCommand on the main thread, before it is queued: it flags the
 * loader and expander and stops the service.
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

public class Audio369875_PlaylistManager extends IntentService {
	/**
	 * Both the request actions and the result broadcasts use this prefix, and getPrefix returns it
	 * to other code.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev662530.app834156.Audio369875.PlaylistManager.";
	private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL_LOADING_OR_EXPANDING = ACTION_PREFIX + "action.CANCEL";
	
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Equals 86,400,000 ms. It applies only when a LOAD intent has no EXTRA_MAX_AGE_MILLISECS;
	 * createLoadIntent always sends 0 instead.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS	= 24 * 60 * 60 * 1000;  // 1 day 
	
    private static final String EXTRA_PREFIX = "com.mivorio.dev662530.app834156.PlaylistManager.";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	private static final String PREFERENCES_NAME = "com.mivorio.dev662530.app834156.Audio369875.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives each service instance for as long as the process lives; an
	 * IntentService instance may be destroyed once its queue empties.
	 */
	private static Playlist currentPlaylist;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread. Nothing here
	 * resets it, so it stays set until a new instance is created.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Volatile because these are created on the worker thread but cancelled from onStartCommand
	 * and onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	public Audio369875_PlaylistManager() {
		super("Audio369875_PlaylistManager");
	}

    /**
     * Creates an intent that starts this service to perform action LOAD. If
     * the service is already performing a task this action will be queued.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio369875_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a saved file of any age
        // is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }
    
	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader reports
	 * cancelled or failed; in those last two cases the status stays LOADING, as the caller set it.
	 * Example: with maxAgeMillis 86,400,000 and a file timestamp two days old, ageMillis is
	 * 172,800,000, which exceeds the limit, so the status becomes STALE and null is returned. A
	 * timestamp in the future gives a negative age and is also treated as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			FileNotFoundException notFound = null;
			boolean failed = false;
			try {
				// Taken before the load, so the time spent reading the file is not counted in the
				// age.
				long now = System.currentTimeMillis();

				loader.load(this,  filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillis = now - loader.timestamp;
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {			
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told before onHandleIntent sets currentPlaylist and
						// broadcasts LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				notFound = e;
			}
			catch (IOException e) {
				e.printStackTrace();
				failed = true;
			}

			if (notFound != null) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			else if (failed) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the persisted status and returns UNKNOWN if none was ever written.
	 * PlaylistStatus.valueOf throws IllegalArgumentException if the stored string is not an enum
	 * name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getPrefix() {
		return (ACTION_PREFIX);
	}
	
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast, which
     * carries the filename only when it is non-null. Otherwise the playlist is wrapped in a loader
     * and written to the file, and SAVED is broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
    	} else {
    		setStatus(PlaylistStatus.SAVING);
    		// Storing it in the loader field puts the save under onDestroy's check; while the
    		// status is SAVING, onDestroy leaves it running.
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader != null) {
    			try {
    				loader.save(this, filename);
    				
    				setStatus(PlaylistStatus.SAVED);
    				Intent broadcast = new Intent();
    				broadcast.setAction(ACTION_PLAYLIST_SAVED);
    				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    			broadcast.putExtra(EXTRA_FILENAME, filename);
    				broadcastManager.sendBroadcast(broadcast);    				
    			}
    			catch (IOException e) {
    				e.printStackTrace();
        			setStatus(PlaylistStatus.ERROR_SAVING);
        			broadcastError(filename, null);
    			}    			
    		}    		
    	}
    }
    
	/**
	 * The field is set before the write, so broadcastError sees the new status. commit() writes
	 * synchronously, so a getStatus call made right afterwards reads the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The current status name is included so receivers can tell the failure kinds apart, for
	 * example NOT_FOUND and CANCELLED_LOADING.
	 */
	private void broadcastError(String filename, String id) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(broadcast);		
	}
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * These read the persisted status, not the instance field, so callers need only a
	 * ContextWrapper.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// This must be set before any onHandleIntent runs, because every result path sends through
		// it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader is cancelled only when the service is not saving, so a save in progress can
		// finish; an expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}			
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the IntentService worker thread, one intent at a time, in the order the intents
		// arrived.
		if (intent != null)	{
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel takes precedence over any result. The check also looks at the
					// expander left from an earlier EXPAND on this instance.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);							
					} else if (playlist == null) {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
		    			broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					} else {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast, so a receiver that
							// calls getCurrentPlaylist sees the new playlist.
							setCurrentPlaylist(playlist);
			    			broadcast.putExtra(EXTRA_FILENAME, filename);
			    			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist expandedPlaylist = null;
				// If there is no current playlist, the else branch at the end reports
				// ERROR_EXPANDING with neither a filename nor an id.
				Playlist originalPlaylist = getCurrentPlaylist();
				if (originalPlaylist != null) {
					String id = originalPlaylist.id;
					// A missing resource id reads as 0, and Resources.getStringArray throws
					// Resources.NotFoundException for 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename forces saving off. A null filename passes through, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
					} else if (originalPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = originalPlaylist.description;
								expander.path = originalPlaylist.folder;
								expander.author = originalPlaylist.author;
								expander.imageUrl = originalPlaylist.imageUrl;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// The cancel flag is checked after the expansion, so a cancel that arrives
					// during expand() is reported as CANCELLED_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);						
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(expandedPlaylist);							
						
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						
						// Saves the expanded playlist, not the original. The status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING, with a second
						// broadcast.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING for bad input.
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL_LOADING_OR_EXPANDING.equals(action)) {
				// Already handled in onStartCommand() 
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL_LOADING_OR_EXPANDING.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
