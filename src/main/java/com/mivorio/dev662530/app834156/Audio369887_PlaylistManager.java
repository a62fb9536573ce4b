/*
 * Runs playlist load, expand, save and cancel requests, and reports each outcome through local
 * broadcasts; onHandleIntent runs on the IntentService worker thread. Each step records a
 * PlaylistStatus in a volatile field and in a private SharedPreferences file, so the static
 * helpers such as getStatus and isLoading can read progress from other components. The loaded or
 * expanded playlist lives in a static field shared through getCurrentPlaylist and
 * setCurrentPlaylist. Expand works on whatever that field holds, so a load or setCurrentPlaylist
 * must come first. Cancel requests are caught in onStartCommand on the main thread, which flags
 * the active loader or expander while the worker is still busy.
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

public class Audio369887_PlaylistManager
        extends IntentService
{
	/**
	 * Names the private preferences file whose only key is STATUS. It also serves as the action
	 * prefix: the action and broadcast strings start with this name plus a dot, while the extra
	 * keys do not.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev662530.app834156.Audio369887.PlaylistManager";

	/**
	 * Filename of playlist to load.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME";

	/**
	 * Maximum number of milliseconds to use as a base in determining whether a playlist is up to date.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev662530.app834156.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Status of the playlist manager.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev662530.app834156.PlaylistManager.extra.STATUS";

	/**
	 * ID of playlist.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev662530.app834156.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Resource ID for the resource holding the file names of a playlist to be expanded.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev662530.app834156.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Resource ID for the resource holding the titles of a playlist to be expanded.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev662530.app834156.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Resource ID for the resource holding the descriptions of a playlist to be expanded.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev662530.app834156.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Resource ID for the resource holding the track types of a playlist to be expanded.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev662530.app834156.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Flag indicating that the playlist should be saved after expanding is complete.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev662530.app834156.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
	 * Broadcast action.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev662530.app834156.Audio369887.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast action.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev662530.app834156.Audio369887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast action.
	 */
	private static final String BROADCAST_ERROR = "com.mivorio.dev662530.app834156.Audio369887.PlaylistManager.broadcast.ERROR";

	/**
	 * Broadcast action.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev662530.app834156.Audio369887.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast action.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev662530.app834156.Audio369887.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Static, so every service instance and the static accessors share it. It is written on the
	 * worker thread after a successful load or expand, and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onDestroy reads it on the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, in onStartCommand. It stays true for the rest of this service
	 * instance, so every load or expand still queued there reports a cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio369887_PlaylistManager()
	{
		super("Audio369887_PlaylistManager");
	}

	/**
	 * A max age of 0 turns the staleness check off, because loadPlaylist only compares ages when
	 * the max is above 0. The 24-hour default in onHandleIntent applies only to intents that lack
	 * this extra.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent("com.mivorio.dev662530.app834156.Audio369887.PlaylistManager.action.LOAD", null, context, Audio369887_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	@SuppressWarnings("unused")
	public static String getActionPrefix()
	{
		return PREFERENCES_NAME + ".";
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Get a broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is left alone while the status is SAVING, since it then wraps a playlist being
	 * written rather than a load.
	 */
	@Override
	public void onDestroy()
	{
        if (currentStatus != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev662530.app834156.Audio369887.PlaylistManager.action.LOAD".equals(action))
			{
				player_setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The fallback of 24 * 60 * 60 * 1000 = 86,400,000 ms is used only when the extra
				// is absent.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Report a cancellation instead of a result if loading or
					// expanding was cancelled
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						player_setStatus(PlaylistStatus.CANCELLED_LOADING);
						// The error broadcast carries the CANCELLED_LOADING status and the
						// filename, but no playlist ID.
						player_broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
                            if (playlist != null)
                            {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // Published before sending, so a receiver that calls
                                // getCurrentPlaylist gets this playlist.
                                currentPlaylist = playlist;

                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(broadcast);
							}
						}
						else
						{
							// A null result means loadPlaylist already set STALE, NOT_FOUND or
							// ERROR_LOADING, or left LOADING when the loader failed without an
							// exception. That status rides along in EXTRA_STATUS.
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, currentStatus.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
				else
				{
					// Reached when the filename extra is missing or empty.
					player_setStatus(PlaylistStatus.ERROR_LOADING);
					player_broadcastError(filename, null);
				}
			}
			else if ("com.mivorio.dev662530.app834156.Audio369887.PlaylistManager.action.EXPAND".equals(action))
			{
				player_setStatus(PlaylistStatus.EXPANDING);

				// Expanding needs a playlist already placed here by a previous load, expand or
				// setCurrentPlaylist.
				final Playlist source = currentPlaylist;

				if (source != null)
				{
					final String playlistId = source.id;

					// Missing IDs default to 0. Resources.getStringArray throws
					// Resources.NotFoundException for an ID that does not exist.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
					// The flag is read only when the filename is not empty. A null filename still
					// passes this test, and savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(saveAsFilename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

					Playlist expandedPlaylist = null;

					if (cancelled)
					{
						player_setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						player_broadcastError(null, source.id);
					}
					else if (source != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							// Kept in a field so onStartCommand and onDestroy can cancel it from
							// the main thread during expand.
							expander = new Playlist.PlaylistExpander(source.id, source.name);
							if (expander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.path = source.folder;
								expander.author = source.author;
								expander.description = source.description;
								expander.imageUrl = source.imageUrl;

								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked before the result, so a cancellation is reported even if expand
					// still produced a playlist.
					if (expander != null && expander.isCancelled())
					{
						player_setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						player_broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						player_setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified before the broadcast goes out and before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null)
						{
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = expandedPlaylist;

							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							broadcastManager.sendBroadcast(broadcast);
						}

						if (saveAfterExpanding)
						{
							// Status then moves from EXPANDED to SAVING, and on to SAVED or
							// ERROR_SAVING.
							savePlaylist(expandedPlaylist, saveAsFilename);
						}
					}
					else
					{
						player_setStatus(PlaylistStatus.ERROR_EXPANDING);
						player_broadcastError(null, playlistId);
					}
				}
				else
				{
					player_setStatus(PlaylistStatus.ERROR_EXPANDING);
					player_broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev662530.app834156.Audio369887.PlaylistManager.action.SAVE".equals(action))
			{
				player_setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a missing filename ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if ("com.mivorio.dev662530.app834156.Audio369887.PlaylistManager.action.CANCEL".equals(action))
			{
				// Nothing to do here, cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued. A cancel therefore
	 * takes effect at once, while the cancel intent itself still reaches onHandleIntent as a
	 * no-op.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev662530.app834156.Audio369887.PlaylistManager.action.CANCEL".equals(action))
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

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The clock is read before loading, so time spent loading does not count toward the file's
	 * age. For example, with a max of 86,400,000 ms and loader.timestamp 90,000,000 ms before that
	 * reading, the age exceeds the max and the result is STALE with null returned. A timestamp
	 * later than the clock gives a negative age, which is also STALE.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		Playlist playlist = null;
		long currentTimeMillisecs = 0;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				currentTimeMillisecs = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed())
				{
					final long fileAgeMillisecs = currentTimeMillisecs - loader.timestamp;
					if (maxAgeMillisecs > 0 && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs))
					{
						// File not loaded, too old
						player_setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Only a playlist that is fresh, or that skipped the age check, is built
						// and returned; cancelled or failed loads return null.
						playlist = loader.getPlaylist(this);
						player_setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (final FileNotFoundException e)
			{
				// A missing file gets its own status. Other I/O errors become ERROR_LOADING.
				player_setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				player_setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Replaces the loader field with one wrapping the playlist, so cancel and onDestroy see the
	 * save. Success returns early. Invalid arguments and an IOException both fall through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			player_setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}

			try
			{
				loader.save(this, filename);
				player_setStatus(PlaylistStatus.SAVED);

				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);

				return;
			}
			catch (final IOException e)
			{
				e.printStackTrace();
			}
		}

		player_setStatus(PlaylistStatus.ERROR_SAVING);
		player_broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void player_setStatus(final PlaylistStatus status)
	{
		currentStatus = status;

		final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Every error broadcast carries the current status name. The filename and playlist ID are
	 * added only when they are not null.
	 */
	private void player_broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, currentStatus.name());

		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);

		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);

		// EXPANDING counts as loading here.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);

		// EXPANDING also counts as saving here.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
