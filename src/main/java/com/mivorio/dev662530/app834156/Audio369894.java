/*
 * Runs a screen that lists audio tracks, mirrors the state of a bound AudioService, and sends it
 * play, pause, stop, previous and next commands. The track list is either built directly from
 * resource arrays or loaded and expanded by Audio369894_PlaylistManager, which hands the result
 * back through its static current playlist and a local broadcast. AudioServiceReceiver and
 * PlaylistManagerReceiver update the title, seek bar, time labels and list rows as broadcasts
 * arrive. The playlist and audioService fields are the shared state: most handlers first check
 * whether the service is playing this same playlist. onStart binds the service and registers the
 * receivers, and onStop releases them, so UI updates only arrive while the screen is started.
 * Context menus and the options menu add ringtone, share, cache, repeat, shuffle and track-info
 * actions.
 */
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

import com.mivorio.dev662530.app834156.AudioService.PlaybackState;
import com.mivorio.dev662530.app834156.CacheItem.CacheState;
import com.mivorio.dev662530.app834156.Playlist.AdvanceReason;
import com.mivorio.dev662530.app834156.Playlist.RepeatMode;
import com.mivorio.dev662530.app834156.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity that acts as its own click, track-click and context-menu listener, so the buttons and
 * the PlaylistAdapter rows all report back to onClick, onTrackClick and onCreateTrackContextMenu
 * here.
 */
