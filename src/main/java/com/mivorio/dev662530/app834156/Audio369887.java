/*
 * Runs one audio playlist screen: it shows the tracks in a RecyclerView, drives playback through a
 * bound AudioService and keeps the list's cache state in step with a bound AudioCacheService. The
 * playlist is either built at once from resource arrays in onCreate or handed over later by the
 * Audio369887_PlaylistManager service, which exchanges Playlist objects with this activity through
 * its static current-playlist field and answers with local broadcasts. onStart binds the audio
 * service and registers three broadcast receivers, and onStop undoes both; onServiceConnected
 * reconciles the activity's playlist with the service's one and performs any pending auto-play.
 * Shuffle and repeat modes persist in a private preferences file and are pushed to the service,
 * the playlist and the indicator icons together. Context menu actions on a row set ringtones after
 * permission checks, share text, manage downloads and open a track-info dialog fed by background
 * metadata tasks.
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
 * Receives clicks from its own control buttons and, through the two PlaylistAdapter listener
 * interfaces, row clicks and context menu requests from the adapter it installs in
 * refreshPlaylistAdapter.
 */
public class Audio369887 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;

	/**
	 * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
	 * whether the parent screen is reachable for the "material" key.
	 */
	private static MivorioActivity.NavigationHelper themeHelper = new MivorioActivity.NavigationHelper();

	/**
	 * True when Playlist.isExpandable reports that the resource arrays must be expanded in the
	 * playlist manager service, in which case the playlist arrives asynchronously; it decides
	 * whether onStop saves the playlist and whether onRestart reloads it, and survives recreation
	 * through the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * Null until onCreate builds it synchronously or PlaylistManagerReceiver installs the
	 * manager's playlist; onServiceConnected may swap it for the service's own instance when the
	 * two match.
	 */
	private Playlist playlist;

	/**
	 * When true, the first track is played as soon as both a playlist and the service are
	 * available; cleared once that happens.
	 */
	private boolean autoPlayPending;

	// Track Info
	private View trackInfoView;
	/**
	 * True while the track-info dialog (id 2) is on screen; it is saved across recreation and then
	 * forces onCreate to reload the playlist regardless of its age.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the track-info dialog, captured when state is saved and reapplied after
	 * the description text is set in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * These strings are filled by fillTrackInfo, saved and restored with the instance state, and
	 * each one non-empty string makes its section of the dialog visible.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	/**
	 * Track whose information is being fetched while the progress dialog (id 3) is showing; it is
	 * parcelled into the saved state so a recreation can tell that a fetch was lost.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * isNewHtml compares a track url against this value; a live stream whose url equals it skips
	 * the metadata fetch. Stored under the "LastBad7Html" key across recreation.
	 */
	volatile String lastBadHtml;

	/**
	 * View references are looked up lazily and cached; onStop clears seekBar and titleView so the
	 * next refresh finds them again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Last text passed to setTitleText, even when no title view exists; several places compare it
	 * with the no_track string to decide whether a new title may replace it.
	 */
	private String statusText;
	/**
	 * Background colour applied to the music controls when the toolbar swatch is ready.
	 */
	private int toolbarColor;

	/**
	 * Whether the options menu keeps its refresh item; set when the playlist can be expanded and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * Set up in onCreate; savePlaybackState and refreshPlaylistAdapter use the layout manager to
	 * store and restore the first visible row.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * These flags default to false, so each one hides its context menu entry in
	 * onCreateTrackContextMenu and blocks the matching action in onContextItemSelected until it is
	 * set.
	 */
	private boolean alarmAllowed;
	private boolean notificationAllowed;
	private boolean ringtoneAllowed;
	private boolean shareAllowed;
	private boolean shareMenuEnabled;
	/**
	 * Passed to AppNames.getName to build the fallback share text when neither the service nor the
	 * playlist yields anything to share.
	 */
	int shareSourceId = -1;
	/**
	 * Ringtone request waiting on a permission answer: the code field holds the menu group (1
	 * ringtone, 2 notification, 3 alarm) and the type field holds the track position. Both are -1
	 * when nothing is pending and are reset after every outcome.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;
	/**
	 * Track index to play once the service and playlist are ready, taken from the starting intent
	 * or the saved state; -1 means none and it is reset to -1 after use.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast instance that showToast reuses, replacing its text for each message.
	 */
	private Toast toast = null;
	/**
	 * Starting tint for the control icons; applyToolbarColors replaces both tints from the theme
	 * or the toolbar swatch.
	 */
	private int activeTint = -536870913;
	private int inactiveTint = -536870913;

	/**
	 * Rotation of the default display, recorded in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	/**
	 * Set from the binder in onServiceConnected and nulled in onDestroy. serviceBinding marks a
	 * bindService call whose connection has not arrived yet, so onStart does not bind twice and
	 * onStop still unbinds.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Connection for AudioService; every playlist hand-off and auto-play that needs the service is
	 * retried here once the service becomes available.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries the service in its serviceReference; get() may return null, which
			// is why every use below checks audioService first.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;

			// Called before the playlist reconciliation so the seek bar, times and buttons match
			// what the service is already doing.
			refreshPlayerControls();

			// If the service is paused on this screen's playlist, restart the blinking time
			// display that marks the paused state.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist oldPlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, simply takes ours without
				// auto-play; a service holding a different, non-matching playlist is left alone so
				// its playback continues.
				if (oldPlaylist == null || oldPlaylist.size() == 0) {
					// Service does not have playlist. use ours.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					// Determine if playlists are the same
					if (playlist.matches(oldPlaylist)) {
						// Adopting the service's instance makes the activity and the service share
						// one Playlist object, so current index and state changes made by the
						// service show up in the list; the adapter is pointed at the same object.
						playlist = oldPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(playlist);
					}
				}
				// An explicit auto-play track takes precedence over the generic pending flag,
				// which plays from index 0; both are cleared once used so a later reconnect does
				// not replay.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// Indicators always come from the saved preferences, not from whichever playlist won
			// the reconciliation above.
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; the next onStart binds again because serviceBinding
			// is also false by then.
			serviceBound = false;
		}
	};
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	/**
	 * Connection for AudioCacheService; on connect the service is told its current cache file and
	 * then merges this screen's own cache file into it, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheServiceBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio369887_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// A disconnected cache service can no longer serve the pending request, so it is
			// dropped.
			pendingCacheRequest = null;
		}
	};
	private CacheRequest pendingCacheRequest;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause, so it marks a
	 * configuration-change teardown in progress.
	 */
	private boolean retainingConfig;
	private boolean blinkVisible;
	/**
	 * refreshAnimating remembers a requested refresh animation while the menu item does not exist
	 * yet; onCreateOptionsMenu replays it once the item is created.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshAnimating;

	/**
	 * Each tick toggles the current-time text between visible and invisible, so while playback is
	 * paused the time flashes; stopTitleBlink stops the timer and forces the text visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Receivers are created and registered in onStart and unregistered and nulled in onStop; a
	 * null field therefore means "not registered".
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Created with the activity, so it posts to the thread that created the activity;
	 * showTrackInfo and onPrepareDialog use it to run dialog work there.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Background cache reconciliation; onStop cancels it so it does not outlive the visible
	 * screen.
	 */
	private CacheSyncTask cacheTask;

	private TextView titleView;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio369887_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Empty body: the superclass version is not called, so nothing runs when the user leaves the
	 * screen.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Builds "audio_event" by lower-casing the activity type string and appending a suffix.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * A swatch colour of -1 means none was found, so the controls keep their background; the text
	 * colour is applied to the icons either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int wantedColorIfPossible, int textColor) {
		// If we got a good swatch, change the music controls color
		if (wantedColorIfPossible != -1) {
			toolbarColor = wantedColorIfPossible;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

	/**
	 * Dispatches the music control buttons by view id; the transport buttons act only when the
	 * service is bound, while prev and next fall back to moving the local selection.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) return;
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// The service always receives this screen's playlist before the play intent, and
				// the intent starts at the playlist's current index or at 0 when there is no
				// playlist.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
				return;
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
				return;
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
				return;
			}
		} else if (id == R.id.prev) {
			// When the service is playing this playlist, the service moves to the previous track;
			// otherwise only the highlighted row changes and nothing starts playing.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
				return;
			}
			// This playlist is not playing, manually select previous track.
			if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// Reached only when the service is not playing this playlist and no playlist has been
			// loaded yet.
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
				return;
			}
			// This playlist is not playing, manually select next track.
			if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			// Any saved mode other than SEQUENTIAL counts as shuffled, so this click toggles
			// between the two modes and shows a confirming toast.
			if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycle through repeat modes
			Playlist.RepeatMode repeat = getSavedRepeatMode();
			// One tap steps the saved repeat mode in a cycle: OFF to ONE_TRACK, ONE_TRACK to
			// ALL_TRACKS, ALL_TRACKS back to OFF.
			switch (repeat) {
				case OFF:
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					return;
			}
		}
	}

	/**
	 * Named preferences file holding the shuffle and repeat modes; the list position lives
	 * separately in the activity's own getPreferences file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev662530.app834156.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads the stored repeat name, defaulting to OFF. Enum.valueOf either returns a constant or
	 * throws IllegalArgumentException, so the fallback chain below applies only when no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatName);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same scheme as the repeat mode: the stored name defaults to SEQUENTIAL, and the playlist,
	 * then the service, then SEQUENTIAL are consulted only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				// Now, use current playlist
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				// Now, use playlist object from service
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row plus the playlist's state and current index; when no row
	 * is fully visible the finder returns -1, which is stored as 0 so the restore in
	 * refreshPlaylistAdapter always gets a valid index.
	 */
	private void savePlaybackState() {
		if (layoutManager == null) return;
		// Save the position of first item in list
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1) listIndex = 0;
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * The playlist travels to the manager service through its static setter, which must happen
	 * before startService so the service finds it when the SAVE action runs.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev662530.app834156.Audio369887.PlaylistManager.action.SAVE", null, this, Audio369887_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", "Audio369887_playlist.json");
		Audio369887_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Binding and receiver registration happen here rather than in onCreate so they mirror the
	 * unbinding and unregistering in onStop; localBroadcastManager must already be set by
	 * onCreate.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// The bind intent also carries the START action and player type 0; BIND_AUTO_CREATE
		// creates the service if it is not running.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent playIntent = new Intent("com.mivorio.dev662530.app834156.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Register to be notified of audio events
		if (audioServiceReceiver == null) {
			// Five audio service broadcasts reach AudioServiceReceiver: state, now-playing text,
			// position, track and error changes.
			IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app834156.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev662530.app834156.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev662530.app834156.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev662530.app834156.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev662530.app834156.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			// Ringtone results from SetRingtoneService, success or error, go to
			// SetRingtoneReceiver.
			IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev662530.app834156.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			// Playlist manager results (loaded, not loaded, saved, expanded, error) drive
			// PlaylistManagerReceiver, which installs playlists or starts an expansion.
			IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app834156.Audio369887.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev662530.app834156.Audio369887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev662530.app834156.Audio369887.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev662530.app834156.Audio369887.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev662530.app834156.Audio369887.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Runs before the service connects, so the controls first show their idle defaults until
		// onServiceConnected refreshes them again.
		refreshPlayerControls();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// If playlist can be expanded and is not being saved or expanded, save it.
		if (playlistExpandable) {
			if (!Audio369887_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding also covers a bind still in progress, because bindService has already been
		// called in that case.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clearing these forces a fresh findViewById on the next refresh after the screen returns.
		titleView = null;
		seekBar = null;

		// Stops the paused-state blink and collapses any refresh animation so neither runs while
		// the screen is hidden.
		if (blinkTimer != null) blinkTimer.stop();
		stopRefreshAnimation();
	}

	/**
	 * Saves everything onCreate needs to rebuild the dialogs, menu state, auto-play request and
	 * title after a recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is captured only while the info dialog is showing and its scroll
		// view exists; otherwise the last stored value is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putInt("AutoPlayTrack", autoPlayTrack);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// Cancels a running metadata task so it cannot report into a destroyed activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on every pause keeps the list position and current track even when the process is
		// later killed.
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio369887_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(24L * 60 * 60 * 1000);
			}
		}
	}

	/**
	 * Asks the manager to load the saved playlist file; a file older than maxAge is rejected, and
	 * the PLAYLIST_NOT_LOADED broadcast that follows starts an expansion. A maxAge of 0 is passed
	 * from onCreate when track-info state was restored.
	 */
	private void loadPlaylistIfStale(long maxAge) {
		// Attempt to load from the file. We'll expand if load fails.
		Intent intent = new Intent("com.mivorio.dev662530.app834156.Audio369887.PlaylistManager.action.LOAD", null,
				this, Audio369887_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", "Audio369887_playlist.json");
		intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Builds a playlist shell with this screen's path, saved modes and class-name id, parks it in
	 * the manager's static field, and lets the manager fill it from the four resource arrays and
	 * save it afterwards; the refresh animation runs until PLAYLIST_EXPANDED or ERROR_EXPANDING
	 * arrives.
	 */
	private void expandPlaylist() {
		// Start playlist manager
		Intent intent = new Intent("com.mivorio.dev662530.app834156.Audio369887.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio369887_PlaylistManager.class);

		// Build expander directly and carry it over in a static field
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio369887/playlist_834156_662530_369887";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.playlistId = getClass().getName();
		Audio369887_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILES_RES_ID", R.array.Audio369887_track_files);
		intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio369887_track_titles);
		intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio369887_track_descriptions);
		intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio369887_track_types);
		intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", "Audio369887_playlist.json");
		intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Installs or updates the adapter with the current playlist, restores the saved scroll row and
	 * then settles any pending auto-play request; returns at once when the list view does not
	 * exist.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			// The activity passes itself three times, serving as context, row click listener and
			// context menu listener.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio369887));
		} else {

			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Here we determine the item to show as first
		int index = -1;
		// Scrolls to the row saved by savePlaybackState, defaulting to the top when nothing was
		// saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Use the index when the activity went away
			index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// Auto-play fires only when the service is stopped, or paused on a different playlist; for
		// example a service paused on this very playlist or already playing keeps its state, yet
		// autoPlayTrack is still cleared so it is not retried.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				// An autoplay track was set. Play requested track and clear the auto-play info.
				boolean playlistsAreSame = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreSame)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean playlistsAreSame = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreSame)) {
					playTrackAt(0);
				}
			} else {
				// Nothing pending, so the auto-play flag is left untouched.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Shoutcast details are used only for a non-null info that is not the empty sentinel; a
	 * non-empty station name is appended to the title after a blank line, and five status lines
	 * build the Shoutcast section. Artist, album and year are cleared so onPrepareDialog hides
	 * their sections.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
		if (info != null && info != ShoutcastInfo.empty()) {
			String lineSep = System.getProperty("line.separator");
			trackInfoTitle = info.getName().length() > 0 ? item.title + lineSep + lineSep + info.getName() : item.title;
			trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
					getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep +
					getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
					getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
					getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the pending fetch state at once, then posts the dialog switch to mainHandler so it
	 * runs on the activity's thread whichever thread calls this; the progress dialog is removed
	 * before the info dialog is shown.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		pendingTask = null;
		pendingItem = null;
		if (mainHandler != null) mainHandler.post(new Runnable() {
			@Override public void run() {
				removeDialog(3);
				fillTrackInfo(item, info);
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
				isNewHtml(item.url);
			}
		});
	}

	/**
	 * Pushes the repeat mode to the service (which may hold another playlist), the local playlist,
	 * the icon and the preferences file; a null or empty message, as passed from the options menu,
	 * suppresses the toast.
	 */
	private void applyRepeatMode(Playlist.RepeatMode repeat, String mssg) {
		// Save setting in player. Might be playing a different playlist
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}
		// Save setting in playlist
		if (playlist != null) {
			playlist.repeatMode = repeat;
		}
		updateRepeatIndicator(repeat);
		// Save setting in activity
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}
		if (mssg != null && mssg.length() > 0) showToast(mssg);
	}

	/**
	 * ONE_TRACK uses the repeat-one icon; ALL_TRACKS and OFF share the plain repeat icon and
	 * differ only in tint, active versus inactive.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon == null) return;
		switch (repeat) {
			case ALL_TRACKS:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * Choosing SHUFFLE reshuffles the local playlist; the service's playlist is reshuffled only
	 * when there is no local playlist or the two are not in the same order. Choosing SEQUENTIAL
	 * only sets the mode fields.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode mode, String mssg) {
		// Save to activity
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// Save to player
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// Change to the same shuffle mode as our playlist
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		// Save setting in activity
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}

		}
		if (mssg != null && mssg.length() > 0) showToast(mssg);
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it active; every other mode resets the plain
	 * shuffle icon with the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageView modeIcon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (modeIcon == null) return;
		switch (mode) {
			case SHUFFLE:
				modeIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				modeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				modeIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * Marks that a configuration change is under way before delegating to the superclass.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4 respectively, and
	 * pendingRequestType holds the track position; a cancelled request yields empty result arrays,
	 * so nothing is set. The pending pair is cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingRequestType, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingRequestType, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingRequestType, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the system write-settings screen opened by
		// requestWriteSettingsPermission; if the permission is now held, the stored group and
		// position retry the whole storage-permission path.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Got the Modify System Settings permission. Try it again.
				if (pendingRequestCode != -1 && pendingRequestType != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingRequestType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The write-settings check exists only from API 23 (M); older versions are treated as always
	 * allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		// Prior to API 23 this permission is not needed
		return true;
	}

	/**
	 * A device reporting PHONE_TYPE_NONE has no phone radio; a missing TelephonyManager is treated
	 * as having one.
	 */
	private boolean hasPhoneRadio() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Check if device has phone radio
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			// Device has no phone radio
			return false;
		}
		return true;
	}

	/**
	 * The same click listener receives both OK and Cancel, so the listeners passed in must tell
	 * the buttons apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Stores the pending pair first, then checks external-storage write permission: with a
	 * rationale needed a confirm dialog comes before the request; otherwise the system request
	 * runs directly and its answer arrives in onRequestPermissionsResult. Only with the permission
	 * already held does the ringtone get set here.
	 */
	private void setRingtoneWithPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingRequestType = position;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio369887.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
										break;
									default:
										pendingRequestCode = -1;
										pendingRequestType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRequestType = -1;
							}
						}
				);
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}
		// Menu groups 1, 2 and 3 become ringtone types 1, 2 and 4, the values getRingtoneTypeName
		// accepts.
		switch (requestCode) {
			case 1:
				setRingtoneFromTrack(position, 1);
				break;
			case 2:
				setRingtoneFromTrack(position, 2);
				break;
			case 3:
				setRingtoneFromTrack(position, 4);
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position is valid,
	 * the track is not a live stream and, for type 1 only, that the device has a phone radio; each
	 * failure shows its own toast and stops.
	 */
	private void setRingtoneFromTrack(int position, int ringtoneType) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLive()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasPhoneRadio() && ringtoneType == 1) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		// The item, the playlist folder and the type are handed to SetRingtoneService, whose
		// result comes back as a RINGTONE_SET or ERROR broadcast.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * Accepts only ringtone types 1, 2 and 4; any other value throws IllegalArgumentException, so
	 * callers must map menu groups before calling.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case 1:
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			case 4:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Stores the group and position, then on OK opens the system write-settings page for this
	 * package with request code 50 so onActivityResult can retry; Cancel or dismissing the dialog
	 * clears the pending pair.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int itemOrdinal) {
		// If the request succeeds, we will receive a call to the onActivityResult method
		pendingRequestCode = ringtoneType;
		pendingRequestType = itemOrdinal;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								String packageName = "com.mivorio.dev662530.app834156";
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:" + packageName));
								startActivityForResult(intent, 50);
								break;
							default:
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				}
		);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * After the superclass's delayed ad work, a content ad is loaded into the contentAdLayout
	 * container.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * The seek bar is looked up on every call, and its absence stops the refresh entirely. When
	 * the service is missing or playing another playlist the controls reset to idle values;
	 * otherwise they show the service's duration, position and title and start the once-a-second
	 * progress updater while playing.
	 */
	private void refreshPlayerControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) return;
		if (audioService == null || !isPlayingCurrentPlaylist()) {
			// Set to defaults
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTitleText(getString(R.string.no_track));
			stopTitleBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}
		seekBar.setEnabled(true);
		if (!audioService.hasTrack()) {
			seekBar.setProgress(0);
		} else {
			seekBar.setMax(audioService.getDuration());
			// Show current track
			if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				setTitleText(audioService.getNowPlayingText());
			}
			int pos = audioService.getPosition();
			// A position of -1 from the service means none is known, shown as 0:00.
			if (pos != -1) {
				seekBar.setProgress(pos);
				setCurrentTimeText(TimeFormatter.format(pos));
			} else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
			int duration = audioService.getDuration();
			setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
			if (audioService.isPlaying()) {
				// Update position
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		// Only user drags act: the time text follows the thumb, but the service seeks only while
		// it is playing this playlist.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					if (isPlayingCurrentPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}

			@Override public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override public void onStopTrackingTouch(SeekBar seekBar) {}
		});

		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only when playback is running on this
	 * screen's playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean canPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (canPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (canPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Updates the seek bar and time from the service and reposts itself after 1000 ms while the
	 * service is playing, so the loop ends by itself once playback stops or the service or seek
	 * bar is gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null || seekBar == null) return;

			int progress = audioService.getPosition();
			if (progress != -1) {
				seekBar.setProgress(progress);
				setCurrentTimeText(TimeFormatter.format(progress));
			} else {
				seekBar.setProgress(progress);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				// Update position
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * statusText is updated even when the title view cannot be found, so later comparisons still
	 * see the latest text.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) titleView.setText(text);
	}

	/**
	 * Null counts as not new; any other value is new unless it equals lastBadHtml.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * True only with a bound cache service, a non-empty file name and an existing file at the
	 * service's cached path.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachedPath(fileName)).exists();
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(text);
	}

	/**
	 * Null or empty messages are ignored; otherwise the shared toast gets the new text and is
	 * shown.
	 */
	private void showToast(String message) {
		if (message == null || message.length() <= 0) return;
		if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Does nothing until the current-time view has been looked up, because there is nothing to
	 * make visible yet.
	 */
	private void stopTitleBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True only when the service is bound, a playlist exists, and Playlist.matches reports the
	 * service's playlist as the same one.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	// Passes the given playlist to the service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService == null || newPlaylist == null) return;
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.checkState();
			// When the service's playlist matches neither the current field nor the new playlist,
			// the service keeps its own playlist. When it matches only the new one, the service's
			// current index is carried over if it still points at the service's current item;
			// otherwise that item is searched in the new playlist, first as an item and then by
			// url.
			if (!servicePlaylist.matches((Object) playlist)) {
				if (!servicePlaylist.matches(newPlaylist)) {
					return;
				}
				int position = servicePlaylist.getCurrentIndex();
				if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
					AudioItem serviceCurrent = audioService.getCurrentItem();
					if (serviceCurrent != null) {
						position = newPlaylist.indexOf(serviceCurrent);
						if (position == -1) position = newPlaylist.indexOf(serviceCurrent.url);
					} else {
						position = -1;
					}
				}
				// An index of -1, or one beyond the new playlist's size, leaves the new playlist's
				// current index unchanged.
				if (newPlaylist.isValidIndex(position)) {
					newPlaylist.setCurrentIndex(position);
				}
			}
			// The new playlist takes over the service's playback state, then is handed to the
			// service with a start index of 0.
			newPlaylist.playbackState = audioService.getPlaybackState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}

	/**
	 * A text colour of -1 means no swatch: the active tint then comes from the theme's toolbar
	 * primary colour if the theme defines one. The inactive tint is the toolbar theme's accent,
	 * with the active tint as fallback, and is used only for the shuffle and repeat indicators.
	 */
	private void applyToolbarColors(int wantedTextColorIfPossible) {
		if (wantedTextColorIfPossible == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
			}
		} else {
			activeTint = wantedTextColorIfPossible;
		}
		inactiveTint = activeTint;
		int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveTint = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarTheme), activeTint);
		}

		ImageView i;
		i = (ImageView)findViewById(R.id.play);
		if (i != null) {
			i.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		i = (ImageView)findViewById(R.id.pause);
		if (i != null) {
			i.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView t;
		t = (TextView)findViewById(R.id.track_title);
		if (t != null) {
			t.setTextColor(activeTint);
		}
		t = (TextView)findViewById(R.id.time_current);
		if (t != null) {
			t.setTextColor(activeTint);
		}
		i = (ImageView)findViewById(R.id.prev);
		if (i != null) {
			i.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		i = (ImageView)findViewById(R.id.next);
		if (i != null) {
			i.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		i = (ImageView)findViewById(R.id.indicator_shuffle);
		if (i != null) {
			i.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		i = (ImageView)findViewById(R.id.indicator_repeat);
		if (i != null) {
			i.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		t = (TextView)findViewById(R.id.time_total);
		if (t != null) {
			t.setTextColor(activeTint);
		}
	}

	/**
	 * Share becomes an always-visible icon when shareMenuEnabled is set and is removed otherwise;
	 * the refresh item is kept and remembered only when needRefreshAction is set, and a refresh
	 * animation requested before the menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			// Make Share into a quick-access icon
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Keep a reference to the refresh menu item
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
	 * opens; any repeat mode other than ALL_TRACKS or ONE_TRACK checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				int shuffleMenuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeItem = shuffleMenu.findItem(shuffleMenuItemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatModeMenu = repeatItem.getSubMenu();
			if (repeatModeMenu != null) {
				int repeatModeMenuItem = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				switch (repeatMode) {
					case ALL_TRACKS:
						repeatModeMenuItem = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						repeatModeMenuItem = R.id.repeat_mode_single;
						break;
				}
				MenuItem repeatMenuItem = repeatModeMenu.findItem(repeatModeMenuItem);
				if (repeatMenuItem != null) {
					repeatMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		switch (id) {
			case R.id.refresh:
				// Preserve position
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			// Repeat items count as handled only when a playlist exists; otherwise the superclass
			// gets a chance to handle them.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// Shuffle items never set handled, so after applying the mode the superclass handler
			// is also consulted.
			case R.id.shuffle_mode_off:
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.share:
				// With a track in the service, the text is "listening to" the now-playing text
				// plus the current url; for example now-playing "Song" and url "u" become the
				// listening_to string for "Song", a space and "u". Without a service track, the
				// playlist's current item is formatted instead.
				String shareUrl = "";
				if (audioService != null && audioService.hasTrack()) {
					String desc = audioService.getNowPlayingText();
					if (desc != null && desc.length() > 0 && !desc.equals(getString(R.string.no_track))) {
						shareUrl = getString(R.string.listening_to, desc);
					}
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.hasUrl()) {
						if (shareUrl.length() > 0) shareUrl += " ";
						shareUrl += current.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareUrl = formatNowPlaying(playlist.getCurrentItem());
				}
				// Falls back to "listening to" this app's name from AppNames when nothing else
				// produced text.
				if (shareUrl.length() == 0) shareUrl = getString(R.string.listening_to, AppNames.getName(this, shareSourceId));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareUrl);
				startActivity(intent);
				handled = true;
				break;
			default:
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) return true;
		}
		return handled;
	}

	/**
	 * Context menu items carry the track position as their item id and the action as their group
	 * id; -1 ids and unknown groups go to the superclass. Only the play, download-and-play
	 * branches break out to the analytics calls at the end; every other branch returns directly.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		AudioItem selected;
		switch (groupId) {
			case 6:
				// Track info
				if (playlist != null) {
					// Remembers the track and shows the progress dialog, whose onPrepareDialog
					// starts the metadata fetch for it.
					selected = playlist.getItem(position);
					if (selected != null) {
						selected.type.isLive();
						pendingItem = selected;
						showDialog(3);
					}
				}
				return true;
			case 1:
				// Groups 1, 2 and 3 are ringtone, notification and alarm; without write-settings
				// permission the settings page is requested first, and the pending pair lets
				// onActivityResult continue afterwards.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				return true;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				return true;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				return true;
			case 4:
				// Shares the selected track's formatted text, or the app-name fallback when the
				// track has neither title nor url; missing playlists or items show an error toast
				// instead.
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						selected = playlist.getItem(position);
						if (selected != null) {
							String shareText = formatNowPlaying(selected);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppNames.getName(this, shareSourceId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				return true;
			case 11:
				// Download, then play
				if (playlist != null) {
					selected = playlist.getItem(position);
					if (selected != null && selected.isDownloadable() && !selected.type.isLive()) {
						// Each PendingIntent gets its own request code from IdGenerator.next().
						// Equal intents with the same request code would otherwise be merged into
						// one PendingIntent by the system.
						int requestCode = IdGenerator.next();
						Playlist current = playlist;
						String title = selected.title;
						Intent playIntent = new Intent("com.mivorio.dev662530.app834156.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
						if (current != null) {
							playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_ID", current.id);
						}
						playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_MANAGER_PREFIX",
								Audio369887_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev662530.app834156.extra.TITLE", title);
						}
						// The manager's load intent for the saved playlist file travels inside the
						// play intent as its own PendingIntent, created with a separate request
						// code from IdGenerator.
						Intent loadIntent = Audio369887_PlaylistManager.createLoadIntent(this, "Audio369887_playlist.json");
						playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							// A bound cache service is called directly; otherwise the same request
							// goes to AudioCacheService as a DOWNLOAD intent carrying the autoplay
							// flag and the pending play intent.
							if (cacheService != null) {
								cacheService.enqueueDownload(selected.url, false, true, playPendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", selected.url);
								downloadIntent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}
							break;
						}
						// Reached only when no PendingIntent was returned for the play intent.
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				return true;
			case 12:
				// Download only
				if (playlist != null) {
					selected = playlist.getItem(position);
					// Download only, with the same downloadable and non-live checks; the bound
					// service is used when available, otherwise a DOWNLOAD intent with autoplay
					// off.
					if (selected != null && selected.isDownloadable() && !selected.type.isLive()) {
						if (cacheService != null) {
							cacheService.downloadFile(selected.url);
							return true;
						}
						Intent downloadIntent = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", selected.url);
						downloadIntent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				return true;
			case 13:
				// Cancelling a download needs the bound cache service; without it the selection is
				// silently ignored.
				if (playlist != null && cacheService != null) {
					selected = playlist.getItem(position);
					if (selected != null) {
						cacheService.cancelDownload(selected.url);
						return true;
					}
				}
				return true;
			case 14:
			case 15:
				playTrackAt(position);
				break;
			case 16:
				// Pause and stop apply only when the chosen row is the current track of the
				// playlist the service is playing; other rows are ignored.
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				return true;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return true;
			case 18:
				// Rewind to the start
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setPlaybackPosition(playlist.getUrl(position), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setPlaybackPosition(playlist.getUrl(position), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			case 19:
				// Delete from cache
				if (playlist != null) {
					selected = playlist.getItem(position);
					if (selected != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(selected.url);
							return true;
						}
						Intent deleteIntent = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", selected.url);
						startService(deleteIntent);
						return true;
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		getEventName();
		getActivityTitleForAnalytics();
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * With the menu item present, its action view is expanded now; otherwise the request is
	 * remembered in refreshAnimating for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	/**
	 * Collapses the action view if the item exists and always clears the remembered request.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared static helper with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	/**
	 * Sets up the views and listeners, restores the saved state, then either builds the playlist
	 * at once or asks the manager to load or expand it; the service binding waits for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio369887_activity_title);

		// The music controls live behind a ViewStub; if inflation yields no view the stub is
		// hidden so it takes no space.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
		if (previousButton != null) previousButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);

		// The recycler view is required: unlike the buttons, it is used without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// True when a recreation lost an unfinished metadata fetch; like a showing info dialog, it
		// forces the playlist to be reloaded with a max age of 0.
		boolean lostPendingTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			lostPendingTrackInfo = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTitleText(statusText);
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			lostPendingTrackInfo = false;
		}

		Intent startIntent = getIntent();
		if (startIntent != null) {
			// On recreation the saved auto-play value wins over the intent extra, so a track
			// already auto-played (saved as -1) is not played again.
			autoPlayTrack = savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
					: startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// When the manager is already loading, its broadcast will deliver the playlist, so only
		// the expandable flag and the refresh animation are set up here.
		if (!Audio369887_PlaylistManager.isLoading(this)) {
			// Check if playlist can be expanded
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio369887_track_types, R.array.Audio369887_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Attempt to load from the file. We'll expand if load fails.
				long maxAge = showingTrackInfo || lostPendingTrackInfo ? 0 : 24L * 60 * 60 * 1000;
				loadPlaylistIfStale(maxAge);
			} else {
				// Build playlist synchronously
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio369887/playlist_834156_662530_369887";
				expander = expander.withResources(this, R.array.Audio369887_track_files, R.array.Audio369887_track_titles,
						R.array.Audio369887_track_descriptions, R.array.Audio369887_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getSavedShuffleMode();
				expander.repeatMode = getSavedRepeatMode();
				expander.playlistId = getClass().getName();
				playlist = expander.build();
				refreshPlaylistAdapter();
			}
		} else {
			// On recreation the restored expandable flag is kept; only a fresh start asks
			// Playlist.isExpandable again.
			if (savedInstanceState == null) {
				// Check if playlist can be expanded
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio369887_track_types, R.array.Audio369887_track_files);
				needRefreshAction = playlistExpandable;
			}

			// If we are loading, the adapter will be refreshed automatically
			if (Audio369887_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is showing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Apply toolbar colors now
		applyToolbarColors(-1);
	}

	/**
	 * Builds a row's context menu with the position as each item's id and the group encoding the
	 * action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share); invalid positions get no
	 * menu, and the ringtone entry also needs a phone radio.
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
		if (ringtoneAllowed && hasPhoneRadio()) {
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

	@Override
	public void onTrackClick(int position) {
		// Negative positions are ignored.
		if (position < 0) return;
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the playlist's current index, then plays only when the adapter yields an item at that
	 * position and the service is bound; the service receives the playlist, a start index of 0 and
	 * auto-play off before the play intent.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// Play
		AudioItem item = recyclerView.getAdapter() != null ?
				(AudioItem)((PlaylistAdapter)recyclerView.getAdapter()).getItem(position) : null;
		if (item == null || audioService == null) return;
		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		audioService.setAutoPlay(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", position);
		startService(intent);
		// Clearing the cached title view lets refreshPlayerControls take the new now-playing text.
		titleView = null;
		// When the service is not bound yet, it is bound with the same play intent and the
		// controls refresh in onServiceConnected.
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshPlayerControls();
		}
	}

	/**
	 * Dialog 2 is the track-info view, which clears showingTrackInfo when confirmed or cancelled;
	 * dialog 3 is an indeterminate progress dialog whose cancel also cancels the pending fetch and
	 * removes it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		LayoutInflater inflater;
		if (id == 2) {
			inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
		} else if (id == 3) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Dialog 2 fills each section (artist, album, year, Shoutcast, description) from its field,
	 * hiding heading, line and text when the field is empty. Dialog 3 starts the metadata fetch
	 * for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View separator = trackInfoView.findViewById(R.id.artist_heading);
				View separatorLine = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (separator != null) separator.setVisibility(View.VISIBLE);
					if (separatorLine != null) separatorLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (separator != null) separator.setVisibility(View.GONE);
					if (separatorLine != null) separatorLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				separator = trackInfoView.findViewById(R.id.album_heading);
				separatorLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (separator != null) separator.setVisibility(View.VISIBLE);
					if (separatorLine != null) separatorLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (separator != null) separator.setVisibility(View.GONE);
					if (separatorLine != null) separatorLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				separator = trackInfoView.findViewById(R.id.year_heading);
				separatorLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (separator != null) separator.setVisibility(View.VISIBLE);
					if (separatorLine != null) separatorLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (separator != null) separator.setVisibility(View.GONE);
					if (separatorLine != null) separatorLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				separator = trackInfoView.findViewById(R.id.shoutcast_heading);
				separatorLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (separator != null) separator.setVisibility(View.VISIBLE);
					if (separatorLine != null) separatorLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (separator != null) separator.setVisibility(View.GONE);
					if (separatorLine != null) separatorLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				separator = trackInfoView.findViewById(R.id.description_heading);
				separatorLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (separator != null) separator.setVisibility(View.VISIBLE);
					if (separatorLine != null) separatorLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new description text has been
						// laid out; an immediate scroll could be clamped against the old content
						// height.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (separator != null) separator.setVisibility(View.GONE);
					if (separatorLine != null) separatorLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			if (pendingItem != null) {
				final AudioItem item = pendingItem;
				// Live streams use MetadataFetchTask, non-live assets use AssetInfoTask on a file
				// descriptor, and other tracks use RemoteMetadataTask; each task is stored in
				// pendingTask so it can be cancelled.
				if (item.type.isLive()) {
					// A live stream whose url equals lastBadHtml skips the fetch and shows basic
					// info.
					if (isNewHtml(item.url)) {
						MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio369887$16(this, item));
						pendingTask = fetchTask;
						fetchTask.execute(new String[]{item.url});
					} else {
						// Show the dialog without fetching the metadata again
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					Audio369887$17 listener = new Audio369887$17(this, item);
					if (item.isAsset()) {
						AssetInfoTask infoTask = new AssetInfoTask(listener);
						pendingTask = infoTask;
						try {
							String assetPath = item.url;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
								assetPath = folder + "/" + assetPath;
							// Assets are opened relative to the playlist's folder when one is
							// set. A failed open falls back to basic info.
							infoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException e) {
							// A failed asset open clears the pending state and posts a runnable
							// built from this activity and the item instead of starting a task.
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							mainHandler.post(new Audio369887$18(this, item));
						}
					} else {
						RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
						pendingTask = remoteTask;
						remoteTask.execute(new String[]{item.url});
					}
				}
			} else {
				// Without a pending item, as after a recreation that could not restore one, a
				// runnable built from this activity is posted instead of starting any task.
				mainHandler.post(new Audio369887$19(this));
			}
		}

	}

	@Override
	protected void setContentView() {
		// The layout is chosen here, so every findViewById in onCreate works after the superclass
		// calls this.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Every broadcast is ignored unless the service is playing this screen's playlist, so events
	 * from another playlist do not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) return;
			String status;
			if ("com.mivorio.dev662530.app834156.broadcast.STATE_CHANGED".equals(action)) {
				status = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.STATE");
				intent.getIntExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);

				// valueOf throws if the state extra is missing or names no PlaybackState constant.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(status);
				switch (playbackState) {
					// Preparing shows the new title and the pause button and resets the position
					// to 0:00; Playing runs a full refresh; Paused starts the blinking time
					// display.
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Playing:
						refreshPlayerControls();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					// Stopped resets the seek bar and time and blanks the title unless it already
					// reads no_track.
					case Stopped:
						if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					default:
						break;
				}
				// Any state change redraws the whole list so rows can show the new playing or
				// paused state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev662530.app834156.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.mivorio.dev662530.app834156.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			} else if ("com.mivorio.dev662530.app834156.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty now-playing text shows no_track; a non-empty one is blanked while the
				// service is stopped and the title shows something other than no_track.
				status = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.NOW_PLAYING_TEXT");
				if (status == null || status.length() == 0) {
					status = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							status = "";
						}
					}
				}
				setTitleText(status);
			} else if ("com.mivorio.dev662530.app834156.broadcast.ERROR".equals(action)) {
				// A missing error message leaves the title unchanged.
				String errorMessage = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTitleText(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev662530.app834156.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Installs playlists delivered by the playlist manager, starts an expansion when loading
	 * failed, and stops the refresh animation when an expansion finishes or fails.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev662530.app834156.Audio369887.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it tells whether the service
				// had no playlist or was holding the old one; only then is the service pointed at
				// the new playlist.
				boolean resetPlayerPlaylist = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeat = getSavedRepeatMode();
				Playlist.ShuffleMode shuffle = getSavedShuffleMode();
				Playlist p = Audio369887_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					// The loaded playlist takes the saved repeat and shuffle modes rather than
					// whatever modes the file carried.
					playlist = p;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					// A loaded playlist is saved again through the manager.
					savePlaylist();

					if (resetPlayerPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					// After a load, the controls are refreshed and the paused blink restarted if
					// the service is paused on this playlist.
					refreshPlayerControls();
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev662530.app834156.Audio369887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The on-disk playlist is out-of-date
				expandPlaylist();
			} else if ("com.mivorio.dev662530.app834156.Audio369887.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// A new playlist has been expanded. Copy it to ours.
				boolean resetPlayerPlaylist = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist));
				// Same installation steps as for a loaded playlist, without saving or refreshing
				// the controls.
				Playlist.RepeatMode repeat = getSavedRepeatMode();
				Playlist.ShuffleMode shuffle = getSavedShuffleMode();
				Playlist p = Audio369887_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					if (resetPlayerPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev662530.app834156.Audio369887.PlaylistManager.broadcast.ERROR".equals(action)) {
				String extra = intent.getStringExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.STATUS");
				if (extra != null) {
					// valueOf throws on a status name that is not a PlaylistStatus constant; only
					// ERROR_EXPANDING has an effect here.
					PlaylistStatus status = PlaylistStatus.valueOf(extra);
					switch (status) {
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
	 * With a title, appends the non-empty artist, album and year in parentheses separated by
	 * commas, then the url if present; for example title "Intro", artist "Band", album "Live" and
	 * url "u" give "Intro (Band, Live) u". Without a title only the url is used.
	 */
	private String formatNowPlaying(AudioItem item) {
		String s = "";
		if (item != null) {
			String f = item.title;
			if (f != null && f.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					f += " (";
					if (hasArtist) {
						f += artist;
						if (hasAlbum) {
							f += ", " + album;
							if (hasYear) f += ", " + year;
						} else {
							if (hasYear) f += ", " + year;
						}
					} else {
						if (hasAlbum) {
							f += album;
							if (hasYear) f += ", " + year;
						} else {
							if (hasYear) f += year;
						}
					}
					f +=")";
				}
				if (item.hasUrl()) {
					if (f.length() > 0) f += " ";
					f += item.url;
				}
				s = f;
			} else {
				String src = item.url;
				if (src != null && src.length() > 0) {
					s = item.url;
				}
			}
		}
		// A non-empty s is run through R.string.listening_to; an empty one stays empty.
		return s.length() == 0 ? "" : getString(R.string.listening_to, s);
	}

	/**
	 * Background pass over the playlist that makes each cache entry agree with the cache
	 * permission, the file on disk and the service's playback; it returns whether any entry
	 * changed so onPostExecute redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * The task reads the playlist and both services through this reference to the activity.
		 */
		Audio369887 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// Both network flags are read once per run, so every track is judged against the
				// same settings.
				boolean cacheEnabled = NetworkState.isCacheAllowed();
				boolean queueingEnabled = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When another playlist is playing, the empty item is compared instead, so no
					// track of this playlist counts as now playing.
					AudioItem nowPlaying = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					// Cancellation is checked before each track, so a cancelled task stops within
					// one iteration.
					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem track = activity.playlist.getItem(index);
						if (track == null) {
							continue;
						}
						String uri = track.url;
						boolean isNowPlaying = track.isSameAs(nowPlaying);
						if (activity.cacheService.isCached(uri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							// A flagged file is unflagged when caching is off or the file is gone;
							// a downloaded but unflagged entry is flagged when its file is usable
							// and reset to NONE otherwise.
							if (cacheItem.fileFlag) {
								// Not cached anymore if cache is off or the file no longer exists
								if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.path))) {
									activity.cacheService.setFileFlag(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.path)) {
									activity.cacheService.setFileFlag(uri, true);
								} else {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState currentState = cacheItem.state;
							// Queued entries start downloading only when downloads are allowed and
							// the track is downloadable and not live; entries still marked playing
							// or streaming that are not the current track are set to STOPPED.
							if (queueingEnabled && currentState == CacheItem.CacheState.QUEUED) {
								if (track.isDownloadable() && !track.type.isLive()) {
									activity.cacheService.downloadFile(track.url);
								}
							} else if ((currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING)
									&& !(playingThisPlaylist && isNowPlaying)) {
								activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The current track is marked STREAMING or PLAYING while the service plays
						// and PAUSED while it is paused.
						if (playingThisPlaylist && isNowPlaying) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the file flags are reconciled, using the same rules
					// as above.
					int size = activity.playlist.size();
					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem track = activity.playlist.getItem(index);
						if (track == null) {
							continue;
						}
						String uri = track.url;
						if (!activity.cacheService.isCached(uri)) {
							continue;
						}
						CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
						if (cacheItem.fileFlag) {
							if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.path)) {
								continue;
							}
							activity.cacheService.setFileFlag(uri, false);
						} else {
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
								continue;
							}
							if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.path)) {
								activity.cacheService.setFileFlag(uri, true);
							} else {
								activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
							}
						}
						changed = true;
					}
				}
			}
			// The boolean is boxed because the raw AsyncTask passes results as Object.
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean b = (Boolean)result;
			// A cancelled task never redraws, even if it changed entries before stopping.
			if (!isCancelled() && b) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
