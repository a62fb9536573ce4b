/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Each outcome is reported through LocalBroadcastManager broadcasts and through a status stored in
 * a private SharedPreferences file, which the static isXxx helpers read back. The loaded or
 * expanded playlist is kept in a process-wide static field; later expand and save requests read
 * it, so an expand needs an earlier load or setCurrentPlaylist. Cancel requests are handled in
 * onStartCommand on the main thread, which flags the loader or expander that the worker checks, so
 * those fields are volatile. onDestroy cancels the same way but leaves a running save alone.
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

public class Audio369891_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.mivorio.dev662530.app834156."
			+ "Audio369891.PlaylistManager.";

	/*
	 * Broadcasts are notifications sent via LocalBroadcastManager.
	 */
	private static final String BROADCAST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";

	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";

	private static final String INTENT_EXTRA_PLAYLIST_ID = "com.mivorio.dev662530.app834156."
			+ "PlaylistManager.extra.PLAYLIST_ID";

	private static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev662530.app834156."
			+ "PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String INTENT_EXTRA_TITLES_RES_ID = "com.mivorio.dev662530.app834156."
			+ "PlaylistManager.extra.TITLES_RES_ID";

	private static final String INTENT_EXTRA_FILES_RES_ID = "com.mivorio.dev662530.app834156."
			+ "PlaylistManager.extra.FILES_RES_ID";

	private static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev662530.app834156."
			+ "PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev662530.app834156."
			+ "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String INTENT_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev662530.app834156."
			+ "PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String INTENT_EXTRA_STATUS = "com.mivorio.dev662530.app834156."
			+ "PlaylistManager.extra.STATUS";

	private static final String INTENT_EXTRA_FILENAME = "com.mivorio.dev662530.app834156."
			+ "PlaylistManager.extra.FILENAME";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * The name is the action prefix without its trailing dot, ending in
	 * "Audio369891.PlaylistManager".
	 */
	private static final String PREF_FILE = ACTION_PREFIX.substring(0,
			ACTION_PREFIX.length() - 1);

	private static final String PREF_VAL_STATUS = "STATUS";

	/*
	 * The currently loaded or expanded playlist, shared by all components in
	 * the current process.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * This copy is kept next to the one stored in preferences, so onDestroy and the broadcasts can
	 * read the status without a preferences lookup.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcaster;

	/**
	 * Set only by onStartCommand on the main thread and read by the worker. It is never reset, so
	 * it lasts for the life of this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * The same field holds the loader for a load and for a save. onDestroy checks the status to
	 * tell which one is running.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander playlistBuilder;

	public Audio369891_PlaylistManager() {
		super("Audio369891_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when nothing is stored yet. Enum.valueOf throws IllegalArgumentException if
	 * the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus (ContextWrapper c) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = c.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if (sp != null && sp.contains(PREF_VAL_STATUS)) {
			final String statusString = sp.getString(PREF_VAL_STATUS, PlaylistStatus.UNKNOWN.name());
			s = PlaylistStatus.valueOf(statusString);
		}
		return s;
	}

	public static String getActionPrefix () {
		return ACTION_PREFIX;
	}
	
	static Playlist getCurrentPlaylist () {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist (Playlist p) {
		currentPlaylist = p;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus s = getStatus(c);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus s = getStatus(c);
		return s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus s = getStatus(c);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio369891_PlaylistManager.class);
		intent.putExtra(INTENT_EXTRA_FILENAME, filename);
		/*
		 * A maxAge of zero means, load no matter how old the saved version is.
		 */
		long maxAge = 0;
		// Because this extra is present, the one-day default in onHandleIntent never applies to
		// intents built here.
		intent.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, maxAge);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		/*
		 * Do this before calling super.onDestroy so that the Android context
		 * will still be available. Do *not* stop the loader while saving,
		 * because that may leave the file not fully written.
		 */
		if (status != PlaylistStatus.SAVING) {
			// Cancellation works by setting the loader's state directly, while the expander is
			// stopped through cancel().
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistBuilder != null
				&& (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored and leaves the stored status unchanged.
		if (intent == null) {
			;
		} else {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra(INTENT_EXTRA_FILENAME);
				/*
				 * By default a saved playlist older than a day is treated as
				 * stale.
				 */
				long maxAge = intent.getLongExtra(
						INTENT_EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				// The one-day default is 86,400,000 ms, which fits in an int before it is widened
				// to long. It applies only when the max-age extra is missing.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a cancelled load replaces
					// whatever status loadPlaylist set with CANCELLED_LOADING.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (playlistBuilder != null && playlistBuilder
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// The broadcast carries the status loadPlaylist left: NOT_FOUND, STALE or
						// ERROR_LOADING. It stays LOADING if the loader reported failure or
						// cancellation without throwing.
						broadcastLoadFailure(filename);
					} else {
						currentPlaylist = playlist;
						broadcastLoadSuccess(filename, playlist.id);
					}
				} else {
					/*
					 * There is no filename to load from.
					 */
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				// Expanding works only on an existing playlist, either loaded earlier or set
				// through setCurrentPlaylist.
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					Playlist newPlaylist = null;
					String playlistId = playlist.id;
					// All four array ids are passed straight to getStringArray, so the caller must
					// supply each one; a missing extra reads as 0.
					int filesResourceId = intent.getIntExtra(
							INTENT_EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(
							INTENT_EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(
							INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(
							INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent
							.getStringExtra(INTENT_EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename still lets saving go
					// ahead, and savePlaylist then ends in ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false
							: intent.getBooleanExtra(
									INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);
					// This flag comes from a cancel that arrived earlier, and it stops the build
					// before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								/*
								 * Build the expanded playlist from the resource
								 * arrays, carrying over the original playlist's
								 * values.
								 */
								playlistBuilder = new Playlist.PlaylistExpander(
										playlist.id, playlist.name);
								if (playlistBuilder != null) {
									String[] files = resources
											.getStringArray(filesResourceId);
									String[] titles = resources
											.getStringArray(titlesResourceId);
									String[] descriptions = resources
											.getStringArray(descriptionsResourceId);
									String[] trackTypes = resources
											.getStringArray(trackTypesResourceId);
									// The builder is seeded with the current playlist's folder
									// and details before expand is given the resource arrays.
									playlistBuilder.path = playlist.folder;
									playlistBuilder.author = playlist.author;
									playlistBuilder.description = playlist.description;
									playlistBuilder.imageUrl = playlist.imageUrl;
									newPlaylist = playlistBuilder.expand(files,
											titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					}
					// A cancel that arrives during expand() takes precedence over a playlist that
					// was built.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the new playlist before the broadcast goes out.
						// broadcastExpandSuccess also replaces currentPlaylist.
						AudioService.onPlaylistExpanded(newPlaylist);
						broadcastExpandSuccess(newPlaylist);
						if (saveAfterExpanding) {
							// The new playlist is passed directly, so the save does not depend on
							// currentPlaylist.
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whichever playlist was last loaded or expanded. With none, savePlaylist
				// ends in ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent
						.getStringExtra(INTENT_EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread while onHandleIntent may still be busy on the
			// worker, so a cancel takes effect here without waiting its turn in the queue. The
			// intent is still handed to super and queued, and onHandleIntent then ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void setStatus(PlaylistStatus s) {
		this.status = s;
		// commit() writes synchronously, so a getStatus call made just after this returns sees the
		// new value.
		final SharedPreferences sp = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString(PREF_VAL_STATUS, s.name());
				e.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status lets receivers tell which operation failed and how, for example
		// CANCELLED_EXPANDING versus ERROR_SAVING.
		broadcast.putExtra(INTENT_EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(INTENT_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	private void broadcastExpandSuccess(Playlist p) {
		if (p != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Besides broadcasting, this replaces the process-wide current playlist, so later save
			// and expand requests use the expanded version.
			currentPlaylist = p;
			broadcast.putExtra(INTENT_EXTRA_PLAYLIST_ID, p.id);
			broadcaster.sendBroadcast(broadcast);
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load, so the time spent loading does not add to the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// In these cases the result stays null and the status is left unchanged.
				if (loader.isCancelled() || loader.hasFailed()) {
					/*
					 * Nothing is loaded.
					 */
					;
				} else {
					// Example: with maxAge 86,400,000, now 100,000,000 and timestamp 10,000,000,
					// the age is 90,000,000, which exceeds maxAge, so the status becomes STALE and
					// null is returned. A timestamp later than now gives a negative age, which is
					// also stale. A maxAge of 0 or less skips the check.
					long savedPlaylistAgeMillis = now - loader.timestamp;
					if ((maxAgeMillis > 0)
							&& ((savedPlaylistAgeMillis < 0) || (savedPlaylistAgeMillis > maxAgeMillis))) {
						/*
						 * The playlist exists but its age is outside the
						 * desired range.
						 */
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException fnf) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist p, String filename) {
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The saving loader replaces the field, so onDestroy finds it while the status is
			// SAVING and does not cancel it.
			loader = new Playlist.PlaylistLoader(p);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaveSuccess(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void broadcastLoadSuccess(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(INTENT_EXTRA_FILENAME, filename);
		broadcast.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcast);
	}

	private void broadcastLoadFailure(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(INTENT_EXTRA_STATUS, status.name());
		broadcast.putExtra(INTENT_EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}

	private void broadcastSaveSuccess(final String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(INTENT_EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}

}
