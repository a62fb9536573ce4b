/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * field and in SharedPreferences, so the static is* helpers can check progress from other
 * components without a service instance. The loaded or expanded playlist is kept in a static field
 * that EXPAND and SAVE then work on, so a LOAD or setCurrentPlaylist must come first. CANCEL is
 * caught in onStartCommand on the main thread, where it flags the loader or expander that the
 * worker thread is using.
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

public class Audio369876_PlaylistManager extends IntentService
{
	/**
	 * Static so it outlives a single service instance; EXPAND and SAVE read it, and a successful
	 * LOAD or EXPAND replaces it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy read these fields on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set only by a CANCEL intent; LOAD and EXPAND check it to report a cancelled outcome instead
	 * of a result.
	 */
	private volatile boolean cancelled;
	
	public Audio369876_PlaylistManager()
	{
		super("Audio369876_PlaylistManager");
	}
	
	static Intent buildLoadIntent(Context context, String fileName)
	{
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio369876_PlaylistManager.class);
        
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A zero age turns off the staleness check in loadPlaylist, so a saved playlist is
        // accepted however old its timestamp is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns a Playlist on success and null when the load is cancelled, fails, is too old or
	 * throws; only the stale, success and exception paths set a status here, so the caller decides
	 * how to report the rest.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAgeMs)
	{
		Playlist thePlaylist = null;
		
		PlaylistStatus failureStatus = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before loading so the age is measured from when the request began, not
				// from when the file finished reading.
				long requestTime = System.currentTimeMillis();

				loader.load(this, filename);
			
				if (loader.isCancelled() || loader.hasFailed())
				{
					// the load was cancelled -- ignore it
					return null;
				}
				
				// Check to see if playlist is too old
				long ageMillis = requestTime - loader.timestamp;
				// Example: with the one-day default of 86,400,000 ms and a timestamp 90,000,000 ms
				// before requestTime, the age exceeds the limit and the playlist is rejected as
				// STALE.
				if (maxPlaylistAgeMs > 0L)
				{
					// If requesttime < load time, something is wrong, so fail either way
					if (ageMillis < 0L || ageMillis > maxPlaylistAgeMs)
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}

				
				// Convert to Playlist object
				thePlaylist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(thePlaylist);
			}
			catch (FileNotFoundException ex)
			{
				// The FileNotFoundException catch must stay above the IOException one; as a
				// subclass it would otherwise be unreachable and the code would not compile.
				failureStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				failureStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			if (failureStatus != null)
			{
				setStatus(failureStatus);
			}
		}
		
		return thePlaylist;
	}

	/**
	 * Reads the status last stored by setStatus, or UNKNOWN when none is stored; valueOf reverses
	 * the name() that setStatus writes and throws IllegalArgumentException for a name that is not
	 * a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			if (preferences.contains("STATUS"))
			{
				String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		
		return status;
	}
	
	static final String PREFS_NAME = "com.mivorio.dev662530.app834156.Audio369876.PlaylistManager";
	static final String EXTRA_PREFIX = "com.mivorio.dev662530.app834156.PlaylistManager.extra.";
	static final String ACTION_PREFIX = "com.mivorio.dev662530.app834156.Audio369876.PlaylistManager.";
	/**
	 * Actions this service handles; they all share ACTION_PREFIX, which getActionPrefix exposes.
	 */
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * Actions of the local broadcasts sent back to receivers; each is sent with CATEGORY_DEFAULT.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	/**
	 * Lets other code seed the playlist that a later EXPAND or SAVE will work on.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Any path that does not reach a successful save, whether a null playlist, a null or empty
	 * filename or an IOException, ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// Replaces the shared loader field, so onDestroy sees this saving loader and, while
			// the status is SAVING, leaves it running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					Intent playlistSavedIntent = new Intent();
					playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(playlistSavedIntent);

					saved = true;
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}
		}
		
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Updates the field and writes the name synchronously with commit, so a static status helper
	 * called right after sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		SharedPreferences preferences = 
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor prefEditor = preferences.edit();
			if (prefEditor != null)
			{
				prefEditor.putString("STATUS", status.name());
				prefEditor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status, so callers must set the failure status before calling this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent brdcstIntent = new Intent();
		brdcstIntent.setAction(BROADCAST_ERROR);
		brdcstIntent.addCategory(Intent.CATEGORY_DEFAULT);
		brdcstIntent.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null)
		{
			brdcstIntent.putExtra(EXTRA_FILENAME, filename);
		}
	    if (playlistId != null)
		{
			brdcstIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(brdcstIntent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Every broadcast in this class goes through this manager, and onHandleIntent only runs
		// after onCreate has set it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Don't cancel the loader if we're actually saving to disk
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isRunning() || loader.isPending())
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// Unlike the loader, a running or pending expander is cancelled whatever the status.
		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent workIntent)
	{
		// Runs on the IntentService worker thread, one intent at a time, so a new request waits
		// until the previous one returns.
		if (workIntent != null)
		{
			final String action = workIntent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				boolean selectLoaded = true;
				// When the extra is absent the limit is one day: 24 × 60 × 60 × 1000 = 86,400,000
				// ms.
				long maxPlaylistAgeMs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

				if (filename == null || "".equals(filename))
				{
					// If we can't load at the start, fail it
					selectLoaded = false;
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					// Cancellation is checked before the null result because a cancelled load also
					// returns null and must be reported as CANCELLED_LOADING rather than as not
					// loaded.
					Playlist newPlaylist = loadPlaylist(filename, maxPlaylistAgeMs);
					// Check to see if we were cancelled somehow
					if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled()))
					{
						// Load was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						selectLoaded = false;
						broadcastError(filename, null);
					}
					else if (newPlaylist != null)
					{
						if (newPlaylist != null)
						{
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast is sent so receivers that call
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = newPlaylist;
							playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(playlistLoadedIntent);
						}
						// Returning here skips the NOT_LOADED broadcast below, which is meant only
						// for loads that returned null without being cancelled.
						return;
					}
					
					if (selectLoaded)
					{
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// status holds the reason loadPlaylist set, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(playlistNotLoadedIntent);
						
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null)
				{
					// Kept so error broadcasts name the playlist that was being expanded, even
					// after currentPlaylist is replaced.
					String copiedPlaylistId = playlistToExpand.id;
					
					Playlist expandedPlaylist = null;
					
					// A missing extra gives 0, which is not a valid resource id, so callers must
					// supply all four array ids.
					int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String savedPlaylistFilename = workIntent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a filename; a null filename still passes this
					// test and is then rejected by savePlaylist with ERROR_SAVING.
					boolean doSave = !"".equals(savedPlaylistFilename) &&
							workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					}
					else if (playlistToExpand != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, 
									playlistToExpand.name);
							if (expander != null)
							{
								final String[] filePaths = resources.getStringArray(filesResId);					
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// Copy metadata from original
								expander.path = playlistToExpand.folder;
								expander.author = playlistToExpand.author;
								expander.description = playlistToExpand.description;
								expander.imageUrl = playlistToExpand.imageUrl;

								expandedPlaylist = expander.expand(filePaths, titles, descriptions, trackTypes).build();
							}
					
						}
					}

					// This is checked before success, so a cancel during expand reports
					// CANCELLED_EXPANDING even if a playlist came back.
					if (expander != null && expander.isCancelled())
					{
						// Expand was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, copiedPlaylistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null)
						{
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers see the expanded playlist, and
							// before saving so a later SAVE also works on it.
							currentPlaylist = expandedPlaylist;
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(playlistExpandedIntent);
						}
						
						// Playlist has been successfully expanded -- maybe save it?
						if (doSave)
						{
							// The save runs in the same worker call, so its SAVING, SAVED or
							// ERROR_SAVING status replaces EXPANDED.
							savePlaylist(expandedPlaylist, savedPlaylistFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, copiedPlaylistId);
					}
				}
				else
				{
					// No playlist has been loaded or set, so there is nothing to expand and no id
					// to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever currentPlaylist holds; savePlaylist reports an error if it is
				// null.
				savePlaylist(currentPlaylist, workIntent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	// Cancel any active loading or expanding
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which is
		// why cancelling here can reach a load or expand already in progress.
		if (intent != null)
		{
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
				
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
			
				// The CANCEL intent is still passed to the superclass below, and onHandleIntent
				// does nothing with it.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}



}
