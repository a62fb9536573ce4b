/*
 * Runs playlist loading, expansion and saving as queued jobs on the IntentService worker thread,
 * handling one intent at a time. It reports each outcome as a local broadcast. Each status change
 * is also written to shared preferences, so the static readers such as isLoading and isBusy can
 * query it without a service instance. The static loadedPlaylist links the jobs: a successful load
 * sets it, EXPAND reads it and replaces it with the expanded playlist, and SAVE writes it out.
 * EXPAND and SAVE therefore need an earlier successful load. CANCEL is handled on the main thread
 * in onStartCommand, through volatile fields that the worker checks after the loader or expander
 * returns.
 */
package com.mivorio.dev662530.app834156;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev662530.app834156.Playlist.PlaylistExpander;
import com.mivorio.dev662530.app834156.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio369883_PlaylistManager extends IntentService {
	/**
	 * Shared by all service instances and null until a load succeeds; EXPAND and SAVE read it, and
	 * a successful load or expansion replaces it.
	 */
	private static Playlist		loadedPlaylist;
	/**
	 * In-memory copy of the last value given to setStatus; volatile because onDestroy reads it on
	 * the main thread while the worker writes it. Error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status				= PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a CANCEL intent and checked by the worker after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the current loader so that onStartCommand and onDestroy can cancel it from the main
	 * thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Assigned in onCreate, before any intent is handled, because every broadcast goes through it.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio369883_PlaylistManager() {
		super("Audio369883_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only compares positive
	 * max ages; without this extra, onHandleIntent would use its 24-hour default.
	 */
	static Intent createLoadIntent(Context context, String aFilenameOrUrl) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio369883_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, aFilenameOrUrl);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return result;
	}

	/**
	 * Returns a playlist only when the loader ends uncancelled and unfailed and the result is not
	 * stale. Status becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING; a cancelled or internally
	 * failed load leaves it at LOADING and returns null.
	 */
	private Playlist loadPlaylist(String aFilenameOrUrl, long aMaxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long start = System.currentTimeMillis();
				loader.load(this, aFilenameOrUrl);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age is measured from when loading started. Example: start 10000,
					// timestamp 4000 gives an age of 6000; with a max age of 5000 that is
					// STALE. A negative age, meaning a modified time in the future, also counts as
					// stale.
					long ageMillisecs = start - loader.timestamp;
					// With the 0 set by createLoadIntent, the first test is false, so any age,
					// even a negative one, is accepted.
					if ((aMaxAgeMillisecs > 0) && (ageMillisecs < 0 || ageMillisecs > aMaxAgeMillisecs)) {
						// The last modified time is too old
						setStatus(PlaylistStatus.STALE);
						return result;
					}
					// The playlist is built only after the age check, and AudioService is told of
					// it before the caller broadcasts it.
					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * EXPANDING counts as loading here as well.
	 */
	static boolean isLoading(ContextWrapper aContext) {
		PlaylistStatus status = readStatus(aContext);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper aContext) {
		return (readStatus(aContext) == PlaylistStatus.EXPANDING);
	}

	static boolean isBusy(ContextWrapper aContext) {
		PlaylistStatus status = readStatus(aContext);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. Stored values come from setStatus as
	 * enum names, so valueOf maps them back.
	 */
	static PlaylistStatus readStatus(ContextWrapper aContext) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = aContext.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, 0);
		if (preferences != null) {
			if (preferences.contains(PREF_STATUS)) {
				result = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist aPlaylist) {
		loadedPlaylist = aPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
	 * broadcast. An IOException from save takes the same path.
	 */
	private void savePlaylist(Playlist aPlaylist, String aFilename) {
		if ((aPlaylist != null) && (aFilename != null) && (!"".equals(aFilename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(aPlaylist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, aFilename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, aFilename);
				broadcastManager.sendBroadcast(broadcast);
				// Returning here keeps a successful save from falling into the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
				// It will be an error
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(aFilename, null);
	}

	/**
	 * Sends the current status name, so receivers can tell which step failed; the filename and
	 * playlist id extras are added only when non-null.
	 */
	private void broadcastError(String anOptionalFilename, String anOptionalPlaylistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (anOptionalFilename != null) {
			broadcast.putExtra(EXTRA_FILENAME, anOptionalFilename);
		}
		if (anOptionalPlaylistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, anOptionalPlaylistId);
		}
		broadcastManager.sendBroadcast(broadcast);		
	}

	public static String getActionPrefix() {
		return PROJECT_CLASS + ".";
	}

	/**
	 * Action, broadcast and preference names start with PROJECT_CLASS, but extra keys use the
	 * different EXTRA_PREFIX, so callers must use these constants rather than build the strings.
	 */
	public static final String PROJECT_CLASS = "com.mivorio.dev662530.app834156.Audio369883.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.mivorio.dev662530.app834156.PlaylistManager";
	private static final String PLAYLIST_MANAGER_PREFERENCES = PROJECT_CLASS;
	private static final String ACTION_LOAD = PROJECT_CLASS + ".action.LOAD";
	private static final String ACTION_EXPAND = PROJECT_CLASS + ".action.EXPAND";
	private static final String ACTION_SAVE = PROJECT_CLASS + ".action.SAVE";
	private static final String ACTION_CANCEL = PROJECT_CLASS + ".action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = PROJECT_CLASS + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PROJECT_CLASS + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PROJECT_CLASS + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PROJECT_CLASS + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PROJECT_CLASS + ".broadcast.ERROR";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	private static final String PREF_STATUS = "STATUS";

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is left running while status is SAVING, so a save in progress can finish; the
	 * expander is cancelled whenever it is running or pending.
	 */
	@Override
	public void onDestroy() {
		// Cancel any work still in progress
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent anIntent) {
		String action;
		if (anIntent != null) {
			action = anIntent.getAction();
		} else {
			return;
		}
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filenameOrUrl = anIntent.getStringExtra(EXTRA_FILENAME);
			// The 24-hour default applies only when the extra is missing; createLoadIntent always
			// supplies 0.
			long maxAgeMillisecs = anIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L /*24 hours in milliseconds*/);
			if ((filenameOrUrl == null) || ("".equals(filenameOrUrl))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filenameOrUrl, null);
				return;
			}
			Playlist loadedPlaylist = loadPlaylist(filenameOrUrl, maxAgeMillisecs);
			// Cancellation is checked first, so a cancel wins even when a playlist came back; the
			// static playlist is then left unchanged.
			if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filenameOrUrl, null);
			} else if (loadedPlaylist != null) {
				if (loadedPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast is sent, so receivers that call
					// getLoadedPlaylist find the new playlist.
					setLoadedPlaylist(loadedPlaylist);
					broadcast.putExtra(EXTRA_FILENAME, filenameOrUrl);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else {
				// No playlist and no cancel: the status extra gives the reason, for example STALE
				// or NOT_FOUND.
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filenameOrUrl);
				broadcastManager.sendBroadcast(broadcast);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist loadedPlaylist = getLoadedPlaylist();
			if (loadedPlaylist != null) {
				String playlistId = loadedPlaylist.id;
				Playlist expandedPlaylist = null;
				int filesResId = anIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = anIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int trackTypesResId = anIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				int descriptionsResId = anIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				String filenameOrUrl = anIntent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving whatever the flag says; a null filename passes
				// this test, but savePlaylist then reports ERROR_SAVING.
				boolean save = !"".equals(filenameOrUrl) && anIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
				} else if (loadedPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// Only the id and name go to the constructor; the other metadata is copied
						// below, so the expanded playlist keeps them.
						expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
						if (expander != null) {
							// The four resource ids name string arrays, which are passed to the
							// expander together.
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.description = loadedPlaylist.description;
							expander.imageUrl = loadedPlaylist.imageUrl;
							expander.author = loadedPlaylist.author;
							expander.path = loadedPlaylist.folder;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Cancellation of the expander is checked before its result is used.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist before it replaces the static
					// playlist just below.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						setLoadedPlaylist(expandedPlaylist);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);					
					}
					// Saving runs in the same job, so status moves on from EXPANDED to SAVING and
					// then to SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(expandedPlaylist, filenameOrUrl);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist was last loaded or expanded; if none exists, savePlaylist
			// reports ERROR_SAVING.
			savePlaylist(getLoadedPlaylist(), anIntent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// If loading cancel the loader
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// If expanding cancel the expander
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Updates the in-memory field and the preference. commit writes synchronously, so readStatus
	 * in another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus aStatus) {
		status = aStatus;
		SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, aStatus.name());
				editor.commit();
			}
		}
	}
}
