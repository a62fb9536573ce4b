package com.mivorio.dev662530.app834156;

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
import java.util.Map;

/**
 * Acts as the click listener for the transport buttons and the shuffle and repeat indicators, and
 * as the track-click and context-menu listener that PlaylistAdapter calls for each row.
 */
public class Audio369871 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {


	/**
	 * Static, so every instance of this activity shares it; isParentReachable is the only place
	 * that uses it.
	 */
	private static MivorioActivity.NavigationHelper helper = new MivorioActivity.NavigationHelper();


	@Override protected String getActivityTitleForAnalytics() {
		return  getString(R.string.Audio369871_activity_title);
	}

	private static boolean enabled = true;


	@Override protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override protected boolean isDetailActivity() {
		return false;
	}

	@Override protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override protected boolean isToolbarEnabled() { return true; }


	/**
	 * Header color taken from the toolbar swatch and painted behind the music controls bar; it
	 * stays at its default until onToolbarSwatchReady gets a color other than -1.
	 */
	private int barColor;



	/**
	 * All three receivers are null whenever they are not registered: onStart creates and registers
	 * them only when null, and onStop unregisters them and sets them back to null, so a second
	 * onStart never registers twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Cancelled and cleared in onStop so that a background pass cannot outlive the visible
	 * activity.
	 */
	private Audio369871.CacheRefreshTask cacheRefreshTask;

	// Cached track info strings
	String trackInfoTitle;
	/**
	 * showTrackInfo sets album, artist and year to empty strings, so onPrepareDialog hides those
	 * sections; only title, stream statistics and description come from a fetch.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Mirrors whatever setTrackTitle last wrote, even when no title view exists yet. It is saved
	 * under "StatusText" and compared with the no_track string to decide whether a now-playing
	 * text may overwrite it.
	 */
	private String statusText;
	/**
	 * Item whose info is being fetched. A non-null value survives recreation as the
	 * "GettingTrackInfo" parcelable, and onCreate then treats track info as pending and asks for
	 * an immediate playlist reload.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task; cancelled when the progress dialog is cancelled and in onDestroy,
	 * and cleared once showTrackInfo runs.
	 */
	TrackInfoTask pendingTask;

	/**
	 * Compared by isDifferentFromLast to decide whether a live stream needs a new metadata fetch;
	 * saved under the "LastBad7Html" key.
	 */
	volatile String lastUrl;

	/**
	 * True when Playlist.isExpandable says the resource arrays must go through the
	 * PlaylistManager; it decides whether onStop saves the playlist and whether onRestart reloads
	 * it.
	 */
	private boolean playlistExpandable;

	/**
	 * Request to start track 0 once both the service and the playlist exist; onServiceConnected or
	 * refreshPlaylistAdapter consumes it, whichever gets both first.
	 */
	private boolean pendingAutoPlay;

	private boolean retainingInstance;


	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;


	private MenuItem refreshMenuItem;

	/**
	 * progressWhenReady records that the refresh animation was requested before the refresh menu
	 * item existed; needRefreshAction decides whether that menu item is kept at all. Both are
	 * saved across recreation.
	 */
	private boolean progressWhenReady;
	private boolean needRefreshAction;



	/**
	 * Set before showDialog so onSaveInstanceState can store it and a recreated activity reopens
	 * the dialog; the OK button and cancel clear it.
	 */
	boolean showingTrackInfo;

	/**
	 * Inflated in onCreateDialog and kept so onPrepareDialog can fill it and onSaveInstanceState
	 * can read its scroll position.
	 */
	private View trackInfoView;



	/**
	 * The playlist shown in the list. It may be replaced by the service's matching instance on
	 * connect, or by the PlaylistManager's copy after a load or expansion.
	 */
	private Playlist playlist;


	private CacheRequest playlistAdapterTask;

	private SeekBar seekBar;

	/**
	 * The current-time label, found lazily by setCurrentTimeText; the blink timer toggles its
	 * visibility while playback is paused.
	 */
	private TextView blinkView;

	private TextView totalTimeView;

	private TextView titleView;


	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * getAnalyticsEventName lowercases this and adds a suffix: "Audio" becomes "audio_event".
	 */
	private static final String PREFIX = "Audio";

	/**
	 * Name of the SharedPreferences file that holds the shuffle and repeat modes, separate from
	 * the activity's own preferences used for list position.
	 */
	private static final String PLAYER_PREFS = "com.mivorio.dev662530.app834156.AudioActivity";


	/**
	 * These request codes also choose the sound type in requestSetSound and
	 * onRequestPermissionsResult: 1 means ringtone, 2 notification, 3 alarm, whatever their names
	 * say.
	 */
	private static final int PERMISSION_READ_EXTERNAL_STORAGE = 1;
	private static final int PERMISSION_WRITE_EXTERNAL_STORAGE = 2;
	private static final int PERMISSION_MODIFY_AUDIO_SETTINGS = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int WRITE_SETTINGS_ACTIVITY = 50;

	// Context menu groups
	private static final int CONTEXT_MENU_RINGTONE = 1;
	/**
	 * In the track context menu the group id selects the action handled in onContextItemSelected
	 * and the item id carries the track index.
	 */
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE_POST = 4;
	private static final int CONTEXT_MENU_INFO = 6;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY_POST = 11;
	private static final int CONTEXT_MENU_DOWNLOAD_POST = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAY_POST = 14;
	private static final int CONTEXT_MENU_PLAY_TRACK = 15;
	private static final int CONTEXT_MENU_PAUSE_POST = 16;
	private static final int CONTEXT_MENU_STOP_POST = 17;
	private static final int CONTEXT_MENU_REPLAY_POST = 18;
	private static final int CONTEXT_MENU_DELETE_CACHE = 19;

	/**
	 * Passed to AppNames.getName to build the fallback share text when no track text is available.
	 */
	int sourceIndex = -1;
	/**
	 * A value of -1 means no request is pending. pendingPermissionType holds the track position
	 * later passed to setSoundFromItem, not a sound type.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionType = -1;


	/**
	 * Null until playbackConnection connects and again after onDestroy; onServiceDisconnected
	 * clears only serviceBound and leaves this reference set.
	 */
	private AudioService audioService;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;


	/**
	 * One Toast is created on first use and reused, so repeated messages update the same toast
	 * instead of creating a new one each time.
	 */
	private Toast toast = null;




	/**
	 * Both colors are replaced by applyToolbarColors once a toolbar theme or swatch color is
	 * available; until then the button tints use this initial value.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * Set as soon as bindService is called, so a second onStart before the connection callback
	 * does not bind again; onStop clears it along with serviceBound.
	 */
	private boolean serviceBindRequested = false;


	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	/**
	 * Connection to the cache service: on connect it keeps the service reference, sets the current
	 * cache file and merges this playlist's cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio369871_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Losing the cache service also drops playlistAdapterTask; cacheService itself stays
			// set, so null checks on it do not reveal a disconnect.
			cacheServiceBound = false;
			playlistAdapterTask = null;
		}
	};


	/**
	 * Each flag both adds the matching entry in onCreateTrackContextMenu and lets
	 * onContextItemSelected act on it, so both sides stay consistent.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;


	/**
	 * Decides in onCreateOptionsMenu whether the share action is kept and forced onto the toolbar
	 * or removed.
	 */
	private boolean shareMenuVisible = false;


