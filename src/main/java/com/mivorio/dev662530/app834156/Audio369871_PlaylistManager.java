/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, and reports
 * each one through local broadcasts. Each stage is saved as a status name in private shared
 * preferences, so other components can read it through the static helpers without a service
 * instance. Load reads a file with PlaylistLoader, rejects it when it is older than the maximum
 * age, stores it in the static current playlist and hands it to AudioService. Expand builds a new
 * playlist from the current one plus four string-array resources and can then save it; save writes
 * the current playlist. Cancel intents are caught in onStartCommand on the main thread, so they
 * reach a loader or expander that is already running.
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

public class Audio369871_PlaylistManager extends IntentService {

	/**
	 * Mirrors the last value passed to setStatus; volatile because onDestroy reads it on the main
	 * thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the most recent loader, so onStartCommand and onDestroy can mark it cancelled from the
	 * main thread while it runs.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelRequested;
	/**
	 * Static, so it outlives a single request: a successful load or expand sets it, and later
	 * EXPAND and SAVE requests read it.
	 */
	private static Playlist currentPlaylist;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	// IntentService must have a constructor with no parameters
	public Audio369871_PlaylistManager() {
		super("Audio369871_PlaylistManager");
	}

	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, which needs maxAge > 0; a
	 * LOAD intent without this extra gets the 86400000 ms (24 h) default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context ctx, String fileName) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, ctx, Audio369871_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	// Load the specified playlist file into memory, provided it has not gone
	// stale, and return it to onHandleIntent.
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;

		// Create a new loader to read the specified file and prepare it,
		// applying the staleness check, unless the operation has been cancelled
		// by the user or there was some other error.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus status;
			try {
				// The time is taken before reading, so age is measured from the start of the
				// request.
				long systemTime = System.currentTimeMillis();
				loader.load(this, fileName);
				// Returns null without changing status, so it stays LOADING and onHandleIntent
				// decides between cancelled and not loaded.
				if (loader.isCancelled() || loader.hasFailed())
					return playlist;

				long age = systemTime - loader.timestamp;
				// Example: with maxAge 86400000 and a timestamp 90000000 ms old, age exceeds
				// maxAge and the result is STALE; a timestamp in the future gives a negative age
				// and is also stale.
				if (maxAge > 0L && (age < 0L || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null; // Stop!
				}
				playlist = loader.getPlaylist(this); // Finish loading
				setStatus(PlaylistStatus.FRESH);
				// Hand the newly loaded playlist to the audio service
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException ex) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException ex) {
				ex.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			// Only reached after one of the two exceptions, which set the local status.
			setStatus(status);
		}
		return playlist;
	}

	/**
	 * Reads the persisted name rather than the field, so any context can query it; with no stored
	 * value the result is UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev662530.app834156.Audio369871.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev662530.app834156.Audio369871.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty file name is an ERROR_SAVING broadcast; a successful save
	 * broadcasts PLAYLIST_SAVED with the file name, and an IOException falls through to the error
	 * path.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader lets the main thread see it, but onDestroy leaves it uncancelled
		// while status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", fileName);
			broadcastManager.sendBroadcast(intent);
			return;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Uses commit, which writes synchronously, so getStatus sees the new value as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app834156.Audio369871.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The STATUS extra comes from the field, so callers set the status before broadcasting.
		intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it must be created here, before any intent
		// is handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A load or expansion still running or pending when the service is destroyed is cancelled;
		// a save is let finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	// Handle the specified intent, which will be an intent to load, expand or
	// save a playlist.
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		Intent status;
		final String action = intent.getAction();
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME");
			// When the extra is absent, playlists older than 24 hours count as stale.
			long maxAge = intent.getLongExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return; // STOP!
			}

			// Try to load the existing playlist
			Playlist playlist = loadPlaylist(fileName, maxAge);

			// Check for cancellation by the user. If the load was cancelled,
			// bail out.
			if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				// Cancellation is checked before the null result, so a cancelled load reports
				// CANCELLED_LOADING rather than not loaded.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return; // STOP!
			}

			// Check for failed loading. If something went wrong, then we need
			// to show as much information as possible.
			if (playlist == null) {
				status = new Intent();
				status.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				status.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is NOT_FOUND, ERROR_LOADING or STALE, or still LOADING when the
				// loader failed or was cancelled without throwing.
				status.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.STATUS", this.status.name());
				status.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", fileName);
				broadcastManager.sendBroadcast(status);
				return; // STOP!
			}

			// Notify interested components that the playlist has been loaded
			// successfully.
			if (playlist != null) {
				status = new Intent();
				status.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
				status.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored so that a later EXPAND or SAVE request works on this playlist.
				currentPlaylist = playlist; // Save to allow expansion
				status.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", fileName);
				status.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				broadcastManager.sendBroadcast(status);
			}
		}
		else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion always starts from the playlist left by the last successful load or
			// expansion.
			Playlist basePlaylist = currentPlaylist; // Get the playlist to expand
			if (basePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String basePlaylistId = basePlaylist.id;

			// All four ids go straight to getStringArray, so the caller must supply valid array
			// resources for each.
			int filesResId = intent.getIntExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descResId = intent.getIntExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String fileName = intent.getStringExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME");
			// An empty name turns saving off; a null name is not caught here, but savePlaylist
			// then rejects it with ERROR_SAVING.
			boolean shouldSave = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			Playlist playlist;
			if (cancelRequested) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basePlaylist.id);
				playlist = null;
			}
			else if (basePlaylist == null) {
				playlist = null;
			}
			else {
				Resources res = getResources();
				if (res == null) {
					playlist = null;
				}
				else {
					// The expander reuses the base playlist's id and name, and the next lines copy
					// its folder, author, description and image URL.
					this.expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
					if (this.expander == null) {
						playlist = null;
					}
					else {
						String[] filesToAdd = res.getStringArray(filesResId);
						String[] titlesToAdd = res.getStringArray(titlesResId);
						String[] descriptionsToAdd = res.getStringArray(descResId);
						String[] trackTypesToAdd = res.getStringArray(trackTypesResId);

						this.expander.path = basePlaylist.folder;
						this.expander.author = basePlaylist.author;
						this.expander.description = basePlaylist.description;
						this.expander.imageUrl = basePlaylist.imageUrl;

						// Build the expanded playlist
						playlist = this.expander.expand(filesToAdd, titlesToAdd, descriptionsToAdd, trackTypesToAdd).build();
					}
				}
			}

			// Check for cancellation by the user. If the expansion was
			// cancelled, then bail out.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basePlaylistId);
				return; // STOP!
			}

			// Check for an expanded playlist.
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, basePlaylistId);
				return; // STOP!
			}

			// AudioService gets the expanded playlist before the broadcast goes out.
			setStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(playlist);

			// Notify any components that the expanded playlist is in use.
			if (playlist != null) {
				status = new Intent();
				status.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
				status.addCategory(Intent.CATEGORY_DEFAULT);
				// Replaces the base playlist, so a later SAVE or EXPAND uses the expanded one.
				currentPlaylist = playlist;
				status.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				broadcastManager.sendBroadcast(status);
			}

			if (shouldSave) {
				savePlaylist(playlist, fileName);
			}
		}
		else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME"));
		}
		else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so the cancel
			// takes effect while onHandleIntent is busy; the intent still reaches super and later
			// hits the empty CANCEL branch.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return (super.onStartCommand(intent, flags, startId));
	}
}
