/*
 * Runs one audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * hands playback to a bound AudioService while mirroring that service's state in the seek bar,
 * time labels, track title and play/pause buttons. onStart binds the service and registers three
 * local broadcast receivers, and onStop saves the playlist, unbinds and unregisters them, so
 * audioService, serviceBound and bindRequested are meaningful only between those two calls.
 * Loading, expanding and saving the playlist run in a separate playlist manager service, whose
 * broadcasts swap in a new Playlist object and sync it with the audio service. Context-menu
 * actions route ringtone, share, cache and playback requests, and permission prompts park a
 * request in pendingRequestCode and pendingTrackIndex until a result callback resumes it.
 */
package com.mivorio.dev662530.app834156;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the playlist adapter's row-click and
 * context-menu listener; refreshPlaylistView passes this activity to the adapter for those roles.
 */
public class Audio369890
	extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean debugMode = true;

	/**
	 * Static, so every instance of this screen shares one helper; isParentReachable asks it about
	 * this activity with the key "material".
	 */
	static private MivorioActivity.NavigationHelper parentReachability = new MivorioActivity.NavigationHelper();

	/**
	 * Set to -1 here and passed to AppNames.getName when a share text has to fall back to the app
	 * name because the track gives no title or URL.
	 */
	int fallbackColor = -1;

	/**
	 * The playlist shown in the list. PlaylistManagerReceiver replaces it when a load or expansion
	 * finishes, and onServiceConnected may swap it for the service's own object, after which both
	 * sides share one playlist.
	 */
	private Playlist playlist;
	/**
	 * Cached title view. Setting it to null makes the next updateMusicControls call fetch the
	 * title from the service again, and makes setTrackTitle look the view up anew.
	 */
	private TextView titleView;
	/**
	 * The last text passed to setTrackTitle, kept even when no view exists. Comparisons with the
	 * no_track string use it to tell whether a real title is showing, and it is saved in instance
	 * state.
	 */
	private String statusText;
	private int toolbarColor;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * A ringtone, notification or alarm request parked while a dialog, the settings screen or the
	 * permission prompt is open. Codes 1, 2 and 3 mean ringtone, notification and alarm, and -1 in
	 * both fields means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private LocalBroadcastManager broadcastManager;

	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheRequest pendingLoader;
	private CacheSyncTask cacheTask;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Refreshed from PodcastPreferences each time onStart runs.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * handleToast creates this once and then reuses it. Each new message replaces the text of the
	 * toast already on screen instead of queueing another one.
	 */
	private Toast toast = null;

	/**
	 * Both start at the same fixed value and are overwritten by applyThemeColors. The shuffle and
	 * repeat indicators use primaryColor for an active mode and secondaryColor for an inactive
	 * one.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * serviceBound holds from onServiceConnected until onServiceDisconnected or onStop.
	 * bindRequested is set as soon as bindService is called, so onStart does not bind twice and
	 * onStop unbinds even if the connection has not arrived yet.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * State of the track-info dialog (id 2) and its progress dialog (id 3). The text fields are
	 * saved in instance state, so a recreated activity can show the same content again.
	 * pendingItem is the track whose info is being fetched, and metadataTask is the running fetch.
	 */
	private View trackInfoView;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingItem;
	TrackInfoTask metadataTask;
	/**
	 * The URL of the last live stream whose info fetch returned no data. isChangedHtml compares
	 * against it to skip a repeat fetch. It is volatile, so a write made on any thread is seen by
	 * the next read on another.
	 */
	volatile String lastBadHtml;

	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * These gate the ringtone, notification, alarm and share entries of the row menu, and the
	 * share action in the options menu. All of them start false here.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean shareInMenu = false;

	/**
	 * refreshItem is the options-menu refresh entry; it is null before the menu exists and when
	 * refresh is not offered. refreshPending remembers a request to show progress until that item
	 * exists. refreshNeeded decides whether the refresh item stays in the menu at all.
	 */
	private MenuItem refreshItem;
	private boolean refreshPending;
	private boolean refreshNeeded;

	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * True when the resource arrays describe a playlist that the manager service must expand. In
	 * that case the playlist is loaded, saved and refreshed through that service instead of being
	 * built in place.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, track 0 plays as soon as both a playlist and the service are present. onCreate
	 * resets it to false.
	 */
	private boolean autoPlayPending;

	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared again on the next onPause.
	 */
	private boolean retainingConfig;

	private boolean blinkState = false;

	/**
	 * Created with the activity, so it posts to the thread that built the activity. Metadata
	 * callbacks use it to switch dialogs on that thread.
	 */
	private final Handler handler = new Handler();

	private int rotation = -1;
	/**
	 * The row to play once the service connects or the list refreshes; -1 means none. It comes
	 * from the launch intent's AutoPlayTrack extra, or from saved state after recreation.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connection, takes the service instance out of the binder's reference, refreshes the
	 * controls, and reconciles the two playlists so the activity and the service hold the same one
	 * whenever they match.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			ServiceBinder playBinder = (ServiceBinder) binder;
			// Every later step checks audioService for null, so a null result here only skips that
			// work and leaves serviceBound set.
			audioService = (AudioService) (playBinder.serviceReference.get());
			serviceBound = true;

			updateMusicControls();

			// If the service is already paused on this playlist, the time label starts blinking
			// now. The receiver's Paused case does the same, but only when a state change is
			// broadcast.
			if (audioService != null && isPlayingCurrentPlaylist() &&
				audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startTimeBlink();
			}

			// Make sure the service and the activity share the same playlist
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist that matches this one wins: the activity adopts the
				// service's object, along with its current index and playback state, and points
				// the adapter at it. A non-empty playlist that does not match is left with the
				// service.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.matches(servicePlaylist))
					{
						playlist = servicePlaylist;

						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// An empty or missing service playlist is replaced by this one, with auto play
					// off, so nothing starts playing from this step alone.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// Auto play waits for the connection. An explicit row from autoPlayTrack wins over
				// autoPlayPending, which plays row 0. For example, autoPlayTrack 2 with
				// autoPlayPending true plays row 2 and clears both, so a later reconnect does not
				// play again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * On connection, points the cache service at its working file and merges this screen's own
	 * cache file into it. On disconnect, it clears the bound flag and drops the pending loader.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			cacheService = (AudioCacheService) (serviceBinder.serviceReference.get());
			cacheBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio369890_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			pendingLoader = null;
		}
	};

	// Blinks the current time while playback is paused
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each run shows the label when blinkState is true and hides it otherwise, then flips
			// the flag. resetTimeBlink stops the timer and makes the label visible again.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays. Each run copies the position into the seek
	 * bar and the current-time label, then reposts itself only if isPlaying is true, so the chain
	 * ends by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// -1 means the service has no position. The bar is handed -1 as well, which
					// SeekBar clamps to its minimum of 0, and the label shows 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share and now-playing line. With title Song, album LP, artist Band and year 1999,
	 * the text inside listening_to is "Song (LP, Band, 1999)". With only a year it is "Song
	 * (1999)". A remote item adds a space and item.url. Without a title the url alone is used, and
	 * with neither the text is empty. A null item also gives an empty text.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String trackTitle = "";

		if (item != null)
		{
			String title = item.title;
			String album = item.album;
			String artist = item.artist;
			String year = item.year;

			if (title != null && title.length() > 0)
			{
				boolean displayAlbum = album != null && album.length() > 0;
				boolean displayArtist = artist != null && artist.length() > 0;
				boolean displayYear = year != null && year.length() > 0;
				// The open parenthesis is added only when at least one of album, artist or year
				// follows; the closing one is added with the title below.
				String metadataString = displayAlbum || displayArtist || displayYear ? "(" : "";
				if (displayAlbum)
				{
					metadataString += album;
					if (displayArtist)
					{
						metadataString += ", " + artist;
					}
					if (displayYear)
					{
						metadataString += ", " + year;
					}
				}
				else if (displayArtist)
				{
					metadataString += artist;
					if (displayYear)
					{
						metadataString += ", " + year;
					}
				}
				else if (displayYear)
				{
					metadataString += year;
				}

				String titleString = title;
				if (displayAlbum || displayArtist || displayYear)
				{
					titleString += " " + metadataString + ")";
				}
				if (item.isDownloadable())
				{
					if (titleString.length() > 0)
					{
						titleString += " ";
					}
					titleString += item.url;
				}
				trackTitle = titleString;
			}
			else
			{
				if (item.url != null && item.url.length() > 0)
				{
					trackTitle = item.url;
				}
			}
		}

		// Callers check for the empty result and substitute a text naming the app.
		return trackTitle.length() == 0 ? "" : getString(R.string.listening_to, trackTitle);
	}

	/**
	 * Runs a ringtone, notification or alarm request once the external-storage write permission is
	 * held. Without the permission it either shows a rationale dialog, whose OK asks the system,
	 * or asks directly. Both of those paths leave the request parked and return, so
	 * onRequestPermissionsResult finishes the job. With the permission, codes 1 to 3 map to
	 * setAsSound types and the parked pair is cleared.
	 */
	private void handleStoragePermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The code is read from the field when OK is tapped, not from the
								// parameter, so it is whatever request is parked at that moment.
								ActivityCompat.requestPermissions(Audio369890.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
								break;

							// Cancel, and any other button, drops the parked request, just as the
							// cancel listener below does.
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener dismissListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					listener,
					dismissListener);

				return;
			}
			else
			{
				// The callback method (onRequestPermissionsResult) gets the result of the request.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);

				return;
			}
		}
		else
		{
			// A code outside 1 to 3 does nothing here and is simply cleared below.
			switch (requestCode)
			{
				case 1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing cacheTime in the
	 * MAX_AGE_MILLISECS extra. onCreate and onRestart pass 86400000 (24 hours in milliseconds), or
	 * 0 in onCreate when track-info state is being restored. The answer reaches
	 * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long cacheTime)
	{
		Intent intent = new Intent(
			"com.mivorio.dev662530.app834156.Audio369890.PlaylistManager.action.LOAD", null,
			this, Audio369890_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME",
			"Audio369890_playlist.json");
		intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.MAX_AGE_MILLISECS",
			cacheTime);
		startService(intent);
	}

	/**
	 * Fills the track-info fields for a live stream. When stream info is present, the station name
	 * is appended to the item title after two line breaks. The stream text then lists online
	 * status, current and unique listeners, peak, maximum and bitrate, one per line. Otherwise
	 * only the title is set and the stream text is empty. Artist, album and year are cleared in
	 * both cases.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo info)
	{
		String shoutcastText;
		if (info != null && info != ShoutcastInfo.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = info.getName().length() > 0 ?
				item.title + lineSeparator + lineSeparator + info.getName() :
				item.title;
			// info.online is read as a flag, so any nonzero value picks the online text.
			shoutcastText = new StringBuilder()
				.append(getString(info.online != 0 ?
					R.string.metadata_status_online :
					R.string.metadata_status_offline)).append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(info.peakListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(info.maxListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_bitrate,
					Integer.valueOf(info.bitrate))).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the fetch state at once, then posts the dialog switch to the handler so it runs on
	 * the handler's thread whatever thread calls this. The posted work removes the progress dialog
	 * 3, fills the fields, resets the scroll offset and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem track, final ShoutcastInfo info)
	{
		metadataTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					setTrackInfo(track, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isChangedHtml(track.url);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current icon and tints it primaryColor. SEQUENTIAL, and any other value,
	 * shows the plain shuffle icon in secondaryColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleIndicator =
			(ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null)
		{
			int color;

			switch (mode)
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;

				case SHUFFLE:
					color = primaryColor;
					break;

				default:
					shuffleIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to both the activity's playlist and the service's queue, stores it under
	 * PLAYLIST_MODE so getShuffleMode returns it later, and shows the message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist queue = null;
		if (audioService != null)
		{
			queue = audioService.getPlaylist();
		}

		if (queue != null)
		{
			queue.shuffleMode = mode;
			// If the queue reports the same order as the freshly shuffled playlist, it is not
			// shuffled a second time, so the two keep the same order. With no activity playlist
			// the queue is always shuffled.
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean shuffle = true;
				if (playlist != null)
				{
					shuffle = !queue.hasSameOrder(playlist);
				}

				if (shuffle)
				{
					queue.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Menu callers pass null, which showToast ignores, so only the on-screen toggle buttons
		// show a message.
		showToast(message);
	}

	/**
	 * OFF shows the repeat icon tinted secondaryColor. ONE_TRACK shows the repeat-one icon and
	 * ALL_TRACKS the repeat icon, both tinted primaryColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeatIndicator =
			(ImageView) findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null)
		{
			int color;

			switch (mode)
			{
				case OFF:
					repeatIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
					// This theme-colour filter is replaced by the primaryColor filter set after
					// the switch.
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;

				default:
					repeatIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the service first, then on the playlist and the indicator. It stores the
	 * mode under REPEAT_MODE so getRepeatMode returns it next time, including after a restart.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		showToast(message);
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument. The cancel
	 * listener covers a dialog cancelled without a button, such as by the back key.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows pause and hides play only when playing is true and the service holds this playlist;
	 * otherwise play shows and pause hides. Each button is looked up on first need and then kept.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean currentPlaying = playing && isPlayingCurrentPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (currentPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (currentPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True only with a cache service present, a non-empty name, and an existing file at the path
	 * the service maps that name to. CacheSyncTask uses it to check entries against the disk.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0 &&
			new File(cacheService.getCachedPath(fileName)).exists();
	}

	/**
	 * Compares the given string with lastBadHtml, which holds the URL of the last stream whose
	 * info fetch came back empty. It returns true for a non-null string that differs, meaning a
	 * fresh fetch is worth starting.
	 */
	private boolean isChangedHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Parks the request and offers to open the system write-settings screen for this package. The
	 * screen's result returns to onActivityResult with code 50, which resumes the parked request
	 * through handleStoragePermission if access was granted.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (which == DialogInterface.BUTTON_POSITIVE)
				{
					// The package URI makes the settings screen open on this app's own entry.
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev662530.app834156"));
					startActivityForResult(intent, 50);
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		};

		DialogInterface.OnCancelListener dismissListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			listener,
			dismissListener);
	}

	// Brings the given playlist in line with the track the service is currently on
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkState();
				// The index is carried over only when the service is not on the activity's current
				// playlist but does match the new one. A service on an unrelated playlist causes a
				// return here, so it keeps its own playlist.
				if (!servicePlaylist.matches((Object) playlist))
				{
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}

					// The service's own index is trusted only if it points at the item the service
					// is actually playing. Otherwise that item is looked up in the new playlist,
					// first as an item and then by URL. For example, index 2 with the playing item
					// at row 5 of the new list gives 5, which is used if valid.
					int queueTrackIndex = servicePlaylist.getCurrentIndex();
					if (queueTrackIndex == -1 ||
						!AudioItem.areSame(servicePlaylist.getItem(queueTrackIndex), audioService.getCurrentItem()))
					{
						AudioItem curTrack = audioService.getCurrentItem();
						if (curTrack != null)
						{
							queueTrackIndex = newPlaylist.indexOf(curTrack);
							if (queueTrackIndex == -1)
							{
								queueTrackIndex = newPlaylist.indexOf(curTrack.url);
							}
						}
						else
						{
							queueTrackIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(queueTrackIndex))
					{
						newPlaylist.setCurrentIndex(queueTrackIndex);
					}
				}

				// The new playlist copies the service's playback state only when the service had a
				// playlist. In every case that passes the early return, the service receives the
				// new playlist with startIndex reset to 0.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * With -1, primaryColor comes from the theme that toolbar_theme points to, if it resolves;
	 * otherwise it keeps its previous value. Any other value is used as is. secondaryColor becomes
	 * that theme's accent for the chosen primary, or equals primary when no theme resolves.
	 * Buttons and labels get primaryColor, and the shuffle and repeat indicators get
	 * secondaryColor.
	 */
	private void applyThemeColors(int textColor)
	{
		if (textColor == -1)
		{
			int baseThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (baseThemeResId != 0)
			{
				textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, baseThemeResId));
				primaryColor = textColor;
			}
		}
		else
		{
			primaryColor = textColor;
		}

		secondaryColor = primaryColor;

		int baseThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (baseThemeResId != 0)
		{
			secondaryColor = ThemeUtils.getAccentColor(
				ThemeUtils.getThemeStyle(this, baseThemeResId), primaryColor);
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null)
		{
			playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null)
		{
			pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(primaryColor);
		}

		TextView trackTimeCurrent = (TextView) findViewById(R.id.time_current);
		if (trackTimeCurrent != null)
		{
			trackTimeCurrent.setTextColor(primaryColor);
		}

		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null)
		{
			prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null)
		{
			nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null)
		{
			shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null)
		{
			repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTimeTotal = (TextView) findViewById(R.id.time_total);
		if (trackTimeTotal != null)
		{
			trackTimeTotal.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks in order for mounted external storage, a playlist, a valid item, an item that is not
	 * a live stream, and telephony for ringtones. Each failure shows a long toast and stops. On
	 * success, the item, the playlist folder and the type go to SetRingtoneService, whose
	 * broadcasts SetRingtoneReceiver listens for.
	 */
	private void setAsSound(int listIndex, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem streamData = playlist.isValidIndex(listIndex) ?
					playlist.getItem(listIndex) :
					null;

				if (streamData != null)
				{
					if (streamData.type.isLive())
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
						return;
					}

					// Only the ringtone type is refused on a device whose phone type is none;
					// notification and alarm sounds go ahead.
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
						return;
					}

					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.AUDIO_ITEM", streamData);
					ringtoneIntent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(ringtoneIntent);
					return;
				}

				Toast.makeText(this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this,
				R.string.error_no_playlist,
				Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this,
			getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
			Toast.LENGTH_LONG).show();
	}

	private void setTotalTime(String timeText)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Moves the playlist's current index first, even if nothing is sent afterwards. It then pushes
	 * this playlist to the service and sends the play action with the row index. The item from the
	 * adapter only confirms the row exists; with no adapter, item or service, no play action is
	 * sent.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

		if (item != null && audioService != null)
		{
			// Always push the right playlist before changing track
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
			intent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", index);
			startService(intent);

			// Forces the next update to show the new track title
			titleView = null;

			// When the service is not bound yet, it is bound with the same intent, and
			// onServiceConnected refreshes the controls. Otherwise they are refreshed now.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updateMusicControls();
		}
	}

	private void setCurrentTime(String timeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}

	private static String getEventKey()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its label. Any other type throws IllegalArgumentException, so
	 * callers pass only the ringtone, notification or alarm type.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		int resId;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resId);
	}

	/**
	 * The text is recorded in statusText even when the view is missing, so it can still be
	 * compared and saved.
	 */
	private void setTrackTitle(String title)
	{
		this.statusText = title;

		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	/**
	 * Asks the manager service to rebuild the playlist from the resource arrays and save it
	 * afterwards. A playlist built from the path and the stored modes, without the arrays, is
	 * placed in the manager first. The result arrives as PLAYLIST_EXPANDED or an ERROR broadcast,
	 * and the refresh indicator is shown until then.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev662530.app834156.Audio369890.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio369890_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio369890/playlist_834156_662530_369890";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();

		Audio369890_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio369890_track_files);
		intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio369890_track_titles);
		intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio369890_track_descriptions);
		intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio369890_track_types);
		intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME",
			"Audio369890_playlist.json");
		intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		updateRefreshMenu();
	}

	/**
	 * Creates the adapter on the first call and otherwise swaps in the current playlist. It
	 * scrolls to the row that savePlaylistState stored, then handles any pending auto play.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_audio369890));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Auto play starts only when the service is stopped, or is paused on another playlist. For
		// example, autoPlayTrack 3 with the service paused elsewhere plays row 3, while a service
		// paused on this playlist plays nothing. autoPlayTrack is cleared either way.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayPending)
				{
					return;
				}

				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Holds the repeat and shuffle modes, in a file separate from getPreferences, which keeps the
	 * list position and current track.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev662530.app834156.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE, with OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
			// constant, so only a missing preferences object reaches the fallback below.
			mode = Playlist.RepeatMode.valueOf(value);
		}

		// Fall back to the playlist, then the service
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same lookup as getRepeatMode, but under PLAYLIST_MODE with SEQUENTIAL as the default, and
	 * valueOf throws in the same way.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(value);
		}

		// Fall back to the playlist, then the service
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Stores, under getPreferences, the first fully visible row, the playlist's playback state and
	 * its current index. It runs on every pause and before a refresh. Without a layout manager
	 * nothing is saved.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listPosition == -1)
			{
				listPosition = 0; // Make sure we aren't saving -1
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listPosition);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Controls, seeking, prev and next, and the audio receiver all check this, so they act only
	 * while the service's playlist matches the one shown here.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null &&
			playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Before API 23 there is no runtime write-settings check, so this returns true.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports no
	 * phone.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	// Shows refresh progress, or remembers to do so once the menu item exists
	private void updateRefreshMenu()
	{
		boolean pending;
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		}
		else
		{
			pending = true;
		}
		refreshPending = pending;
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * Also clears refreshPending, so a menu created later does not start showing progress again.
	 */
	private void hideRefreshIndicator()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshPending = false;
	}

	/**
	 * Refreshes the whole control strip from the service. While the service plays this playlist,
	 * it enables the bar, fills in duration, title, position and total time, starts the updater
	 * when playing, and installs a seek listener. Otherwise it disables the bar, shows 0:00 and
	 * no_track, stops the blink and redraws the rows.
	 */
	private void updateMusicControls()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is taken from the service only if none is known yet, or if it
					// still reads no_track, so a title set by a broadcast is kept.
					if (titleView == null || statusText == null
						|| statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int totalTime = audioService.getDuration();
					setTotalTime(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					// With no track loaded, the bar stays enabled at 0 and the labels keep their
					// text.
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							// Only seek if the service is playing this playlist
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));

			resetTimeBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Publishes the current playlist through the manager's static holder, then starts the SAVE
	 * action naming the JSON file. The manager's answer reaches PlaylistManagerReceiver.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(
			"com.mivorio.dev662530.app834156.Audio369890.PlaylistManager.action.SAVE", null,
			this, Audio369890_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME",
			"Audio369890_playlist.json");

		Audio369890_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private void startTimeBlink()
	{
		if (progressBlinker != null)
		{
			progressBlinker.start();
		}
	}

	/**
	 * Does nothing until the time label has been looked up, because it has to make that label
	 * visible again.
	 */
	private void resetTimeBlink()
	{
		if (progressBlinker != null && currentTimeView != null)
		{
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Negative positions are ignored; any other position plays that row.
	 */
	@Override
	public final void onTrackClick(int position)
	{
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		getEventKey();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id names the action, and its item id carries the row index, which
	 * onContextItemSelected reads back. The track-info entry needs an item. Ringtone,
	 * notification, alarm and share depend on their flags, and ringtone also needs telephony.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int layoutPosition)
	{
		if (playlist != null && playlist.isValidIndex(layoutPosition))
		{
			AudioItem item = playlist.getItem(layoutPosition);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, layoutPosition, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasTelephony())
			{
				menu.add(1, layoutPosition, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed)
			{
				menu.add(2, layoutPosition, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed)
			{
				menu.add(3, layoutPosition, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed)
			{
				menu.add(4, layoutPosition, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio369890_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. The result
	 * code is not used; canWriteSettings is checked instead. A grant resumes the parked request
	 * through the storage-permission step, and a refusal drops it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:   // Write settings
			{
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					{
						handleStoragePermission(pendingRequestCode, pendingTrackIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play pushes this playlist to the service and plays its current index, or 0 when there is no
	 * playlist. Pause and stop send their actions to the service whatever it is playing. Prev and
	 * next drive the service when it plays this playlist; otherwise they only move the list's
	 * current index and redraw.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			switch (view.getId())
			{
				case R.id.play:
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;

						Intent audioIntent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
						audioIntent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
						audioIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
						startService(audioIntent);

						getEventKey();
						getActivityTitleForAnalytics();
					}
					break;

				case R.id.pause:
					if (audioService != null)
					{
						startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
					}
					break;

				case R.id.stop:
					if (audioService != null)
					{
						startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
					}
					break;

				case R.id.prev:
					if (isPlayingCurrentPlaylist())
					{
						startService(new Intent(audioService.getPrevAction(), null,
							this, audioService.getClass()));
					}
					else if (playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.next:
					if (isPlayingCurrentPlaylist())
					{
						startService(new Intent(audioService.getNextAction(), null,
							this, audioService.getClass()));
					}
					else if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.indicator_shuffle:
				{
					// Shuffle toggles between its two modes. Repeat cycles OFF to ONE_TRACK to
					// ALL_TRACKS and back to OFF, each step showing its own toast.
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}

				case R.id.indicator_repeat:
				{
					switch (getRepeatMode())
					{
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;

						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;

						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
					}
					break;
				}
			}
		}
	}

	/**
	 * The item id is the row index set in onCreateTrackContextMenu, and -1 means the item did not come
	 * from that menu. Groups 11 to 19 are cache and playback actions. Only the cases that break
	 * rather than return reach the analytics calls at the end.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Only the progress dialog is shown here; onPrepareDialog starts the fetch for
		// pendingItem.
		if (groupId == 6) // Track info
		{
			if (playlist != null)
			{
				AudioItem track = playlist.getItem(index);
				if (track != null)
				{
					track.type.isLive();
					pendingItem = track;
					showDialog(3);
				}
			}
			return true;
		}

		switch (groupId)
		{
			case 1: // Ringtone
				if (ringtoneAllowed)
				{
					// Without write-settings access the settings screen is requested first, and
					// the storage permission follows in onActivityResult. The notification and
					// alarm cases below do the same.
					if (canWriteSettings())
					{
						handleStoragePermission(1, index);
					}
					else
					{
						requestWriteSettingsPermission(1, index);
					}
				}
				return true;

			case 2: // Notification
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						handleStoragePermission(2, index);
					}
					else
					{
						requestWriteSettingsPermission(2, index);
					}
				}
				return true;

			case 3: // Alarm
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						handleStoragePermission(3, index);
					}
					else
					{
						requestWriteSettingsPermission(3, index);
					}
				}
				return true;

			case 4: // Share
				if (shareAllowed)
				{
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem track = playlist.getItem(index);
						if (track != null)
						{
							String trackTitle = buildNowPlayingText(track);
							if (trackTitle.length() == 0)
							{
								// A track with neither title nor URL is shared as "listening to"
								// the app's name.
								trackTitle = getString(R.string.listening_to, AppNames.getName(this, fallbackColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				return true;

			case 11: // Cache and play
			{
				if (playlist == null)
				{
					return true;
				}

				AudioItem track = playlist.getItem(index);
				if (track == null || !track.isDownloadable() || track.type.isLive())
				{
					return true;
				}

				// Two separate IdGenerator codes keep this play PendingIntent and the reload
				// PendingIntent distinct from each other and from those of earlier requests.
				// PendingIntents that differ only in extras would otherwise be treated as the same
				// one.
				int intentId = IdGenerator.next();

				Playlist queuePlaylist = playlist;
				String queueTitle = track.title;

				Intent playIntent = new Intent("com.mivorio.dev662530.app834156.audio.action.PLAY",
					null, this, AudioService.class);
				playIntent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", index);
				playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);

				if (queuePlaylist != null)
				{
					playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_ID", queuePlaylist.id);
				}

				playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_MANAGER_PREFIX",
					Audio369890_PlaylistManager.getActionPrefix());

				if (queueTitle != null && !queueTitle.isEmpty())
				{
					playIntent.putExtra("com.mivorio.dev662530.app834156.extra.TITLE", queueTitle);
				}

				Intent loaderIntent = Audio369890_PlaylistManager.createLoadIntent(this, "Audio369890_playlist.json");
				playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_LOAD_INTENT",
					PendingIntent.getService(this, IdGenerator.next(), loaderIntent, 0));

				PendingIntent cacheIntent = PendingIntent.getService(this, intentId, playIntent, 0);

				if (cacheIntent == null)
				{
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}

				// A bound cache service queues the download directly. Otherwise the play
				// PendingIntent travels in a DOWNLOAD intent with AUTOPLAY set to true.
				if (cacheService != null)
				{
					cacheService.enqueueDownload(track.url, false, true, cacheIntent);
				}
				else
				{
					Intent downloadIntent = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", track.url);
					downloadIntent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY", true);
					downloadIntent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY_INTENT", cacheIntent);
					startService(downloadIntent);
				}
				break;
			}

			case 12: // Cache
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(index);
					if (track != null && track.isDownloadable() && !track.type.isLive())
					{
						if (cacheService != null)
						{
							cacheService.downloadFile(track.url);
							return true;
						}

						Intent downloadIntent = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", track.url);
						downloadIntent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
				return true;

			case 13: // Cancel download
				if (playlist != null && cacheService != null)
				{
					AudioItem track = playlist.getItem(index);
					if (track != null)
					{
						cacheService.cancelDownload(track.url);
					}
				}
				return true;

			// Both entries call playTrack in the same way.
			case 14: // Play
			case 15: // Play from beginning
				playTrack(index);
				break;

			case 16: // Pause
				// Acts only when the service holds this playlist and the chosen row is its current
				// track; otherwise the tap is consumed silently. Stop, below, checks the same
				// thing.
				if (audioService != null && playlist != null &&
					playlist.matches(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(index))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					startService(new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass()));
				}
				return true;

			case 17: // Stop
				if (audioService != null && playlist != null &&
					playlist.matches(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(index))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
				}
				return true;

			case 18: // Rewind to beginning
				if (audioService != null && playlist != null)
				{
					boolean changed = false;

					// For the service's current track it seeks to 0 and also resets the cached
					// position. For any other row it resets only the position stored by the cache
					// service. The rows are redrawn only if one of these happened.
					if (playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (cacheService != null)
						{
							cacheService.setPlaybackPosition(playlist.getUrl(index), 0);
						}
						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setPlaybackPosition(playlist.getUrl(index), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;

			case 19: // Uncache
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(index);
					if (track != null)
					{
						// A bound service deletes directly; without one, a DELETE intent is sent
						// to the cache service.
						if (cacheService != null)
						{
							cacheService.deleteCachedFile(track.url);
							return true;
						}

						Intent deleteIntent = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", track.url);
						startService(deleteIntent);
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}

		getEventKey();
		getActivityTitleForAnalytics();

		return true;
	}

	/**
	 * Inflates the control strip, wires the buttons and the list, and restores the track-info and
	 * refresh state. It then gets a playlist: an expandable one is loaded through the manager,
	 * while a fixed one is built from the resource arrays and shown at once. If the manager is
	 * already loading, this waits for its broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio369890_activity_title);

		ViewStub podcastPlayerStub = (ViewStub) findViewById(R.id.music_controls);
		if (podcastPlayerStub != null)
		{
			podcastPlayerStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout.
			podcastPlayerStub.setInflatedId(ViewStub.NO_ID);

			View inflated = podcastPlayerStub.inflate();
			if (inflated == null)
			{
				podcastPlayerStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// Set up track list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean alreadyShowingTrackInfo = false;
		if (savedInstanceState != null)
		{
			// A restored pending fetch counts as showing track info, so the playlist load below
			// gets a maximum age of 0 instead of 24 hours.
			alreadyShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = alreadyShowingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				alreadyShowingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// Saved state wins over the intent, so a recreated activity carries the value it saved
			// (-1 once the request was used) instead of the launch request.
			autoPlayTrack = savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
					: intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// While the manager is mid-load, no new request is sent. On a fresh start the expandable
		// flag is recomputed, and an expansion in progress shows the refresh indicator.
		if (!Audio369890_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio369890_track_types, R.array.Audio369890_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;

				// Try loading playlist from file (asynch)
				loadPlaylist(!showingTrackInfo && !alreadyShowingTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// Create a static playlist based on our resource table
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio369890/playlist_834156_662530_369890";
				expander = expander.withResources(this,
					R.array.Audio369890_track_files,
					R.array.Audio369890_track_titles,
					R.array.Audio369890_track_descriptions,
					R.array.Audio369890_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.playlistId = getClass().getName();
				playlist = expander.build();

				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				refreshNeeded = playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio369890_track_types, R.array.Audio369890_track_files);
			}

			if (Audio369890_PlaylistManager.isExpanding(this))
			{
				updateRefreshMenu();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up advertising
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	/**
	 * Id 2 is the track-info dialog, whose view is kept in trackInfoView for onPrepareDialog to
	 * fill. Id 3 is the indeterminate progress shown while info loads. Closing either way clears
	 * showingTrackInfo, so saved state does not reopen the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2: // Track info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				};

				return new AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, okListener)
					.setOnCancelListener(cancelListener)
					.create();

			case 3: // Getting track info
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling cancels the fetch and removes the dialog, so the next
						// showDialog(3) builds it again and onPrepareDialog starts a new fetch.
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;

							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Share stays, as an always-visible action, only when shareInMenu is set. Refresh stays only
	 * when refreshNeeded is set, and a parked progress request is applied now that the item
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareInMenu)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending)
			{
				updateRefreshMenu();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any info fetch and stops the blink timer before the activity goes away.
	 */
	@Override
	protected void onDestroy()
	{
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;

		progressBlinker.stop();
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Returns true for handled items. Unhandled items, including the two shuffle entries, are also
	 * offered to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();

				getEventKey();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.share:
			{
				// The share text prefers the service's now-playing text plus the URL of a
				// downloadable current item. Without a service track it uses the playlist's
				// current item, and as a last resort the app name.
				String title = "";

				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 &&
						!trackTitle.equals(getString(R.string.no_track)))
					{
						title = getString(R.string.listening_to, trackTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isDownloadable())
					{
						if (title.length() > 0)
						{
							title += " ";
						}

						title += currentItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					title = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (title.length() == 0)
				{
					title = getString(R.string.listening_to, AppNames.getName(this, fallbackColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(intent);

				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
				}
				handled = true;
				break;

			default:
				handled = false;
				break;
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			return false;
		}

		return true;
	}

	/**
	 * Saves the list position and current track on every pause.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaylistState();

		retainingConfig = false;
	}

	/**
	 * For id 2, fills each section (artist, album, year, stream info, description) and hides the
	 * heading, divider and text of any empty one. For id 3, starts the fetch for pendingItem: live
	 * streams through MetadataFetchTask, assets through AssetInfoTask, anything else through
	 * RemoteMetadataTask. Every path posts removeDialog(3).
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2) // Track info
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (view != null)
				{
					view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
						trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView detailView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (detailView != null)
					{
						detailView.setText(trackInfoArtist);
						detailView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (detailView != null)
					{
						detailView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				detailView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (detailView != null)
					{
						detailView.setText(trackInfoAlbum);
						detailView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (detailView != null)
					{
						detailView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				detailView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (detailView != null)
					{
						detailView.setText(trackInfoYear);
						detailView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (detailView != null)
					{
						detailView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				detailView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (detailView != null)
					{
						detailView.setText(trackInfoShoutcast);
						detailView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (detailView != null)
					{
						detailView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				detailView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (detailView != null)
					{
						detailView.setText(trackInfoDescription);
						detailView.setVisibility(View.VISIBLE);

						// Restore scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after layout, when the ScrollView
							// knows its content height.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (detailView != null)
					{
						detailView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) // Getting track info
		{
			final AudioItem item = pendingItem;
			if (item != null)
			{
				// A live stream whose URL last came back empty shows empty info straight away
				// instead of fetching again.
				if (item.type.isLive())
				{
					// Only start another task if the station's html changed
					if (isChangedHtml(item.url))
					{
						pendingItem = item;

						MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.DownloadListener2()
						{
							@Override
							public void onTrackLoaded(ShoutcastInfo info)
							{
								if (info == null || info == ShoutcastInfo.empty())
								{
									// An empty result records the URL, so reopening info for this
									// stream skips the fetch.
									lastBadHtml = item.url;
								}
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String url, int code)
							{
								// onTrackLoaded follows with the empty info and shows it.
							}
						});
						metadataTask = task;
						task.execute(new String[]{item.url});
						return;
					}

					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}

				pendingItem = item;

				TrackInfoListener callback = new TrackInfoListener()
				{
					@Override
					public void onTrackInfo(final TrackInfo info)
					{
						metadataTask = null;
						pendingItem = null;

						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(3);
									trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
									trackInfoAlbum = info != null ? info.album : null;
									trackInfoArtist = info != null ? info.artist : null;
									trackInfoYear = info != null ? info.year : null;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};

				if (item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(callback);
					metadataTask = task;

					try
					{
						String filename = item.url;
						String baseFolder = playlist != null ? playlist.folder : null;
						// With folder "audio" and url "a.mp3" the asset path is "audio/a.mp3"; a
						// null or empty folder uses the url alone.
						String path = baseFolder != null && !"".equals(baseFolder) ?
							baseFolder + "/" + filename :
							filename;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException ex)
					{
						ex.printStackTrace();
						metadataTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(3);
								}
							});
						}
						return;
					}
				}

				RemoteMetadataTask task = new RemoteMetadataTask(callback);
				metadataTask = task;
				task.execute(new String[]{item.url});
				return;
			}

			// No item to get track info about
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Each time the menu opens, checks the submenu entries that match the stored shuffle and
	 * repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null)
		{
			SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
			if (shuffleMenu != null)
			{
				int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem checkItem = shuffleMenu.findItem(itemId);
				if (checkItem != null)
				{
					checkItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null)
		{
			SubMenu repeatMenu = repeatModeItem.getSubMenu();
			if (repeatMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem checkItem = repeatMenu.findItem(itemId);
				if (checkItem != null)
				{
					checkItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 match those used by handleStoragePermission; a grant runs setAsSound with the
	 * parked index. The parked pair is cleared afterwards for every code, including codes passed
	 * to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(
		int requestCode,
		String[] permissions,
		int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:   // Ringtone
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2:   // Notification sound
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3:   // Alarm sound
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Applies only to expandable playlists and re-reads the manager's status: EXPANDED expands
	 * again, and SAVED reloads with a 24-hour maximum age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio369890_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys match those read in onCreate. The scroll offset is read from the live dialog only
	 * while it is showing; otherwise the last stored offset is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putInt("AutoPlayTrack", autoPlayTrack);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds AudioService with a START intent unless it is already bound or a bind is pending. Each
	 * receiver is registered only if absent, so repeated starts add none twice. onStop undoes each
	 * of these steps.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;

			Intent playIntent = new Intent("com.mivorio.dev662530.app834156.audio.action.START", null,
				this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);

			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app834156.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev662530.app834156.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev662530.app834156.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev662530.app834156.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev662530.app834156.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev662530.app834156.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app834156.Audio369890.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev662530.app834156.Audio369890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev662530.app834156.Audio369890.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev662530.app834156.Audio369890.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev662530.app834156.Audio369890.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updateMusicControls();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
	 * unbinds if a bind was made or requested, and unregisters the receivers. titleView and
	 * seekBar are dropped and looked up again on next use.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio369890_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || bindRequested)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;

		hideRefreshIndicator();
	}

	/**
	 * A swatch of -1 leaves the control strip's background unchanged. A textColor of -1 makes
	 * applyThemeColors take the colour from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev662530.app834156.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * LOADED and EXPANDED replace the playlist, reapply the stored modes, sync it with the service
	 * and redraw; LOADED also saves it back. NOT_LOADED falls back to expanding from resources. An
	 * ERROR broadcast with ERROR_EXPANDING hides the refresh indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev662530.app834156.Audio369890.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the playlist is replaced, so it reflects whether the service held
				// nothing or the old playlist. It is true only when a service exists, which the
				// setPlaylist call below relies on.
				boolean shouldRestart = false;
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					shouldRestart = (servicePlaylist == null || servicePlaylist.matches(playlist));
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio369890_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					savePlaylist();

					if (shouldRestart)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateMusicControls();

					if (audioService != null && isPlayingCurrentPlaylist() &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startTimeBlink();
					}
				}
				return;
			}

			// A missing or expired saved playlist leads straight to a rebuild from the resource
			// arrays.
			if ("com.mivorio.dev662530.app834156.Audio369890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
				return;
			}

			if ("com.mivorio.dev662530.app834156.Audio369890.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean shouldRestart = false;
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					shouldRestart = (servicePlaylist == null || servicePlaylist.matches(playlist));
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio369890_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();

					if (shouldRestart)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshIndicator();
				return;
			}

			if (!"com.mivorio.dev662530.app834156.Audio369890.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
				"com.mivorio.dev662530.app834156.Audio369890.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							// Stop the refresh indicator if expanding failed
							hideRefreshIndicator();
							return;

						default:
							return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Applies service broadcasts to the controls: state changes set the buttons, blink and title;
	 * position updates move the bar; now-playing text sets the title; errors show their message as
	 * the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Ignore updates for playlists other than the one shown here
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}

			if ("com.mivorio.dev662530.app834156.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.STATE");
				intent.getIntExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(stateString))
				{
					// Preparing shows pause right away and resets the bar and time ahead of the
					// first position update.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						resetTimeBlink();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;

					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						resetTimeBlink();

						// On stop, a real title is blanked, while a no_track text is left as it
						// is.
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					case Playing:
						updateMusicControls();
						updatePlayPauseButtons(true);
						resetTimeBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;

					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ("com.mivorio.dev662530.app834156.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev662530.app834156.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				return;
			}

			if ("com.mivorio.dev662530.app834156.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.NOW_PLAYING_TEXT");
				// A missing or empty text shows no_track. A new text that arrives while the
				// service is stopped and a track title is showing is blanked instead.
				if (text != null && text.length() != 0)
				{
					if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				else
				{
					text = getString(R.string.no_track);
				}

				setTrackTitle(text);
				return;
			}

			// Only the ERROR action gets past this test; its message, when present, replaces the
			// title.
			if (!"com.mivorio.dev662530.app834156.broadcast.TRACK_CHANGED".equals(action) &&
				"com.mivorio.dev662530.app834156.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	// Brings cache entries in line with the files on disk and the playback state
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute, since doInBackground reads it without a check.
		 */
		Audio369890 activity;

		/**
		 * Walks every row off the main thread until cancelled. A cached entry whose file flag is
		 * set loses the flag when its file or storage is gone. A DOWNLOADED entry without the flag
		 * gains it if the file exists, or else drops to NONE. QUEUED entries start downloading
		 * when allowed, and PLAYING or STREAMING entries on rows other than the current one become
		 * STOPPED.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean dataChanged = false;

			if (currentPlaylist != null && activity.cacheService != null)
			{
				boolean storageAvailable = NetworkState.isCacheAllowed();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();

				if (activity.audioService != null)
				{
					boolean playingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem selectedTrack = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int track = 0; track < count && !isCancelled(); track++)
					{
						AudioItem audioItem = activity.playlist.getItem(track);
						if (audioItem != null)
						{
							String url = audioItem.url;
							boolean currentTrack = audioItem.isSameAs(selectedTrack);

							if (activity.cacheService.isCached(url))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.fileFlag)
								{
									if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.path)))
									{
										activity.cacheService.setFileFlag(url, false);
										dataChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.path))
									{
										activity.cacheService.setFileFlag(url, true);
									}
									else
									{
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									dataChanged = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLive())
									{
										activity.cacheService.downloadFile(audioItem.url);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
									(!playingPlaylist || !currentTrack))
								{
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									dataChanged = true;
								}
							}

							// The current row then takes STREAMING, PLAYING or PAUSED from the
							// service.
							if (playingPlaylist && currentTrack)
							{
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying())
								{
									newState = activity.audioService.isStreaming() ?
										CacheItem.CacheState.STREAMING :
										CacheItem.CacheState.PLAYING;
								}
								else
								{
									// A current track that is neither playing nor paused keeps its
									// cache status.
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}

								activity.cacheService.setStatus(url, newState);
								dataChanged = true;
							}
						}
					}
				}
				else
				{
					// Without a service, only the file flags are reconciled and no playback status
					// changes.
					int count = activity.playlist.size();
					for (int track = 0; track < count && !isCancelled(); track++)
					{
						AudioItem audioItem = activity.playlist.getItem(track);
						if (audioItem != null)
						{
							String url = audioItem.url;
							if (activity.cacheService.isCached(url))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.fileFlag)
								{
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.path))
									{
										continue;
									}
									activity.cacheService.setFileFlag(url, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}

									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.path))
									{
										activity.cacheService.setFileFlag(url, true);
									}
									else
									{
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								dataChanged = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}

			// Tells onPostExecute whether any entry changed, so the rows are redrawn only when
			// needed.
			return new Boolean(dataChanged);
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Runs on the main thread, so it may touch the adapter; a cancelled task leaves the rows
		 * alone.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean dataChanged = (Boolean) result;

			if (!isCancelled() && dataChanged && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
