/*
 * Runs playlist work for the app on the IntentService worker thread, one queued intent at a time:
 * LOAD reads a playlist file, EXPAND builds a new playlist from string-array resources plus the
 * current playlist's metadata, and SAVE writes the current playlist. Each outcome goes out as a
 * local broadcast, and each stage is persisted as a status name in shared preferences, so other
 * components can poll it through readStatus, isLoading, isExpanding and isSaving. Cancel requests
 * are handled in onStartCommand on the main thread, which can run while a worker task is still
 * busy. The volatile fields let that thread see and cancel the active loader or expander. The
 * static currentPlaylist holds the shared result between requests.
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

public class Audio369890_PlaylistManager extends IntentService
{
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
	 * it when they fill their status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request in onStartCommand; no code in this class clears it, so it stays
	 * true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Held in a field so that onStartCommand and onDestroy, on the main thread, can cancel
	 * whichever loader the worker is using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so it outlives service instances; successful LOAD and EXPAND requests replace it,
	 * and SAVE writes whatever it holds.
	 */
	private static Playlist currentPlaylist;


	/**
	 * Creates an intent that makes this service load the given playlist file.
	 */
	static Intent createLoadIntent(@SuppressWarnings("SameParameterValue") Context ctx, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio369890_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);

		// A maxAge of 0 turns off the staleness check in loadPlaylist, which tests maxAge > 0. It
		// also overrides the 24-hour default that onHandleIntent uses when this extra is absent.
		long maxAge = 0;
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);

		return intent;
	}

	
	/**
	 * Read status from preferences.
	 * 
	 * @return the last known status
	 */
	
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
    	final PlaylistStatus def = PlaylistStatus.UNKNOWN;
    	PlaylistStatus status = def;
    	
    	SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	// With no stored key the result stays UNKNOWN; valueOf expects an enum name, which is what
    	// setStatus writes.
    	if (settings != null && settings.contains(KEY_STATUS))
    		status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, def.name()));
    	
    	return status;
	}


	/**
	 * @return the prefix used for the names of this service's actions and broadcasts
	 */
	
	public static String getActionPrefix()
	{
		return "com.mivorio.dev662530.app834156.Audio369890.PlaylistManager.";
	}
	
	
	/**
	 * Set status and save in preferences.
	 *
	 * @param status the status
	 */
	
	private void setStatus(PlaylistStatus status)
	{
		// The field is set first so that broadcasts made later on this thread carry the new
		// status.
		this.status = status;
		
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (settings != null)
    	{
    		SharedPreferences.Editor editor = settings.edit();
    		if (editor != null)
    		{
    			editor.putString(KEY_STATUS, status.name());
    			// commit writes synchronously, so a readStatus call made after setStatus returns
    			// sees the new value.
    			editor.commit();
    		}
    	}
	}

	
	/**
	 * Broadcast an error using the status variable.
	 *
	 * @param filename the filename (if known)
	 * @param playlistId the playlist id (if known)
	 */
	
	private void broadcastError(String filename, String playlistId)
	{
		// The status extra comes from the field, so callers must call setStatus with the error
		// state before calling this.
		Intent intent = new Intent();
		intent.setAction(INTENT_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	
	private static final String
		PREFS_NAME = "com.mivorio.dev662530.app834156.Audio369890.PlaylistManager",
		KEY_STATUS = "STATUS";
	
	private static final String 
		EXTRA_FILENAME = "com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME",
		EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev662530.app834156.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_STATUS = "com.mivorio.dev662530.app834156.PlaylistManager.extra.STATUS";
	
	private static final String
		ACTION_LOAD = "com.mivorio.dev662530.app834156.Audio369890.PlaylistManager.action.LOAD",
		ACTION_SAVE = "com.mivorio.dev662530.app834156.Audio369890.PlaylistManager.action.SAVE",
		ACTION_CANCEL = "com.mivorio.dev662530.app834156.Audio369890.PlaylistManager.action.CANCEL",
		INTENT_PLAYLIST_LOADED = "com.mivorio.dev662530.app834156.Audio369890.PlaylistManager.broadcast.PLAYLIST_LOADED",
		INTENT_PLAYLIST_NOT_LOADED = "com.mivorio.dev662530.app834156.Audio369890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
		INTENT_PLAYLIST_SAVED = "com.mivorio.dev662530.app834156.Audio369890.PlaylistManager.broadcast.PLAYLIST_SAVED",
		INTENT_PLAYLIST_EXPANDED = "com.mivorio.dev662530.app834156.Audio369890.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
		INTENT_PLAYLIST_ERROR = "com.mivorio.dev662530.app834156.Audio369890.PlaylistManager.broadcast.ERROR";
	
	private static final String 
		EXTRA_PLAYLIST_ID = "com.mivorio.dev662530.app834156.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_FILES = "com.mivorio.dev662530.app834156.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES = "com.mivorio.dev662530.app834156.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS = "com.mivorio.dev662530.app834156.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES = "com.mivorio.dev662530.app834156.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_SAVE = "com.mivorio.dev662530.app834156.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		ACTION_EXPAND = "com.mivorio.dev662530.app834156.Audio369890.PlaylistManager.action.EXPAND";


	/**
	 * Is playlist in the process of loading?
	 * 
	 * @param ctx the context
	 * @return true = loading
	 */
	
	static boolean isLoading(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		// EXPANDING also counts as loading here, and as saving in isSaving.
		return status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING;
	}


	/**
	 * Is playlist in the process of expanding?
	 * 
	 * @param ctx the context
	 * @return true = expanding
	 */
	
	static boolean isExpanding(ContextWrapper ctx)
	{
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}


	/**
	 * Is playlist in the process of saving?
	 * 
	 * @param ctx the context
	 * @return true = saving
	 */
	
	static boolean isSaving(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * Save the playlist.
	 * 
	 * @param playlist the playlist
	 * @param filename the filename
	 */
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(INTENT_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
                
                // Skips the error path below; that path is reached only on bad arguments or an
                // IOException.
                return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	/**
	 * @param playlist the playlist to set
	 */
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	
	/**
	 * @return the playlist
	 */
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	

	@SuppressWarnings("SameParameterValue")
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;
		
		try
		{
			// The time is taken before the read, so age is measured from the start of the load.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// Returns without changing status, so a failed load leaves LOADING in place for
			// onHandleIntent to report.
			if (loader.isCancelled() || loader.hasFailed())
				return null;
			
			long age = now - loader.timestamp;
			// Example: with maxAge 86,400,000 ms (24 hours) and a timestamp 25 hours old, age is
			// 90,000,000, so the result is STALE. A negative age, from a timestamp later than now,
			// is also treated as stale.
			if (maxAge > 0 && (age < 0 || age > maxAge))
			{
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told about the playlist before onHandleIntent stores it in
			// currentPlaylist.
			AudioService.onPlaylistLoaded(playlist);
			
			return playlist;
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException must be caught before IOException, its superclass, to report
			// the distinct NOT_FOUND status.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	
	public Audio369890_PlaylistManager()
	{
		super("Audio369890_PlaylistManager");
	}
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set before onHandleIntent runs, because every broadcast goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Handling cancel here, rather than in onHandleIntent, makes it take effect while a queued
		// task is still running. The intent is still passed to super, so it later reaches the
		// empty ACTION_CANCEL branch.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	@Override
	public void onDestroy()
	{
		// An in-progress save is left to finish its loader, while an expander is cancelled in
		// every case.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}

	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) return;

		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action))
		{	
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 24 hours
			// Status is already LOADING at this point, so observers briefly see LOADING even for a
			// bad filename.
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			final Playlist playlist = loadPlaylist(filename, maxAge);
			
			// Checked after loading because a cancel can arrive from the main thread at any point
			// during the read.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null)
			{
				if (playlist != null)
				{
					Intent intentLoaded = new Intent();
					intentLoaded.setAction(INTENT_PLAYLIST_LOADED);
					intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before broadcasting, so receivers that call getCurrentPlaylist see
					// the new playlist.
					currentPlaylist = playlist;
					intentLoaded.putExtra(EXTRA_FILENAME, filename);
					intentLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(intentLoaded);
				}

				return; // Playlist loaded okay
			}
			
			// Reached when loadPlaylist returned null without a cancel; the status extra is then
			// STALE, NOT_FOUND, ERROR_LOADING, or LOADING if the loader failed.
			Intent notLoadedIntent = new Intent();
			notLoadedIntent.setAction(INTENT_PLAYLIST_NOT_LOADED);
			notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
			notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(notLoadedIntent);
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			
			// A local copy keeps the same playlist for the whole expansion even if
			// setCurrentPlaylist runs meanwhile.
			final Playlist currentPl = currentPlaylist;
			if (currentPl == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			final String newId = currentPl.id;
			// All four ids must name string-array resources; 0 is only the default used when an
			// extra is missing.
			final int filesId = intent.getIntExtra(EXTRA_FILES, 0);
			final int titlesId = intent.getIntExtra(EXTRA_TITLES, 0);
			final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS, 0);
			final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
			boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE, false);

			Playlist playlist = null;
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPl.id);
			}
			else	
			{
				final Resources resources = getResources();
				if (resources != null)
				{
					expander = new Playlist.PlaylistExpander(currentPl.id, currentPl.name);
					if (expander != null)
					{
						String[] files = resources.getStringArray(filesId);
						String[] titles = resources.getStringArray(titlesId);
						String[] descriptions = resources.getStringArray(descriptionsId);
						String[] trackTypes = resources.getStringArray(trackTypesId);
						
						// Copies the folder, author, description and image of the current
						// playlist, so the expanded playlist keeps them.
						expander.path = currentPl.folder;
						expander.author = currentPl.author;
						expander.description = currentPl.description;
						expander.imageUrl = currentPl.imageUrl;
						
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// Checked after expand returns, since a cancel can arrive while it runs.
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, newId);
				return;
			}
			
			if (playlist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the newly expanded playlist, although currentPlaylist is
				// replaced only below.
				AudioService.onPlaylistExpanded(playlist);
				
				if (playlist != null)
				{
					Intent intentLoaded = new Intent();
					intentLoaded.setAction(INTENT_PLAYLIST_EXPANDED);
					intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					intentLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(intentLoaded);
				}
				
				// Saving runs after the expanded broadcast, moving status from EXPANDED to SAVING,
				// then to SAVED or ERROR_SAVING.
				if (save)
					savePlaylist(playlist, filename);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, newId);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			// savePlaylist sets SAVING again itself, and sets ERROR_SAVING if currentPlaylist is
			// null.
			setStatus(PlaylistStatus.SAVING);
			
			final Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{	
		}
	}
}
