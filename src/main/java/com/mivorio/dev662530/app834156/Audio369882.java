/*
 * Plays a fixed audio playlist through a bound AudioService and shows it as a RecyclerView list
 * with play, pause, previous, next, shuffle and repeat controls. The playlist is either built at
 * once from resource arrays or, when Playlist.isExpandable says so, loaded, expanded and saved by
 * Audio369882_PlaylistManager, which hands the list over through its static current-playlist slot
 * and reports back by local broadcast to PlaylistManagerReceiver. Playback state reaches the
 * screen through AudioServiceReceiver broadcasts and a one-second polling runnable, and nearly
 * every update first checks isPlaylistActive, so nothing is shown while the service plays another
 * list. onStart binds the service and registers the receivers, and onStop undoes both. Shuffle and
 * repeat modes are kept in SharedPreferences and pushed to the local playlist and the service, and
 * a per-row context menu adds track info, sound setting behind permission prompts, sharing and
 * cache actions.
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
import android.content.res.Resources;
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
import android.support.v7.app.AlertDialog;
import android.support.v4.view.MenuItemCompat;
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

import java.io.File;
import java.io.IOException;

/**
 * The activity registers itself three ways: as the click listener of the control buttons, and as
 * the adapter's row-click and context-menu listener, which is why refreshList passes this three
 * times to PlaylistAdapter.
 */
