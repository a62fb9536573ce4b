/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the result in the static currentPlaylist, and reports each outcome as a local broadcast.
 * Every step goes through setStatus, which also stores the status in SharedPreferences so the
 * static getStatus, isLoading, isExpanding and isSaving checks can read it from any
 * ContextWrapper. A cancel intent is handled in onStartCommand on the main thread. There it sets
 * the volatile cancelled flag and marks the current loader or expander, and the worker checks
 * those marks after loading and after expanding. An expand starts from the playlist left by an
 * earlier load and can go on to save the result.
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

public class Audio369869_PlaylistManager extends IntentService {
	/**
	 * In-memory copy of the last status set; broadcasts read it for EXTRA_STATUS, while other
	 * components read the stored copy through getStatus.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel this loader
	 * while the worker may be using it; savePlaylist also stores its saver here.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set only by a cancel intent in onStartCommand, and read by the load and expand branches.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
    /**
     * Shared by every instance of the service and by callers of getCurrentPlaylist and
     * setCurrentPlaylist; a load or expand replaces it only when it succeeds.
     */
    private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;

	public Audio369869_PlaylistManager() {
		super("Audio369869_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}


   @Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Because loader also holds the saver created by savePlaylist, it is left alone while
		// SAVING so the save can finish.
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

	/**
	 * A max age of 0 makes loadPlaylist skip its age check, so the file is used however old it is.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio369869_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private static final String ACTION_PREFIX =
			"com.mivorio.dev662530.app834156.Audio369869.PlaylistManager.";
	private static final String EXTRA_PREFIX =
			"com.mivorio.dev662530.app834156.PlaylistManager.";

	private static final String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS =
			EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_ACTION_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String PREFERENCES_NAME =
			"com.mivorio.dev662530.app834156.Audio369869.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	// One day.
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Returns UNKNOWN until something is stored; setStatus stores the constant's name(), which
	 * valueOf turns back into the enum.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp =
				context.getSharedPreferences(PREFERENCES_NAME, 0);
		if (sp != null && sp.contains(PREF_STATUS)) {
			String stringPref = sp.getString(PREF_STATUS, status.name());
			status = PlaylistStatus.valueOf(stringPref);
		}
		return status;
	}

	/**
	 * True for LOADING and EXPANDING; isSaving also counts EXPANDING, so during an expand both
	 * checks return true.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
 
   public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Updates the field and the preferences together; commit() writes before it returns, so a
	 * getStatus call made afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sp =
				getSharedPreferences(PREFERENCES_NAME, 0);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Runs on the IntentService worker thread, one queued intent at a time, so load, expand and
	 * save requests never overlap.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilllis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Playlist playlist = loadPlaylist(fileName, maxAgeMilllis);
				// Checked after loading because onStartCommand can set these while loadPlaylist
				// runs; expander may still hold an expander cancelled during an earlier expand
				// request, and that also ends this load as cancelled.
				if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				if (playlist != null) {
                   Intent broadcastIntent = playlist != null ? new Intent() : null;
					if (playlist != null) {
						broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio369869_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								 playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
				} else {
                   // status here is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
                   // or still LOADING when the loader reported a failure.
                   Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist originalPlaylist = Audio369869_PlaylistManager.currentPlaylist;
				String originalPlaylistId = null;
				if (originalPlaylist != null) {
					originalPlaylistId = originalPlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
					return;
				}
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// An empty name turns off the later save whatever EXTRA_SAVE_AFTER_EXPANDING says;
				// a null name still reads the flag, and savePlaylist then ends with ERROR_SAVING.
				boolean savePlaylistWhenComplete = "".equals(
								fileName)
						? false
						: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
						false);
				if (cancelled) {
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, originalPlaylistId);
				} else if (originalPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander starts from the original id and name and copies its folder,
						// author, description and image URL, so the expanded playlist keeps them.
						expander = new Playlist.PlaylistExpander(originalPlaylist.id,
								originalPlaylist.name);
						if (expander != null) {
							String[] resFiles = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions =
									res.getStringArray(descriptionsResId);
							String[] resTrackTypes =
									res.getStringArray(trackTypesResId);
							expander.path = originalPlaylist.folder;
							expander.author = originalPlaylist.author;
							expander.description = originalPlaylist.description;
							expander.imageUrl = originalPlaylist.imageUrl;
							playlist = expander.expand(resFiles, titles, descriptions,
									resTrackTypes).build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
				} else {
					playlist = null;
				}
				// Checked after expand returns, since onStartCommand may have cancelled the
				// expander in the meantime.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, originalPlaylistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist, before currentPlaylist is replaced
					// below.
					AudioService.onPlaylistExpanded(playlist);
					Intent broadcastIntent = playlist != null ? new Intent() : null;
					if (playlist != null) {
						broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio369869_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								 playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// The save moves the status from EXPANDED to SAVING, then to SAVED or
					// ERROR_SAVING, and sends its own broadcast after PLAYLIST_EXPANDED.
					if (savePlaylistWhenComplete) {
						savePlaylist(playlist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, originalPlaylistId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; savePlaylist ends with ERROR_SAVING if it
				// is null or the name is missing or empty.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						Audio369869_PlaylistManager.currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches the
	 * running job instead of waiting behind it; super still queues the cancel intent, and
	 * onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent startIntent, int flags, int startId) {
		if (startIntent != null) {
			final String action = startIntent.getAction();
			if (ACTION_CANCEL.equals(action)) {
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
		return super.onStartCommand(startIntent, flags, startId);
	}

	/**
	 * Needs a non-null playlist and a non-empty name; a rejected argument or an IOException ends
	 * in ERROR_SAVING and an error broadcast that carries the file name.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Returns the playlist only when the file loads and is new enough. Other outcomes return null:
	 * stale, missing and unreadable files each set their own status, and a cancelled or failed
	 * load leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load, so the time spent loading does not add to the
				// file's age.
				long timeNow = System.currentTimeMillis();
				loader.load(this, fileName);
				if(loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}
				// Example: with the one-day default, a file stamped 25 hours before timeNow has
				// fileAge 90000000, above 86400000, so it is STALE; a timestamp later than timeNow
				// gives a negative age and is STALE too.
				long fileAge = timeNow - loader.timestamp;
				if (maxAgeMillis > 0) {
					if (fileAge < 0 || fileAge > maxAgeMillis) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				return playlist;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
		}
		return playlist;
	}

	/**
	 * Carries the current status so receivers can tell which failure or cancellation happened; the
	 * file name and playlist id are added only when not null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

}