	/**
	 * Ids for the legacy showDialog, onCreateDialog and onPrepareDialog mechanism; the platform
	 * recreates these dialogs on configuration change.
	 */
	private static final int DIALOG_DISPLAY_TRACK_INFO = 2;
	private static final int DIALOG_FETCH_TRACK_INFO = 3;

	/**
	 * Each tick alternates the current-time label between visible and invisible; it is started
	 * while paused and stopped by stopBlink, onDestroy and the Preparing or Playing states.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (blinkView != null) {
				blinkView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Current phase of the blink; it can end as false, which is why stopBlink forces the label
	 * visible again.
	 */
	private boolean blinkState = false;


	/**
	 * Created with the activity, so posted runnables run on the main thread; background metadata
	 * callbacks go through it before touching dialogs.
	 */
	private final Handler uiHandler = new Handler();


	private int displayRotation = -1;


	/**
	 * Track index to start once service and playlist are ready, taken from the launch intent or
	 * saved state; -1 means none.
	 */
	private int autoPlayTrack = -1;


	/**
	 * Playback service connection. On connect it stores the service, refreshes the player views
	 * and reconciles the service's playlist with this activity's before any queued autoplay runs.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			refreshPlayerUi();

			if (audioService != null) {
				// A paused service restores the blinking time label only when it is playing this
				// activity's playlist.
				if (isPlayingPlaylist()) {
					AudioService.PlaybackState playbackState = audioService.getPlaybackState();
					if (playbackState == AudioService.PlaybackState.Paused) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
			}

			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// A service with no playlist or an empty one is handed this playlist without
					// starting playback.
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}
					else if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist; // Use the most-current list
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						// The adapter is pointed at the service's instance so rows show its
						// current index and playback state.
						final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}

					// An explicit autoPlayTrack takes precedence over pendingAutoPlay; both are
					// cleared so playback is started only once.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						pendingAutoPlay = false;
					}
					else if (pendingAutoPlay) {
						playTrack(0);
						pendingAutoPlay = false;
					}
				}
			}

			// The indicators are read through the getters, which consult the saved preferences
			// first.
			Playlist.ShuffleMode serviceShuffleMode = getShuffleMode();
			updateShuffleIndicator(serviceShuffleMode);
			Playlist.RepeatMode serviceRepeatMode = getRepeatMode();
			updateRepeatIndicator(serviceRepeatMode);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	private boolean serviceBound = false;


	/**
	 * Copies the service position into the seek bar and time label, then schedules itself again
	 * 1000 ms later only while the service is playing, so the loop ends on its own after a pause
	 * or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};


	/**
	 * Builds share text for an item: the title with any of artist, album and year in parentheses,
	 * then the URL when hasUrl is true, all wrapped in the listening_to string. An empty result
	 * stays "" so callers can substitute a fallback.
	 */
	private String buildTrackText(AudioItem item) {
		StringBuilder listeningToText = new StringBuilder();
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
				// with only an album "B" it gives "Song (B)"; with none of the three, just "Song".
				if (hasArtist || hasAlbum || hasYear) {
					listeningToText.append(item.title);
					listeningToText.append(" (");

					if (hasArtist) {
						listeningToText.append(artist);
						if (hasAlbum) {
							listeningToText.append(", ");
							listeningToText.append(album);
						}
						if (hasYear) {
							listeningToText.append(", ");
							listeningToText.append(year);
						}
					}
					else if (hasAlbum) {
						listeningToText.append(album);
						if (hasYear) {
							listeningToText.append(", ");
							listeningToText.append(year);
						}
					}
					else {
						listeningToText.append(year);
					}
					listeningToText.append(")");
				}
				else {
					listeningToText.append(item.title);
				}

				// A streaming URL is appended after a space so the recipient gets a link as well
				// as the description.
				if (item.hasUrl()) {
					if (listeningToText.length() > 0) {
						listeningToText.append(" ");
					}
					listeningToText.append(item.url);
				}
			}
			else if (item.url != null && item.url.length() > 0) {
				// With no title, the URL alone is used; an item with neither produces "", which
				// the caller replaces.
				listeningToText.append(item.url);
			}
		}
		// Wrapped in the listening_to format unless the inner text is empty.
		return listeningToText.length() == 0 ? "" : getString(R.string.listening_to, listeningToText.toString());
	}


	/**
	 * Sets track position `type` as the sound chosen by permissionRequest once
	 * WRITE_EXTERNAL_STORAGE is held. Without it, the request is stored, the permission is
	 * requested (after a rationale dialog if needed) and onRequestPermissionsResult resumes the
	 * work.
	 */
	private void requestSetSound(int permissionRequest, int type) {
		// Remember request so its results can be handled in onRequestPermissionsResult()
		pendingPermissionRequest = permissionRequest;
		pendingPermissionType = type;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Declining or cancelling the rationale clears the stored request, so a later
				// permission result cannot act on it.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored request code, because onRequestPermissionsResult
								// chooses the sound type from that code.
								ActivityCompat.requestPermissions(Audio369871.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
					}
				});

			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
			}
		}
		else {
			// Permission already granted: the request code maps straight to the RingtoneManager
			// type, for example code 2 sets the chosen track as the notification sound.
			switch (permissionRequest) {
			case PERMISSION_READ_EXTERNAL_STORAGE:
				setSoundFromItem(type, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_WRITE_EXTERNAL_STORAGE:
				setSoundFromItem(type, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_MODIFY_AUDIO_SETTINGS:
				setSoundFromItem(type, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			// Clear any temporary state
			pendingPermissionRequest = -1;
			pendingPermissionType = -1;
		}
	}


	/**
	 * Asks the PlaylistManager service to load the saved JSON playlist; the outcome arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxStaleMilliseconds) {
		Intent i = new Intent("com.mivorio.dev662530.app834156.Audio369871.PlaylistManager.action.LOAD", null, this, Audio369871_PlaylistManager.class);
		i.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", "Audio369871_playlist.json");
		i.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.MAX_AGE_MILLISECS", maxStaleMilliseconds);
		startService(i);
	}


	/**
	 * Fills the cached track-info strings from the item and optional stream statistics, then shows
	 * the info dialog. The work is posted to uiHandler because callers include background metadata
	 * callbacks.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		pendingTask = null;
		pendingItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {

				@SuppressWarnings("deprecation")
				@Override
				public void run() {
					// Dismisses the fetch progress dialog first so the two dialogs never show
					// together.
					removeDialog(DIALOG_FETCH_TRACK_INFO);

					// Cache the track info strings
					boolean noInfo = info == null || info == ShoutcastInfo.empty();
					// Equality here is identity with the shared empty instance, so only that
					// sentinel or null skips the statistics block.
					if (!noInfo) {
						String separator = System.getProperty("line.separator");

						// Example: title "Song" and stream name "Radio X" give "Song", a blank
						// line, then "Radio X"; an empty stream name leaves the bare title.
						trackInfoTitle = info.getName().length() > 0 ? item.title + separator + separator + info.getName() : item.title;

						StringBuilder shoutcastBuf = new StringBuilder();
						// Any non-zero online value counts as online.
						shoutcastBuf.append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						shoutcastBuf.append(separator);
						shoutcastBuf.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
						shoutcastBuf.append(separator);
						shoutcastBuf.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
						shoutcastBuf.append(separator);
						shoutcastBuf.append(getString(R.string.metadata_max_listeners, info.maxListeners));
						shoutcastBuf.append(separator);
						shoutcastBuf.append(getString(R.string.metadata_bitrate, info.bitrate));
						trackInfoShoutcast = shoutcastBuf.toString();
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A freshly fetched track starts the dialog at the top; only a recreated
					// dialog uses a saved scroll position.
					trackInfoScrollY = 0;

					// Set the flag indicating we want to show the dialog so that it can be recreated if necessary.
					showingTrackInfo = true;

					showDialog(DIALOG_DISPLAY_TRACK_INFO);
					isDifferentFromLast(item.url);
				}
			});
		}
	}


	/**
	 * Vertical scroll of the info dialog, saved in onSaveInstanceState and reapplied by
	 * onPrepareDialog after the description is laid out.
	 */
	int trackInfoScrollY;


	/**
	 * Tints the shuffle indicator: primary color when shuffling, secondary color for sequential,
	 * with the default icon reset for sequential and any unknown mode.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int srcColor;
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				srcColor = secondaryColor;
				break;
			// SHUFFLE keeps whichever drawable is already set and only changes the tint.
			case SHUFFLE:
				// Highlight color marks the active shuffle mode
				srcColor = primaryColor;
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleButton.setColorFilter(srcColor, PorterDuff.Mode.SRC_IN);
		}
	}


	/**
	 * Applies a shuffle mode to the UI playlist and the service's playlist, refreshes the
	 * indicator, persists the mode and shows the optional message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String messageText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist p;
		if (audioService != null) {
			p = audioService.getPlaylist();
		}
		else {
			p = null;
		}
		if (p != null) {
			p.shuffleMode = shuffleMode;
			// When the service has a playlist, it should be shuffled if the ui one is.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// But only if the contents actually match. The ui playlist might not have been loaded yet.
				boolean shuffleNeeded = playlist != null ? !p.hasSameOrder(playlist) : true;
				if (shuffleNeeded) {
					p.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);

		// commit writes synchronously, and getShuffleMode reads this key before anything else, so
		// the new mode is seen at once.
		SharedPreferences prefs = getPreferences2();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}

		// Show toast w/ message
		if (messageText != null && messageText.length() > 0) {
			showToast(messageText);
		}
	}


	/**
	 * Tints the repeat indicator and picks the repeat-one icon for ONE_TRACK; OFF uses the
	 * secondary color and the other two modes the primary color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			int srcColor;
			switch (repeatMode) {
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				srcColor = secondaryColor;
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				// The filter set here is replaced by the SRC_IN filter applied after the switch,
				// so ALL_TRACKS ends up tinted with primaryColor.
				repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				srcColor = primaryColor;
				break;
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				srcColor = primaryColor;
				break;
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatButton.setColorFilter(srcColor, PorterDuff.Mode.SRC_IN);
		}
	}


	/**
	 * Pushes the repeat mode to the service and the UI playlist, updates the indicator, stores the
	 * mode under "REPEAT_MODE" and shows the optional message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPreferences2();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}

		// Show toast w/ message
		if (messageText != null && messageText.length() > 0) {
			showToast(messageText);
		}
	}


	/**
	 * The same listener serves both buttons and tells them apart by the `which` argument; the
	 * cancel listener covers back presses and touches outside the dialog.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, confirmListener).setNegativeButton(android.R.string.cancel, confirmListener).setOnCancelListener(cancelListener).create().show();
	}


	/**
	 * The pause button shows, and the play button hides, only when playback is running and the
	 * service owns this activity's playlist; in every other case play is shown.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean paused = playing && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (paused) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (paused) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * Compares the URL with the last URL remembered.
	 * @param url The URL to check
	 * @return <code>true</code> if this is a different URL from the last URL
	 */
	private boolean isDifferentFromLast(String url) {
		// A null url is never treated as different, while any non-null url differs while lastUrl
		// is still null.
		return url != null && !url.equals(lastUrl);
	}


	/**
	 * False whenever the cache service is not bound or the path is empty; otherwise it checks the
	 * file at the path the cache service maps it to.
	 */
	private boolean cachedFileExists(String path) {
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachedPath(path)).exists();
	}


	/**
	 * Gives the service a new playlist instance while keeping its place: the current index is
	 * carried over from the old list or found by item, then by URL, and the service's playback
	 * state is copied into the new list.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.checkState();
				// When the service's list does not match the UI list, it is replaced only if it
				// matches the new one; an unrelated playlist the service is playing is left
				// untouched.
				if (!oldPlaylist.matches((Object) playlist)) {
					if (!oldPlaylist.matches(newPlaylist)) {
						return;
					}
					int trackIndex = oldPlaylist.getCurrentIndex();
					// The old index is trusted only when it still points at the item the service
					// reports as current.
					if (trackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							trackIndex = newPlaylist.indexOf(current);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOf(current.url);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					// An index that was not found (-1) or is out of range leaves the new list's
					// current index as it was.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// startIndex is reset to 0 every time a playlist is handed to the service, as in the
			// other places that call setPlaylist.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}


	/**
	 * Empty or null messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Negative indices, such as a row without a valid position, are ignored.
	 */
	@Override public void onTrackClick(int index) {
		if (index < 0) {
			return;
		}
		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
	}


	/**
	 * Handles the transport and indicator buttons. Play and pause go to the service as intents;
	 * previous and next go to the service only when it owns this playlist, and otherwise just move
	 * the list's cursor.
	 */
	@Override public void onClick(View v) {
		if (v == null) {
			return;
		}
		final int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Need to notify the service of the playlist
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				// Then issue the command to play
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Starts from the playlist's current index, or 0 when there is no playlist, so a
				// cursor moved with previous or next is honoured.
				i.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				i.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
				startService(i);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			// Manually move back if the service is not handling it
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			}
			else {
				// With the service idle or on another playlist, previous and next only move the
				// highlighted track and redraw the rows.
				if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next) {
			// Manually advance if the service is not handling it
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Toggles between the two shuffle modes, using the persisted mode as the current one.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Clicks cycle OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			default:
				return;
			}
		}
	}


	/**
	 * Sets up the views and listeners, restores saved state, and either requests the playlist from
	 * the PlaylistManager or builds it from resource arrays. Services and receivers are connected
	 * later, in onStart.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio369871_activity_title);

		// The music controls layout is inflated into the stub; if inflation yields nothing, the
		// stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps the id defined in its own layout file.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain this RecyclerView, because it is used without a null check here
		// and in many other methods.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean trackInfoPending;
		if (savedInstanceState != null) {
			// Track info counts as pending when the dialog was showing or a fetch item was saved;
			// that pending flag forces an immediate playlist reload below.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Saved state wins over the launch intent, so a track is not auto-played again after a
			// rotation once it has been consumed and saved as -1.
			autoPlayTrack = savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
					: intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;

		// When the manager is already loading or expanding, no new request is sent; the result
		// arrives through PlaylistManagerReceiver.
		if (!Audio369871_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio369871_track_types, R.array.Audio369871_track_files);
			if (playlistExpandable) {
				// An expandable playlist keeps the refresh action in the options menu. The normal
				// maximum age is 86,400,000 ms, one day.
				needRefreshAction = true;
				// Reload immediately when track info is being shown or fetched
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else {
				// A playlist that is not expandable is built directly from the resource arrays
				// with the persisted modes and the class name as its id, then shown at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio369871/playlist_834156_662530_369871";
				Playlist.PlaylistExpander tracksBuilder = builder.withResources(this, R.array.Audio369871_track_files, R.array.Audio369871_track_titles, R.array.Audio369871_track_descriptions, R.array.Audio369871_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.playlistId = getClass().getName();
				playlist = tracksBuilder.build();
				refreshPlaylistAdapter();
			}
		}
		else {
			// On a fresh start the expandable flag is computed here; after recreation it comes
			// from saved state.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio369871_track_types, R.array.Audio369871_track_files);
			}
			// An expansion already in progress keeps the refresh animation running for this
			// instance.
			if (Audio369871_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(3);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// -1 makes applyToolbarColors take its colors from the toolbar theme until a swatch
		// arrives.
		applyToolbarColors(-1);
	}


	/**
	 * Drops the share and refresh actions when they are not wanted, and starts the refresh
	 * animation that was deferred because the menu item did not yet exist.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater m = getMenuInflater();
		m.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(m, menu, false);
	}


	@Override public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}


	/**
	 * Saves list position and playback state every time the activity leaves the foreground.
	 */
	@Override protected void onPause() {
		super.onPause();
		savePlaybackState();
		// Cleared here; onRetainCustomNonConfigurationInstance sets it when an instance is kept
		// across a configuration change.
		retainingInstance = false;
	}


	/**
	 * For an expandable playlist: if the manager finished an expansion while the activity was
	 * stopped, the expansion is requested again to pick it up; if the playlist was saved, it is
	 * reloaded with the one-day age limit.
	 */
	@Override protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio369871_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}


	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}


	@Override protected void onResume() {
		super.onResume();
	}


	@Override public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the dialog, title and refresh state under the keys onCreate reads back; the dialog
	 * scroll position is taken from the live view only while the dialog is showing.
	 */
	@Override public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastUrl);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putInt("AutoPlayTrack", autoPlayTrack);

		// Save the player text
		savedInstanceState.putString("StatusText", statusText);
	}


	/**
	 * Binds the playback service, registers the three local receivers and refreshes the player
	 * views; each step is guarded so a repeated onStart does nothing twice.
	 */
	@Override protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// The START intent both creates the service and carries player type 0; BIND_AUTO_CREATE
		// keeps it alive while bound.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent initService = new Intent("com.mivorio.dev662530.app834156.audio.action.START", null, this, AudioService.class);
			initService.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
			bindService(initService, playbackConnection, Context.BIND_AUTO_CREATE);
		}


		if (audioServiceReceiver == null) {
			// Connect the behind-the-scenes intents to the ui
			IntentFilter playbackFilter = new IntentFilter("com.mivorio.dev662530.app834156.broadcast.STATE_CHANGED");
			playbackFilter.addAction("com.mivorio.dev662530.app834156.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playbackFilter.addAction("com.mivorio.dev662530.app834156.broadcast.POSITION_CHANGED");
			playbackFilter.addAction("com.mivorio.dev662530.app834156.broadcast.TRACK_CHANGED");
			playbackFilter.addAction("com.mivorio.dev662530.app834156.broadcast.ERROR");
			playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, playbackFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev662530.app834156.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playbackFilter = new IntentFilter("com.mivorio.dev662530.app834156.Audio369871.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playbackFilter.addAction("com.mivorio.dev662530.app834156.Audio369871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playbackFilter.addAction("com.mivorio.dev662530.app834156.Audio369871.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playbackFilter.addAction("com.mivorio.dev662530.app834156.Audio369871.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playbackFilter.addAction("com.mivorio.dev662530.app834156.Audio369871.PlaylistManager.broadcast.ERROR");
			playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playbackFilter);
			}
		}

		// Called before the binding completes, so this usually shows the idle state until
		// onServiceConnected refreshes again.
		refreshPlayerUi();
	}


	/**
	 * Undoes onStart: saves the expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache pass, unbinds and unregisters. Cached views are dropped so the
	 * next start looks them up again.
	 */
	@Override protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio369871_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		// Unbinds even if only a bind request was made, since bindService registered the
		// connection.
		if (serviceBound || serviceBindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}


	/**
	 * -1 means no header color; the body color is passed on, where -1 likewise means the toolbar
	 * theme is used.
	 */
	@Override protected void onToolbarSwatchReady(int headerColor, int bodyColor) {
		if (headerColor != -1) {
			barColor = headerColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(barColor);
			}
		}
		applyToolbarColors(bodyColor);
	}

	@Override protected void onUserLeaveHint() {
	}


	@Override protected void setContentView() {
		setContentView(R.layout.audio_main);
	}


	/**
	 * Expands the refresh action view when the menu item exists; otherwise it records the request
	 * so onCreateOptionsMenu starts it later.
	 */
	private void startRefreshAnimation() {
		boolean pending;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else {
			// Start once the menu item is available
			pending = true;
		}
		progressWhenReady = pending;
	}


	/**
	 * Also cancels any deferred start, so a menu created afterwards does not animate.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}


	/*
	 * The player ui is only enabled when the current playlist owns the audio service.
	 */
	private void refreshPlayerUi() {
		// Looked up on every call because onStop clears seekBar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced by the service's now-playing text only when no title
					// view is cached, nothing was shown yet, or it shows the no-track text, so
					// error messages and restored text stay in place.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					String timeText;
					if (position != -1) {
						seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						// Starts the once-per-second progress loop; it ends itself when playback
						// stops.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only when the service owns this playlist; the
						// time label follows the drag in every case.
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// The service is absent or playing another playlist, so the controls reset to the
				// idle state and the rows are redrawn to drop status markers.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				// Update the adapter to show the new status
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}


	/**
	 * Caches the label lookup so the blink timer and the progress loop reuse the same view.
	 */
	private void setCurrentTimeText(String text) {
		if (blinkView == null) {
			blinkView = (TextView) findViewById(R.id.time_current);
		}
		if (blinkView != null) {
			blinkView.setText(text);
		}
	}


	private void setTotalTimeText(String text) {
		TextView textView = totalTimeView;
		if (textView == null) {
			totalTimeView = textView = (TextView) findViewById(R.id.time_total);
		}
		if (textView != null) {
			textView.setText(text);
		}
	}


	/**
	 * Handles the options menu. Most cases return true; the shuffle cases deliberately also run
	 * the superclass handler.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
			handled = true;
			break;
		case R.id.refresh:
			// The list position is saved before the expansion replaces the playlist, so
			// refreshPlaylistAdapter can scroll back to it.
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.goto_current_track:
			handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			handled = false; // need this base case to fall through to execute super.onOptionsItemSelected(item) below
			break;
		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			handled = false; // need this base case to fall through to execute super.onOptionsItemSelected(item) below
			break;
		case R.id.share:
			// Share text comes from the service's now-playing text and current URL when it has a
			// track, else from the list's current item, else a generic text naming the app.
			StringBuilder messageBuf = new StringBuilder();
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					messageBuf.append(getString(R.string.listening_to, title));
				}
				// For live streams, append the URL so the recipient can tune in
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasUrl()) {
					if (messageBuf.length() > 0) {
						messageBuf.append(" ");
					}
					messageBuf.append(currentItem.url);
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = playlist.getCurrentItem();
				messageBuf.append(buildTrackText(currentItem));
			}
			final String message;
			if (messageBuf.length() == 0) {
				message = getString(R.string.listening_to, AppNames.getName(this, sourceIndex));
			}
			else {
				message = messageBuf.toString();
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);

			handled = true;
			break;
		default:
			break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}


	/**
	 * Checks the submenu entries that match the persisted shuffle and repeat modes each time the
	 * menu is shown.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				int id;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				}
				else {
					id = R.id.shuffle_mode_on;
				}
				MenuItem item = shuffleMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				int id;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				MenuItem item = repeatMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}


	/**
	 * True only when the service is connected, a playlist exists and the service's playlist
	 * matches it; it gates almost every service-driven view update.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}


	private static String getAnalyticsEventName() {
		return PREFIX.toLowerCase() + "_event";
	}


	/**
	 * Builds the two dialogs. Closing the info dialog with OK or cancel clears showingTrackInfo;
	 * cancelling the progress dialog cancels the running fetch.
	 */
	@Override protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_DISPLAY_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override public void onCancel(DialogInterface arg0) {
					showingTrackInfo = false;
				}
			}).create();
		case DIALOG_FETCH_TRACK_INFO:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override public void onCancel(DialogInterface dialog) {
					// A cancel with no task running leaves the dialog to close by itself.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(DIALOG_FETCH_TRACK_INFO);
					}
				}
			});
			return progress;
		default:
			return super.onCreateDialog(id);
		}
	}


	/**
	 * Fills the info dialog from the cached strings, or, for the fetch dialog, starts the fetch
	 * that fits the pending item: stream metadata for live items, asset or remote file metadata
	 * otherwise.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog) {
		// Let super do anything required first
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_DISPLAY_TRACK_INFO:
			// Each section's heading, divider line and text are shown together when its string is
			// non-empty and hidden together otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String s = trackInfoTitle;
					if (s == null || s.length() == 0) {
						s = getString(R.string.track_has_no_title);
					}
					textView.setText(s);
				}
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// Scrolling is posted so it runs after the new text has been laid out;
						// scrolling at once would be limited by the old content height.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_FETCH_TRACK_INFO:
			final AudioItem item = pendingItem;
			if (item != null) {
				// Remote URL or Local asset file index?
				if (item.type.isLive()) {
					// A live stream is fetched again only when its URL differs from lastUrl;
					// otherwise the dialog opens without stream statistics.
					if (isDifferentFromLast(item.url)) {
						// Time to request the item metadata
						pendingItem = item;
						MetadataFetchTask.DownloadListener2 callback = new Audio369871$16(this, item);
						MetadataFetchTask task = new MetadataFetchTask(callback);
						pendingTask = task;
						task.execute(new String[]{item.url});
						return;
					}

					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}
				// Local media file
				pendingItem = item;
				TrackInfoListener callback = new Audio369871$17(this, item);
				// Asset paths are relative to the playlist folder: folder "tracks" and url "a.mp3"
				// open "tracks/a.mp3", while an empty or null folder uses the url alone.
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(callback);
					pendingTask = task;
					try {
						String url = item.url;
						String folder = playlist != null ? playlist.folder : null;
						String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						// On failure the pending state is cleared and a toast shows the same
						// folder-prefixed path that could not be opened.
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (uiHandler != null) {
							uiHandler.post(new Runnable() {
								@Override public void run() {
									String prefix = playlist != null ? playlist.folder : null;
									StringBuilder buf = new StringBuilder();
									if (prefix != null && !"".equals(prefix)) {
										buf.append(prefix);
										buf.append("/");
									}
									buf.append(item.url);
									String path = buf.toString();
									String message = getString(R.string.error_couldnt_get_local_track_info, path);
									Toast.makeText(Audio369871.this, message, Toast.LENGTH_LONG).show();
								}
							});
						}
						return;
					}
				}
				// Items that are neither live nor assets are read with RemoteMetadataTask from
				// their URL.
				RemoteMetadataTask task = new RemoteMetadataTask(callback);
				pendingTask = task;
				task.execute(new String[]{item.url});
				return;
			}
			// Reached only when no pending item exists, for example after it was cleared before
			// the dialog was prepared.
			if (uiHandler != null) {
				uiHandler.post(new Runnable() {
					@Override public void run() {
						Toast.makeText(Audio369871.this, R.string.error_couldnt_get_track, Toast.LENGTH_LONG).show();
					}
				});
			}
			break;
		}
	}


	/**
	 * Sets primaryColor from the given color, or from the toolbar theme when it is -1, derives
	 * secondaryColor from the theme's accent, then tints the transport buttons and time and title
	 * labels with the primary color and the two indicators with the secondary color.
	 */
	private void applyToolbarColors(int untintedColor) {
		if (untintedColor == -1) {
			int currentToolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (currentToolbarTheme != 0) {
				untintedColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, currentToolbarTheme));
				primaryColor = untintedColor;
			}
		} else {
			primaryColor = untintedColor;
		}
		// Without a resolvable toolbar theme both colors stay equal.
		secondaryColor = primaryColor;

		int currentToolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (currentToolbarTheme != 0) {
			secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, currentToolbarTheme), primaryColor);
		}

		// Update the tint of the buttons
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}


		TextView titleTextView = (TextView)findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(primaryColor);
		}

		titleTextView = (TextView)findViewById(R.id.time_current);
		if (titleTextView != null) {
			titleTextView.setTextColor(primaryColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		titleTextView = (TextView)findViewById(R.id.time_total);
		if (titleTextView != null) {
			titleTextView.setTextColor(primaryColor);
		}

	}


	/**
	 * The item id is the track index and the group id the action. Any handled group ends at the
	 * final return true, even when its preconditions fail, and unknown groups go to the
	 * superclass.
	 */
	@Override public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index != -1) {
			int category = item.getGroupId();
			Playlist p = playlist;
			switch (category) {
				// Queues the item and opens the progress dialog; onPrepareDialog starts the fetch.
				case CONTEXT_MENU_INFO:
					if (p != null) {
						final AudioItem item2 = p.getItem(index);
						if (item2 != null) {
							item2.type.isLive();
							pendingItem = item2;
							showDialog(DIALOG_FETCH_TRACK_INFO);
						}
					}
					break;
				// Without permission to modify system settings, the write-settings screen is
				// requested first; onActivityResult then restarts the sound request.
				case CONTEXT_MENU_RINGTONE:
					if (ringtoneAllowed) {
						// Need permission to change ringtone
						if (canWriteSettings()) {
							requestSetSound(PERMISSION_READ_EXTERNAL_STORAGE, index);
						}
						else {
							requestWriteSettings(PERMISSION_READ_EXTERNAL_STORAGE, index);
						}
						return true;
					}
					break;
				case CONTEXT_MENU_NOTIFICATION_SOUND:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestSetSound(PERMISSION_WRITE_EXTERNAL_STORAGE, index);
						}
						else {
							requestWriteSettings(PERMISSION_WRITE_EXTERNAL_STORAGE, index);
						}
						return true;
					}
					break;
				case CONTEXT_MENU_ALARM_SOUND:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestSetSound(PERMISSION_MODIFY_AUDIO_SETTINGS, index);
						}
						else {
							requestWriteSettings(PERMISSION_MODIFY_AUDIO_SETTINGS, index);
						}
						return true;
					}
					break;
				// Shares the selected track's text, or the app-name text when the item has no
				// title or URL.
				case CONTEXT_MENU_SHARE_POST:
					if (shareAllowed) {
						Intent shareIntent = null;
						if (p != null) {
							AudioItem item2 = p.getItem(index);
							if (item2 != null) {
								String text = buildTrackText(item2);
								String message = text.length() == 0 ? getString(R.string.listening_to, AppNames.getName(this, sourceIndex)) : text;
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
							return true;
						}
					}
					break;

				// Downloads can be queued and send a message to start playback w/ a pending intent
				case CONTEXT_MENU_DOWNLOAD_AND_PLAY_POST:
					if (p != null) {
						AudioItem item2 = p.getItem(index);
						if (item2 != null && item2.isDownloadable() && !item2.type.isLive()) {
							// The play intent starts the chosen track once the download completes.
							// It carries the playlist id, the manager prefix and a pending LOAD
							// intent so the service can load this playlist if needed.
							int next = IdGenerator.next();
							String title = item2.title;
							Intent i = new Intent("com.mivorio.dev662530.app834156.audio.action.PLAY", null, this, AudioService.class);
							i.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", index);
							i.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
							if (p != null) {
								i.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_ID", p.id);
							}
							i.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_MANAGER_PREFIX", Audio369871_PlaylistManager.getActionPrefix());

							// Add title metadata when available
							if (title != null && !title.isEmpty()) {
								i.putExtra("com.mivorio.dev662530.app834156.extra.TITLE", title);
							}

							// Add a pending intent that should load the playlist
							Intent loadExtra = Audio369871_PlaylistManager.createLoadIntent(this, "Audio369871_playlist.json");
							// Each pending intent gets a fresh request code from IdGenerator,
							// because otherwise intents that differ only in extras would be
							// treated as the same PendingIntent.
							i.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadExtra, 0));

							PendingIntent playPendingIntent = PendingIntent.getService(this, next, i, 0);
							if (playPendingIntent != null) {
								// The download goes through the bound cache service when
								// available, otherwise as a DOWNLOAD intent with autoplay set.
								if (cacheService != null) {
									cacheService.enqueueDownload(item2.url, false, true, playPendingIntent);
								}
								else {
									Intent downloadIntent = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", item2.url);
									downloadIntent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(downloadIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
								return true;
							}
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
					break;
				case CONTEXT_MENU_DOWNLOAD_POST:
					if (p != null) {
						AudioItem item2 = p.getItem(index);
						if (item2 != null && item2.isDownloadable() && !item2.type.isLive()) {
							// The same download path without autoplay.
							if (cacheService != null) {
								cacheService.downloadFile(item2.url);
								return true;
							}
							Intent i = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", item2.url);
							i.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY", false);
							startService(i);
							return true;
						}
					}
					break;
				case CONTEXT_MENU_CANCEL_DOWNLOAD:
					if (p != null && cacheService != null) {
						AudioItem item2 = p.getItem(index);
						if (item2 != null) {
							cacheService.cancelDownload(item2.url);
							return true;
						}
					}
					break;
				case CONTEXT_MENU_PLAY_POST:
				case CONTEXT_MENU_PLAY_TRACK:
					playTrack(index);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					return true;
				case CONTEXT_MENU_PAUSE_POST:
					// Pause and stop act only on the track that is current in the playlist the
					// service is playing.
					if (audioService != null && p != null && p.matches(audioService.getPlaylist()) && p.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(i);
						return true;
					}
					break;
				case CONTEXT_MENU_STOP_POST:
					if (audioService != null && p != null && p.matches(audioService.getPlaylist()) && p.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(i);
						return true;
					}
					break;
				case CONTEXT_MENU_REPLAY_POST:
					// Replay seeks the service to 0 for the current track and resets the stored
					// cache position; for any other track only the stored position is reset, which
					// needs the cache service.
					if (audioService != null && p != null) {
						boolean updateList = false;
						if (p.matches(audioService.getPlaylist()) && p.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setPlaybackPosition(p.getUrl(index), 0);
							}
							updateList = true;
						}
						else if (cacheService != null) {
							cacheService.setPlaybackPosition(p.getUrl(index), 0);
							updateList = true;
						}
						if (updateList) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				case CONTEXT_MENU_DELETE_CACHE:
					if (p != null) {
						final AudioItem item2 = p.getItem(index);
						if (item2 != null) {
							// Deletes through the bound cache service when available, otherwise by
							// sending a DELETE intent.
							if (cacheService != null) {
								cacheService.deleteCachedFile(item2.url);
								return true;
							}
							Intent i = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", item2.url);
							startService(i);
							return true;
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}


	/**
	 * Adds the info entry when the item exists, and the ringtone, notification, alarm and share
	 * entries according to their flags; the ringtone entry also needs telephony.
	 */
	@Override public void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			final AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Add track info item
				menu.add(CONTEXT_MENU_INFO, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && isPhoneCapable()) {
				menu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(CONTEXT_MENU_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(CONTEXT_MENU_SHARE_POST, index, 0, R.string.audio_context_menu_share);
			}
		}
	}


	/**
	 * Before API 23 no runtime check exists, so writing is treated as allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}


	/**
	 * A missing telephony service counts as phone-capable; only PHONE_TYPE_NONE counts as no
	 * phone.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}


	/**
	 * Stores the request, then after confirmation opens the system screen that grants this package
	 * permission to modify settings; the result comes back to onActivityResult.
	 */
	private void requestWriteSettings(int requestType, int position) {
		pendingPermissionRequest = requestType;
		pendingPermissionType = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					i.setData(Uri.parse("package:com.mivorio.dev662530.app834156"));
					startActivityForResult(i, WRITE_SETTINGS_ACTIVITY);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionRequest = -1;
					pendingPermissionType = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {

			@Override public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		});
	}


	/**
	 * After the write-settings screen, a pending request is replayed only if permission was
	 * granted; otherwise it is dropped.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_ACTIVITY) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
					// Restart the request sequence now that settings may be written
					requestSetSound(pendingPermissionRequest, pendingPermissionType);
				}
			}
			else {
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Hands the track at `position` to SetRingtoneService as the given sound type, after checking
	 * external storage, the playlist, the index, that the item is not live, and telephony for
	 * ringtones.
	 */
	private void setSoundFromItem(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			final Playlist p = playlist;
			if (p != null) {
				// An out-of-range position is treated like a missing item and reported with a
				// toast.
				final AudioItem item = p.isValidIndex(position) ? p.getItem(position) : null;
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
						return;
					} else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent i = new Intent(this, SetRingtoneService.class);
					i.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.AUDIO_ITEM", item);
					i.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.AUDIO_FOLDER", p.folder);
					i.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_TYPE", type);
					startService(i);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Resumes the stored sound request when the permission is granted; the stored request is
	 * cleared afterwards in every case, including denial.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case PERMISSION_READ_EXTERNAL_STORAGE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSoundFromItem(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case PERMISSION_WRITE_EXTERNAL_STORAGE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSoundFromItem(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case PERMISSION_MODIFY_AUDIO_SETTINGS:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSoundFromItem(pendingPermissionType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Reset the stored request after handling it
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}


	/**
	 * Only the three RingtoneManager types used here are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeLabel(int type) {
		final int resId;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}


	/**
	 * Cancels the info fetch, stops the blink timer and drops the service reference before the
	 * superclass destroys the activity.
	 */
	@Override protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;

		if (blinkController != null) {
			blinkController.stop();
		}

		audioService = null;

		super.onDestroy();
	}


	/**
	 * The named player preferences file, shared by every instance and separate from
	 * getPreferences(MODE_PRIVATE).
	 */
	private SharedPreferences getPreferences2() {
		return getSharedPreferences(PLAYER_PREFS, MODE_PRIVATE);
	}

	/**
	 * Returns the current player repeat mode. The shared prefs are queried first; if they are not
	 * available, the playlist or audio service mode is used.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode;
		SharedPreferences prefs = getPreferences2();
		if (prefs != null) {
			String prefValue = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// OFF is the default when nothing is stored; a stored name that is not a RepeatMode
			// constant makes valueOf throw. The playlist and service fallbacks run only when prefs
			// is null.
			repeatMode = Playlist.RepeatMode.valueOf(prefValue);
		}
		else {
			repeatMode = null;
		}
		if (repeatMode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}


	/**
	 * Returns the current player shuffle mode. The shared prefs are queried first; if they are not
	 * available, the playlist or audio service mode is used.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode;
		SharedPreferences prefs = getPreferences2();
		if (prefs != null) {
			String prefValue = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			// SEQUENTIAL is the default; an unknown stored name makes valueOf throw, and the
			// fallbacks run only when prefs is null.
			shuffleMode = Playlist.ShuffleMode.valueOf(prefValue);
		}
		else {
			shuffleMode = null;
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}


	/**
	 * Stores the first fully visible row (0 when none is fully visible), plus the playlist's
	 * playback state and current index, in the activity's private preferences.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleIndex == RecyclerView.NO_POSITION) {
				firstVisibleIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", firstVisibleIndex);

					Playlist p = playlist;
					if (p != null) {
						edit.putString("playerState", p.playbackState.name());
						edit.putInt("currentTrack", p.getCurrentIndex());
					}

					edit.commit();
				}
			}
		}
	}


	/**
	 * Marks the track current, hands the playlist to the service and sends a play intent for the
	 * index. Nothing is sent when the adapter has no item at that index or the service is not
	 * connected.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;

			// Autoplay is disabled so that the service plays the requested track
			audioService.setAutoPlay(false);

			// Then issue the command to play
			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", index);
			startService(i);

			// Cleared so the next title update looks the view up again and refreshPlayerUi applies
			// the new now-playing text.
			titleView = null;

			// If not yet bound, it binds with the same intent; onServiceConnected then refreshes
			// the views.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			// Already have a connection - just force the UI to refresh.
			refreshPlayerUi();
		}
	}


	/**
	 * Always records the text in statusText so it survives recreation, even when the title view is
	 * missing.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}


	/**
	 * Forces the label visible because the timer may stop while it is hidden.
	 */
	private void stopBlink() {
		if (blinkController != null && blinkView != null) {
			blinkController.stop();
			blinkView.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Mirrors service broadcasts into the player views, but only while the service is playing this
	 * activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.mivorio.dev662530.app834156.broadcast.STATE_CHANGED".equals(action)) {
				String changedPlaybackState = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.STATE");
				intent.getIntExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or is not a PlaybackState name.
				final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(changedPlaybackState);
				switch (playbackState) {
				// Preparing shows the pause button, stops the blink and resets progress while the
				// new track loads.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlink();
					// After a stop the title is blanked unless it already shows the no-track text
					// or nothing was shown.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing: {
					refreshPlayerUi();
					updatePlayPauseButtons(true);
					stopBlink();
					break;
				}
				// Paused shows the play button and blinks the elapsed time instead of updating it.
				case Paused:
					updatePlayPauseButtons(false);
					// Blink the elapsed time while paused
					if (blinkController != null) {
						blinkController.start();
					}
					break;
				default:
					break;
				}
				// Every state change redraws the rows so per-track status markers follow the
				// service.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev662530.app834156.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev662530.app834156.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev662530.app834156.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes the no-track text. A real text that arrives while stopped,
				// when a title other than no-track is already shown, is replaced by a blank.
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
			}
			else if (!"com.mivorio.dev662530.app834156.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev662530.app834156.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}


	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
		}
	}


	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev662530.app834156.SetRingtoneService.ERROR".equals(action);
			}
		}
	}


	/**
	 * Applies the PlaylistManager's results: a loaded or expanded playlist replaces the UI
	 * playlist, keeps the persisted modes and is synced to the service; a failed load starts an
	 * expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev662530.app834156.Audio369871.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: the activity controls the service when
				// the service has no playlist or its playlist matches the old UI one.
				boolean controlling = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					controlling = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager hands the playlist over through a static field instead of the
				// broadcast intent.
				Playlist p = Audio369871_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// A loaded playlist is saved straight back through the manager; the expanded
					// case skips this because expansion was requested with SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (controlling) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlayerUi();
					// If it's paused, start blinking
					if (audioService != null) {
						if (isPlayingPlaylist()) {
							AudioService.PlaybackState playbackState = audioService.getPlaybackState();
							if (playbackState == AudioService.PlaybackState.Paused) {
								if (blinkController != null) {
									blinkController.start();
								}
							}
						}
					}
				}
			}

			else if ("com.mivorio.dev662530.app834156.Audio369871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is built again from the resource
				// arrays.
				expandPlaylist();
			}

			else if ("com.mivorio.dev662530.app834156.Audio369871.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean controlling = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					controlling = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist p = Audio369871_PlaylistManager.getCurrentPlaylist();

				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (controlling) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Ends the refresh animation started by expandPlaylist, even if no playlist was
				// delivered.
				stopRefreshAnimation();
			}

			else if (!"com.mivorio.dev662530.app834156.Audio369871.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev662530.app834156.Audio369871.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expansion error stops the animation; loading and saving errors are
				// ignored. An unknown status name makes valueOf throw.
				String statusString = intent.getStringExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}


	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, restores the saved
	 * scroll position and, with the service connected, runs any queued autoplay.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter.ContextMenuListener contextMenuListener = this;
			recyclerView.setAdapter(new PlaylistAdapter(this, this, contextMenuListener, playlist, R.layout.audio_list_row_audio369871));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the saved list position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean playingActivePlaylist = playlist.matches(audioService.getPlaylist());
					// Parsed as stopped, or paused on a different playlist, so a paused track of
					// this same playlist is not restarted.
					if (audioService.isStopped() || audioService.isPaused() && !playingActivePlaylist) {
						playTrack(autoPlayTrack);
					}
					// autoPlayTrack is consumed even when playback was not started, so it runs at
					// most once.
					autoPlayTrack = -1;
				}
				else if (pendingAutoPlay) {
					boolean playingActivePlaylist = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !playingActivePlaylist) {
						playTrack(0);
					}
				}
				pendingAutoPlay = false;
			}
		}
	}


	/**
	 * Builds an empty playlist carrying only path, source, modes and id, parks it in the manager's
	 * static slot, and asks the manager to fill it from the resource arrays and save it as JSON.
	 */
	private void expandPlaylist() {

		Intent i = new Intent("com.mivorio.dev662530.app834156.Audio369871.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio369871_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio369871/playlist_834156_662530_369871";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();
		Audio369871_PlaylistManager.setCurrentPlaylist(builder.build());
		i.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILES_RES_ID", R.array.Audio369871_track_files);
		i.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio369871_track_titles);
		i.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio369871_track_descriptions);
		i.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio369871_track_types);
		i.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", "Audio369871_playlist.json");
		i.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);

		// Stopped by the PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast, or by onStop.
		startRefreshAnimation();
	}


	/**
	 * Hands the current playlist to the manager through the same static slot, then asks for it to
	 * be written to the JSON file.
	 */
	private void savePlaylist() {
		Intent i = new Intent("com.mivorio.dev662530.app834156.Audio369871.PlaylistManager.action.SAVE", null, this, Audio369871_PlaylistManager.class);
		i.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", "Audio369871_playlist.json");
		Audio369871_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}


	/*
	 * Brings the cache states of the playlist items in line with the files on disk and the
	 * current playback state.
	 */
	final class CacheRefreshTask extends AsyncTask {

		/**
		 * Activity whose playlist and services the pass reads; it must be set before execute
		 * because doInBackground dereferences it.
		 */
		Audio369871 activity;

		/**
		 * For every playlist item known to the cache, reconciles the file flag and download state
		 * with the files on disk, downloads queued items when allowed, and, when the service plays
		 * this playlist, marks the current item playing, streaming or paused. It returns whether
		 * any entry changed.
		 */
		@Override protected final Object doInBackground(Object[] params) {
			final Playlist list = activity.playlist;
			boolean refresh = false;
			if (list != null && activity.cacheService != null) {
				// The loop checks isCancelled on every item, so cancel(true) from onStop ends the
				// pass early.
				boolean wifiOnly = NetworkState.isCacheAllowed();
				// If this is enabled, queued items are downloaded
				boolean checkForComplete = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					// Status sync applies only when the service's playlist matches; otherwise an
					// empty item stands in as current, so every PLAYING or STREAMING entry is
					// reset to STOPPED.
					boolean syncPlaylistEnabled = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = syncPlaylistEnabled ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					refresh = false;
					for (int j = 0; j < size && !isCancelled(); ++j) {
						AudioItem item = activity.playlist.getItem(j);
						if (item != null) {
							String url = item.url;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.cacheService.isCached(url)) {
								CacheItem info = activity.cacheService.getCacheItem(url);
								// The file flag stays set only when wifiOnly is true and the
								// cached file still exists; otherwise it is cleared.
								if (info.fileFlag) {
									if (!(wifiOnly && activity.cachedFileExists(info.path))) {
										activity.cacheService.setFileFlag(url, false);
										refresh = true;
									}
								} else if (info.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded entry without the flag gets the flag when
									// wifiOnly is true and the file exists, and is otherwise reset
									// to NONE; either way the list needs a redraw.
									if (wifiOnly && activity.cachedFileExists(info.path)) {
										activity.cacheService.setFileFlag(url, true);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									refresh = true;
								}
								CacheItem.CacheState state = info.state;
								// Queued items are downloaded only when NetworkState allows
								// downloads, and never for live or non-downloadable items.
								if (checkForComplete && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLive()) {
										activity.cacheService.downloadFile(item.url);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!syncPlaylistEnabled || !isCurrent)) {
									// The stream is no longer active
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									refresh = true;
								}
							}
							// The current item's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and left alone in any other
							// state.
							if (syncPlaylistEnabled && isCurrent) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setStatus(url, newState);
								refresh = true;
							}
						}
					}
				}
				else {
					// Without a connected service only the file flags and downloaded states are
					// reconciled; play statuses are not touched.
					int size = activity.playlist.size();
					refresh = false;
					for (int j = 0; j < size && !isCancelled(); ++j) {
						AudioItem item = activity.playlist.getItem(j);
						if (item != null) {
							String url = item.url;
							if (activity.cacheService.isCached(url)) {
								CacheItem info = activity.cacheService.getCacheItem(url);
								// Flagged entries whose file is still valid are skipped without
								// setting refresh.
								if (info.fileFlag) {
									if (wifiOnly && activity.cachedFileExists(info.path)) {
										continue;
									}
									activity.cacheService.setFileFlag(url, false);
								} else {
									if (info.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (wifiOnly && activity.cachedFileExists(info.path)) {
										activity.cacheService.setFileFlag(url, true);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								refresh = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			// Reports whether any cache entry changed, so onPostExecute can decide to redraw.
			return new Boolean(refresh);
		}

		@Override protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread and redraws the rows only when the pass was not cancelled and
		 * something changed.
		 */
		@Override protected final void onPostExecute(Object result) {
			Boolean refresh = (Boolean) result;
			if (!isCancelled() && refresh && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