public class Audio369882 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Shared by all instances of the activity; read only by isParentReachable.
	 */
	private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

	/**
	 * Passed to AppNames.getName to build the share text used when no track text is available.
	 */
	int appIndex = -1;
	/**
	 * Sound request waiting on a permission step: type 1 is ringtone, 2 notification and 3 alarm,
	 * and the index is the playlist row; -1 in either means nothing is pending. Both are set by
	 * requestStorageThenSet or requestWriteSettingsThenSet and cleared once the request finishes,
	 * is refused or is cancelled.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint for the control icons and time texts until applyColors replaces these from the toolbar
	 * theme or the palette swatch; the shuffle and repeat indicators use accentColor, everything
	 * else textColor.
	 */
	private int textColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * serviceBound turns true only in onServiceConnected, while bindRequested is set as soon as
	 * bindService is called; onStart checks both so it never binds twice, and onStop unbinds when
	 * either is set, even if the connection never arrived.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Gate the ringtone, notification, alarm and share entries of the row context menu and the
	 * share action item; each starts false, and onContextItemSelected checks the same flag again
	 * before acting.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareMenuEnabled = false;
	/**
	 * Visibility that the next blink tick applies to the current-time text; flipped on every tick.
	 */
	private boolean blinkVisible = false;
	private AudioService audioService;
	/**
	 * Created with the activity, so it posts to the thread the activity was built on; the
	 * track-info callbacks use it to run their dialog work there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation taken once in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Row to start playing once both the service and the playlist exist; -1 means none. It comes
	 * from the AutoPlayTrack intent extra, or from saved state after recreation, and is reset to
	 * -1 as soon as it is used so a later connection does not play it again.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Links the activity to the player: on connect it either supplies the local playlist or adopts
	 * the service's matching one, then starts any pending autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
    public final void onServiceConnected(final ComponentName n, final IBinder ib) {
      // The binder carries a reference to the service; audioService can still be null afterwards,
      // which the checks below allow for.
      ServiceBinder localBinder = (ServiceBinder) ib;
      audioService = (AudioService) localBinder.serviceReference.get();
      serviceBound = true;
      // Runs before the playlist hand-over below, so it reflects whatever list the service held at
      // connect time.
      refreshPlayerUi();

      // Blink the time display while paused
      if (audioService != null && isPlaylistActive()
        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (blinkTimer != null) blinkTimer.start();
      }

      // The local playlist can still be null here when PlaylistManager has not answered yet;
      // PlaylistManagerReceiver then does the hand-over once the list arrives.
      if (playlist !=null && audioService != null) {
        Playlist audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
          //audioService's playlist is empty, give it the new one.
          audioService.setPlaylist(playlist);
          // startIndex 0 and autoplay off make the hand-over itself start nothing; only the
          // autoplay step further down plays a track.
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        } else {
          //audioService has a non-empty playlist,
          //adopt it if it matches ours.
          if (playlist.matches(audioServicePlaylist)) {
            //use the service's playlist, replacing ours
            playlist = audioServicePlaylist;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // The adapter is pointed at the adopted instance, so the list and the service share
            // one object and index or state changes made by the service show without copying.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(playlist);
            }
          }
        }

        // An explicit autoplay row wins over playFirstTrack, and both are cleared afterwards.
        // Example: opened with AutoPlayTrack 3 gives playTrack(3), then autoPlayTrack -1 and
        // playFirstTrack false, so a reconnect after rotation plays nothing.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          playFirstTrack = false;
        } else {
          if (playFirstTrack) {
            playTrack(0);
            playFirstTrack = false;
          }
        }
      }

      // Icons are drawn from the saved preferences, not from the service, because the preferences
      // are what setShuffleMode and setRepeatMode write.
      updateShuffleIcon(getSavedShuffleMode());
      updateRepeatIcon(getSavedRepeatMode());
    }

		// Only the flag drops; audioService keeps its last reference.
		public final void onServiceDisconnected(ComponentName n) {
			serviceBound = false;
		}
	};

  /**
   * Cache service state, filled by cacheConnection once bound; the cache context-menu actions fall
   * back to startService intents while cacheService is null.
   */
  private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheRequest cacheRequest;
	/**
	 * On connect it points the bound cache service at the shared cache file, then has it load and
	 * merge this activity's own cache file.
	 */
	@SuppressWarnings("unused")
	private ServiceConnection cacheConnection = new ServiceConnection() {
    public final void onServiceConnected(final ComponentName n, final IBinder ib) {
      ServiceBinder localBinder = (ServiceBinder) ib;
      cacheService = (AudioCacheService) localBinder.serviceReference.get();
      cacheBound = true;

      // Tell the cache service what caches it will work with
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.loadAndMerge("Audio369882_cache.dat");
    }

		// Drops the bound flag and any pending cache request.
		public final void onServiceDisconnected(ComponentName n) {
			cacheBound = false;
			cacheRequest = null;
		}
	};

	/**
	 * Handles the audio service's local broadcasts; registered in onStart and unregistered in
	 * onStop, so it only runs while the activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is working on this playlist, which
			// also covers audioService being null.
			if (!isPlaylistActive()) return;
			if ("com.mivorio.dev662530.app834156.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.STATE");
        intent.getIntExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
        // The STATE extra must be the name of a PlaybackState constant; valueOf throws on null or
        // on any other string.
        switch (AudioService.PlaybackState.valueOf(state)) {
          // Stopped resets the bar, the clock and the buttons, and blanks the title unless it
          // already shows the no-track text.
          case Stopped:
            // seekBar is set to null in onStop and may not have been looked up again yet.
            if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            stopBlink();
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              setTrackTitle("");
            break;

          // Preparing already shows the pause button, and the title takes the service's
          // now-playing text before any audio starts.
          case Preparing:
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());
            updatePlayPauseButtons(true);
            stopBlink();
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTime("0:00");
            break;

          // refreshPlayerUi reloads duration and position and restarts the one-second progress
          // polling.
          case Playing:
            refreshPlayerUi();
            updatePlayPauseButtons(true);
            stopBlink();
            break;

          // Only Paused starts the blink; the other handled states call stopBlink.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkTimer != null) blinkTimer.start();
            break;

          default:
            break;
        }
        // Rows are redrawn after every state change so rows bound from the playlist pick up the
        // new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev662530.app834156.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int currentPosition = intent.getIntExtra("com.mivorio.dev662530.app834156.extra.SEEK_POSITION", 0);
          seekBar.setProgress(currentPosition);
          setCurrentTime(TimeFormatter.format(currentPosition));
        }
      } else if ("com.mivorio.dev662530.app834156.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // A missing or empty text becomes the no-track string. A real text is replaced by an empty
        // title when the service is stopped and the title is not already the no-track string,
        // matching what the Stopped case does.
        String status = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.NOW_PLAYING_TEXT");
        if ((status == null) || (status.length() == 0))
          status = getString(R.string.no_track);
        else {
          if ((audioService != null) &&
            (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
            (statusText != null) &&
            !statusText.equals(getString(R.string.no_track)))
            status = "";
        }
        setTrackTitle(status);
      } else if ("com.mivorio.dev662530.app834156.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to update when the track changes
      } else if ("com.mivorio.dev662530.app834156.broadcast.ERROR".equals(action)) {
        // Errors from the service are shown in the title line; a missing message leaves the title
        // unchanged.
        String errorMsg = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.ERROR_MESSAGE");
        if (errorMsg != null) setTrackTitle(errorMsg);
      }
    }
  }

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
		public void onReceive(Context context, Intent intent) {
    }
  }

	/**
	 * Polls the service once a second and reposts itself only while isPlaying is true, so the loop
	 * ends on its own after a pause or stop. A position of -1 is passed to setProgress, which the
	 * progress bar clamps to its minimum, and the clock shows 0:00.
	 */
	private final Runnable progressUpdater = new Runnable() {
    public void run() {
      if (audioService != null && seekBar != null) {
        int currentPosition = audioService.getPosition();
        if (currentPosition != -1) {
          seekBar.setProgress(currentPosition);
          setCurrentTime(TimeFormatter.format(currentPosition));
        } else {
          seekBar.setProgress(currentPosition);
          setCurrentTime("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

	/**
	 * Each tick flips the current-time text between visible and invisible; stopBlink stops the
	 * timer and leaves the text visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView == null) return;
			if (blinkVisible) {
				currentTimeView.setVisibility(View.VISIBLE);
			} else {
				currentTimeView.setVisibility(View.INVISIBLE);
			}
			blinkVisible = !blinkVisible;
		}
	});

	/**
	 * Hook called by MivorioActivity to install this screen's layout.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Contents of the track info dialog (id 2), kept in fields and in the saved state so the
	 * dialog can be refilled after recreation; a null or empty field hides its section.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while the progress dialog (id 3) is up; a non-null value in
	 * the saved state makes onCreate force a fresh playlist load.
	 */
	AudioItem pendingItem;
	/**
	 * URL of the last live stream whose status fetch failed with a connection or format error,
	 * which isNewUrl then skips; written from the fetch task's callback, hence volatile.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track list comes through PlaylistManager rather than straight from resources;
	 * enables saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play row 0 once the service and playlist are both available; consumed in
	 * onServiceConnected or refreshList.
	 */
	private boolean playFirstTrack;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item, held only while needRefreshAction keeps it in the menu; expanding its
	 * action view serves as the busy indicator.
	 */
	private MenuItem refreshItem;
	/**
	 * Request to start the refresh indicator once the menu exists, since an expansion can begin
	 * before onCreateOptionsMenu runs.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the refresh action item stays in the options menu; set for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is open; saved so the dialog is refilled after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Playlist shown in the list; after onServiceConnected adopts it, this can be the very
	 * instance the service holds.
	 */
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Background colour from the toolbar palette, applied to the music controls bar.
	 */
	private int swatchColor;
	private View trackInfoView;
	/**
	 * Last text passed to setTrackTitle; used to tell whether the title shows the no-track string
	 * and saved across recreation.
	 */
	private String statusText;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
  /**
   * Cancelled and dropped in onStop.
   */
  private CacheSyncTask cacheSyncTask;

	/**
	 * Running metadata fetch for the track info dialog; cancelling the progress dialog cancels it.
	 */
	TrackInfoTask trackInfoTask;

  /**
   * Sets up the controls and the list, restores saved state, then starts loading the playlist;
   * binding to the service waits for onStart.
   */
  @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio369882_activity_title);

		// Set up the music controls
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		// setInflatedId(NO_ID) keeps the id the inflated layout declares instead of assigning a
		// new one, so lookups by that layout's ids keep working.
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// play and pause are kept in fields because updatePlayPauseButtons toggles them often; the
		// other buttons are only wired to onClick.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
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

		// Restore list view state if needed
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize lets RecyclerView skip re-measuring its own size when item contents
		// change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Becomes true when a track info fetch was in progress at save time.
		boolean showProgress = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // Key names must match onSaveInstanceState exactly, including LastBad7Html.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      showProgress = pendingItem != null;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      // Scroll offset of the info dialog, reapplied in onPrepareDialog; 0 when none was saved.
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Restores the title text straight away, before any service state arrives.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
		if (intent != null) {
			// After recreation the saved value wins over the intent extra, because the intent
			// still carries the original AutoPlayTrack; the saved value is -1 once that track has
			// been started.
			autoPlayTrack = savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
					: intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Load playlist
		playFirstTrack = false;
    // If PlaylistManager is already loading or expanding, its broadcast will deliver the list to
    // PlaylistManagerReceiver, so no new request is made.
    if (!Audio369882_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio369882_track_types,
        R.array.Audio369882_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Load the saved playlist, forcing a reload when restoring the track info
        long expTime;
        // Apart from the restore cases, a saved file up to 86400000 ms old is accepted, which is
        // 24 hours.
        if (showingTrackInfo) {
          expTime = 0;
        } else {
          if (showProgress) {
            expTime = 0;
          } else {
            expTime = 86400000L;
          }
        }
        loadPlaylistFromFile(expTime);
      } else {
        // A non-expandable list is built right here from the four resource arrays, with the saved
        // shuffle and repeat modes and the class name as playlist id, and the adapter is filled at
        // once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio369882/playlist_834156_662530_369882";
        Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Audio369882_track_files,
          R.array.Audio369882_track_titles, R.array.Audio369882_track_descriptions,
          R.array.Audio369882_track_types);
        tracks.source = Playlist.PlaylistSource.AUTOMATIC;
        tracks.shuffleMode = getSavedShuffleMode();
        tracks.repeatMode = getSavedRepeatMode();
        tracks.playlistId = getClass().getName();
        playlist = tracks.build();
        refreshList();
      }
    } else {
      // While the manager is busy the expandable flag is only recomputed on a fresh start; after
      // recreation the restored value is kept.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio369882_track_types,
          R.array.Audio369882_track_files);
      }
      // The menu does not exist yet, so startRefreshAnimation only records progressWhenReady for
      // onCreateOptionsMenu.
      if (Audio369882_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

		// Set up to change the volume for music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this,(LinearLayout) findViewById(R.id.contentAdLayout));
    // Rotation is read from the default display at creation time.
    final WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = window.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

		// -1 tells applyColors to take the colours from the toolbar theme.
		applyColors(-1);
	}

  /**
   * Called by MivorioActivity once the toolbar palette is known; a background of -1 means no
   * swatch and leaves the controls bar unchanged, and a foreground of -1 falls back to theme
   * colours in applyColors.
   */
  @Override
  protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor) {
    if (backgroundColor != -1) {
      swatchColor = backgroundColor;
      LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (controlLayout != null) {
        controlLayout.setBackgroundColor(swatchColor);
      }
    }
    applyColors(foregroundColor);
  }

  /**
   * color -1 reads the primary colour of the toolbar theme, and if that theme attribute resolves
   * to 0 textColor keeps its previous value. accentColor starts as textColor and is replaced by
   * the theme's accent with textColor as fallback. Play, pause, prev, next, the title and both
   * clocks get textColor; the shuffle and repeat indicators get accentColor.
   */
  private void applyColors(int color) {
    if (color == -1) {
      int toolbarThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (toolbarThemeResId != 0) {
        textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarThemeResId));
      }
    } else {
      textColor = color;
    }
    accentColor = textColor;
    int toolbarThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    if (toolbarThemeResId != 0) {
      accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarThemeResId), textColor);
    }

    ImageView image = (ImageView) findViewById(R.id.play);
    if (image != null) {
      image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    image = (ImageView) findViewById(R.id.pause);
    if (image != null) {
      image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(textColor);
    }

    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(textColor);
    }

    image = (ImageView) findViewById(R.id.prev);
    if (image != null) {
      image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    image = (ImageView) findViewById(R.id.next);
    if (image != null) {
      image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    image = (ImageView) findViewById(R.id.indicator_shuffle);
    if (image != null) {
      image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    image = (ImageView) findViewById(R.id.indicator_repeat);
    if (image != null) {
      image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(textColor);
    }
  }

  /**
   * Creates the adapter on the first call and afterwards only hands it the current playlist, then
   * restores the scroll position and starts any pending playback.
   */
  private void refreshList() {
		if (recyclerView == null) return;
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                 R.layout.audio_list_row_audio369882));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

		// Scroll position comes from the activity's private preferences written by
		// saveListPosition, 0 if none was saved; this is a different file from the one getPrefs
		// opens.
		SharedPreferences prefs;
		prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int newPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
        layoutManager.scrollToPosition(newPosition);
			}
		}

		// In case control returned here after the service's
		// playlist has finished expanding, do the "if not
		// already playing" check and start playing the first
		// or desired track if not.
		if ((playlist != null) && (audioService != null)) {
			// Playback only starts when the service is stopped, or paused on another list, so a
			// playing session of any list and a paused session of this list are left alone.
			// Example: autoPlayTrack 2 with the service paused on this playlist leaves it paused
			// and still clears autoPlayTrack.
			boolean bPlaylistActive;
			if (autoPlayTrack >= 0) {
				bPlaylistActive = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !bPlaylistActive)) playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				playFirstTrack = false;
			} else {
				if (playFirstTrack) {
					bPlaylistActive = playlist.matches(audioService.getPlaylist());
					playFirstTrack = false;
					if (audioService.isStopped() ||
						(audioService.isPaused() && !bPlaylistActive)) playTrack(0);
				}
			}
		}
	}

	/**
	 * Asks PlaylistManager to read Audio369882_playlist.json if it is no older than maxAgeMillis;
	 * the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts
	 * expandPlaylist.
	 */
	private void loadPlaylistFromFile(long maxAgeMillis) {
		// Ask the playlist manager to load the saved playlist
    final Intent intent = new Intent("com.mivorio.dev662530.app834156.Audio369882.PlaylistManager.action.LOAD", null, this,
      Audio369882_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", "Audio369882_playlist.json");
		intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Binds the player with BIND_AUTO_CREATE, so the service is created if needed, and registers
	 * the three local receivers; each receiver is only created while its field is null, which
	 * onStop restores.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev662530.app834156.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app834156.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev662530.app834156.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev662530.app834156.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev662530.app834156.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev662530.app834156.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev662530.app834156.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app834156.Audio369882.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev662530.app834156.Audio369882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev662530.app834156.Audio369882.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev662530.app834156.Audio369882.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev662530.app834156.Audio369882.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Draws the controls from whatever audioService holds now, before the new connection
		// arrives.
		refreshPlayerUi();
	}

  /**
   * Looks the seek bar up on every call because onStop sets the field to null. With the service on
   * this playlist it shows duration, position and title and enables seeking; otherwise it disables
   * the bar, zeros both clocks, shows the no-track title and stops blinking.
   */
  private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			int currentTime;
			// Is the service working on our playlist?
			if ((audioService != null) && isPlaylistActive()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's text only replaces the title when nothing useful is shown, so
					// an error or status message already in the title stays.
					if ((trackTitleView == null) ||
                        (statusText == null) ||
                        statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					currentTime = audioService.getPosition();
					String currentString;
					// getPosition and getDuration use -1 for unknown, which becomes progress 0 and
					// the text 0:00.
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						currentString = TimeFormatter.format(currentTime);
					} else {
						seekBar.setProgress(0);
						currentString = "0:00";
					}
					setCurrentTime(currentString);
					currentTime = audioService.getDuration();
					currentString = currentTime != -1 ? TimeFormatter.format(currentTime) : "0:00";
					setTotalTime(currentString);

					// Is the service still playing?
					if (audioService.isPlaying()) {
						// Yes, so keep the seek bar updated
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is set on each refresh; it seeks only for user drags and only
				// while the service still plays this playlist, but always moves the clock to the
				// dragged position.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && (audioService != null)) {
              if (isPlaylistActive())
                audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				// The buttons follow isPlaying, and updatePlayPauseButtons checks isPlaylistActive
				// again.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				this.setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

  /**
   * PlaylistManager reads the list from its static current-playlist slot, so the slot is filled
   * before the service is started; the result comes back as PLAYLIST_SAVED, which needs no
   * handling.
   */
  private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev662530.app834156.Audio369882.PlaylistManager.action.SAVE", null,
			this, Audio369882_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", "Audio369882_playlist.json");
		Audio369882_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The share item is forced into the toolbar with its icon only when shareMenuEnabled,
	 * otherwise removed. The refresh item is kept only when needRefreshAction is set, and if an
	 * expansion began before the menu existed, its indicator starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) startRefreshAnimation();
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The extended superclass call also receives the inflater and the menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Radio items mirror the saved preferences: SEQUENTIAL checks Off and any other shuffle mode
	 * checks On; repeat maps OFF, ONE_TRACK and ALL_TRACKS to its three items, with Off as
	 * default.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the radio button for the current
		// shuffle mode.
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if (shuffle != null) {
			SubMenu shuffleSubMenu = shuffle.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				int itemToCheck = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem radioButton = shuffleSubMenu.findItem(itemToCheck);
				if (radioButton != null) radioButton.setChecked(true);
			}
		}

		// Check the radio button for the current
		// repeat mode.
		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null) {
			SubMenu repeatSubmenu = repeat.getSubMenu();
			if (repeatSubmenu != null) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int itemToCheck = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						itemToCheck = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemToCheck = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemToCheck = R.id.repeat_mode_all;
						break;
				}
				MenuItem radioButton = repeatSubmenu.findItem(itemToCheck);
				if (radioButton != null)
					radioButton.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns true for handled items; the shuffle choices and unhandled cases set retVal false and
	 * so also run the superclass handler.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(Audio369882.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			// Saves the scroll position first, because the list is replaced when the expansion
			// result arrives.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Menu shuffle choices pass no toast text; the toolbar indicators in onClick do.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				retVal = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				retVal = false;
				break;

			// Repeat choices need a loaded playlist; without one the item is passed to the
			// superclass.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				} else {
					retVal = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				} else {
					retVal = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				} else {
					retVal = false;
				}
				break;

			// Stop is sent as an intent carrying the service's own stop action.
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			// With a service track the text is listening_to with the now-playing title, then a
			// space and the item's URL when it has one. Without one, the playlist's current item
			// is formatted by nowPlayingText. An empty result falls back to listening_to with the
			// app name.
			case R.id.share:
				String info = "";
				if ((audioService != null) && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && title.length() > 0 &&
						  !title.equals(getString(R.string.no_track))) {
						info = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.hasUrl()) {
						if (info.length() > 0) info += " ";
						info += currentItem.url;
					}
				} else {
					if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
						info = nowPlayingText(playlist.getCurrentItem());
					}
				}

				if (info.length() == 0) {
					info = getString(R.string.listening_to, AppNames.getName(this, appIndex));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, info);
				startActivity(shareIntent);
				break;

			default:
				retVal = false;
				break;
		}

		if (!retVal) {
			retVal = super.onOptionsItemSelected(item);
		}
		return retVal;
	}

	/**
	 * For an expandable list it refreshes the ad and, depending on the manager's status, expands
	 * again after EXPANDED or reloads the saved file after SAVED; 1000 * 60 * 60 * 24 is 86400000
	 * ms, 24 hours.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			// Is the playlist done expanding yet?
      PlaylistStatus status = Audio369882_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// Run the expansion again
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				// Load saved playlist
				loadPlaylistFromFile(1000 * 60 * 60 * 24);
			}
		}
	}

  /**
   * Counterpart of onStart: saves an expandable playlist unless the manager is busy, cancels the
   * cache sync, unbinds and unregisters, and drops cached views so they are looked up afresh.
   */
  @Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			// Save the playlist unless the manager is busy
			if (!Audio369882_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}
    // Stop the cache synchronization task
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // bindRequested alone is enough to unbind, which covers a bind still waiting for its
    // connection.
    if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
      bindRequested = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// setTrackTitle and refreshPlayerUi look these views up again on their next call.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Saves the list's scroll position each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio369882_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of the parent activities, read from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Dialog 2 shows track info and dialog 3 the fetch progress; both are managed dialogs, created
	 * here once and filled in onPrepareDialog on each showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:  // Track info dialog
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// Both OK and cancel clear showingTrackInfo so the dialog is not rebuilt after
				// recreation.
				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        }).create();
				break;

			case 3:	 // Get track info progress
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress cancels the fetch and forgets the item; removeDialog
				// makes the next showDialog(3) build a fresh dialog.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            if (Audio369882.this.trackInfoTask != null) {
              Audio369882.this.trackInfoTask.cancel(true);
              Audio369882.this.trackInfoTask = null;
              Audio369882.this.pendingItem = null;
              removeDialog(3);
            }
          }
        });
				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

  /**
   * Runs on every showDialog. For 2 it fills the view from the trackInfo fields; for 3 it starts
   * the fetch that later replaces the progress with dialog 2.
   */
  @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);  // Dialog will be visible in this call, not in onCreateDialog
		switch (id) {
			case 2:
				// Track info
				if (showingTrackInfo && (trackInfoView != null)) {
					// Each optional field hides its heading, divider line and text together when
					// empty, so no blank section is shown.
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String textToSet = getString(R.string.track_has_no_title);
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) textToSet = trackInfoTitle;
						textView.setText(textToSet);
					}

					View headerView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (headerView != null) headerView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headerView != null) headerView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					headerView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (headerView != null) headerView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headerView != null) headerView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					headerView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (headerView != null) headerView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headerView != null) headerView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (headerView != null) headerView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headerView != null) headerView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					headerView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (headerView != null) headerView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the description text has been
							// laid out.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headerView != null) headerView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}
				break;

			case 3:
				// Progress dialog, now visible
				final AudioItem item = pendingItem;
				// The item comes from pendingItem, set by the context menu or restored from saved
				// state; live streams query the stream's status, files read their tags.
				if (item != null) {
					if (item.type.isLive()) {
						// If we've already seen it, don't get it again.
						if (isNewUrl(item.url)) {
              pendingItem = item;
              // Success opens the info dialog through showTrackInfo; only connection and format
              // errors record the URL.
              MetadataFetchTask.DownloadListener2 listener = new MetadataFetchTask.DownloadListener2() {
                @Override
                public void onTrackLoaded(ShoutcastInfo info) {
                  showTrackInfo(item, info);
                }

                @Override
                public void onError(String url, int code) {
                  // A stream whose status page failed is not asked again.
                  if (code == MetadataFetchTask.ERROR_CONNECTION || code == MetadataFetchTask.ERROR_FORMAT) {
                    lastBadHtml = url;
                  }
                }
              };
              MetadataFetchTask task = new MetadataFetchTask(listener);
              trackInfoTask = task;
              task.execute(item.url);
              // Returns early so the empty-info fallback below is only reached for a URL that
              // already failed.
              return;
            }
						// Reached only for a URL that failed before: no network request is made
						// and the item is shown with empty stream info.
						showTrackInfo(item, ShoutcastInfo.empty());
					} else {
						pendingItem = item;
						// The callback copies the fields, clears the task state and posts the
						// dialog switch to the handler, keeping the dialog calls on the handler's
						// thread whatever thread the task calls back on. A missing or empty title
						// falls back to the item's own title, and an empty shoutcast string hides
						// that section.
						TrackInfoListener listener = new TrackInfoListener() {
              @Override
              public void onTrackInfo(TrackInfo info) {
                final String title = info != null ? info.title : null;
                final String album = info != null ? info.album : null;
                final String artist = info != null ? info.artist : null;
                final String year = info != null ? info.year : null;
                trackInfoTask = null;
                pendingItem = null;
                handler.post(new Runnable() {
                  public void run() {
                    removeDialog(3);
                    trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                    trackInfoAlbum = album;
                    trackInfoArtist = artist;
                    trackInfoYear = year;
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                  }
                });
              }
            };
						// Asset files are opened relative to the playlist folder, e.g. folder
						// "music" and URL "a.mp3" give "music/a.mp3"; a null or empty folder
						// leaves the URL as is. A failed open shows the dialog without metadata.
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;
							String localFileUri = item.url;
							String folder = (playlist != null) ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
								localFileUri = folder + "/" + localFileUri;
							try {
								AssetFileDescriptor afd = getAssets().openFd(localFileUri);
								task.execute(afd);
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingItem = null;
								if (handler != null) handler.post(new Runnable() {
									public void run() {
										showTrackInfo(item, null);
									}
								});
							}
						} else {
							// Any other non-live item is read remotely from its URL.
							RemoteMetadataTask task = new RemoteMetadataTask(listener);
							trackInfoTask = task;
							task.execute(item.url);
						}
					}
				} else {
					// With no item the progress dialog is removed through a post, after the
					// current prepare call has returned.
					if (handler != null) handler.post(new Runnable() {
						public void run() {
							removeDialog(3);
						}
					});
				}
			default:
				break;
		}
	}

  /**
   * Keys mirror those read in onCreate. The scroll offset is taken from the live dialog view and
   * stored only while the dialog is shown; otherwise onCreate reads 0.
   */
  @Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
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
		// autoPlayTrack is -1 here once it has been played, which keeps a recreated activity from
		// playing it again.
		savedInstanceState.putInt("AutoPlayTrack", autoPlayTrack);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is being kept across a configuration change; onPause clears it
	 * again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Reloads the content ad when the base class signals a delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE for this screen; the list
	 * position uses getPreferences instead.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app834156.AudioActivity", MODE_PRIVATE);
		return prefs;
	}
	
	/**
	 * Reads PLAYLIST_MODE with SEQUENTIAL as default, so when preferences exist the result is
	 * never null, and the fallback chain to the playlist, then the service, then SEQUENTIAL only
	 * runs if getPrefs returns null. A stored name that is not a ShuffleMode constant makes
	 * valueOf throw.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shuffleString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleString);
		}
		if (shuffleMode == null) {
			if (playlist != null) shuffleMode = playlist.shuffleMode;
			else
			if (audioService != null) shuffleMode = audioService.getShuffleMode();
			else
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Same scheme as getSavedShuffleMode, using REPEAT_MODE with OFF as default.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatString);
		}
		if (repeatMode == null) {
			if (playlist != null) repeatMode = playlist.repeatMode;
			else
			if (audioService != null) repeatMode = audioService.getRepeatMode();
			else
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Stores the first fully visible row, with -1 (no row fully visible or an empty list) turned
	 * into 0, plus the playlist's playback state name and current index; commit writes
	 * synchronously.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) index = 0;
	
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Starts a full expansion from the resource arrays: a playlist shell with path, saved modes
	 * and id goes into the manager's static slot, the intent carries the resource ids and the save
	 * file name, and SAVE_AFTER_EXPANDING makes the manager write the result. PLAYLIST_EXPANDED or
	 * an ERROR broadcast ends the refresh indicator.
	 */
	private void expandPlaylist() {
		// Start PlaylistManager to expand playlist
    final Intent intent = new Intent("com.mivorio.dev662530.app834156.Audio369882.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Audio369882_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio369882/playlist_834156_662530_369882";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getSavedShuffleMode();
    expander.repeatMode = getSavedRepeatMode();
    expander.playlistId = getClass().getName();
    Audio369882_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILES_RES_ID", R.array.Audio369882_track_files);
    intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio369882_track_titles);
		intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio369882_track_descriptions);
		intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio369882_track_types);
		intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", "Audio369882_playlist.json");
    intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Before the menu exists refreshItem is null, so the request is remembered in
	 * progressWhenReady and carried out by onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		}
		else progressWhenReady = true;
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) MenuItemCompat.collapseActionView(refreshItem);
		progressWhenReady = false;
	}

	@Override
	protected boolean isParentReachable() {
		boolean result = true;
		// Delegates to the shared NavigationHelper with the key material.
		result = navigationHelper.isReachable(this, "material");
		return result;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	/**
	 * Yields audio_event.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The two playlists are compared with Playlist.matches; false whenever either one is missing.
	 */
	private boolean isPlaylistActive() {
		if (audioService == null || playlist == null) return false;
		Playlist audioServicePlaylist = audioService.getPlaylist();
		return playlist.matches(audioServicePlaylist);
	}

	/**
	 * For title "T", artist "B" and year "Y" with no album, this gives "T (B, Y)", followed by a
	 * space and the URI when the item's URI is shareable. Without a title the URI alone is used.
	 * A non-empty result is passed through listening_to.
	 */
	private String nowPlayingText(AudioItem item) {
		String text = "";
		if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
			String title = item.title;
			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			boolean haveAlbum = (album != null) && (album.length() > 0);
			boolean haveArtist = (artist != null) && (artist.length() > 0);
			boolean haveYear = (year != null) && (year.length() > 0);
			// Present parts go inside one pair of parentheses in album, artist, year order,
			// skipping empty ones: album A and year Y give T (A, Y), a year alone gives T (Y).
			if (haveAlbum || haveArtist || haveYear) {
				String notificationText = title + " (";
				if (haveAlbum) {
					notificationText += album;
					if (haveArtist) notificationText += ", " + artist;
					if (haveYear) notificationText += ", " + year;
				} else {
					if (haveArtist) {
						notificationText += artist;
						if (haveYear) notificationText += ", " + year;
					} else {
						if (haveYear) notificationText += year;
					}
				}
				notificationText += ")";
				title = notificationText;
			}
			// A space is only inserted when the text before the URL is non-empty; without a title
			// a non-empty URL alone is used.
			text = title + (item.hasUrl() ? ((title.length() > 0) ? " " : "") + item.url : "");
		} else if ((item != null) && (item.url != null) && (item.url.length() > 0))
			text = item.url;
		return text.length() == 0 ? "" : getString(R.string.listening_to, text);
	}

	/**
	 * Keeps the request in pendingType and pendingIndex, then asks for storage write permission if
	 * needed, using the type (1, 2 or 3) as request code so onRequestPermissionsResult knows which
	 * sound to set. With the permission already granted it sets the sound at once and clears the
	 * pending request.
	 */
	private void requestStorageThenSet(int type, int index) {
		pendingType = type;
		pendingIndex = index;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // OK on the rationale starts the system request; Cancel or any other button clears the
        // pending request.
        DialogInterface.OnClickListener rationaleListener = new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // Request permission from the user.
                ActivityCompat.requestPermissions(Audio369882.this,
                  new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingType = -1;
                pendingIndex = -1;
            }
          }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            pendingType = -1;
            pendingIndex = -1;
          }
        };

				showConfirmDialog(getString(R.string.file_save_permission_request), rationaleListener,
					cancelListener);
			} else {
				// Request permission from the user.
				ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// Set the ringtone
			switch (type) {
				// An unknown type sets nothing, but the pending request is still cleared.
				case 1:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * The pause button shows only while this very playlist is playing; in every other case the
	 * play button shows.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean activeAction = false;
		if (playing && isPlaylistActive()) activeAction = true;
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (activeAction) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (activeAction) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Looks the view up on first use and keeps it.
	 */
	private void setTotalTime(String text) {
		if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(text);
	}

	/**
	 * One Toast is reused, so repeated taps update the same toast instead of creating new ones;
	 * null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Forces the time text visible so stopping mid-blink never leaves it hidden; does nothing
	 * until the time view has been looked up.
	 */
	private void stopBlink() {
		if ((blinkTimer != null) && (currentTimeView != null)) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the icon, then persists it
	 * with commit, where getSavedRepeatMode reads it back.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((toastMsg != null) && (toastMsg.length() > 0)) showToast(toastMsg);
	}

	/**
	 * OFF shows the plain repeat icon in the accent colour; ONE_TRACK the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in textColor, so textColor marks an active mode.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			switch (repeatMode) {
				case OFF:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Each SHUFFLE choice reshuffles the local playlist. The service's playlist gets the mode too,
	 * but is only reshuffled when hasSameOrder reports an order different from the local one, or
	 * when there is no local playlist. The mode is then saved under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
		// The player may have a different shuffle mode
		// than the saved one.
		// In case the player isn't playing, set the mode
		// in our own playlist instead.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean generateNewShuffle = playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true;
				if (generateNewShuffle) audioServicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((toastMsg != null) && (toastMsg.length() > 0)) showToast(toastMsg);
	}

	/**
	 * SHUFFLE only recolours with textColor and keeps the current drawable; the other modes reset
	 * the drawable and use the accent colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * False for null and for the URL that last failed, true otherwise.
	 */
	private boolean isNewUrl(String urlToCheck) {
		return (urlToCheck != null) && !urlToCheck.equals(lastBadHtml);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and for ringtones that a phone radio exists. Only then
	 * SetRingtoneService receives the item, the playlist folder and the type; its answer arrives
	 * as a broadcast to SetRingtoneReceiver.
	 */
	private void setRingtone(int index, int type) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			String msg = getString(R.string.unable_to_set_no_external_storage, getTypeName(type));
			Toast.makeText(Audio369882.this, msg, Toast.LENGTH_LONG).show();
		} else {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLive()) {
						String msg = getString(R.string.unable_to_set_live_stream, getTypeName(type));
						Toast.makeText(Audio369882.this, msg, Toast.LENGTH_LONG).show();
					} else {
            if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
              Toast.makeText(Audio369882.this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            } else {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            }
					}
				} else {
					Toast.makeText(Audio369882.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio369882.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Shows a rationale and, on OK, opens the system write-settings screen for this package with
	 * request code 50; onActivityResult continues with the storage step.
	 */
	private void requestWriteSettingsThenSet(int type, int index) {
		pendingType = type;
		pendingIndex = index;
		DialogInterface.OnClickListener rationaleListener = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            // Start the permission request activity
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev662530.app834156"));
            startActivityForResult(intent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingType = -1;
            pendingIndex = -1;
        }
      }
    };

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        pendingType = -1;
        pendingIndex = -1;
      }
    };

		showConfirmDialog(getString(R.string.write_settings_permission_request), rationaleListener,
			cancelListener);
	}

  /**
   * Before Android M writing system settings needs no runtime grant, so it reports true.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

	/**
	 * Code 50 is the write-settings screen: once access is granted the pending request continues
	 * into requestStorageThenSet, otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingType != -1) && (pendingIndex != -1))
					requestStorageThenSet(pendingType, pendingIndex);
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1, 2 and 3 are the sound types passed by requestStorageThenSet, and the row
	 * index comes from pendingIndex; the pending request is cleared afterwards whatever the
	 * result.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
		final int[] grantResults) {
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Only a TelephonyManager reporting PHONE_TYPE_NONE counts as no phone; a missing manager
	 * counts as having one.
	 */
	private boolean hasPhoneService() {
		boolean hasService = true;
    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    if ((tm != null) && (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) hasService = false;
		return hasService;
	}

	/**
	 * Stores the text in statusText even when the view cannot be found.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(title);
	}

	/**
	 * Maps a RingtoneManager type to its display name for messages; any other type throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				resId = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION: {
				resId = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_ALARM: {
				resId = R.string.alarm_sound;
				break;
			}

			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(resId);
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(text);
	}

	// PlaylistAdapter.ContextMenuListener implementation
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int rowId) {
    // Each entry uses the action as group id and the row index as item id, which
    // onContextItemSelected reads back. The info entry is added only for a real item, and the
    // ringtone entry also needs a phone radio.
    Resources resources = getResources();

		if ((playlist != null) && playlist.isValidIndex(rowId))
		{
			AudioItem item = playlist.getItem(rowId);
			if ((item != null)) {
				menu.setHeaderTitle(item.title);
				String infoTitle = resources.getString(R.string.audio_context_menu_track_info);
				menu.add(MENU_GROUP_TRACK_INFO, rowId, 0, infoTitle);
			} else {
				String menuTitle = resources.getString(R.string.audio_context_menu_title);
				menu.setHeaderTitle(menuTitle);
			}

			// Only show ringtone option if it's enabled and phone service is available
			if (ringtoneEnabled && hasPhoneService()) {
				String ringtoneTitle = resources.getString(R.string.audio_context_menu_ringtone);
				menu.add(MENU_GROUP_RINGTONE, rowId, 0, ringtoneTitle);
			}

			// Only show notification sound option if it's enabled
			if (notificationEnabled) {
				String notificationTitle = resources.getString(R.string.audio_context_menu_notification_sound);
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, rowId, 0, notificationTitle);
			}

			// Only show alarm sound option if it's enabled
			if (alarmEnabled) {
				String alarmTitle = resources.getString(R.string.audio_context_menu_alarm_sound);
				menu.add(MENU_GROUP_ALARM_SOUND, rowId, 0, alarmTitle);
			}

			// Only show share option if it's enabled
			if (shareEnabled) {
				String shareTitle = resources.getString(R.string.audio_context_menu_share);
				menu.add(MENU_GROUP_SHARE, rowId, 0, shareTitle);
			}
		}
	}

	/**
	 * Group id of the track info entry, distinct from the other group ids below.
	 */
	private static final int MENU_GROUP_TRACK_INFO = 6;

  /**
   * An item id of -1 cannot be a row, so such an item belongs to the superclass; otherwise the
   * group chooses the action and the item id is the row.
   */
  @Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean retVal = true;
		int rowId = item.getItemId();
		if (rowId == -1) {
			// Not one of ours...
			retVal = super.onContextItemSelected(item);
      return retVal;
		}
		int menuGroup = item.getGroupId();
		switch (menuGroup) {
			// Stores the item and shows the progress dialog; onPrepareDialog starts the fetch.
			case MENU_GROUP_TRACK_INFO:
        if (playlist != null) {
          AudioItem contextItem = playlist.getItem(rowId);
          if (contextItem != null) {
            contextItem.type.isLive();
            pendingItem = contextItem;
            showDialog(3);
          }
        }
        break;

			// Ringtone, notification and alarm pass type 1, 2 or 3; without write-settings access
			// that is requested first, and storage permission follows in requestStorageThenSet.
			case MENU_GROUP_RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings()) requestStorageThenSet(1, rowId);
					else requestWriteSettingsThenSet(1, rowId);
				}
				break;

			case MENU_GROUP_NOTIFICATION_SOUND:
				if (notificationEnabled) {
					if (canWriteSettings()) requestStorageThenSet(2, rowId);
					else requestWriteSettingsThenSet(2, rowId);
				}
				break;

			case MENU_GROUP_ALARM_SOUND:
				if (alarmEnabled) {
					if (canWriteSettings()) requestStorageThenSet(3, rowId);
					else requestWriteSettingsThenSet(3, rowId);
				}
				break;

			// Shares nowPlayingText for the row, falling back to listening_to with the app name.
			case MENU_GROUP_SHARE:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(rowId);
						if (audioItem != null) {
							String share = nowPlayingText(audioItem);
							if (share.length() == 0) {
								share = getString(R.string.listening_to, AppNames.getName(this, appIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, share);
						} else {
							Toast.makeText(Audio369882.this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio369882.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) startActivity(intent);
				}
				break;

			// Cancelling needs the bound cache service; this action has no intent fallback.
			case MENU_GROUP_CANCEL_DOWNLOAD:
				if ((playlist != null) && (cacheService != null)) {
					AudioItem audioItem = playlist.getItem(rowId);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.url);
					}
				}
				break;

			// Only downloadable, non-live items are cached; without a bound cache service a
			// DOWNLOAD intent with AUTOPLAY false is sent instead.
			case MENU_GROUP_ADD_TO_CACHE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(rowId);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive()) {
            if (cacheService != null) {
              cacheService.downloadFile(audioItem.url);
            } else {
              // Cache service isn't bound, so call it
              Intent intent = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DOWNLOAD", null,
                getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", audioItem.url);
              intent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY", false);
              startService(intent);
            }
					}
				}
				break;

			case MENU_GROUP_REMOVE_FROM_CACHE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(rowId);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.url);
						} else {
							// Cache service isn't bound, so call it
							Intent intent = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", audioItem.url);
							startService(intent);
						}
					}
				}
				break;

			// Downloads the row and plays it afterwards: a PLAY intent with the row, playlist id,
			// manager prefix, title and a pending intent that reloads the playlist file is wrapped
			// in a PendingIntent for the cache service to fire. Fresh IdGenerator request codes
			// keep each PendingIntent distinct, so a later request does not replace an earlier
			// one.
			case MENU_GROUP_LOAD_AND_PLAY:
				AudioItem audioItem = (playlist != null) ? playlist.getItem(rowId) : null;
				if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive()) {
					int index = IdGenerator.next();
          Playlist useCopy = playlist != null ? playlist : null;
          String title = audioItem.title;
					Intent playIntent = new Intent("com.mivorio.dev662530.app834156.audio.action.PLAY", null, this,
						AudioService.class);
					playIntent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", rowId);
					playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
					if (useCopy != null) playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_ID", useCopy.id);
					playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_MANAGER_PREFIX",
            Audio369882_PlaylistManager.getActionPrefix());
					if (title != null && (!title.isEmpty()))
						playIntent.putExtra("com.mivorio.dev662530.app834156.extra.TITLE", title);
					Intent playlistIntent = Audio369882_PlaylistManager.createLoadIntent(this, "Audio369882_playlist.json");
					playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.next(),
							playlistIntent, 0));

					PendingIntent pendingIntent = PendingIntent.getService(this, index, playIntent, 0);
					if (pendingIntent != null) {
						if (cacheService != null) {
							cacheService.enqueueDownload(audioItem.url, false, true, pendingIntent);
						} else {
							// Cache service isn't bound, so call it
							Intent intent = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
					}
				}
				break;

			// For the current track of the active playlist it seeks to 0 without autoplay and
			// resets the cached position; for other rows only the cached position is reset, which
			// needs the cache service. The list is redrawn when anything was reset.
			case MENU_GROUP_RESET_TRACK:
				boolean bDoReset = false;
				if (audioService != null && playlist != null) {
          bDoReset = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(rowId);
          if (bDoReset) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (cacheService != null)
              cacheService.setPlaybackPosition(playlist.getUrl(rowId), 0);
          }
					else if (cacheService != null) {
            cacheService.setPlaybackPosition(playlist.getUrl(rowId), 0);
            bDoReset = true;
					}
					if (bDoReset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
              adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Play and resume both go through playTrack.
			case MENU_GROUP_PLAY:
			case MENU_GROUP_RESUME:
        playTrack(rowId);
        getEventName();
        getActivityTitleForAnalytics();
				break;

			// Pause and stop act only when the row is the current track of the playlist the
			// service is on.
			case MENU_GROUP_PAUSE:
				bDoReset = audioService != null && playlist != null;
				if (bDoReset) bDoReset = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(rowId);
				if (bDoReset) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case MENU_GROUP_STOP:
				bDoReset = audioService != null && playlist != null;
				if (bDoReset) bDoReset = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(rowId);
        if (bDoReset) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			default:
				retVal = super.onContextItemSelected(item);
				break;
		}

		return retVal;
	}

	// PlaylistAdapter.TrackClickListener implementation
	@Override
	public void onTrackClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) return;
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
	}

	/**
	 * Handles the control bar; play, pause and stop reach the service as intents carrying the
	 * service's own action names.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) return;
		switch (view.getId()) {
			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			// Play hands the local playlist to the service and plays its current index, or 0
			// without a playlist.
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.prev:
				// If the player isn't active, still provide the ability
				// to move back and forth from the shown (or yet to be) playlist.
        if (isPlaylistActive()) {
          Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null){
					// Only the local cursor moves; the adapter is redrawn so the new current row
					// shows.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio369882.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.next:
        if (isPlaylistActive()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null){
					// MANUAL tells Playlist.advance that the user asked for the move.
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio369882.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.indicator_shuffle: {
				// Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, with a toast
				// naming the new state.
				Playlist.ShuffleMode newShuffleMode = (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
				int toastId = (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off;
				setShuffleMode(newShuffleMode, getString(toastId));
				break;
			}

			case R.id.indicator_repeat: {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; any other mode leaves
				// everything unchanged.
				Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.RepeatMode oldRepeatMode = getSavedRepeatMode();
				int toastId = 0;
				switch (oldRepeatMode) {
					case OFF:
						newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
						toastId = R.string.repeating_current_song;
						break;
					case ONE_TRACK:
						newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
						toastId = R.string.repeating_all_songs;
						break;
					case ALL_TRACKS:
						newRepeatMode = Playlist.RepeatMode.OFF;
						toastId = R.string.repeat_is_off;
						break;
					default:
						return;
				}
				setRepeatMode(newRepeatMode, getString(toastId));
				break;
			}

			default:
				break;
		}
	}

	/**
	 * The same listener serves both buttons and tells them apart by which; dismissing without a
	 * button calls cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (builder != null) {
			builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener);
			builder.setOnCancelListener(cancelListener);
			Dialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * Clears the fetch state at once, then posts the dialog switch. Info counts as present when it
	 * is not null and not the object returned by ShoutcastInfo.empty(); the title then gets the
	 * station name after a blank line, and the shoutcast text lists status, current and unique
	 * listeners, peak, maximum and bitrate, one per line. Artist, album and year are emptied so
	 * those sections hide.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) handler.post(new Runnable() {
			public void run() {
				removeDialog(3);
        String shoutcast = "";
        String newLine = System.getProperty("line.separator");
        if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty())) {
          trackInfoTitle = (shoutcastInfo.getName().length() > 0) ?
            item.title + newLine + newLine + shoutcastInfo.getName() : item.title;
          shoutcast = getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online :
            R.string.metadata_status_offline) + newLine;
          shoutcast += getString(R.string.metadata_current_listeners,
            shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newLine;
          shoutcast += getString(R.string.metadata_peak_listeners,
            shoutcastInfo.peakListeners) + newLine;
          shoutcast += getString(R.string.metadata_max_listeners,
            shoutcastInfo.maxListeners) + newLine;
          shoutcast += getString(R.string.metadata_bitrate,
            shoutcastInfo.bitrate);
        } else {
          trackInfoTitle = item.title;
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
        isNewUrl(item.url);
			}
		});
	}

	/**
	 * Group ids for the context menu; they must stay distinct because onContextItemSelected
	 * switches on them.
	 */
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_RESUME = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET_TRACK = 18;
	private static final int MENU_GROUP_ADD_TO_CACHE = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_REMOVE_FROM_CACHE = 19;
  private static final int MENU_GROUP_LOAD_AND_PLAY = 11;

	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;

	/**
	 * Receives PlaylistManager results. LOADED and EXPANDED take the new list from the manager's
	 * static slot, apply the saved modes, sync it into the service and redraw, and LOADED also
	 * saves it back; NOT_LOADED starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
      if ("com.mivorio.dev662530.app834156.Audio369882.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out against the old playlist before it is replaced: true when the service
				// exists and either has no playlist or its playlist matches the old one.
				boolean audioServicePlaylistEmpty = (audioService != null) && (audioService.getPlaylist() == null);
				boolean playlistIsActive = audioServicePlaylistEmpty;
				if (!playlistIsActive && (audioService != null)) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					playlistIsActive = audioServicePlaylist != null && audioServicePlaylist.matches(playlist);
				}
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
          // Nothing changes when the manager has no playlist to hand over.
          Playlist newPlaylist = Audio369882_PlaylistManager.getCurrentPlaylist();
          if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          Playlist combinedPlaylist = playlist;

          if (audioService != null && combinedPlaylist != null) {
            // The labeled block lets the sync be skipped with break: when the service's list
            // matches neither the new list nor combinedPlaylist, the service keeps its own list.
            Playlist:
            {
              Playlist audioServicePlaylist = audioService.getPlaylist();
              if (audioServicePlaylist != null) {
                Playlist.checkState();
                if (!audioServicePlaylist.matches((Object) playlist)) {
                  if (!audioServicePlaylist.matches(combinedPlaylist))
                    break Playlist;

                  // Point the new playlist at the track the service is on.
                  int oldPlaylistTrackIndex = audioServicePlaylist.getCurrentIndex();
                  // Realigns the new list with the service's current track: the service's index is
                  // used if its item is the current item, otherwise the current item is searched,
                  // then its URL. Example: index 4 holds another item and the current item is
                  // found at 6, so the new list is set to 6; an invalid result leaves the index
                  // alone.
                  if ((oldPlaylistTrackIndex == -1) || !AudioItem.areSame(audioServicePlaylist.getItem(oldPlaylistTrackIndex), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    oldPlaylistTrackIndex = (currentItem != null) ? combinedPlaylist.indexOf(currentItem) : -1;
                    // Fall back to matching by URI.
                    if (oldPlaylistTrackIndex == -1 && currentItem != null)
                      oldPlaylistTrackIndex = combinedPlaylist.indexOf(currentItem.url);
                  }
                  boolean needfullst = combinedPlaylist.isValidIndex(oldPlaylistTrackIndex);
                  if (needfullst) combinedPlaylist.setCurrentIndex(oldPlaylistTrackIndex);
                }
                // The new list takes the service's playback state before it becomes the service's
                // playlist.
                combinedPlaylist.playbackState = audioService.getPlaybackState();
              }
              audioService.setPlaylist(combinedPlaylist);
              audioService.startIndex = 0;
            }
          }
					refreshList();
				updateShuffleIcon(getSavedShuffleMode());
				updateRepeatIcon(getSavedRepeatMode());
				// Writes the loaded list back through the manager.
				savePlaylist();
					// If the old list was active, the new one is handed to the service again, even
					// when the block above already did so.
					if (playlistIsActive) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlayerUi();
          // The blink resumes when the new list is active and paused.
          if ((audioService != null) && isPlaylistActive()
            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
            if (blinkTimer != null) blinkTimer.start();
          }
				}
      } else if ("com.mivorio.dev662530.app834156.Audio369882.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same sync as for PLAYLIST_LOADED but without saving, since the expand request
				// already asked the manager to save.
				boolean audioServicePlaylistEmpty = (audioService != null) && (audioService.getPlaylist() == null);
				boolean playlistIsActive = audioServicePlaylistEmpty;
				if (!playlistIsActive && (audioService != null)) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					playlistIsActive = audioServicePlaylist != null && audioServicePlaylist.matches(playlist);
				}
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        Playlist newPlaylist = Audio369882_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          Playlist combinedPlaylist = playlist;

          if (audioService != null && combinedPlaylist != null) {
            Playlist:
            {
              Playlist audioServicePlaylist = audioService.getPlaylist();
              if (audioServicePlaylist != null) {
                Playlist.checkState();
                if (!audioServicePlaylist.matches((Object) playlist)) {
                  if (!audioServicePlaylist.matches(combinedPlaylist))
                    break Playlist;

                  // Point the new playlist at the track the service is on.
                  int oldPlaylistTrackIndex = audioServicePlaylist.getCurrentIndex();
                  if ((oldPlaylistTrackIndex == -1) || !AudioItem.areSame(audioServicePlaylist.getItem(oldPlaylistTrackIndex), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    oldPlaylistTrackIndex = (currentItem != null) ? combinedPlaylist.indexOf(currentItem) : -1;
                    // Fall back to matching by URI.
                    if (oldPlaylistTrackIndex == -1 && currentItem != null)
                      oldPlaylistTrackIndex = combinedPlaylist.indexOf(currentItem.url);
                  }
                  boolean needfullst = combinedPlaylist.isValidIndex(oldPlaylistTrackIndex);
                  if (needfullst) combinedPlaylist.setCurrentIndex(oldPlaylistTrackIndex);
                }
                combinedPlaylist.playbackState = audioService.getPlaybackState();
              }
              audioService.setPlaylist(combinedPlaylist);
              audioService.startIndex = 0;
            }
          }
					refreshList();
          updateShuffleIcon(getSavedShuffleMode());
          updateRepeatIcon(getSavedRepeatMode());
					if (playlistIsActive) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
        // The indicator stops even when no playlist was handed over.
        stopRefreshAnimation();
      } else if ("com.mivorio.dev662530.app834156.Audio369882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the list is rebuilt by expansion.
				expandPlaylist();
      } else if ("com.mivorio.dev662530.app834156.Audio369882.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once the playlist is saved
      } else if ("com.mivorio.dev662530.app834156.Audio369882.PlaylistManager.broadcast.ERROR".equals(action)) {
				// STATUS must be a PlaylistStatus name; only ERROR_EXPANDING needs the refresh
				// indicator stopped.
				String statusString = intent.getStringExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
              break;

						case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
          }
				}
			}
		}
	}

	/**
	 * Receives the result broadcasts of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// No feedback is shown for either result
			if ("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev662530.app834156.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

  /**
   * Marks the row current in the local list and, only if the adapter has an item there and the
   * service is known, gives the list to the service and sends a PLAY intent for the row. If not
   * bound yet it binds with the same intent and onServiceConnected refreshes the UI; otherwise the
   * UI refreshes now.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null)
      playlist.setCurrentIndex(trackIndex);
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", trackIndex);
      startService(intent);

      // Reset trackTitleView so refreshPlayerUi looks it up again.
      trackTitleView = null;
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshPlayerUi();
      }
    }
  }

  /**
   * Reconciles the cache service's entries with the playlist on a background thread; the audio
   * field must be set before execute. Returns true when any entry changed so onPostExecute redraws
   * the list.
   */
  final class CacheSyncTask extends AsyncTask<Object,Void,Boolean> {
		Audio369882 audio;

		protected final Boolean doInBackground(Object[] params) {
			boolean changed = false;
			if (audio.playlist != null && audio.cacheService != null) {
				// Whether cached files may be kept and whether queued downloads may start, both
				// read from NetworkState.
				boolean preserveCache = NetworkState.isCacheAllowed();
        boolean autoDownload = NetworkState.isDownloadAllowed();
				if (audio.audioService != null) {
          // The player is bound, so also sync the playing states
          boolean activePlaylist = audio.playlist.matches(audio.audioService.getPlaylist());
					// When the service is on another playlist no row is treated as current, since
					// the current mark also needs activePlaylist.
					AudioItem currentItem = activePlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
					int count = audio.playlist.size();
					// The loop checks isCancelled for each row, so the cancel in onStop ends it
					// early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = audio.playlist.getItem(i);
						if (item == null) continue;
						String fileUri = item.url;
            boolean isCurrentItem = item.isSameAs(currentItem);
            if (audio.cacheService.isCached(fileUri)) {
							CacheItem cacheItem = audio.cacheService.getCacheItem(fileUri);
							// A flagged entry loses its flag when caching is not allowed or its
							// file path is empty or missing on disk.
							if (cacheItem.fileFlag) {
								if (!preserveCache || (audio.cacheService == null) ||
									(cacheItem.path == null) || (cacheItem.path.length() == 0) ||
									!(new File(audio.cacheService.getCachedPath(cacheItem.path)).exists())) {
									audio.cacheService.setFileFlag(fileUri, false);
									changed = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (!preserveCache || (audio.cacheService == null) ||
									(cacheItem.path == null) || (cacheItem.path.length() == 0) ||
									!(new File(audio.cacheService.getCachedPath(cacheItem.path)).exists())) {
                  audio.cacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
								} else {
                  audio.cacheService.setFileFlag(fileUri, true);
								}
								changed = true;
							}
							// If it's queued and downloads are allowed, start downloading the file.
							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued entries start downloading when allowed; PLAYING or STREAMING
							// entries that are not the current track of the active list are set to
							// STOPPED.
							if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
								if (item.isDownloadable() && !item.type.isLive()) {
									audio.cacheService.downloadFile(fileUri);
                }
              } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                && (!activePlaylist || !isCurrentItem)) {
                audio.cacheService.setStatus(fileUri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// Mark the current track's playing state
            if (activePlaylist && isCurrentItem) {
							// The current track gets STREAMING, PLAYING or PAUSED from the
							// service; a stopped service leaves its status unchanged.
							CacheItem.CacheState status = null;
							if (audio.audioService.isPlaying()) {
                if (audio.audioService.isStreaming())
                  status = CacheItem.CacheState.STREAMING;
                else
                  status = CacheItem.CacheState.PLAYING;
              } else if (audio.audioService.isPaused()) {
                status = CacheItem.CacheState.PAUSED;
              }
              if (status != null) {
                audio.cacheService.setStatus(fileUri, status);
                changed = true;
              }
            }
					}
				} else {
					// No player bound; only sync the download states
					int count = audio.playlist.size();
					// Without a player only the file checks run, skipping uncached entries and
					// unflagged entries that are not DOWNLOADED.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = audio.playlist.getItem(i);
						if (item == null) continue;
						String fileUri = item.url;
						if (!audio.cacheService.isCached(fileUri)) continue;
						CacheItem cacheItem = audio.cacheService.getCacheItem(fileUri);
						if (cacheItem.fileFlag) {
							if (!preserveCache || (audio.cacheService == null) ||
								(cacheItem.path == null) || (cacheItem.path.length() == 0) ||
								!(new File(audio.cacheService.getCachedPath(cacheItem.path)).exists())) {
								audio.cacheService.setFileFlag(fileUri, false);
								changed = true;
              }
            } else {
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
							if (!preserveCache || (audio.cacheService == null) ||
								(cacheItem.path == null) || (cacheItem.path.length() == 0) ||
								!(new File(audio.cacheService.getCachedPath(cacheItem.path)).exists())) {
								audio.cacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
							} else {
              audio.cacheService.setFileFlag(fileUri, true);
							}
							changed = true;
						}
					}
				}
			}
			return changed;
		}

		protected final void onCancelled() {
		}
		
		protected final void onPostExecute(Boolean result) {
			// No redraw after cancellation or when nothing changed.
			if (isCancelled()) return;
			if (!result || audio.recyclerView == null) return;
			RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
		}
	}
}
