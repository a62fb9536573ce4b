/*
 * Background service that loads, expands and saves a playlist, one request at a time, on the
 * IntentService worker thread, and reports each outcome through in-process LocalBroadcastManager
 * broadcasts. The resulting playlist is held in a static field shared across the package. Load,
 * expand and save each write a PlaylistStatus both to a volatile field and to private
 * SharedPreferences, so the static is...() helpers can read progress from any component. A
 * successful load or expansion is passed to AudioService before its broadcast goes out. Cancel
 * requests are handled in onStartCommand on the main thread by setting flags and loader or
 * expander state, which the worker checks after its blocking step.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio369861_PlaylistManager extends IntentService
{
	// ---
	
	private static final String ACTION_PREFIX = "com.mivorio.dev662530.app834156.Audio369861.PlaylistManager.";

	/**
	 * Prefs file whose only key is "STATUS", written by setStatus and read by the static
	 * getStatus.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev662530.app834156.Audio369861.PlaylistManager";

	// ---- Actions
	
	private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// ---- Broadcasts
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	/**
	 * Each broadcast carries CATEGORY_DEFAULT and goes through LocalBroadcastManager, so only
	 * receivers in this process get it.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	// ---- Extras (Parameters)
	
	private static final String EXTRA_PREFIX = "com.mivorio.dev662530.app834156.PlaylistManager.extra.";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Carries a PlaylistStatus name on error and not-loaded broadcasts.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	/**
	 * Builds an explicit ACTION_LOAD intent for this service; without the age extra,
	 * onHandleIntent would apply a one-day limit of 86400000 ms.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent();
		loadIntent.setClass(context, Audio369861_PlaylistManager.class);
		loadIntent.setAction(ACTION_LOAD);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Zero disables the age check.
		return loadIntent;
	}

	/**
	 * @return True if the Playlist is currently loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		// Reads the persisted status rather than an instance field, so it works with no service
		// running and reports the last value written.
		PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * @return True if the Playlist is currently expanding.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);		
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * @return True if the Playlist is currently saving, or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * @return An instance of the current Playlist, or null if there isn't one.
	 */
	static Playlist getCurrentPlaylist()
	{
		return (currentPlaylist);
	}
	
	/**
	 * Set the instance of the current Playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// A missing key gives UNKNOWN; a stored string that is not an exact PlaylistStatus name
		// makes valueOf throw IllegalArgumentException.
		if(prefs != null && prefs.contains("STATUS"))
		{
			String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		
		return (status);
	}
	
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set only in onStartCommand and never cleared, so once a cancel arrives it holds for the rest
	 * of this instance's life.
	 */
	private volatile boolean cancelled = false;  // Indicates the "Cancel" command was received.
	
	/**
	 * loadPlaylist and savePlaylist each put a new loader here, so a cancel reaches whichever of
	 * them ran last.
	 */
	private volatile Playlist.PlaylistLoader loader = null; // Save this to cancel if necessary.
	
	private volatile Playlist.PlaylistExpander expander = null;

	// Keeping a static reference makes the current playlist
	// available anywhere in our package.
	private static Playlist currentPlaylist = null;

	/**
	 * Set in onCreate, which runs before any onStartCommand or onHandleIntent, so the broadcast
	 * code can use it.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio369861_PlaylistManager()
	{
		super("Audio369861_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// If not saving, and a loading operation is in progress, then cancel it.
		
		if(this.status != PlaylistStatus.SAVING)
		{
			if(this.loader != null && (this.loader.isRunning() || this.loader.isPending()))
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// The expander is cancelled whatever the current status.
		if(this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
			this.expander.cancel();
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread for each start, before the intent is queued, so a
		// cancel takes effect while an earlier request is still inside onHandleIntent.
		if(intent != null)
		{
			final String action = intent.getAction();

			if(ACTION_CANCEL.equals(action))
			{
				// ----------------------------------------------------
				// Cancel what's in progress and stop.
				// ----------------------------------------------------
				//
				this.cancelled = true;
				
				if(this.loader != null)
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if(this.expander != null)
					this.expander.cancel();
				
				this.stopSelf();
			}
		}

		// The cancel intent is still passed to super and queued; onHandleIntent treats it as a
		// no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null)
			return;

		final String action = intent.getAction();
		
		if(ACTION_LOAD.equals(action))
		{
			this.setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day when the extra is absent; a value of 0 or less turns off the age
			// check in loadPlaylist.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

			if(filename == null || "".equals(filename))
			{
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
				return;
			}

			// Blocks the worker until the file is read; afterwards the status is FRESH, STALE,
			// NOT_FOUND, ERROR_LOADING, or still LOADING if the loader reported a cancel or
			// failure.
			Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
			
			// A cancel wins even over a successful load: the playlist is dropped and a
			// CANCELLED_LOADING error is broadcast. An expander on this instance that was
			// cancelled earlier also counts.
			if(this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())))
			{
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(filename, null);
				return;
			}

			if(loadedPlaylist != null)
			{
				// ------------------------------------------------------------------------------
				// Playlist loaded and ready. Send a "loaded" broadcast.
				// ------------------------------------------------------------------------------
				//
				if(loadedPlaylist != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is replaced before sending, so receivers can read it
					// through getCurrentPlaylist.
					Audio369861_PlaylistManager.currentPlaylist = loadedPlaylist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else
			{
				// ----------------------------------------------------------- 
				// Load not successful. Send a "not loaded" broadcast.
				// ----------------------------------------------------------- 

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING,
				// or LOADING when the loader failed without an exception.
				broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else if(ACTION_EXPAND.equals(action))
		{
			this.setStatus(PlaylistStatus.EXPANDING);

			// Expansion works on whatever playlist the last load or expansion left in the static
			// field.
			Playlist collapsedPlaylist = Audio369861_PlaylistManager.currentPlaylist;
			Playlist expandedPlaylist = null;
			String playlistId = null;

			if(collapsedPlaylist != null)
			{
				playlistId = collapsedPlaylist.id;

				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// A null filename passes this test; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if(this.cancelled)
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, collapsedPlaylist.id);
				}
				// ----------------------------------------------
				// Expand the playlist from the file, title,
				// description and track type resources.
				// ----------------------------------------------
				//
				else if(collapsedPlaylist != null)
				{
					Resources res = getResources();
					if(res != null)
					{
						// The expander is stored in the field before expanding so that
						// onStartCommand and onDestroy can cancel it from the main thread mid-run.
						this.expander = new Playlist.PlaylistExpander(collapsedPlaylist.id, collapsedPlaylist.name);

						if(this.expander != null)
						{
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);

							this.expander.path = collapsedPlaylist.folder;
							this.expander.author = collapsedPlaylist.author;
							this.expander.description = collapsedPlaylist.description;
							this.expander.imageUrl = collapsedPlaylist.imageUrl;

							// -----------------------------------------
							// Run the expander synchronously.
							// -----------------------------------------
							//
							expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Checked after expand returns, so a cancel during expansion discards the result
				// and broadcasts CANCELLED_EXPANDING.
				if(this.expander != null && this.expander.isCancelled())
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
					return;
				}

				if(expandedPlaylist != null)
				{
					this.setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, before currentPlaylist is
					// replaced.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					// ------------------------------------------------------
					// Playlist expanded OK. Put out "expanded" broadcast.
					// And if save was specified as "true", do that next.
					// ------------------------------------------------------
					//
					if(expandedPlaylist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio369861_PlaylistManager.currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}

					// The save runs in the same request, after the expanded broadcast, and moves
					// the status on to SAVING and then SAVED or ERROR_SAVING.
					if(saveAfterExpanding)
						this.savePlaylist(expandedPlaylist, filename);
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			}
			else
			{
				// ---------------------------------------------------------------
				// Playlist cannot be null when expanding. Can't continue.
				// ---------------------------------------------------------------
				//
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
			}
		}
		else if(ACTION_SAVE.equals(action))
		{
			this.setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current; with none, or with a null or empty filename, the
			// result is ERROR_SAVING.
			this.savePlaylist(
					Audio369861_PlaylistManager.currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
		}
		else if(ACTION_CANCEL.equals(action))
		{
			// Handled in onStartCommand().
		}
	}

	// =========================================================================
	// Helper methods
	// =========================================================================

	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		// Replaces any loader from an earlier load or save, so cancellation reaches this one.
		this.loader = new Playlist.PlaylistLoader();
		if(this.loader == null)
			return (null);

		try
		{
			// now is taken before the file is read, so time spent loading does not count toward
			// the file's age.
			long now = System.currentTimeMillis();

			this.loader.load(this, filename);
			// A cancelled or failed loader returns null here without changing the status, which
			// stays LOADING.
			if(!(this.loader.isCancelled() || this.loader.hasFailed()))
			{
				long fileAge = now - this.loader.timestamp;
	
				// Example: a limit of 86400000 and a file written 2 hours ago gives fileAge
				// 7200000, which is fresh; a timestamp later than now gives a negative age and is
				// treated as stale.
				if(maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis))
				{
					playlist = this.loader.getPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before onHandleIntent checks for a
                    // cancel and before it publishes the playlist as current.
                    AudioService.onPlaylistLoaded(playlist);
				}
				else
				{
					playlist = null;
					this.setStatus(PlaylistStatus.STALE);
					return (playlist);
				}
				
				return (playlist);
			}
			else
				return (null);
		} 
		catch (FileNotFoundException e)
		{
			// FileNotFoundException is a subclass of IOException, so it has to be caught first to
			// get its own NOT_FOUND status.
			this.setStatus(PlaylistStatus.NOT_FOUND);
		} 
		catch (IOException e)
		{
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		// Reached only after an exception, so it returns null.
		return (playlist);
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if(!(playlist == null ||
				filename == null ||
				"".equals(filename)))
		{
			this.setStatus(PlaylistStatus.SAVING);
			// Saving reuses the loader field, so a cancel from onStartCommand reaches it;
			// onDestroy leaves it alone while the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if(this.loader == null)
				return;

			try
			{
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);

				// ---------------------------------------
				// Playlist saved. Put out "saved" intent.
				// ---------------------------------------
				//
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} 
			catch (IOException e)
			{
				// An IOException drops out of the if into the shared failure path below.
				e.printStackTrace();
			}
		}

		// -------------------------------------
		// Save operation failed.
		// -------------------------------------
		//
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status)
	{
		// The field is updated first and then the persisted copy; commit writes synchronously, so
		// the static getters see the new value once this returns.
		this.status = status;
		
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the current field value, so callers set the status first, as each one here does.
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if(filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.broadcastManager.sendBroadcast(broadcastIntent);		
	}
}