public class Audio369894 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Background colour for the music controls, taken from the toolbar swatch in
	 * onToolbarSwatchReady.
	 */
	private int toolbarColor;

	private static boolean initialized = true;

	/**
	 * Shared by all instances; isParentReachable asks it whether the "material" parent can be
	 * reached.
	 */
	private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

	/**
	 * Sentinel that tells applyThemeColors to resolve the colour from the toolbar theme. Because
	 * -1 is also the ARGB value of opaque white, a caller that passes white gets the theme colour
	 * instead.
	 */
	private static final int COLOR_FOR_THEME = -1;

	/**
	 * Index handed to AppNames.getName to build the fallback share text when a track yields no
	 * description.
	 */
	int fallbackIndex = -1;

	/**
	 * Set in onServiceConnected from the binder and cleared in onDestroy; every command path
	 * checks it for null because it stays null until the first bind completes.
	 */
	private AudioService audioService;

	/**
	 * The SET_* request kind and the track position carried across the write-settings screen and
	 * the permission prompt; -1 in either means nothing is pending, and both are reset once the
	 * request finishes or is refused.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Created once and reused by showToast, so quick mode changes replace the text on screen
	 * instead of stacking new toasts.
	 */
	private Toast toast = null;

	protected RecyclerView trackList;

	protected LinearLayoutManager layoutManager;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private LocalBroadcastManager broadcastManager;

	private TextView titleView;

	/**
	 * Defaults to a partly transparent white until applyThemeColors resolves the theme's primary
	 * colour.
	 */
	private int primaryColor = 0xDfffffff;
	private int secondaryColor = 0xDfffffff;

	/**
	 * serviceBinding is true once bindService has been called and serviceBound once the connection
	 * arrives; onStart binds only when both are false, and onStop unbinds when either is true, so
	 * a bind still in flight is released too.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * These flags decide whether the ringtone, notification, alarm and share entries appear in the
	 * track context menu, and onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;

	/**
	 * Decides in onCreateOptionsMenu whether the share action stays in the menu or is removed.
	 */
	private boolean shareMenuShown = false;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * Visibility phase of the current-time label; the blinker runnable shows or hides the label
	 * from it and then flips it.
	 */
	private boolean blinkOn = false;

	/**
	 * Built while the activity is constructed on the main thread, so runnables posted here, such
	 * as dialog removal from task callbacks, run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Rotation of the default display, recorded once in onCreate.
	 */
	private int displayRotation = -1;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Handles the broadcasts sent by AudioService. Every action is ignored unless the service
	 * holds a playlist that matches this activity's playlist, so a different screen's playback
	 * never changes this UI.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev662530.app834156.broadcast.STATE_CHANGED".equals(action)) {
				String newState = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.STATE");
				intent.getIntExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
				// PlaybackState.valueOf throws when the STATE extra is missing or is not a
				// PlaybackState name, so the service has to send one with every STATE_CHANGED
				// broadcast.
				switch (PlaybackState.valueOf(newState)) {
					// A new track is starting: show its title and the pause button, and reset the
					// bar and time label to zero before any position arrives.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayControls(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						refreshPlayerUi();
						updatePlayControls(true);
						stopBlinking();
						break;
					// The blinking time label is the pause indicator; Playing and Preparing stop
					// it again.
					case Paused:
						updatePlayControls(false);
						startBlinking();
						break;
					// Clears the title after a stop unless it already shows the no_track
					// placeholder, so that placeholder is never replaced by an empty string.
					case Stopped:
						resetProgress();
						updatePlayControls(false);
						stopBlinking();
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Rebinding all rows lets the adapter redraw the current-track marker for the new
				// state.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev662530.app834156.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The bar progress and the label use the same raw position, so the bar's
					// maximum, set from getDuration in refreshPlayerUi, must be in the same unit.
					int pos = intent.getIntExtra("com.mivorio.dev662530.app834156.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
			}
			else if ("com.mivorio.dev662530.app834156.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track placeholder; a non-empty text is blanked when
				// the service is already stopped and the title is not that placeholder, matching
				// the Stopped case above.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			}
			else if (!"com.mivorio.dev662530.app834156.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev662530.app834156.broadcast.ERROR".equals(action)) {
				String detailMessage = intent.getStringExtra(
						"com.mivorio.dev662530.app834156.extra.ERROR_MESSAGE");
				if (detailMessage != null) {
					setTrackTitle(detailMessage);
				}
			}
		}
	}

	/**
	 * Receives the RINGTONE_SET and ERROR broadcasts of SetRingtoneService while the activity is
	 * started.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev662530.app834156.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Polls the service for its position once a second. It reposts itself only while the service
	 * reports playing, so pausing or stopping ends the loop; refreshPlayerUi starts it again.
	 * Returning on a null seekBar also ends it after onStop clears that field.
	 */
	private Runnable progressTicker = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}
			// A position of -1 means the service has none, and the label then shows 0:00.
			int pos = audioService.getPosition();
			if (pos != -1) {
				seekBar.setProgress(pos);
				setCurrentTime(TimeFormatter.format(pos));
			}
			else {
				seekBar.setProgress(pos);
				setCurrentTime("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressTicker, 1000);
			}
		}
	};

	/**
	 * Handles Audio369894_PlaylistManager results. The new Playlist object does not travel in the
	 * intent; it is read from the manager's static getCurrentPlaylist, so that field has to be set
	 * before the broadcast is sent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			PlaylistStatus status;
			RepeatMode repeatMode;
			ShuffleMode shuffleMode;
			Playlist receivedPlaylist;
			boolean serviceUsingOurPlaylist;
			if ("com.mivorio.dev662530.app834156.Audio369894.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced, because afterwards matches
				// would compare against the new list. A service with no playlist counts as using
				// ours.
				serviceUsingOurPlaylist =
						audioService != null &&
								(audioService.getPlaylist() == null ||
										audioService.getPlaylist().matches(playlist));
				// The saved repeat and shuffle modes override whatever modes the loaded list
				// carried.
				repeatMode = getSavedRepeatMode();
				shuffleMode = getSavedShuffleMode();
				receivedPlaylist = Audio369894_PlaylistManager.getCurrentPlaylist();
				// With no list from the manager the screen keeps its current playlist unchanged.
				if (receivedPlaylist == null) {
					return;
				}
				playlist = receivedPlaylist;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;
				// Runs before the list view is refreshed so the service and the new list share the
				// current index and playback state.
				syncPlaylist(playlist);
				refreshPlaylistView();
				updatePlaylistIcons();
				// Writes the freshly loaded list back through the manager.
				savePlaylistToFile();
				// The new list goes to the service only when the service was playing ours or
				// nothing, so playback from another playlist is left alone.
				if (serviceUsingOurPlaylist) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
				}
				refreshPlayerUi();
				if (audioService != null && isPlayingThisPlaylist() &&
						audioService.getPlaybackState() == PlaybackState.Paused) {
					startBlinking();
				}
			}
			else if ("com.mivorio.dev662530.app834156.Audio369894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A list that could not be loaded from file is rebuilt from the resource arrays
				// instead.
				expandPlaylist();
			}
			else if ("com.mivorio.dev662530.app834156.Audio369894.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as PLAYLIST_LOADED, except that nothing is saved here because
				// expandPlaylist asks the manager to save after expanding, and the refresh spinner
				// stops even when no list came back.
				serviceUsingOurPlaylist =
						audioService != null &&
								(audioService.getPlaylist() == null ||
										audioService.getPlaylist().matches(playlist));
				repeatMode = getSavedRepeatMode();
				shuffleMode = getSavedShuffleMode();
				receivedPlaylist = Audio369894_PlaylistManager.getCurrentPlaylist();
				if (receivedPlaylist != null) {
					playlist = receivedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshPlaylistView();
					updatePlaylistIcons();
					if (serviceUsingOurPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev662530.app834156.Audio369894.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev662530.app834156.Audio369894.PlaylistManager.broadcast.ERROR".equals(action)) {
				// PlaylistStatus.valueOf throws for a name that is not a PlaylistStatus. Only
				// ERROR_EXPANDING changes the UI, by stopping the refresh spinner that
				// expandPlaylist started.
				String statusName = intent.getStringExtra(
						"com.mivorio.dev662530.app834156.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * On connect it takes the service from the binder and decides which playlist wins. An empty
	 * service receives ours; a service holding a matching list lends us its own instance so both
	 * share one current index; a service holding some other list is left untouched. After that any
	 * requested autoplay is started.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			// The binder has to be a ServiceBinder whose serviceReference resolves to an
			// AudioService; otherwise the cast fails.
			audioService = (AudioService) ((ServiceBinder) rawBinder).serviceReference.get();
			serviceBound = true;
			refreshPlayerUi();
			if (audioService != null && isPlayingThisPlaylist() &&
					audioService.getPlaybackState() == PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A specific track asked for through the intent or saved state beats the generic
				// autoplay request. Both are cleared after one use so a later reconnect does not
				// start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updatePlaylistIcons();
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Each tick toggles the current-time label between visible and invisible; startBlinking and
	 * stopBlinking drive it while playback is paused.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Last text given to setTrackTitle. It is saved in the bundle and compared with the no_track
	 * placeholder to decide whether service text may overwrite it.
	 */
	private String statusText;

	/**
	 * The metadata task behind the progress dialog 3; it is cancelled when that dialog is
	 * cancelled and in onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * Set from a metadata task callback when a stream's info fails to load; isNewFailedUrl uses it
	 * to skip fetching the same url again and to show empty info straight away.
	 */
	volatile String lastFailedUrl;
	private AudioCacheService audioCacheService;

	private boolean cacheBound;
	private CacheRequest serviceHolder;

	/**
	 * On connect it selects "audio_cache.dat" as the current cache file and merges this screen's
	 * own cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio369894_cache.dat");
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			serviceHolder = null;
		}
	};

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;

	/**
	 * True when the resource arrays describe a list that the manager must load or expand; it
	 * decides whether a refresh action exists, whether onStop saves the list and whether onRestart
	 * reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * autoPlayTrack is the track asked for by the launching intent or restored state, with -1
	 * meaning none; autoPlayPending asks for track 0. Both are consumed in refreshPlaylistView or
	 * onServiceConnected.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	/**
	 * This screen's list; it is replaced by manager broadcasts or swapped for the service's
	 * matching instance.
	 */
	private Playlist playlist;

	/**
	 * refreshItem is the refresh menu entry once the menu exists; refreshVisible keeps that entry
	 * in the menu; refreshSpinning records that the spinner must start as soon as the entry is
	 * created.
	 */
	private MenuItem refreshItem;
	private boolean refreshVisible;
	private boolean refreshSpinning;

	/**
	 * Content of the track-info dialog 2; it is stored in the saved-state bundle so the dialog can
	 * be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Track whose info is being fetched behind dialog 3; it is null when no fetch is pending.
	 */
	AudioItem pendingItem;
	/**
	 * True while dialog 2 is showing; its OK and cancel handlers clear it.
	 */
	boolean trackInfoShowing;
	/**
	 * View inflated in onCreateDialog for dialog 2; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio369894_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Builds the controls, restores saved state, then either asks the manager for the playlist or
	 * builds it at once from resources, and finally sets the volume stream, the ad, the rotation
	 * and the theme colours.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio369894_activity_title);

		// With NO_ID as the inflated id the inflated root keeps the id from its own layout; if
		// nothing is inflated the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields that updatePlayControls also fills
		// lazily, so a later lookup is skipped once they are found.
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
		ImageButton pb = (ImageButton) findViewById(R.id.prev);
		if (pb != null) {
			pb.setOnClickListener(this);
		}
		ImageButton nb = (ImageButton) findViewById(R.id.next);
		if (nb != null) {
			nb.setOnClickListener(this);
		}
		ImageButton tb = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (tb != null) {
			tb.setOnClickListener(this);
		}
		ImageButton rb = (ImageButton) findViewById(R.id.indicator_repeat);
		if (rb != null) {
			rb.setOnClickListener(this);
		}

		// The recycler view has to exist in audio_main; later code calls trackList.getAdapter
		// without a null check.
		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		boolean gettingTrackInfo = false;
		// Restores dialog content, the failed url, the pending info item, the title text and the
		// refresh flags saved by onSaveInstanceState under the same keys.
		if (savedInstanceState != null) {
			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = pendingItem != null;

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
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshVisible = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// On recreation the saved value is used instead of the intent extra. Because a track
			// that has already been played leaves -1 in the bundle, a rotation does not replay the
			// intent's request.
			autoPlayTrack = savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
					: intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is idle this screen starts the work itself; when it is busy, its coming
		// broadcast delivers the list instead.
		if (!Audio369894_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
					this, R.array.Audio369894_track_types, R.array.Audio369894_track_files);
			if (playlistExpandable) {
				refreshVisible = true;
				// A normal start allows a saved file up to 86400000 ms (24 hours) old; when the
				// track-info dialog is showing or pending, 0 is passed instead.
				long maxAge = 0;
				if (!trackInfoShowing && !gettingTrackInfo) {
					maxAge = 86400000L;
				}
				startPlaylistLoad(maxAge);
			}
			else {
				// A list that cannot be expanded is built right away from the files, titles,
				// descriptions and types arrays, with the saved modes and the class name as its
				// id.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio369894/playlist_834156_662530_369894";
				Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
						R.array.Audio369894_track_files,
						R.array.Audio369894_track_titles,
						R.array.Audio369894_track_descriptions,
						R.array.Audio369894_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getSavedShuffleMode();
				resourceBuilder.repeatMode = getSavedRepeatMode();
				resourceBuilder.playlistId = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// A fresh start with the manager busy still has to work out whether the refresh action
			// belongs in the menu; a recreated screen already restored that flag.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this, R.array.Audio369894_track_types, R.array.Audio369894_track_files);
				refreshVisible = playlistExpandable;
			}
			if (Audio369894_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		@SuppressWarnings("deprecation") Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyThemeColors(COLOR_FOR_THEME);
	}

	/**
	 * Resolves the primary colour from the toolbar theme when given the sentinel and otherwise
	 * uses the given value, then takes the theme's accent as the secondary colour, falling back to
	 * the primary. The play, pause, previous and next buttons and the three text views get the
	 * primary colour; the shuffle and repeat indicators get the secondary.
	 */
	private void applyThemeColors(int color) {
		if (COLOR_FOR_THEME == color) {
			int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
			}
		}
		else {
			primaryColor = color;
		}
		// Without a toolbar theme the accent lookup is skipped and both colours stay equal.
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarTheme), primaryColor);
		}

		ImageView view;
		view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}

		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}

		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Binds the service once, registers the three local receivers and refreshes the controls. Each
	 * receiver is created only while its field is null, and onStop clears the fields, so repeated
	 * starts never register a receiver twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			// Set before bindService so that onStop unbinds even if the connection has not arrived
			// yet.
			serviceBinding = true;
			Intent intent = new Intent(
					"com.mivorio.dev662530.app834156.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev662530.app834156.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev662530.app834156.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev662530.app834156.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev662530.app834156.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev662530.app834156.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev662530.app834156.Audio369894.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev662530.app834156.Audio369894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev662530.app834156.Audio369894.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev662530.app834156.Audio369894.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev662530.app834156.Audio369894.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev662530.app834156.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		// Shows the no_track state until the connection arrives; onServiceConnected refreshes
		// again.
		refreshPlayerUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves the list scroll position and the playlist's state and index each time the screen
	 * leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		retainingConfig = false;
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding it, cancels cache
	 * syncing, unbinds, unregisters the receivers and drops the cached title and seek bar views so
	 * that they are looked up again after the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio369894_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}

		if (syncCacheState != null) {
			syncCacheState.cancel(true);
			syncCacheState = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;

		// Clearing seekBar also ends the progress ticker at its next run.
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Handles the control buttons. Play, pause and stop are forwarded to the service as intents;
	 * previous and next go to the service only when it is playing this list and otherwise just
	 * move the local current index; shuffle toggles and repeat cycles through its modes.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		final int id = v.getId();

		if (id == R.id.play) {
			if (audioService == null) {
				return;
			}
			// Play always pushes this screen's list to the service first, so pressing play takes
			// over from any other playlist.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			Intent intent = new Intent(
					audioService.getPlayAction(),
					null, this, audioService.getClass());
			// Plays the list's current index, or track 0 when there is no list.
			intent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			intent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
			startService(intent);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return;
		}
		else if (id == R.id.pause) {
			if (audioService == null) {
				return;
			}
			startService(new Intent(
					audioService.getPauseAction(),
					null, this, audioService.getClass()));
			return;
		}
		else if (id == R.id.stop) {
			if (audioService == null) {
				return;
			}
			startService(new Intent(
					audioService.getStopAction(),
					null, this, audioService.getClass()));
			return;
		}
		else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(
						audioService.getPrevAction(),
						null, this, audioService.getClass());
				startService(intent);
				return;
			}
			if (playlist != null) {
				// Only the highlighted row moves; nothing starts playing until the user presses
				// play.
				playlist.previous();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		}
		else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(
						audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(intent);
				return;
			}
			if (playlist != null) {
				playlist.advance(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Any saved mode other than SEQUENTIAL switches back to SEQUENTIAL.
			ShuffleMode newMode = getSavedShuffleMode();
			String infoMessage = null;
			switch (newMode) {
				case SEQUENTIAL:
					newMode = ShuffleMode.SHUFFLE;
					infoMessage = getString(R.string.audio_shuffle_is_on);
					break;
				default:
					newMode = ShuffleMode.SEQUENTIAL;
					infoMessage = getString(R.string.audio_shuffle_is_off);
					break;
			}
			applyShuffleMode(newMode, infoMessage);
		}
		else if (id == R.id.indicator_repeat) {
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS and back to OFF; a value outside these
			// three leaves the mode unchanged.
			RepeatMode newMode = getSavedRepeatMode();
			String infoMessage = null;
			switch (newMode) {
				case OFF:
					newMode = RepeatMode.ONE_TRACK;
					infoMessage = getString(R.string.repeating_current_song);
					break;
				case ONE_TRACK:
					newMode = RepeatMode.ALL_TRACKS;
					infoMessage = getString(R.string.repeating_all_songs);
					break;
				case ALL_TRACKS:
					newMode = RepeatMode.OFF;
					infoMessage = getString(R.string.repeat_is_off);
					break;
				default:
					return;
			}
			applyRepeatMode(newMode, infoMessage);
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onTrackClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Menu items carry the track position as their item id and the action kind as their group id:
	 * 6 for track info and 1 to 4 for ringtone, notification, alarm and share.
	 * onContextItemSelected dispatches on the group.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also needs a phone radio, as hasCellularRadio reports it.
		if (ringtoneAllowed && hasCellularRadio()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dispatches on the group id chosen in onCreateTrackContextMenu; the item id is the track
	 * position, and -1 goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		Intent intent = null;
		AudioItem selectedAudioItem;
		switch (item.getGroupId()) {
			// Groups 1 to 3 set a system sound. Without write-settings access the system screen is
			// opened first, and onActivityResult resumes the request under code 50.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(SET_RINGTONE, position);
					}
					else {
						requestWriteSettings(SET_RINGTONE, position);
					}
				}
				return true;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(SET_NOTIFICATION_SOUND, position);
					}
					else {
						requestWriteSettings(SET_NOTIFICATION_SOUND, position);
					}
				}
				return true;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(SET_ALARM_SOUND, position);
					}
					else {
						requestWriteSettings(SET_ALARM_SOUND, position);
					}
				}
				return true;
			// Shares describeTrack's text, falling back to the app name inside listening_to when
			// the track gives nothing.
			case 4:
				if (shareAllowed) {
					if (playlist != null) {
						selectedAudioItem = playlist.getItem(position);
						if (selectedAudioItem != null) {
							String message = describeTrack(selectedAudioItem);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, AppNames.getName(this, fallbackIndex));
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				return true;
			// Records the track and opens progress dialog 3; onPrepareDialog for dialog 3 then
			// starts the metadata fetch.
			case 6:
				if (playlist != null) {
					selectedAudioItem = playlist.getItem(position);
					if (selectedAudioItem != null) {
						selectedAudioItem.type.isLive();
						pendingItem = selectedAudioItem;
						showDialog(3);
					}
				}
				return true;
			// Download-then-play for a downloadable, non-live track. A play intent carrying the
			// index, playlist id, manager prefix, title and a pending reload of the saved list is
			// wrapped in a PendingIntent and handed to the cache service, which fires it when
			// ready.
			case 11:
				if (playlist != null) {
					selectedAudioItem = playlist.getItem(position);
					if (selectedAudioItem != null
							&& selectedAudioItem.isDownloadable()
							&& !selectedAudioItem.type.isLive()) {
						// A fresh request code for each use keeps PendingIntents for different
						// tracks from replacing one another.
						int requestCode = IdGenerator.next();
						Playlist historyList = playlist;
						String streamTitle = selectedAudioItem.title;
						Intent playIntent = new Intent(
								"com.mivorio.dev662530.app834156.audio.action.PLAY", null,
								this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
						if (historyList != null) {
							playIntent.putExtra(
									"com.mivorio.dev662530.app834156.extra.PLAYLIST_ID", historyList.id);
						}
						playIntent.putExtra(
								"com.mivorio.dev662530.app834156.extra.PLAYLIST_MANAGER_PREFIX",
								Audio369894_PlaylistManager.getActionPrefix());
						if (streamTitle != null && !streamTitle.isEmpty()) {
							playIntent.putExtra(
									"com.mivorio.dev662530.app834156.extra.TITLE", streamTitle);
						}
						Intent loadPlaylistIntent = Audio369894_PlaylistManager
								.createLoadIntent(
										this,
										"Audio369894_playlist.json");
						playIntent.putExtra(
								"com.mivorio.dev662530.app834156.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(
										this, IdGenerator.next(), loadPlaylistIntent, 0));
						PendingIntent actionIntent = PendingIntent.getService(
								this, requestCode, playIntent, 0);
						if (actionIntent != null) {
							// The bound cache service is called directly; otherwise the same
							// request is sent as a DOWNLOAD intent with autoplay switched on.
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(
										selectedAudioItem.url, false, true, actionIntent);
							} else {
								Intent downloadIntent = new Intent(
										"com.mivorio.dev662530.app834156.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra(
										"com.mivorio.dev662530.app834156.extra.FROM_URI", selectedAudioItem.url);
								downloadIntent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY_INTENT", actionIntent);
								startService(downloadIntent);
							}
						}
						else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;
			// Plain download of a downloadable, non-live track, with autoplay switched off in the
			// intent form.
			case 12:
				if (playlist != null) {
					selectedAudioItem = playlist.getItem(position);
					if (selectedAudioItem != null
							&& selectedAudioItem.isDownloadable()
							&& !selectedAudioItem.type.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(selectedAudioItem.url);
						}
						else {
							Intent downloadIntent = new Intent(
									"com.mivorio.dev662530.app834156.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra(
									"com.mivorio.dev662530.app834156.extra.FROM_URI", selectedAudioItem.url);
							downloadIntent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY", false);
							startService(downloadIntent);
							return true;
						}
					}
				}
				return true;
			case 13:
				// Cancelling a download needs the bound cache service; there is no intent
				// fallback.
				if (playlist != null && audioCacheService != null) {
					selectedAudioItem = playlist.getItem(position);
					if (selectedAudioItem != null) {
						audioCacheService.cancelDownload(selectedAudioItem.url);
						return true;
					}
				}
				return true;
			case 14:
			case 15:
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			// Pause and stop act only when the tapped row is the current track of the playlist the
			// service is playing.
			case 16:
				if (audioService != null) {
					if (playlist != null) {
						boolean isActivePlaylist = playlist.matches(audioService.getPlaylist());
						if (isActivePlaylist && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
				}
				return true;
			case 17:
				if (audioService != null) {
					if (playlist != null) {
						boolean isActivePlaylist = playlist.matches(audioService.getPlaylist());
						if (isActivePlaylist && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
				}
				return true;
			// Rewinds to 0. For the track that is playing, the service seeks and the cached
			// position is cleared; for any other track only the cached position is reset, and that
			// needs the cache service. The list is then redrawn.
			case 18:
				if (audioService != null && playlist != null) {
					boolean rewound = false;
					boolean isActivePlaylist = playlist.matches(audioService.getPlaylist());
					if (isActivePlaylist && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							String url = playlist.getUrl(position);
							audioCacheService.setPlaybackPosition(url, 0);
						}
						rewound = true;
					}
					else if (audioCacheService != null) {
						String url = playlist.getUrl(position);
						audioCacheService.setPlaybackPosition(url, 0);
						rewound = true;
					}
					if (rewound) {
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;
			// Deletes the cached file through the bound service or, when it is not bound, through
			// a DELETE intent.
			case 19:
				if (playlist != null) {
					selectedAudioItem = playlist.getItem(position);
					if (selectedAudioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFile(selectedAudioItem.url);
						}
						else {
							Intent deleteIntent =
									new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DELETE", null,
											getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra(
									"com.mivorio.dev662530.app834156.extra.FROM_URI", selectedAudioItem.url);
							startService(deleteIntent);
						}
						return true;
					}
				}
				return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Every key written here is read back in onCreate; the dialog scroll offset is captured only
	 * while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		if (trackInfoShowing && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", refreshVisible);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putInt("AutoPlayTrack", autoPlayTrack);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes; a repeat mode
	 * outside the three cases is shown as off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		RepeatMode mode = RepeatMode.OFF;
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				ShuffleMode shuffleMode = getSavedShuffleMode();
				MenuItem checkItem = subMenu.findItem(shuffleMode == ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				mode = getSavedRepeatMode();
				MenuItem checkItem;
				switch (mode) {
					default:
					case OFF:
						checkItem = subMenu.findItem(R.id.repeat_mode_off);
						break;
					case ONE_TRACK:
						checkItem = subMenu.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						checkItem = subMenu.findItem(R.id.repeat_mode_all);
						break;
				}
				if (checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The share action is pinned to the toolbar only when shareMenuShown; the refresh entry is
	 * kept and remembered when refreshVisible, and a spin requested earlier through
	 * refreshSpinning starts now that the entry exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuShown) {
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
		if (refreshVisible) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Returns true for items handled here. Shuffle items set handled to false so the superclass
	 * also sees them, and repeat items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		ShuffleMode shuffleMode;
		RepeatMode repeatMode;
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = ShuffleMode.SHUFFLE;
				applyShuffleMode(shuffleMode, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = ShuffleMode.SEQUENTIAL;
				applyShuffleMode(shuffleMode, null);
				handled = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = RepeatMode.ALL_TRACKS;
					applyRepeatMode(repeatMode, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = RepeatMode.OFF;
					applyRepeatMode(repeatMode, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = RepeatMode.ONE_TRACK;
					applyRepeatMode(repeatMode, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			case R.id.refresh: {
				// Stores the scroll position and playback state before the manager rebuilds the
				// list.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				break;
			}
			// With a service track, the text is listening_to around its title, followed by a space
			// and its url: title "Song" and url "u" give listening_to("Song") plus " u". Otherwise
			// the local current item goes through describeTrack, and an empty result falls back to
			// the app name.
			case R.id.share: {
				String message = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, trackTitle);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.hasUrl()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += item2.url;
					}
				}
				else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						AudioItem selectedAudioItem = playlist.getCurrentItem();
						message = describeTrack(selectedAudioItem);
					}
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppNames.getName(this, fallbackIndex));
				}
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
				startActivity(intent);
				break;
			}
			default:
				handled = false;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Marks that the activity is being recreated for a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * For an expandable list, reacts to the manager's stored status: an EXPANDED list is expanded
	 * again and a SAVED list is reloaded with the one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlisManagerStatus = Audio369894_PlaylistManager.readStatus(this);
			if (playlisManagerStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlisManagerStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	/**
	 * Cancels the metadata task, stops blinking and drops the service reference before the
	 * activity goes away.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		blinker.stop();
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * A primary colour of -1 means the swatch gave none, so the controls keep their background;
	 * the secondary colour is then used to re-tint the controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
			if (container != null) {
				container.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(secondaryColor);
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields. Each optional section (artist, album, year,
	 * stream data, description) has three views that are shown together when its text is non-empty
	 * and hidden together otherwise. Dialog 3 starts the fetch that will later fill those fields.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				if (trackInfoShowing && trackInfoView != null) {
					TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						// An empty or missing title shows the track_has_no_title text.
						String trackInfoTitleTemp = getString(R.string.track_has_no_title);
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							trackInfoTitleTemp = trackInfoTitle;
						}
						tv.setText(trackInfoTitleTemp);
					}
					View line = null;
					View heading = null;
					tv = null;
					line = trackInfoView.findViewById(R.id.artist_heading);
					heading = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						} if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					line = null;
					heading = null;
					tv = null;
					line = trackInfoView.findViewById(R.id.album_heading);
					heading = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						} if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					line = null;
					heading = null;
					tv = null;
					line = trackInfoView.findViewById(R.id.year_heading);
					heading = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						} if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					line = null;
					heading = null;
					tv = null;
					line = trackInfoView.findViewById(R.id.shoutcast_heading);
					heading = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						} if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					line = null;
					heading = null;
					tv = null;
					line = trackInfoView.findViewById(R.id.description_heading);
					heading = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);

							final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null) {
								// Posted so the scroll is applied after the new description text
								// has been laid out; otherwise the saved offset could exceed the
								// old content height.
								scroll.post(new Runnable() {
									@Override
									public void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						} if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				// Live streams use MetadataFetchTask, unless their url is the one that last
				// failed, in which case empty info is shown at once. Other tracks are read from an
				// asset or through RemoteMetadataTask.
				if (pendingItem != null) {
					if (pendingItem.type.isLive()) {
						if (isNewFailedUrl(pendingItem.url)) {
							final AudioItem item = pendingItem;
							MetadataFetchTask.DownloadListener2 listener = new MetadataFetchTask.DownloadListener2() {
								@Override
								public void onTrackLoaded(final ShoutcastInfo info) {
									showTrackInfo(item, info);
								}

								@Override
								public void onError(final String message, final int code) {
									// A cancelled fetch is not treated as a failure, so the url
									// stays eligible for another attempt.
									if (code != MetadataFetchTask.ERROR_CANCELLED) {
										lastFailedUrl = item.url;
										Toast.makeText(Audio369894.this, R.string.error_loading_stream_metadata, Toast.LENGTH_LONG).show();
									}
								}
							};
							MetadataFetchTask task = new MetadataFetchTask(listener);
							infoTask = task;
							task.execute(new String[]{pendingItem.url});
						}
						else {
							showTrackInfo(pendingItem, ShoutcastInfo.empty());
						}
					}
					else {
						final AudioItem item = pendingItem;
						// Fills the tags the task reads, or blanks them when the file cannot be read.
						TrackInfoListener listener = new Audio369894$17(this, item);

						if (pendingItem.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							infoTask = task;
							try {
								String fileName = pendingItem.url;
								String folder = playlist != null ? playlist.folder : null;
								// The playlist folder is prefixed to the asset path: folder
								// "music" and url "a.mp3" give "music/a.mp3", while a null or
								// empty folder leaves the url as the path.
								if (folder != null && !"".equals(folder)) {
									fileName = folder + "/" + fileName;
								}
								task.execute(new AssetFileDescriptor[]{
										getAssets().openFd(fileName)});
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								// Removing the dialog is posted so that it happens after
								// onPrepareDialog returns, not while the dialog is still being
								// prepared.
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											showTrackInfo(item, ShoutcastInfo.empty());
											// no error message
										}
									});
								}
							}
						}
						else {
							RemoteMetadataTask task = new RemoteMetadataTask(listener);
							infoTask = task;
							task.execute(new String[]{pendingItem.url});
						}
					}
				}
				else {
					// Without a pending item there is nothing to fetch, so the progress dialog
					// removes itself once preparation is done.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Dialog 2 is the info dialog, and dismissing it by OK or cancel clears trackInfoShowing so it
	 * is not rebuilt after recreation; dialog 3 is an indeterminate progress dialog whose cancel
	 * stops the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								trackInfoShowing = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								trackInfoShowing = false;
							}
						});
				return builder.create();
			case 3:
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// When no task is running, the cancel leaves pendingItem and the dialog as
						// they are.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return pd;
			default:
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Code 50 is the write-settings screen opened by requestWriteSettings; if access was granted
	 * the stored request is retried, otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
						setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
					}
				}
				else {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Asks the manager to load the saved JSON list, accepting a file no older than maxAgeMillis;
	 * the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent loadIntent = new Intent(
				"com.mivorio.dev662530.app834156.Audio369894.PlaylistManager.action.LOAD", null,
				this, Audio369894_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", "Audio369894_playlist.json");
		loadIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The request code is the SET_* kind passed by setSoundWithPermission; on a grant the stored
	 * track gets that sound type, and the pending request is cleared whether or not permission was
	 * granted.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case SET_RINGTONE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case SET_ALARM_SOUND:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Stores the first fully visible row, using 0 when none is, and the playlist's state name and
	 * current index in this activity's preferences; refreshPlaylistView scrolls back to listIndex.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState",playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Places an empty list with the saved modes and the class name as its id into the manager's
	 * static slot, then asks the manager to fill it from the four resource arrays and save it to
	 * the JSON file; PLAYLIST_EXPANDED delivers the result.
	 */
	private void expandPlaylist() {
		Intent expanderIntent = new Intent(
				"com.mivorio.dev662530.app834156.Audio369894.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio369894_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio369894/playlist_834156_662530_369894";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.playlistId = getClass().getName();
		Audio369894_PlaylistManager.setCurrentPlaylist(builder.build());

		expanderIntent.putExtra(
				"com.mivorio.dev662530.app834156.PlaylistManager.extra.FILES_RES_ID", R.array.Audio369894_track_files);
		expanderIntent.putExtra(
				"com.mivorio.dev662530.app834156.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio369894_track_titles);
		expanderIntent.putExtra(
				"com.mivorio.dev662530.app834156.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio369894_track_descriptions);
		expanderIntent.putExtra(
				"com.mivorio.dev662530.app834156.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio369894_track_types);

		expanderIntent.putExtra(
				"com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", "Audio369894_playlist.json");
		expanderIntent.putExtra(
				"com.mivorio.dev662530.app834156.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expanderIntent);
		startRefreshAnimation();
	}

	/**
	 * Looks up the seek bar again and fills the controls from the service when it plays this list,
	 * or resets everything to the no_track state when it does not.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (audioService != null && isPlayingThisPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// Service text replaces the title only when no title view is cached yet or the
				// current text is missing or the placeholder, so an error message shown by the
				// receiver survives.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				String newTime;
				int pos = audioService.getPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					newTime = TimeFormatter.format(pos);
				}
				else {
					seekBar.setProgress(0);
					newTime = "0:00";
				}
				setCurrentTime(newTime);
				// The total time defaults to 0:00 and stays there when getDuration returns -1.
				newTime = "0:00";
				int duration = audioService.getDuration();
				if (duration != -1) {
					newTime = TimeFormatter.format(duration);
				}
				setTotalTime(newTime);
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressTicker, 1000);
				}
			}
			else {
				seekBar.setProgress(0);
			}
			// A fresh listener is set on every refresh; only changes made by the user are sent to
			// the service as seeks.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(final SeekBar seekBar, int progress, boolean fromUser) {
					if (!fromUser) {
						return;
					}
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(final SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(final SeekBar seekBar) {
				}
			});
			updatePlayControls(audioService.isPlaying());
		}
		else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayControls(false);
			String duration = "0:00";
			setCurrentTime(duration);
			setTotalTime(duration);
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = trackList.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * True only when both sides exist and the service's list matches this screen's list according
	 * to Playlist.matches.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist());
	}

	/**
	 * The pause button appears only when playing is true and the service is playing this list;
	 * otherwise the play button shows, so exactly one of them is visible.
	 */
	private void updatePlayControls(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Reconciles cache entries with files on disk and with current playback, on a background
	 * thread. It returns a Boolean saying whether any entry changed, and onPostExecute redraws the
	 * list only in that case.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio369894 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean foundAnyChanged = false;
			if (playlist != null && audioCacheService != null) {
				// onWifi holds NetworkState.isCacheAllowed and onCellular holds
				// NetworkState.isDownloadAllowed; the cache-flag checks below use the first and
				// queued downloads use the second.
				final boolean onWifi = NetworkState.isCacheAllowed();
				final boolean onCellular = NetworkState.isDownloadAllowed();
				if (audioService != null) {
					String url;
					// When the service plays another list, AudioItem.empty() stands in for the
					// current item, so no row is treated as the one playing.
					final boolean alreadyPlaying =
							playlist.matches(audioService.getPlaylist());
					AudioItem currentItem = alreadyPlaying ?
							audioService.getCurrentItem() : AudioItem.empty();
					boolean itemMatches;
					final int count = playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							url = item.url;
							itemMatches = item.isSameAs(currentItem);
							if (audioCacheService.isCached(url)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(url);
								// A set file flag is cleared when caching is not allowed or the
								// file is gone. A DOWNLOADED entry without the flag gets it when
								// the file exists and caching is allowed, and is otherwise reset
								// to NONE.
								if (cacheItem.fileFlag) {
									if (!onWifi || !hasCachedFile(cacheItem.path)) {
										audioCacheService.setFileFlag(url, false);
										foundAnyChanged = true;
									}
								}
								else if (cacheItem.state == CacheState.DOWNLOADED) {
									if (onWifi && hasCachedFile(cacheItem.path)) {
										audioCacheService.setFileFlag(url, true);
									}
									else {
										audioCacheService.setStatus(url, CacheState.NONE);
									}
									foundAnyChanged = true;
								}
								CacheState cacheState = cacheItem.state;
								// Queued entries start downloading when downloads are allowed, but
								// live or non-downloadable items are never fetched.
								if (onCellular && cacheState == CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLive()) {
										audioCacheService.downloadFile(item.url);
									}
								}
								else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
										&& (!alreadyPlaying || !itemMatches)) {
									audioCacheService.setStatus(url, CacheState.STOPPED);
									foundAnyChanged = true;
								}
							}
							// The service's current track gets STREAMING or PLAYING while playing
							// and PAUSED while paused.
							if (alreadyPlaying && itemMatches) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(url, CacheState.STREAMING);
									}
									else {
										audioCacheService.setStatus(url, CacheState.PLAYING);
									}
									foundAnyChanged = true;
								}
								else if (audioService.isPaused()) {
									audioCacheService.setStatus(url, CacheState.PAUSED);
									foundAnyChanged = true;
								}
							}
						}
					}
				}
				else {
					String url;
					final int count = playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							url = item.url;
							if (audioCacheService.isCached(url)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(url);
								if (cacheItem.fileFlag) {
									if (!onWifi || !hasCachedFile(cacheItem.path)) {
										audioCacheService.setFileFlag(url, false);
										foundAnyChanged = true;
									}
								}
								else if (cacheItem.state == CacheState.DOWNLOADED) {
									if (onWifi && hasCachedFile(cacheItem.path)) {
										audioCacheService.setFileFlag(url, true);
									}
									else {
										audioCacheService.setStatus(url, CacheState.NONE);
									}
									foundAnyChanged = true;
								}
							}
						}
					}
				}
			}
			else if (playlist != null) {
				AudioCacheService service = audioCacheService;
			}

			return new Boolean(foundAnyChanged);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// A task cancelled in onStop never touches the list.
			if (isCancelled()) {
				return;
			}
			final Boolean foundAnyChanged = (Boolean) result;
			if (foundAnyChanged) {
				if (trackList != null) {
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Handle kept so onStop can cancel a running sync.
	 */
	private CacheSyncTask syncCacheState;
	/**
	 * Records the text in statusText even when no title view exists, so it can still be saved and
	 * compared later.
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

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current list, scrolls back to
	 * the saved row, and then plays any requested track if the service is stopped or paused on a
	 * different list.
	 */
	private void refreshPlaylistView() {
		if (trackList == null) {
			return;
		}
		if (trackList.getAdapter() == null) {
			int row_rid = R.layout.audio_list_row_audio369894;
			trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, row_rid));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isActivePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist)) {
					playTrack(autoPlayTrack);
				}
				// The request is used up even when the service was busy and nothing started.
				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				boolean isActivePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist)) {
					playTrack(0);
				}
			}
			else {
				// With nothing requested, the method ends without clearing any flag.
				return;
			}
			autoPlayPending = false;
		}
	}

	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Makes the position current, then, if the adapter has an item there and the service is known,
	 * hands the list to the service and sends a play intent for that index. Clearing titleView
	 * makes the next title update look the view up again.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(
					audioService.getPlayAction(),
					null, Audio369894.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", position);
			startService(intent);

			titleView = null;
			// When not bound, the same play intent is used to bind again, and onServiceConnected
			// refreshes the UI; when bound, the refresh happens at once.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlayerUi();
			}
		}
	}

	/**
	 * Collapses the refresh item's action view, which is where the spinner lives, and clears any
	 * pending request to start it.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinning = false;
	}

	/**
	 * When the menu item does not exist yet, only refreshSpinning is set, and onCreateOptionsMenu
	 * starts the spinner later.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		}
		else {
			refreshSpinning = true;
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Does nothing until currentTimeView has been looked up; otherwise it stops the blinker and
	 * leaves the label visible.
	 */
	private void stopBlinking() {
		if (blinker == null || currentTimeView == null) {
			return;
		}
		blinker.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	/**
	 * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE reports none.
	 */
	private boolean hasCellularRadio() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Before API 23 no runtime write-settings check exists, so access is assumed.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Stores the request and asks for confirmation; OK opens the system write-settings screen for
	 * this package with request code 50, and any other answer or a cancel drops the request.
	 */
	private void requestWriteSettings(int type, int position) {

		pendingRingtoneType = type;
		pendingTrackIndex = position;

		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev662530.app834156"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
	}

	private void showConfirmDialog(String message,
									DialogInterface.OnClickListener onClickListener,
									DialogInterface.OnCancelListener onCancelListener) {
		android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
		// The same listener serves both buttons and tells them apart by the which argument.
		alertBuilder.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener);
		android.support.v7.app.AlertDialog dialog = alertBuilder.create();

		dialog.show();
	}

	/**
	 * Sets the sound immediately when storage permission is granted; otherwise it requests
	 * permission, first explaining why if the system says to, using the SET_* kind as the request
	 * code so that onRequestPermissionsResult can finish the job.
	 */
	private void setSoundWithPermission(int type, int position) {

		pendingRingtoneType = type;
		pendingTrackIndex = position;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio369894.this,
										new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
										pendingRingtoneType);
								break;
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request),
						onClickListener, onCancelListener);
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			return;
		}

		switch (type) {
			case SET_RINGTONE:
				setSoundForItem(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case SET_NOTIFICATION_SOUND:
				setSoundForItem(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case SET_ALARM_SOUND:
				setSoundForItem(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Refuses when external storage is not mounted, the index is invalid or the track is a live
	 * stream. A ringtone also needs a phone radio; other sound types do not. Otherwise it passes
	 * the item, the playlist folder and the type to SetRingtoneService.
	 */
	private void setSoundForItem(int trackIndex, int ringtoneType) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(trackIndex)) {
				item = playlist.getItem(trackIndex);
			}
			if (item != null) {
				if (item.type.isLive()) {
					Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					return;
				}
				if (hasCellularRadio() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else {
					Toast.makeText(
							this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(
						this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used here have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * Holds PLAYLIST_MODE and REPEAT_MODE, separately from the activity's own preferences used for
	 * listIndex.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.mivorio.dev662530.app834156.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored name defaults to SEQUENTIAL and valueOf throws if the stored text is not a
	 * ShuffleMode name; the playlist, service and SEQUENTIAL fallbacks apply only when no
	 * preferences object is returned.
	 */
	private ShuffleMode getSavedShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(modeName);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Same lookup as getSavedShuffleMode, for REPEAT_MODE with OFF as the default.
	 */
	private RepeatMode getSavedRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(modeName);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private void updatePlaylistIcons() {
		updateShuffleIcon(getSavedShuffleMode());
		updateRepeatIcon(getSavedRepeatMode());
	}

	/**
	 * Applies the mode to the service and to the local list, updates the icon, stores the mode
	 * name and shows the info text when there is any.
	 */
	private void applyRepeatMode(RepeatMode mode, String info) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (info != null && info.length() > 0) {
			showToast(info);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the secondary colour, ONE_TRACK shows the repeat-one icon
	 * and ALL_TRACKS the plain icon, both in the primary colour.
	 */
	private void updateRepeatIcon(RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view == null) {
			return;
		}
		switch (mode) {
			default:
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				view.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * Empty or null text shows nothing.
	 */
	private void showToast(String info) {
		if (info == null || info.length() <= 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(info);
			toast.show();
		}
	}

	/**
	 * Switching to SHUFFLE shuffles the local list. The service's list is shuffled separately only
	 * when there is no local list or it does not match the local one, so a matching list is not
	 * shuffled twice.
	 */
	private void applyShuffleMode(ShuffleMode mode, String info) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				if (playlist == null) {
					servicePlaylist.shuffle();
				}
				else if (!servicePlaylist.matches(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (info != null && info.length() > 0) {
			showToast(info);
		}
	}

	/**
	 * SHUFFLE only re-tints the current icon in the primary colour, while SEQUENTIAL resets the
	 * icon and uses the secondary colour.
	 */
	private void updateShuffleIcon(ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button == null) {
			return;
		}
		switch (mode) {
			default:
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * Looks up the seek bar when it is not cached, then zeroes it and the time label.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * A null url is never new; with lastFailedUrl still null, any non-null url is.
	 */
	private boolean isNewFailedUrl(String testUrl) {
		return testUrl != null && !testUrl.equals(lastFailedUrl);
	}

	/**
	 * Brings a replacement list in line with the service. When the service's list does not match
	 * the screen's list but does match the new one, the new list's current index is set to the
	 * service's playing track, found by item and then by url. The service's playback state is then
	 * copied and the new list pushed to the service; if it matches neither list, the method
	 * returns without changing anything.
	 */
	private void syncPlaylist(Playlist userPlaylist) {
		if (audioService == null || userPlaylist == null) {
			return;
		}
		Playlist el = audioService.getPlaylist();
		if (el != null) {
			Playlist.checkState();
			if (!el.matches((Object) playlist)) {
				if (!el.matches(userPlaylist)) {
					return;
				}
				int syncIndex = el.getCurrentIndex();
				if (syncIndex == -1 || !AudioItem.areSame(
						el.getItem(syncIndex), audioService.getCurrentItem())) {
					// Find the track that is playing now in the new playlist
					AudioItem ai = audioService.getCurrentItem();
					if (ai != null) {
						syncIndex = userPlaylist.indexOf(ai);
						if (syncIndex == -1) {
							syncIndex = userPlaylist.indexOf(ai.url);
						}
					}
					else {
						syncIndex = -1;
					}
				}
				if (userPlaylist.isValidIndex(syncIndex)) {
					userPlaylist.setCurrentIndex(syncIndex);
				}
			}
			// Copies the service's state so the adapter shows the right playing or paused marker.
			userPlaylist.playbackState = audioService.getPlaybackState();
		}
		audioService.setPlaylist(userPlaylist);
		audioService.startIndex = 0;
	}

	/**
	 * The list is handed to the manager through its static slot before the SAVE intent starts, so
	 * the manager saves this exact object to the JSON file.
	 */
	private void savePlaylistToFile() {
		Intent saveIntent = new Intent(
				"com.mivorio.dev662530.app834156.Audio369894.PlaylistManager.action.SAVE", null,
				this, Audio369894_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", "Audio369894_playlist.json");
		Audio369894_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * True only with a bound cache service, a non-empty path and a file at the cache service's
	 * resolved location.
	 */
	private boolean hasCachedFile(String path) {
		return audioCacheService != null && path != null && path.length() > 0 &&
				new File(audioCacheService.getCachedPath(path)).exists();
	}

	/**
	 * Request kinds for setting sounds; the same values also serve as permission request codes and
	 * equal the context-menu group ids 1 to 3.
	 */
	private static final int SET_RINGTONE = 1;
	private static final int SET_NOTIFICATION_SOUND = 2;
	private static final int SET_ALARM_SOUND = 3;

	/**
	 * May be called from a task callback; the UI work is posted to the handler, which removes the
	 * progress dialog, fills the dialog fields, resets the scroll and shows dialog 2.
	 */
	void showTrackInfo(AudioItem item, ShoutcastInfo info) {


		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			final AudioItem item2 = item;
			final ShoutcastInfo info2 = info;
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(item2, info2);
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(2);
					isNewFailedUrl(item2.url);
				}
			});
		}
	}

	/**
	 * With no stream info, or info equal by reference to ShoutcastInfo.empty(), only the track
	 * title is used. Otherwise the station name, when present, is appended after a blank line, and
	 * five lines of status, listener counts and bitrate form the stream section. Artist, album and
	 * year are blanked so their dialog sections stay hidden.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
		String metadataTitle, metadata;
		if (info == null || info == ShoutcastInfo.empty()) {
			metadataTitle = item.title;
			metadata = "";
		}
		else {
			String newline = System.getProperty("line.separator");
			if (info.getName().length() > 0) {
				metadataTitle = item.title + newline + newline + info.getName();
			}
			else {
				metadataTitle = item.title;
			}
			// Any non-zero online value counts as online.
			String label = getString(info.online != 0 ?
					R.string.metadata_status_online : R.string.metadata_status_offline);
			metadata = label + newline;
			label = getString(
					R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners),
					Integer.valueOf(info.uniqueListeners));
			metadata += label + newline;
			label = getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners));
			metadata += label + newline;
			label = getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners));
			metadata += label + newline;
			label = getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
			metadata += label;
		}
		trackInfoTitle = metadataTitle;
		trackInfoShoutcast = metadata;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Builds the share text, e.g. title "Song" with artist "Band" and a url gives "Song (Band)
	 * url" inside listening_to. Without a title the url alone is used, and a null track gives
	 * an empty string.
	 */
	private String describeTrack(AudioItem track) {
		String message = "";
		if (track != null) {
			String itemTitle = track.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String itemAlbum = track.album;
				String itemArtist = track.artist;
				String itemYear = track.year;
				boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
				boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
				boolean hasYear = itemYear != null && itemYear.length() > 0;
				// Album, artist and year are joined in that order inside brackets, skipping empty
				// ones: "Song" with album "A" and year "1999" gives "Song (A, 1999)".
				if (hasAlbum || hasArtist || hasYear) {
					itemTitle += " (";
					if (hasAlbum) {
						itemTitle += itemAlbum;
						if (hasArtist) {
							itemTitle += ", " + itemArtist;
						}
						if (hasYear) {
							itemTitle += ", " + itemYear;
						}
					} else if (hasArtist) {
						itemTitle += itemArtist;
						if (hasYear) {
							itemTitle += ", " + itemYear;
						}
					} else if (hasYear) {
						itemTitle += itemYear;
					}
					itemTitle += ")";
				}
				message = itemTitle;
				if (track.hasUrl()) {
					String spacer = "";
					if (message.length() > 0) {
						spacer = " ";
					}
					message += spacer + track.url;
				}
			}
			else if (track.url != null && track.url.length() > 0) {
				message = track.url;
			}
		}
		// Only a non-empty message is wrapped in listening_to; an empty one is returned as is.
		message = message.length() == 0 ? "" : this.getString(R.string.listening_to, message);
		return message;
	}
}
