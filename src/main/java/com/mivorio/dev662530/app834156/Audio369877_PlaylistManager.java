/*
 * Runs playlist load, expand and save requests one at a time on a background worker, chosen by the
 * action string on each incoming intent, and reports each outcome through local broadcasts whose
 * extras carry the file name, playlist id or status. Each step records its status in a volatile
 * field and in private shared preferences, so the static helpers can check progress from any
 * context without holding the service. A successful load or expand replaces the static current
 * playlist, and later expand and save requests work on that playlist, so a load must come first.
 * Cancel requests act at once on the calling thread by flagging the service and the active loader
 * or expander.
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

// Loading, expanding and saving playlists runs on the IntentService worker thread
public class Audio369877_PlaylistManager extends IntentService {

	/**
	 * Request actions handled by onHandleIntent; CANCEL is also caught earlier in onStartCommand.
	 */
	static final String ACTION_LOAD = "com.mivorio.dev662530.app834156.Audio369877.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev662530.app834156.Audio369877.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev662530.app834156.Audio369877.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev662530.app834156.Audio369877.PlaylistManager.action.CANCEL";

	/**
	 * Result actions are sent only through the local broadcast manager, so only receivers
	 * registered with it in this process get them.
	 */
	static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev662530.app834156.Audio369877.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev662530.app834156.Audio369877.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev662530.app834156.Audio369877.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev662530.app834156.Audio369877.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_BROADCAST_PLAYLIST_MANAGER_ERROR = "com.mivorio.dev662530.app834156.Audio369877.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev662530.app834156.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.mivorio.dev662530.app834156.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev662530.app834156.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev662530.app834156.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev662530.app834156.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev662530.app834156.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev662530.app834156.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev662530.app834156.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String PREFS_NAME = "com.mivorio.dev662530.app834156.Audio369877.PlaylistManager";
	static final String PREF_STATUS = "STATUS";

	/**
	 * Freshness limit used when a load intent has no max-age extra: 86400000 ms is 24 hours.
	 */
	static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Set from onStartCommand on the main thread and read by the worker thread, hence volatile; it
	 * is never reset, so it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Mirror of the last status written by setStatus; broadcasts read it for their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The active loader and expander are kept in fields so that a cancel or onDestroy on another
	 * thread can reach the work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so it outlives one service instance and getCurrentPlaylist can read it without the
	 * service; it is replaced on each successful load or expand.
	 */
	private static Playlist currentPlaylist;

	public Audio369877_PlaylistManager() {
		super("Audio369877_PlaylistManager");
	}
	
	/**
	 * Builds an explicit start intent that asks this service to load the given file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD
				, null, context, Audio369877_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 => never treat the playlist as stale
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
    /**
     * Returns the playlist only when it loaded, was not cancelled and is fresh enough; otherwise
     * returns null, with the status showing why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING left
     * as the caller set it when the loader failed or was cancelled.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds)
    {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
        
		if (loader != null) {
			PlaylistStatus desiredStatus;
			try {
				// Taken before the load, so the age is measured from when the request started.
				long currentMillis = System.currentTimeMillis();
                loader.load(this, fileName);
				if (!loader.hasFailed() && !loader.isCancelled()) {
					long ageMilliseconds = currentMillis - loader.timestamp;
                    // Fresh when no limit is set or the age falls within 0..max. Example: with max
                    // 86400000 and a file saved 3600000 ms ago, the age is 3600000 and is
                    // accepted; a timestamp ahead of the clock gives a negative age and ends
                    // STALE.
                    if ((maxAgeMilliseconds <= 0) || ((ageMilliseconds >= 0) && (ageMilliseconds <= maxAgeMilliseconds))) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        // The audio service is told before the caller broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				desiredStatus = PlaylistStatus.NOT_FOUND;
				setStatus(desiredStatus);
			} catch (IOException e) {
				e.printStackTrace();
				desiredStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(desiredStatus);
			}
		}
		return result;
    }

	/**
	 * Reads the persisted status, or UNKNOWN when none has been stored yet; reading from
	 * preferences lets code outside the service see the worker's progress.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != sharedPreferences) {
			if (sharedPreferences.contains(PREF_STATUS)) {
				String status = sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(status);
			}
		}
		return result;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev662530.app834156.Audio369877.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = getStatus(context);
		result = (status == PlaylistStatus.EXPANDING);
		return result;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = getStatus(context);
		result = (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
		return result;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = getStatus(context);
		result = (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Sends the ERROR broadcast with the current status name, so receivers tell kinds of failure
	 * apart by STATUS; the file name and id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_MANAGER_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
		
	}
	/**
	 * Writes the playlist to fileName through a loader that wraps it, then broadcasts SAVED with
	 * the file name; a null playlist or a null or empty name fails at once with ERROR_SAVING and
	 * an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
        // Check fileNames...
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        
		setStatus(PlaylistStatus.SAVING);
		// Stored in the shared field, where onDestroy sees it but skips cancelling it while the
		// status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(intent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			} 
		}
	}

	/**
	 * Updates the field and commits to preferences synchronously, so a getStatus call made right
	 * after returns the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != sharedPreferences) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must exist before any intent is handled, since every result goes out through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the main thread before the intent is queued, which lets a cancel reach work already
	 * running on the worker; the cancel intent is still passed to super and later reaches
	 * onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A loader used for saving is left alone so the save can finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A load intent without this extra falls back to the 24-hour default.
				final long maxAgeUem = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if ((fileName != null) && !"".equals(fileName)) {
                	Playlist newPlaylist = loadPlaylist(fileName, maxAgeUem);
                	// A cancel, a cancelled loader or a cancelled expander all end as
                	// CANCELLED_LOADING, not NOT_LOADED.
                	if (!cancelled && ((loader == null) || !loader.isCancelled())
                		&& ((expander == null) || !expander.isCancelled())) {
	                    // A null result without a cancel means stale, missing or unreadable;
	                    // NOT_LOADED carries the status so receivers can tell which.
	                    if (newPlaylist != null) {
	                        if (newPlaylist != null) {
	        					Intent newIntent = new Intent();
	        					newIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
	        					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    						// Set before the broadcast so receivers that call
	    						// getCurrentPlaylist see the new playlist.
	    						currentPlaylist = newPlaylist;					
	                            newIntent.putExtra(EXTRA_FILENAME, fileName);
	                            newIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
	        					broadcastManager.sendBroadcast(newIntent);
	                        }
	                    }
	                    else {
	    					Intent newIntent = new Intent();
	    					newIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
	    					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    					newIntent.putExtra(EXTRA_STATUS, status.name());
	    					newIntent.putExtra(EXTRA_FILENAME, fileName);
	    					broadcastManager.sendBroadcast(newIntent);
	                    	
	                    }
                	}
                	else {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(fileName, null);
                	}
                }
                else {
                	// A missing or empty file name never reaches the loader.
                	setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(fileName, null);
    			}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistExpanded = null;
                // Read once into a local so the whole run works on one playlist even if
                // setCurrentPlaylist swaps the static field meanwhile.
                Playlist playlist = currentPlaylist;
                // Nothing to expand unless a playlist has been loaded
                if (playlist != null) {
                    String currentId = playlist.id;
	                // Resource ids of four parallel string arrays: files, titles, descriptions and
	                // track types.
	                final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int descId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int typeId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name turns saving off; a null name keeps the extra's value and
                    // is then refused by savePlaylist with ERROR_SAVING.
                    final boolean saveAfterExpanding = ("".equals(fileName))
                        ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Check if cancelled before we started
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlist.id);
					} // Otherwise go ahead and process...
                    else if (playlist != null) {
	                    final Resources resources = getResources();
	                    if (resources != null) {
		                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
	                        if (expander != null) {
	                            String[] files = resources.getStringArray(filesId);
	                            String[] titles = resources.getStringArray(titlesId);
	                            String[] descs = resources.getStringArray(descId);
	                            String[] types = resources.getStringArray(typeId);
	                            
	                            // Copies the source playlist's metadata onto the expander so the
	                            // built playlist keeps its author, folder, description and image.
	                            expander.author = playlist.author;
	                            expander.path = playlist.folder;
	                            expander.description = playlist.description;
	                            expander.imageUrl = playlist.imageUrl;
	                            playlistExpanded = expander.expand(files, titles, descs, types).build(); 
	                        }
	                    }
                    }
					// Cancellation is checked first, so a run cancelled mid-expansion reports
					// CANCELLED_EXPANDING even if a result was built.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlist.id);
					}
					else if (null != playlistExpanded) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlistExpanded);
    					if (playlistExpanded != null) {
    						Intent newIntent = new Intent();
    						newIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
    						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
    						// Replaced before broadcasting so receivers read the expanded
    						// playlist.
    						currentPlaylist = playlistExpanded;					
                            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
    						broadcastManager.sendBroadcast(newIntent);
    					}
                        // Saving runs only after the EXPANDED broadcast, so receivers see EXPANDED
                        // before SAVED or a saving error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlistExpanded, fileName);
                        }
                    }
	                else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, currentId);
                    }
                }
				else {
					// No playlist is loaded, so the ERROR broadcast carries neither a file name
					// nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError((String)null, (String)null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; with none loaded, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
            // Cancelling is handled in onStartCommand()
			else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}
}
