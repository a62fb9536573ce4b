/*
 * Runs playlist work on a background worker thread, one queued intent at a time, and reports each
 * outcome through local broadcasts. A load reads a file through a PlaylistLoader and rejects it as
 * stale when it is older than a maximum age. An expand builds a new playlist from four
 * string-array resources plus the current playlist's metadata, and a save writes the current
 * playlist to a file. The loaded or expanded playlist sits in a static field shared with other
 * code, and each status change is persisted in SharedPreferences so that static checks can read it
 * from any context. Cancel intents are acted on in onStartCommand, on the main thread, by setting
 * flags that the worker thread checks.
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

public class Audio369896_PlaylistManager extends IntentService {
	/**
	 * Preference file holding the single "STATUS" key, which setStatus writes and getStatus reads.
	 */
	private final static String PREFERENCES_NAME = "com.mivorio.dev662530.app834156.Audio369896.PlaylistManager";
	// Extras use a shorter prefix than actions and broadcasts
	private final static String EXTRA_PREFIX = "com.mivorio.dev662530.app834156.PlaylistManager.";

	/**
	 * getPrefix() is static, so it can be called here while the class is being initialised.
	 */
	private final static String ACTION_LOAD = getPrefix() + "action.LOAD";
	private final static String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private final static String ACTION_SAVE = getPrefix() + "action.SAVE";
	private final static String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	public final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";	
	public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";	
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";	

	public final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	public final static String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";	
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";	

	public final static String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";	

	public final static String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";	

	public final static String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";	

	/**
	 * Static, so it outlives any one service instance and is shared with callers of
	 * getCurrentPlaylist. It is replaced only after a successful load or expand, and the expand
	 * and save actions read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent uses
	 * them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Once set to true it stays true for this instance, so later load and expand intents handled
	 * by the same instance report cancellation.
	 */
	private volatile boolean cancelled = false;

	/**
	 * In-memory copy of the persisted status. Error and not-loaded broadcasts send its name, and
	 * onDestroy reads it to leave a save running.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;
	 
	public Audio369896_PlaylistManager() {
		super(Audio369896_PlaylistManager.class.getSimpleName());
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio369896_PlaylistManager.ACTION_LOAD, null, context,
				Audio369896_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Without this extra, onHandleIntent would fall back to its 24-hour default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
		return intent;
	}
	
	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and it passes the age
	 * check; otherwise it returns null. When the loader fails or is cancelled without throwing,
	 * the status stays as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The time is taken before load, so the age is measured from when the load
				// started.
				long timeNow = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					long age = timeNow - this.loader.timestamp;
					// Example: with a 24-hour limit of 86400000 and a timestamp 90000000 ms before
					// the load began, age exceeds the limit, so the result is STALE and null. A
					// timestamp later than timeNow gives a negative age, which is also stale.
					if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}	

	/**
	 * Static, so callers without a service instance can query progress. Enum.valueOf throws if the
	 * stored text is not a constant name; the shown code only ever stores status.name().
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;		
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {

			status = PlaylistStatus.valueOf(
					sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}	

		return status;
	}
	
	public static String getPrefix() {
		return "com.mivorio.dev662530.app834156.Audio369896.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio369896_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the write and goes straight to
	 * ERROR_SAVING with an error broadcast. Any IOException from the write also leaves result
	 * false.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean result = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader is built around the given playlist so that save writes that playlist.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
        			result = true;
				} catch (IOException e) {
					e.printStackTrace();
				}        	
			}
		}

		if (result) {
			setStatus(PlaylistStatus.SAVED);
	        Intent broadcastIntent = new Intent();
	        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	        this.broadcastManager.sendBroadcast(broadcastIntent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}

	/**
	 * commit() writes synchronously, so a getStatus call straight after this sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;		
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());				
				editor.commit();
			}
		}
	}

	/**
	 * The status name tells receivers which stage failed. The filename and id extras are added
	 * only when non-null.
	 */
	private void broadcastError(String filename, String playlist_id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);    		
	}

	static Playlist getCurrentPlaylist() {
		return Audio369896_PlaylistManager.currentPlaylist;
	}	

	/**
	 * These helpers read the persisted status, not the instance field, so they work without a
	 * running service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent, so the broadcast manager is set before any
		// broadcast is sent.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so the write is not cut short. Otherwise a
		// running or pending loader is marked cancelled through its state field.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				if (this.loader.isRunning() || this.loader.isPending()) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (this.expander != null) {
			if (this.expander.isRunning() || this.expander.isPending()) {
				this.expander.cancel();
			}
		}	
         
		super.onDestroy();
	}	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, playlists older than 24 hours are treated as stale.
				long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // 24 hrs
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {					                		
					Playlist playlist = loadPlaylist(filename, max_age_millisecs);
					// Cancellation is checked before the result. An expander still cancelled from
					// an earlier expand in this instance also makes the load count as cancelled.
					if (this.cancelled
							|| (this.loader != null && this.loader.isCancelled())
							|| (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Broadcast result of loading
					        Intent broadcastIntent = new Intent();
					        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        	// Set before the broadcast is sent, so receivers calling
				        	// getCurrentPlaylist get the new playlist.
				        	Audio369896_PlaylistManager.currentPlaylist = playlist;
					        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					        this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Broadcast result of loading
				        Intent broadcastIntent = new Intent();
				        // The playlist is null here, and EXTRA_STATUS says why: STALE, NOT_FOUND,
				        // ERROR_LOADING, or LOADING when the loader failed without throwing.
				        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
				        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					    this.broadcastManager.sendBroadcast(broadcastIntent);    		
					}
				}				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist already loaded or set through setCurrentPlaylist.
				Playlist playlist = Audio369896_PlaylistManager.currentPlaylist;				
				if (playlist != null) {
			        String playlist_id = playlist.id;
					// Callers must supply all four resource ids. A missing extra gives 0, which is
					// not a valid resource, and getStringArray throws for it.
					int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0); 
					String filename = intent.getStringExtra(EXTRA_FILENAME);			
					// A null filename passes the empty-string test. If the flag is true,
					// savePlaylist then rejects it and the status ends as ERROR_SAVING.
					boolean save_after_expanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources resources = this.getResources();
						if (resources != null) {				
							// The expander takes the id and name from the current playlist, and
							// the lines below copy the remaining metadata so the expanded playlist
							// keeps it.
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (this.expander != null) { 
						    	String[] arrayOfUrls = resources.getStringArray(files_res_id);
						    	String[] arrayOfTitles = resources.getStringArray(titles_res_id);
						    	String[] arrayOfDescriptions = resources.getStringArray(descriptions_res_id);
						    	String[] arrayOfTrackTypes = resources.getStringArray(track_types_res_id);	
						    	this.expander.description = playlist.description;
						    	this.expander.imageUrl = playlist.imageUrl;
						    	this.expander.author = playlist.author;
						    	this.expander.path = playlist.folder;
					        	expandedPlaylist = this.expander
					        			.expand(arrayOfUrls, arrayOfTitles, arrayOfDescriptions, arrayOfTrackTypes)
					        			.build();
							}
						}					     
					}
					// Checked after expand() returns, because a cancel from onStartCommand can
					// arrive while expansion is running.
					if ((this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service is given the expanded playlist
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							// Broadcast result of expanding
					        Intent broadcastIntent = new Intent();
					        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers and the save below work
							// with the expanded playlist.
							Audio369896_PlaylistManager.currentPlaylist = expandedPlaylist;
					        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					        this.broadcastManager.sendBroadcast(broadcastIntent);
						}							
						if (save_after_expanding) {
					    	// savePlaylist sends its own saved or error broadcast after the
					    	// expanded one.
					    	savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}					        				
				} else {
					// There is no current playlist to expand, so neither a filename nor an id is
					// known.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);  					
				// Saves whatever the last load, expand or setCurrentPlaylist left in the static
				// field.
				Playlist playlist = Audio369896_PlaylistManager.currentPlaylist;   
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// stopSelf lets onDestroy cancel any loader or expander still running or pending.
				stopSelf();
			}
		}			
		return super.onStartCommand(intent, flags, startId);
	}
}
