/*
 * Background service that loads a playlist from a file, expands the current playlist from
 * string-array resources, or saves it, and reports each outcome through local broadcasts.
 * onHandleIntent dispatches on the intent action. Loading and saving go through
 * Playlist.PlaylistLoader, and expansion goes through Playlist.PlaylistExpander. Each step records
 * a PlaylistStatus through setStatus, which also stores it in shared preferences so the static
 * is...() helpers can read it from any context. The result is kept in the static currentPlaylist,
 * so an expand or save only works after a successful load, an expansion or a call to
 * setCurrentPlaylist. A cancel intent is acted on in onStartCommand, which sets the cancelled flag
 * and cancels whichever loader or expander exists.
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

public class Audio369895_PlaylistManager extends IntentService {

	public Audio369895_PlaylistManager() {
		super("Audio369895_PlaylistManager");
	}

	/**
	 * Static, so it outlives a single service instance; expand and save read it, and it is
	 * replaced only after a successful load or expansion.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Written on the IntentService worker thread and read on the main thread by onDestroy, hence
	 * volatile; setStatus keeps it in step with the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only ever set to true, in onStartCommand, so once a cancel arrives every later load or
	 * expand handled by this instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	// Actions
	public final static String ACTION_LOAD = "com.mivorio.dev662530.app834156.Audio369895.PlaylistManager.action.LOAD";
	public final static String ACTION_EXPAND = "com.mivorio.dev662530.app834156.Audio369895.PlaylistManager.action.EXPAND";
	public final static String ACTION_SAVE = "com.mivorio.dev662530.app834156.Audio369895.PlaylistManager.action.SAVE";
	public final static String ACTION_CANCEL = "com.mivorio.dev662530.app834156.Audio369895.PlaylistManager.action.CANCEL";
	// Extras
	public final static String EXTRA_FILENAME = "com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_STATUS = "com.mivorio.dev662530.app834156.PlaylistManager.extra.STATUS";
	public final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev662530.app834156.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_FILES_RES_ID = "com.mivorio.dev662530.app834156.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev662530.app834156.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev662530.app834156.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev662530.app834156.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev662530.app834156.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev662530.app834156.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// Broadcast actions
	public final static String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev662530.app834156.Audio369895.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev662530.app834156.Audio369895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev662530.app834156.Audio369895.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev662530.app834156.Audio369895.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR = "com.mivorio.dev662530.app834156.Audio369895.PlaylistManager.broadcast.ERROR";

	// Creates an intent that causes the playlist manager to load a playlist
	static Intent createLoadIntent(Context pContext, String pFileName) {
		Intent intent = new Intent(ACTION_LOAD, null, pContext, Audio369895_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, pFileName);
		// Pass 0 to just load from the file regardless of how old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null whenever no usable playlist results: stale file (STALE), missing file
	 * (NOT_FOUND), I/O error (ERROR_LOADING), or a cancelled or failed loader, which leaves the
	 * status at LOADING. A new loader is stored in the field first so onDestroy and onStartCommand
	 * can cancel it mid-load.
	 */
	private Playlist loadPlaylist(String pFilename, long pMaxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			long referenceTimestamp = 0;
			try {
				// The reference time is taken before the load, so time spent reading the file does
				// not count toward its age.
				referenceTimestamp = System.currentTimeMillis();
				playlistLoader.load(this, pFilename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// The load was cancelled or stopped.
					return playlist;}
				long fileage = referenceTimestamp - playlistLoader.timestamp;
				// Example: max age 86,400,000 ms and a file stamped 100,000,000 ms ago gives
				// fileage 100,000,000 > max, so STALE; a timestamp in the future gives a negative
				// age and is also stale.
				if (pMaxAgeMillisecs > 0 && (fileage < 0 || fileage > pMaxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				} else {
					// The file exists and is fresh enough
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears about the playlist here, before onHandleIntent sends the
					// loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);}} catch (FileNotFoundException e) {
						setStatus(PlaylistStatus.NOT_FOUND);} catch (IOException e) {
							e.printStackTrace();
							setStatus(PlaylistStatus.ERROR_LOADING);
						}}
		return playlist;
	}

	/**
	 * Matches the start of every ACTION_ and BROADCAST_ constant; the EXTRA_ keys use a different
	 * prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev662530.app834156.Audio369895.PlaylistManager.";
	}

	/**
	 * Reads the status that setStatus stored as an enum name, so valueOf turns it back into the
	 * constant; UNKNOWN if nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper pContext) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = pContext.getSharedPreferences("com.mivorio.dev662530.app834156.Audio369895.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS"))
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	// Set the current playlist without loading it
	static void setCurrentPlaylist(Playlist pPlaylist) {
		currentPlaylist = pPlaylist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING plus an error broadcast; only a successful save returns early with SAVED.
	 */
	private void savePlaylist(Playlist pPlaylist, String pFilename) {
		if ((pPlaylist != null) && (pFilename != null) && (!"".equals(pFilename))) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(pPlaylist);
			if (playlistLoader == null) return;
			try {
				playlistLoader.save(this, pFilename);
				setStatus(PlaylistStatus.SAVED);
				// Send a broadcast to let interested activities know
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, pFilename);
				broadcastManager.sendBroadcast(intent);
				return;} catch (IOException e) {
					e.printStackTrace();
				}}
		// If we reach this point it's because of an error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(pFilename, null);
	}

	/**
	 * commit() writes synchronously, so getStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus pStatus) {
		status = pStatus;
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev662530.app834156.Audio369895.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", pStatus.name());
				editor.commit();}}
	}

	// Broadcast an error message.  It doesn't matter which activities are listening.
	private void broadcastError(String pFilename, String pPlaylistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (pFilename != null)
			intent.putExtra(EXTRA_FILENAME, pFilename);
		if (pPlaylistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, pPlaylistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;}

	static boolean isExpanding(ContextWrapper pContext) {
		PlaylistStatus status = Audio369895_PlaylistManager.getStatus(pContext);
		return (status == PlaylistStatus.EXPANDING);}

	static boolean isLoadingOrExpanding(ContextWrapper pContext) {
		PlaylistStatus status = Audio369895_PlaylistManager.getStatus(pContext);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);}

	static boolean isSavingOrExpanding(ContextWrapper pContext) {
		PlaylistStatus status = Audio369895_PlaylistManager.getStatus(pContext);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * During SAVING the loader is left alone so the save can complete, but an expander still
	 * running is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		// Unless we're saving, cancel a load that is still in progress
		if (this.status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// If we're expanding the list, cancel the expansion
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Default of 24*60*60*1000 = 86,400,000 ms (one day) when the intent has no max-age
			// extra; 0 turns the age check off.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			// Check the arguments
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Cancellation wins even if a playlist was returned, and it also covers a cancel flag
			// or expander left over from an earlier intent on this instance.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
				// The user has cancelled the load
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);} // No need to do any further processing
			else if (playlist != null) {
				// We successfully loaded the playlist. Send a Broadcast to let interested activities know.
				if (playlist != null) {
					Intent intent1 = new Intent();
					intent1.setAction(BROADCAST_PLAYLIST_LOADED);
					intent1.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast so receivers that call getCurrentPlaylist already
					// get the new playlist.
					currentPlaylist = playlist;
					intent1.putExtra(EXTRA_FILENAME, filename);
					intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(intent1);}}
			else {
				// We couldn't load the playlist for some reason
				Intent intent1 = new Intent();
				intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				intent1.addCategory(Intent.CATEGORY_DEFAULT);
				// Here status is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist, or
				// still LOADING if the loader failed.
				intent1.putExtra(EXTRA_STATUS, status.name());
				intent1.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent1);}}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion always starts from the static playlist, not from anything in the intent.
			Playlist unexpandedPlaylist = currentPlaylist;
			String sourcePlaylistId = null;
			String filename = null;
			Playlist expandedPlaylist = null;
			if (unexpandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(filename, sourcePlaylistId);
				return;}
			sourcePlaylistId = unexpandedPlaylist.id;
			// All four ids must be supplied, because each goes straight to getStringArray and 0 is
			// not a valid resource id.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = false;
			// A null filename passes this test ("".equals(null) is false), so the save flag is
			// still read, and savePlaylist then rejects the null name with ERROR_SAVING.
			if (!("".equals(filename))) saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				// We didn't even attempt to expand it
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, unexpandedPlaylist.id);
				expandedPlaylist = null;}
			else if (unexpandedPlaylist != null) {
				// The playlist is not yet expanded. Expand it.
				Resources resources = getResources();
				if (resources != null) {
					playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
					if (playlistExpander != null) {
						// Get the file names and titles from the resources
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						playlistExpander.path = unexpandedPlaylist.folder;
						playlistExpander.author = unexpandedPlaylist.author;
						playlistExpander.description = unexpandedPlaylist.description;
						playlistExpander.imageUrl = unexpandedPlaylist.imageUrl;
						expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
					}}}
			// Checked after expand returns, so a cancel that arrived during expansion discards any
			// built playlist.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				// The user has cancelled the expansion
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylistId);
				return;} // No need to do any further processing
			else if (expandedPlaylist != null) {
				// We successfully expanded the playlist.
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is notified before currentPlaylist is replaced and before the
				// broadcast goes out.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				// Send a Broadcast to let interested activities know.
				if (expandedPlaylist != null) {
					Intent intent1 = new Intent();
					intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
					intent1.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					intent1.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(intent1);}
				// Status then moves EXPANDED → SAVING → SAVED or ERROR_SAVING, and the file holds
				// the expanded playlist.
				if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, sourcePlaylistId);}}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// This local hides the static field of the same name.
			Playlist currentPlaylist = Audio369895_PlaylistManager.getCurrentPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand()
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while onHandleIntent may still be working on an earlier intent,
		// so flagging and cancelling here stops the current work instead of waiting in the queue.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
