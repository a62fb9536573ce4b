/*
 * Runs a screen that plays a fixed audio playlist and mirrors the state of a separate playback
 * service. The playlist is built from resource arrays, or loaded and expanded as a JSON file by a
 * playlist manager service. onStart binds to the audio service and registers local broadcast
 * receivers, and onStop undoes both. Updates reach the screen through the bind callback and three
 * receivers, which copy playlist, playback state and times into the views and the list adapter.
 * Shuffle and repeat modes are kept in shared preferences. Track info runs from a context menu
 * through a progress dialog and an async fetch to an info dialog, while ringtone and sharing
 * actions pass through permission steps before starting their own services.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Serves as its own click listener for the transport buttons and as the playlist adapter's
 * row-click and context-menu listener. The activity's playlist and the service's playlist are
 * separate objects until onServiceConnected or mergePlaylist makes the service use this one.
 * isPlayingCurrentPlaylist then decides whether the buttons and broadcasts act on the service or
 * only on the local cursor.
 */
public class Audio369861 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean enabled = true;
  /**
   * A single static helper shared by every instance of this screen; isParentReachable asks it
   * whether the parent screen can be reached.
   */
  private static NavigationHelper navigationHelper = new NavigationHelper();
  /**
   * Stays at -1 until onCreate picks the default from AppNames. The share paths use it to build a
   * fallback "listening to" text when no track text is available.
   */
  int appNameIndex = -1;
  /**
   * Used for the song that's playing
   */
  private AudioService audioService = null;
  /**
   * The bind callback is where the two playlists are reconciled. A service with no playlist takes
   * this screen's playlist. A service with a matching playlist supplies its own instance, which
   * this screen and the adapter then use, so the current index and playback state come from the
   * service. Any pending autoplay is started only after that choice is made.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      // Every later use of audioService in this class checks for null first, so the code copes
      // with a binder whose reference yields nothing.
      audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
      serviceBound = true;
      updateControls();
      isUiBusy();
      // Restarts the paused-time blink after a rebind, because onStop stopped the blink timer
      // while the service stayed paused on this playlist.
      if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startBlinkTimer();
      }
      if (!(playlist == null || audioService == null)) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(isSaveNeeded());
        } else if (playlist.matches(servicePlaylist)) {
          // From here on this screen and the service share one Playlist object, so index changes
          // made by the service are seen directly by the adapter.
          playlist = servicePlaylist;
          audioService.startIndex = 0;
          audioService.setAutoPlay(isSaveNeeded());
          isSaveNeeded();
          PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (playlistAdapter != null) {
            playlistAdapter.setPlaylist(servicePlaylist);
          }
        }
        isSaveNeeded();
        // autoPlayTrack takes priority over playFirstPending. Both are cleared once used, so a
        // later rebind does not start playback again.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          playFirstPending = false;
        } else if (playFirstPending) {
          playTrack(0);
          playFirstPending = false;
        }
      }
      // Redraws the indicators after the playlist choice above. The modes come from shared
      // preferences first, so the icons match what the user last picked.
      refreshModeIcons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      // Only the flag is cleared. audioService keeps its last reference until onDestroy sets it to
      // null.
      serviceBound = false;
    }
  };
  /**
   * Background colour for the music controls bar, set by onToolbarSwatchReady when the swatch
   * supplies a real colour.
   */
  private int toolbarColor;
  /**
   * The last title text passed to setTitleText, whether or not the view existed. It is saved in
   * the instance state and compared with the no_track string to decide when a title may be
   * replaced or blanked.
   */
  private String statusText;
  private boolean cacheBound;
  private AudioCacheService cacheService;
  /**
   * Connection to the cache service. cacheService stays null until it connects; the context menu
   * and CacheSyncTask fall back to starting AudioCacheService with intents, or skip the step,
   * while it is null.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
      cacheBound = true;
      // The working file name is set before the merge, so the entries read from this screen's own
      // cache file go into that file.
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.loadAndMerge("Audio369861_cache.dat");
      isSaveNeeded();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      cacheBound = false;
      // The pending cache request belongs to the connection and is dropped along with it.
      cacheRequest = null;
      isSaveNeeded();
    }
  };
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  // Makes the current time blink while playback is paused
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      boolean visible;
      if (currentTimeView != null) {
        TextView textView = currentTimeView;
        if (blinkVisible) {
          visible = true;
        } else {
          visible = false;
        }
        textView.setVisibility(visible ? 0 : 4);
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Obtained in onCreate. All three receivers are registered with it in onStart and unregistered
   * in onStop, so broadcasts are only handled while the screen is started.
   */
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Cancelled and cleared in onStop so that no reconciliation runs on its own while the screen is
   * stopped.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Inflated each time dialog 2 is created. onPrepareDialog fills its sections, and
   * onSaveInstanceState reads its scroll offset.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the info dialog. It is restored after the description text is set and reset
   * to 0 whenever new info is shown.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings hold the info dialog's text. They survive recreation through the
   * TrackInfo bundle keys, and an empty value hides that section of the dialog.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched; non-null means a fetch is in progress. It is saved as
   * GettingTrackInfo, and onPrepareDialog for dialog 3 reads it to decide which fetch to start.
   */
  AudioItem trackInfoItem;
  /**
   * The running fetch. The progress dialog's cancel handler and onDestroy cancel it. showTrackInfo
   * clears it once a result arrives.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Written by the fetch listener and read by isNewHtml on the main thread. volatile makes the
   * written address visible across threads.
   */
  volatile String lastBadHtml;
  /**
   * Set in onCreate from the resource arrays. It decides whether onStop saves the playlist file
   * and whether onRestart reloads or expands it.
   */
  private boolean playlistExpandable;
  /**
   * Cleared in onCreate. When set, refreshList and the bind callback start track 0 and then clear
   * it.
   */
  private boolean playFirstPending;
  /**
   * Set true when the activity hands over a non-configuration instance and false again in onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Non-null only while the options menu keeps the refresh action. startRefreshIndicator expands
   * it and stopRefreshIndicator collapses it.
   */
  private MenuItem refreshItem;
  /**
   * Remembers a refresh request made before the menu existed. onCreateOptionsMenu replays it, and
   * it is saved across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps the refresh action. It is true for expandable playlists and is
   * saved across recreation.
   */
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheRequest cacheRequest;
  private SeekBar seekBar;
  private TextView currentTimeView, totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Hold the chosen action and row index while a permission step is pending; -1 means none. They
   * are read back after the settings screen or the permission prompt and reset to -1 when the flow
   * ends.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Refreshed from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast is reused, so a new message replaces the old one instead of queueing behind it.
   */
  private Toast toast = null;
  /**
   * Both colours are replaced by applyToolbarColors at the end of onCreate. primaryColor tints the
   * active controls and dimColor the inactive mode indicators.
   */
  private int primaryColor = -536870913;
  private int dimColor = -536870913;
  /**
   * serviceBound is set by the bind callback, serviceBindPending as soon as bindService is called.
   * onStart binds only when both are false. onStop unbinds when either is true, because a bind
   * request must be undone even if the connection never arrived.
   */
  private boolean serviceBound = false;
  private boolean serviceBindPending = false;
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = false;
  private boolean showShareAction = false;
  private boolean blinkVisible = false;
  /**
   * Created on the main thread, so runnables posted from fetch listeners run on the UI thread.
   */
  private final Handler handler = new Handler();
  private int rotation = -1;
  /**
   * Row to start once both the playlist and the service are ready; -1 means none. It comes from
   * the saved state on recreation and otherwise from the launching intent.
   */
  private int autoPlayTrack = -1;
  /**
   * Polls the service once a second while it plays, moving the seek bar and the current time. It
   * stops rescheduling once playback stops or once onStop has set seekBar to null, which ends the
   * loop. A position of -1 shows "0:00".
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
          return;
        }
        isUiBusy();
      }
    }
  };

  /**
   * Builds the share line for one item. Example: title "Song", artist "A", album "B", year "1999"
   * gives "Song (A, B, 1999)". Album and year only gives "Song (B, 1999)". Year only gives "Song
   * (1999)". With no artist, album or year the title stands alone. For a web URL item the uri is
   * appended after a space. An item with no title falls back to its uri, and a null item gives an
   * empty text. A non-empty text goes through the listening_to format.
   */
  private String getListeningText(AudioItem audioItem) {
    String text = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          String result = title + " (";
          if (hasArtist) {
            result = result + artist;
            result = hasAlbum ? result + ", " + album : result;
            if (hasYear) {
              result = result + ", " + year;
            }
          } else if (!hasAlbum) {
            if (hasYear) {
              result = result + year;
            }
          } else {
            result = result + album;
            if (hasYear) {
              result = result + ", " + year;
            }
          }
          title = result + ")";
        }
        if (audioItem.hasUrl()) {
          String prefix;
          if (title.length() > 0) {
            prefix = title + " ";
          } else {
            prefix = title;
          }
          title = prefix + audioItem.url;
        }
        text = title;
      } else {
        String uri = audioItem.url;
        if (uri != null && uri.length() > 0) {
          text = audioItem.url;
        }
      }
    }
    // An empty result lets callers substitute the app-name text; only a non-empty text is wrapped
    // in the listening_to format.
    return text.length() == 0 ? "" : getString(R.string.listening_to, text);
  }

  /**
   * Stores the pending action before anything else, so the permission result and the rationale
   * dialog can pick it up later. Request codes map to ringtone types as 1 to 1, 2 to 2 and 3 to 4;
   * code 3 comes from the alarm menu entry, and getSetAsLabel knows alarm as type 4.
   */
  private void setAsWithStoragePermission(final int requestCode, final int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    // 0 is PERMISSION_GRANTED; with the permission already held the action runs at once and the
    // pending values are cleared.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
      switch (requestCode) {
        case 1:
          setTrackAs(trackIndex, 1);
          break;
        case 2:
          setTrackAs(trackIndex, 2);
          break;
        case 3:
          setTrackAs(trackIndex, 4);
          break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
      showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialogInterface, int which) {
          switch (which) {
            // -1 is the positive button. The stored request code is passed on so
            // onRequestPermissionsResult can map it back to a type.
            case -1:
              ActivityCompat.requestPermissions(Audio369861.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
              return;
            default:
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
              return;
          }
        }
      }, new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialogInterface) {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
      });
    } else {
      // No rationale is needed, so the system prompt is shown directly with the same request code.
      ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
    }
  }

  /**
   * Asks the playlist manager service to load the JSON playlist file. maxAge is in milliseconds;
   * callers pass 86400000 (one day), or 0 while track info is being restored. The outcome arrives
   * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylistFile(long maxAge) {
    Intent intent = new Intent("com.mivorio.dev662530.app834156.Audio369861.PlaylistManager.action.LOAD", null, this, Audio369861_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", "Audio369861_playlist.json");
    intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Fills the info dialog's fields from the item and optional stream statistics. For example, a
   * stream named "Radio X" makes the title the item title, two line separators, then "Radio X".
   * The statistics become one line each: status, listeners, peak, maximum and bitrate. Artist,
   * album and year are cleared, so those sections stay hidden.
   */
  private void populateTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
    // Null info or the empty marker gives only the item title and no statistics section.
    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
      trackInfoTitle = audioItem.title;
      trackInfoShoutcast = "";
    } else {
      String lineSeparator = System.getProperty("line.separator");
      trackInfoTitle = audioItem.title;
      if (shoutcastInfo.getName().length() > 0) {
        trackInfoTitle += lineSeparator + lineSeparator + shoutcastInfo.getName();
      }
      // A non-zero online value reads as online; zero reads as offline.
      trackInfoShoutcast = shoutcastInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
      trackInfoShoutcast = trackInfoShoutcast + lineSeparator + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
      trackInfoShoutcast = trackInfoShoutcast + lineSeparator + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
      trackInfoShoutcast = trackInfoShoutcast + lineSeparator + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
      trackInfoShoutcast = trackInfoShoutcast + lineSeparator + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
    }
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = audioItem.description;
  }

  /**
   * Clearing the task and item first means the progress dialog's cancel handler and
   * onSaveInstanceState no longer see a fetch in progress. The dialog swap is posted to the
   * activity's handler so it runs on the main thread, whichever thread the task listener used.
   */
  // Ends the track info fetch: the task and its item are done with.
  void stopTrackInfoLoading() {
    trackInfoTask = null;
    trackInfoItem = null;
  }

  // New track info text starts at the top of the dialog.
  void refreshTrackInfo() {
    trackInfoScrollY = 0;
  }

  // Drops the track info dialog built for the previous track, so that it is built anew.
  void resetTrackInfoDialog() {
    removeDialog(2);
  }

  void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          // The progress dialog is removed before the info dialog appears, and the fields are
          // filled before showDialog, because onPrepareDialog reads them. showingTrackInfo must be
          // true by then, or the dialog stays unfilled.
          removeDialog(3);
          populateTrackInfo(audioItem, shoutcastInfo);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          // Checks the item's address against the last failed address.
          isNewHtml(audioItem.url);
        }
      });
    }
  }

  /**
   * Only the SHUFFLE case keeps the current drawable and gives it the active tint. Every other
   * mode resets the shuffle drawable and dims it.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
          return;
        case SHUFFLE:
          imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          return;
        default:
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
          return;
      }
    }
  }

  /**
   * Updates the local playlist, then the service's playlist, then the icon and the stored
   * preference. The service's list is shuffled only when its order differs from the freshly
   * shuffled local list. When both hold the same order, as when they are one shared instance, it
   * is not shuffled a second time.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIcon(shuffleMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        // commit writes synchronously, so getShuffleMode reads the new value immediately, for
        // example in onPrepareOptionsMenu.
        edit.putString("PLAYLIST_MODE", shuffleMode.name());
        edit.commit();
      }
    }
    // The options menu passes null, so choosing a mode there shows no toast.
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * ONE_TRACK switches to the repeat-one drawable. OFF and unknown modes use the plain drawable
   * dimmed, and ALL_TRACKS uses the plain drawable in the active colour.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      switch (repeatMode) {
        case OFF:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
          return;
        case ONE_TRACK:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          return;
        case ALL_TRACKS:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          return;
        default:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
          return;
      }
    }
  }

  /**
   * The service gets the mode first so that the next track change already follows it. Then the
   * local playlist, the icon and the REPEAT_MODE preference follow, the last committed
   * synchronously.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("REPEAT_MODE", repeatMode.name());
        edit.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument (-1 for OK).
   * Dismissing with back or outside goes to the cancel listener instead, which also clears the
   * pending action.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
  }

  /**
   * The pause button shows only when the service is playing this screen's playlist; otherwise play
   * shows. Visibility 8 is GONE and 0 is VISIBLE, so exactly one of the two is visible. Both
   * buttons are looked up lazily.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean showPause = false;
    if (playing && isPlayingCurrentPlaylist()) {
      showPause = true;
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setVisibility(showPause ? 8 : 0);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(showPause ? 0 : 8);
    }
  }

  /**
   * True only when the cache service is bound, the name is non-empty, and the file at the cache
   * service's path for it exists.
   */
  private boolean isCachedFile(String str) {
    return (cacheService == null || str == null || str.length() <= 0 || !new File(cacheService.getCachedPath(str)).exists()) ? false : true;
  }

  // True when the address is not the one that last returned bad HTML
  private boolean isNewHtml(String str) {
    // A null address is never new, so onPrepareDialog shows empty stream info for such an item
    // without starting a fetch.
    return (str == null || str.equals(lastBadHtml)) ? false : true;
  }

  /**
   * Sends the user to the system page that grants this package write-settings access, using
   * request code 50. onActivityResult then checks the grant and continues with the storage
   * permission step using the stored values.
   */
  private void setAsWithSettingsPermission(final int requestCode, final int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialogInterface, int which) {
        switch (which) {
          case -1:
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.mivorio.dev662530.app834156"));
            startActivityForResult(intent, 50);
            return;
          default:
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            return;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialogInterface) {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  private static boolean isUiReady() {
    return true;
  }

  private static boolean isUiBusy() {
    return false;
  }

  private static boolean shouldUpdateNowPlaying() {
    return true;
  }

  private static boolean isSaveNeeded() {
    return false;
  }

  /**
   * Makes the service play a newly loaded playlist without losing its place. If the service's list
   * matches neither the old nor the new local list, it returns and the service keeps its own list.
   * If it matches the new one, the current index is carried over. The playback state is copied,
   * and the new list is handed to the service.
   */
  private void mergePlaylist(Playlist playlist) {
    if (audioService != null && playlist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkState();
        int index;
        if (!servicePlaylist.matches((Object) this.playlist)) {
          if (!servicePlaylist.matches(playlist)) {
            return;
          }
          index = servicePlaylist.getCurrentIndex();
          // The service's index is trusted only when its item is the one being played. Otherwise
          // the played item is searched in the new list, first as an item and then by address. For
          // example, a track moved from row 3 to row 5 is found at 5.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            index = -1;
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = playlist.indexOf(currentItem);
              if (index == -1) {
                index = playlist.indexOf(currentItem.url);
              }
            }
          }
          // An index that is not found stays -1 and fails the validity check, leaving the new
          // list's own index.
          if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
          }
        }
        playlist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Empty or null text shows nothing.
   */
  private void showToast(String str) {
    if (str != null && str.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(str);
        toast.show();
      }
    }
  }

  /**
   * Tints the player controls. A color of -1 means the primary colour comes from the toolbar theme
   * attribute; if that attribute is missing, the previous primaryColor is kept. dimColor starts
   * equal to primaryColor and is replaced by the theme's accent colour when the theme exists.
   */
  private void applyToolbarColors(int color) {
    int themeResId;
    if (color == -1) {
      themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeResId));
      }
    } else {
      primaryColor = color;
    }
    dimColor = primaryColor;
    themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      dimColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeResId), primaryColor);
    }
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    // The mode indicators are dimmed whatever the mode; refreshModeIcons later gives an active
    // mode the primary tint.
    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
  }

  /**
   * Checks run in order: external storage mounted, a playlist, a valid row, not a live stream, and
   * telephony for ringtones (type 1). Each failure shows its own long toast. On success
   * SetRingtoneService gets the item, the playlist folder and the type, and reports back through
   * broadcasts to SetRingtoneReceiver.
   */
  private void setTrackAs(int trackIndex, int type) {
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (audioItem != null) {
          if (audioItem.type.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSetAsLabel(type)}), Toast.LENGTH_LONG).show();
            return;
          } else if (hasTelephony() || type != 1) {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
            return;
          } else {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSetAsLabel(type)}), Toast.LENGTH_LONG).show();
  }

  private void setTotalTimeText(String str) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(str);
    }
  }

  /**
   * Sets the local index first, then reads the item from the adapter, so recyclerView must exist.
   * With no bound service nothing is sent, although the local index has already moved.
   */
  private void playTrack(int i) {
    if (playlist != null) {
      playlist.setCurrentIndex(i);
    }
    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem audioItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(i) : null;
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      // The playback intent goes to the service's own class and action, and the row index is
      // passed as TRACK_INDEX.
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", i);
      startService(intent);
      // Clearing titleView makes updateControls treat the title as unset and replace it with the
      // service's now-playing text.
      titleView = null;
      if (serviceBound) {
        updateControls();
        return;
      } else {
        this.serviceBindPending = true;
        bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
    }
  }

  private void setCurrentTimeText(String str) {
    if (this.currentTimeView == null) {
      this.currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(str);
    }
  }

  /**
   * Moves the seek bar to 0 and shows "0:00", looking the bar up if onStop had cleared it.
   */
  private void resetProgressDisplay() {
    if (seekBar == null) {
      this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Gives "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Only types 1, 2 and 4 have labels; any other value throws IllegalArgumentException. The alarm
   * menu's request code 3 is turned into type 4 before it gets here.
   */
  private String getSetAsLabel(int type) {
    int labelRes;
    switch (type) {
      case 1:
        labelRes = R.string.ringtone;
        break;
      case 2:
        labelRes = R.string.notification_sound;
        break;
      case 4:
        labelRes = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(labelRes);
  }

  /**
   * statusText is recorded even if the view is missing, so the saved state and the no_track
   * comparisons see the latest title.
   */
  private void setTitleText(String str) {
    this.statusText = str;
    if (this.titleView == null) {
      this.titleView = (TextView) findViewById(R.id.track_title);
    }
    if (this.titleView != null) {
      this.titleView.setText(str);
    }
  }

  /**
   * Starts a fresh expansion from the resource arrays. A new skeleton playlist with the stored
   * modes and this class's name as id is set as the manager's current playlist before the EXPAND
   * intent is sent. The manager is asked to save the file afterwards. The result arrives as
   * PLAYLIST_EXPANDED, whose handler stops the refresh indicator started here.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev662530.app834156.Audio369861.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio369861_PlaylistManager.class);
    Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
    playlistExpander.path = "Audio369861/playlist_834156_662530_369861";
    playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
    playlistExpander.shuffleMode = getShuffleMode();
    playlistExpander.repeatMode = getRepeatMode();
    playlistExpander.playlistId = getClass().getName();
    Audio369861_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
    intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILES_RES_ID", R.array.Audio369861_track_files);
    intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio369861_track_titles);
    intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio369861_track_descriptions);
    intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio369861_track_types);
    intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", "Audio369861_playlist.json");
    intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshIndicator();
  }

  /**
   * Creates the adapter on first use and later only swaps its playlist, then scrolls to the row
   * saved by savePrefs. Pending autoplay starts only when the service is stopped, or paused on
   * another playlist, so a track of this playlist paused by the user is not restarted.
   * autoPlayTrack is cleared even when nothing was started.
   */
  private void refreshList() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio369861));
      } else {
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
          playlistAdapter.setPlaylist(playlist);
        }
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null) {
        int i = preferences.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(i);
        }
      }
      if (playlist != null && audioService != null) {
        boolean isCurrentPlaylist;
        if (autoPlayTrack >= 0) {
          isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
        } else if (playFirstPending) {
          isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
            playTrack(0);
          }
        } else {
          // No autoplay is pending, so playFirstPending is left as it is.
          return;
        }
        playFirstPending = false;
      }
    }
  }

  /**
   * Mode 0 is MODE_PRIVATE. This named file holds the shuffle and repeat modes, while
   * getPreferences(0) is the activity's own file holding the list position and player state.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev662530.app834156.AudioActivity", 0);
  }

  /**
   * When preferences exist, the stored name or OFF is always returned, so the playlist and service
   * fallbacks are reached only when preferences are null. A stored name that is not a RepeatMode
   * constant makes valueOf throw IllegalArgumentException.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode != null) {
      return repeatMode;
    }
    if (this.playlist != null) {
      return playlist.repeatMode;
    }
    if (this.audioService != null) {
      return this.audioService.getRepeatMode();
    }
    return Playlist.RepeatMode.OFF;
  }

  /**
   * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL; the fallbacks apply
   * only when preferences are null.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode != null) {
      return shuffleMode;
    }
    if (this.playlist != null) {
      return playlist.shuffleMode;
    }
    if (this.audioService != null) {
      return this.audioService.getShuffleMode();
    }
    return Playlist.ShuffleMode.SEQUENTIAL;
  }

  /**
   * Saves the first fully visible row, with -1 (none fully visible) stored as 0. The playback
   * state and current index are saved too when a playlist exists. Nothing is written before the
   * layout manager exists.
   */
  private void savePrefs() {
    if (layoutManager != null) {
      int findFirstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (findFirstCompletelyVisibleItemPosition == -1) {
        findFirstCompletelyVisibleItemPosition = 0;
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
          if (this.playlist != null) {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * The gate for most controls: true only with a service, a local playlist, and the service's
   * playlist matching it.
   */
  private boolean isPlayingCurrentPlaylist() {
    return (this.audioService == null || this.playlist == null || !this.playlist.matches(audioService.getPlaylist())) ? false : true;
  }

  /**
   * Before API 23 the write-settings grant is not checked at runtime, so the answer is true.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * A missing TelephonyManager is treated as having telephony. Only phone type 0, PHONE_TYPE_NONE,
   * reports none, which hides the ringtone entry and blocks setting type 1.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    return telephonyManager == null || telephonyManager.getPhoneType() != 0;
  }

  /**
   * Expands the refresh action view if the menu item exists; otherwise the request is remembered
   * for onCreateOptionsMenu.
   */
  private void startRefreshIndicator() {
    boolean pending = true;
    if (this.refreshItem != null) {
      MenuItemCompat.expandActionView(this.refreshItem);
      pending = false;
    }
    this.startProgressWhenReady = pending;
  }

  private void stopRefreshIndicator() {
    if (this.refreshItem != null) {
      MenuItemCompat.collapseActionView(this.refreshItem);
    }
    this.startProgressWhenReady = false;
  }

  /**
   * Rebuilds the controls from the service. The seek bar is looked up again on every call, because
   * onStop clears it. When the service is not playing this playlist, everything resets to "0:00",
   * the no_track title and no blink. A new seek listener is installed on each call.
   */
  private void updateControls() {
    this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (this.seekBar != null) {
      if (this.audioService == null || !isPlayingCurrentPlaylist()) {
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTitleText(getString(R.string.no_track));
        stopBlinkTimer();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      this.seekBar.setEnabled(true);
      String str;
      int duration;
      if (this.audioService.hasTrack()) {
        this.seekBar.setMax(this.audioService.getDuration());
        // The title is replaced only when none is shown yet, so a message set by a broadcast, such
        // as an error, is not overwritten.
        if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
          setTitleText(this.audioService.getNowPlayingText());
        }
        int position = this.audioService.getPosition();
        // -1 means the service has no position yet; the bar and the text show 0.
        if (position != -1) {
          this.seekBar.setProgress(position);
          str = TimeFormatter.format(position);
        } else {
          this.seekBar.setProgress(0);
          str = "0:00";
        }
        setCurrentTimeText(str);
        duration = this.audioService.getDuration();
        if (duration != -1) {
          str = TimeFormatter.format(duration);
        } else {
          str = "0:00";
        }
        setTotalTimeText(str);
        // Starts the once-a-second progress loop only while playing.
        if (this.audioService.isPlaying()) {
          this.seekBar.postDelayed(this.progressRunnable, 1000);
        }
      } else {
        this.seekBar.setProgress(0);
      }
      this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          // Only user drags seek, and only when the service plays this playlist; the time text
          // follows the drag either way.
          if (fromUser && audioService != null) {
            if (isPlayingCurrentPlaylist()) {
              audioService.seekTo(progress);
            }
            setCurrentTimeText(TimeFormatter.format(progress));
          }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {
        }
      });
      updatePlayPauseButtons(this.audioService.isPlaying());
    }
  }

  /**
   * The manager reads the playlist from its static current-playlist slot, so it is set before the
   * SAVE intent is sent.
   */
  private void savePlaylistFile() {
    Intent intent = new Intent("com.mivorio.dev662530.app834156.Audio369861.PlaylistManager.action.SAVE", null, this, Audio369861_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", "Audio369861_playlist.json");
    Audio369861_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void startBlinkTimer() {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  /**
   * Does nothing until the time view has been looked up. Afterwards the view is forced back to
   * VISIBLE, since stopping mid-blink could leave it hidden.
   */
  private void stopBlinkTimer() {
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void refreshModeIcons() {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }

  @Override
  public final void onTrackClick(int i) {
    // A negative row means no row was resolved and is ignored.
    if (i < 0) {
      return;
    }
    playTrack(i);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * The menu item id is the row index, and the group id names the action that
   * onContextItemSelected switches on: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. Each
   * action appears only when its allowed flag is set, and ringtone also needs telephony.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu contextMenu, int i) {
    if (playlist != null && playlist.isValidIndex(i)) {
      AudioItem audioItem = playlist.getItem(i);
      if (audioItem != null) {
        contextMenu.setHeaderTitle(audioItem.title);
        contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
      } else {
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (this.ringtoneAllowed && hasTelephony()) {
        contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationAllowed) {
        contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmAllowed) {
        contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareAllowed) {
        contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio369861_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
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
   * Asks the shared helper whether the parent screen can be reached with the "material" key.
   */
  @Override
  protected boolean isParentReachable() {
    return navigationHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Code 50 returns from the write-settings page opened by setAsWithSettingsPermission. If the
   * grant is now held and an action is pending, the flow continues with the storage permission
   * step. Otherwise the pending action is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          setAsWithStoragePermission(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play hands the local playlist to the service and plays its current row, or row 0 without a
   * playlist. Prev and next go to the service only when it plays this playlist; otherwise they
   * move the local cursor and redraw the list without starting playback. Shuffle toggles, and
   * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent2);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent3 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent3);
        }
      } else if (id == R.id.prev) {
        if (isPlayingCurrentPlaylist()) {
          Intent intent4 = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
          startService(intent4);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          Intent intent5 = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent5);
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
          if (adapter2 != null) {
            adapter2.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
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
      }
    }
  }

  /**
   * Item id -1 means the item does not come from a row, since rows use their index as the id.
   * Cases that break without acting still reach the final return true, so only the default case
   * and id -1 go to super.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    int itemId = menuItem.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(menuItem);
    }
    int groupId = menuItem.getGroupId();
    Intent intent;
    AudioItem audioItem;
    Intent cacheIntent;
    switch (groupId) {
      // Write-settings access is checked first, then storage; either step may leave the action
      // pending until the user answers.
      case 1:
        if (!this.ringtoneAllowed) {
          break;
        } else if (canWriteSettings()) {
          setAsWithStoragePermission(1, itemId);
          return true;
        } else {
          setAsWithSettingsPermission(1, itemId);
          return true;
        }
      case 2:
        if (!this.notificationAllowed) {
          break;
        } else if (canWriteSettings()) {
          setAsWithStoragePermission(2, itemId);
          return true;
        } else {
          setAsWithSettingsPermission(2, itemId);
          return true;
        }
      case 3:
        if (!this.alarmAllowed) {
          break;
        } else if (canWriteSettings()) {
          setAsWithStoragePermission(3, itemId);
          return true;
        } else {
          setAsWithSettingsPermission(3, itemId);
          return true;
        }
      case 4:
        if (this.shareAllowed) {
          if (this.playlist != null) {
            audioItem = this.playlist.getItem(itemId);
            if (audioItem != null) {
              String listeningText = getListeningText(audioItem);
              if (listeningText.length() == 0) {
                // An item with no title or address falls back to the app-name text, so the share
                // never sends an empty text.
                listeningText = getString(R.string.listening_to, AppNames.getName(this, this.appNameIndex));
              }
              Intent shareIntent = new Intent("android.intent.action.SEND");
              shareIntent.setType("text/plain");
              shareIntent.putExtra("android.intent.extra.TEXT", listeningText);
              intent = shareIntent;
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              intent = null;
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            intent = null;
          }
          if (intent != null) {
            startActivity(intent);
            return true;
          }
        }
        break;
      case 6:
        if (this.playlist != null) {
          audioItem = this.playlist.getItem(itemId);
          if (audioItem != null) {
            // Stores the item and shows the progress dialog; onPrepareDialog for dialog 3 starts
            // the matching fetch.
            audioItem.type.isLive();
            trackInfoItem = audioItem;
            showDialog(3);
          }
        }
        return true;
      // Download then play. The PLAY intent is wrapped in a PendingIntent, as is a load intent
      // that lets the service reload the playlist file. IdGenerator.next supplies distinct request
      // codes so these PendingIntents are not merged with earlier ones. The cache service fires
      // the play intent once the download ends, or AudioCacheService is started with it when not
      // bound.
      case 11:
        if (this.playlist != null) {
          audioItem = this.playlist.getItem(itemId);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
            int requestCode = IdGenerator.next();
            Playlist currentPlaylist = this.playlist;
            String title = audioItem.title;
            Intent playIntent = new Intent("com.mivorio.dev662530.app834156.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_MANAGER_PREFIX", Audio369861_PlaylistManager.getActionPrefix());
            if (!(title == null || title.isEmpty())) {
              playIntent.putExtra("com.mivorio.dev662530.app834156.extra.TITLE", title);
            }
            Intent loadIntent = Audio369861_PlaylistManager.createLoadIntent(this, "Audio369861_playlist.json");
            playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (playPendingIntent != null) {
              if (cacheService != null) {
                cacheService.enqueueDownload(audioItem.url, false, true, playPendingIntent);
              } else {
                cacheIntent = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", audioItem.url);
                cacheIntent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY", true);
                cacheIntent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY_INTENT", playPendingIntent);
                startService(cacheIntent);
              }
              getEventName();
              getActivityTitleForAnalytics();
              return true;
            }
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
        }
        break;
      // Download only, without autoplay; live streams and items that are not downloadable are
      // skipped.
      case 12:
        if (this.playlist != null) {
          audioItem = this.playlist.getItem(itemId);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
            if (cacheService != null) {
              cacheService.downloadFile(audioItem.url);
              return true;
            }
            cacheIntent = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            cacheIntent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", audioItem.url);
            cacheIntent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY", false);
            startService(cacheIntent);
            return true;
          }
        }
        break;
      // Cancelling needs the bound cache service; there is no intent fallback here.
      case 13:
        if (!(this.playlist == null || cacheService == null)) {
          audioItem = this.playlist.getItem(itemId);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.url);
            return true;
          }
        }
        break;
      case 14:
      case 15:
        playTrack(itemId);
        getEventName();
        getActivityTitleForAnalytics();
        return true;
      // Pause applies only when the row is the service's current track in this playlist.
      case 16:
        if (!(this.audioService == null || this.playlist == null || !this.playlist.matches(audioService.getPlaylist()) || !this.playlist.isCurrentIndex(itemId))) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          cacheIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(cacheIntent);
          return true;
        }
        break;
      case 17:
        if (!(this.audioService == null || this.playlist == null || !this.playlist.matches(audioService.getPlaylist()) || !this.playlist.isCurrentIndex(itemId))) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          cacheIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(cacheIntent);
          return true;
        }
        break;
      // Rewinds a track. The current track is seeked to 0 in the service as well as reset in the
      // cache; any other row only has its stored cache position reset. The list is redrawn when
      // something changed.
      case 18:
        if (this.audioService != null && this.playlist != null) {
          boolean changed = false;
          if (this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setPlaybackPosition(this.playlist.getUrl(itemId), 0);
            }
            changed = true;
          } else if (cacheService != null) {
            cacheService.setPlaybackPosition(this.playlist.getUrl(itemId), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        break;
      case 19:
        if (this.playlist != null) {
          audioItem = this.playlist.getItem(itemId);
          if (audioItem != null) {
            if (cacheService != null) {
              cacheService.deleteCachedFile(audioItem.url);
              return true;
            }
            cacheIntent = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            cacheIntent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", audioItem.url);
            startService(cacheIntent);
            return true;
          }
        }
        break;
      default:
        return super.onContextItemSelected(menuItem);
    }
    return true;
  }

  /**
   * Sets up the views first, then restores saved state, then obtains the playlist. If the manager
   * is already loading or expanding, no new request is sent. An expandable playlist is loaded from
   * file. Otherwise the playlist is built directly from the resource arrays and shown.
   */
  @Override
  public void onCreate(Bundle bundle) {
    boolean gettingTrackInfo = false;
    super.onCreate(bundle);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio369861_activity_title);
    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      // -1 is View.NO_ID, so the inflated layout keeps its own root id; onToolbarSwatchReady finds
      // the bar under music_controls.
      viewStub.setInflatedId(-1);
      if (viewStub.inflate() == null) {
        viewStub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (this.playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton = (ImageButton) findViewById(R.id.next);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.appNameIndex == -1) {
      this.appNameIndex = AppNames.getDefaultIndex(this);
    }
    if (bundle != null) {
      this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      gettingTrackInfo = this.showingTrackInfo;
      // These bundle keys must match those written in onSaveInstanceState.
      this.lastBadHtml = bundle.getString("LastBad7Html");
      this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
      if (this.trackInfoItem != null) {
        gettingTrackInfo = true;
      }
      this.trackInfoTitle = bundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = bundle.getString("TrackInfoArtist");
      this.trackInfoYear = bundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = bundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      this.statusText = bundle.getString("StatusText");
      if (this.statusText != null) {
        setTitleText(this.statusText);
      }
      this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null) {
      // On recreation the saved value wins, so an autoplay already used (saved as -1) is not
      // replayed from the launching intent.
      this.autoPlayTrack = bundle != null ? bundle.getInt("AutoPlayTrack", -1)
              : intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.playFirstPending = false;
    if (Audio369861_PlaylistManager.isLoadingOrExpanding(this)) {
      if (bundle == null) {
        // Fresh start while the manager is busy: the flags are computed here, because no bundle
        // holds them.
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio369861_track_types, R.array.Audio369861_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }
      if (Audio369861_PlaylistManager.isExpanding(this)) {
        startRefreshIndicator();
      }
    } else {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio369861_track_types, R.array.Audio369861_track_files);
      if (this.playlistExpandable) {
        this.needRefreshAction = true;
        long maxAge;
        // While track info is shown or being fetched, the file is requested with a maximum age of
        // 0; otherwise one day.
        if (this.showingTrackInfo || gettingTrackInfo) {
          maxAge = 0;
        } else {
          maxAge = 86400000;
        }
        loadPlaylistFile(maxAge);
      } else {
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio369861/playlist_834156_662530_369861";
        Playlist.PlaylistExpander loadedExpander = playlistExpander.withResources(this, R.array.Audio369861_track_files, R.array.Audio369861_track_titles, R.array.Audio369861_track_descriptions, R.array.Audio369861_track_types);
        loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        loadedExpander.shuffleMode = getShuffleMode();
        loadedExpander.repeatMode = getRepeatMode();
        loadedExpander.playlistId = getClass().getName();
        this.playlist = loadedExpander.build();
        refreshList();
      }
    }
    // 3 is AudioManager.STREAM_MUSIC, so the volume keys change music volume on this screen.
    setVolumeControlStream(3);
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (defaultDisplay != null) {
      this.rotation = defaultDisplay.getRotation();
    }
    applyToolbarColors(-1);
  }

  /**
   * Dialog 2 shows track info, and both OK and cancel clear showingTrackInfo so it is not shown
   * again after recreation. Dialog 3 is the indeterminate progress shown during a fetch;
   * cancelling it stops the fetch with interruption allowed.
   */
  @Override
  protected Dialog onCreateDialog(int i) {
    switch (i) {
      case 2:
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            showingTrackInfo = false;
          }
        }).create();
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              // removeDialog discards the cached dialog, so the next showDialog(3) creates it anew
              // and prepares a new fetch.
              removeDialog(3);
            }
          }
        });
        return progressDialog;
      default:
        return super.onCreateDialog(i);
    }
  }

  /**
   * Share is shown as an action with an icon when showShareAction is set (2 is
   * SHOW_AS_ACTION_ALWAYS) and removed otherwise. Refresh is kept only when needRefreshAction is
   * set, and a pending indicator request is replayed once the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.showShareAction) {
      MenuItem findItem = menu.findItem(R.id.share);
      if (findItem != null) {
        findItem.setShowAsAction(2);
        if (findItem != null) {
          findItem.setShowAsAction(2);
          findItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (this.needRefreshAction) {
      this.refreshItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenReady) {
        startRefreshIndicator();
      }
    } else {
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    // Cancels any running fetch so its listener does not post dialog work after the activity is
    // gone.
    if (this.trackInfoTask != null) {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.trackInfoItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  /**
   * Items marked unhandled go on to super. The shuffle entries change the mode and are still
   * passed on.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    boolean handled = true;
    switch (menuItem.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      case R.id.refresh:
        savePrefs();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case R.id.repeat_mode_all:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_off:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          handled = false;
        }
        break;
      // With a track loaded in the service, the share text is its now-playing text (unless that is
      // no_track) plus the current item's address. Otherwise it comes from the playlist's current
      // row. An empty result becomes the app-name text.
      case R.id.share:
        String shareText = "";
        if (this.audioService == null || !this.audioService.hasTrack()) {
          if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            shareText = getListeningText(this.playlist.getCurrentItem());
          }
        } else {
          String nowPlaying = this.audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem currentItem = this.audioService.getCurrentItem();
          if (currentItem != null && currentItem.hasUrl()) {
            if (shareText.length() > 0) {
              shareText = shareText + " ";
            }
            shareText = shareText + currentItem.url;
          }
        }
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, AppNames.getName(this, this.appNameIndex));
        }
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareText);
        startActivity(intent);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if (this.audioService != null) {
          Intent intent2 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          startService(intent2);
        }
        break;
      default:
        handled = false;
        break;
    }
    if (!handled) {
      return super.onOptionsItemSelected(menuItem);
    }
    return true;
  }

  /**
   * Saves the list position and player state each time the screen leaves the foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePrefs();
    this.retainingInstance = false;
  }

  /**
   * Dialog 2 fills each section from the trackInfo fields and hides heading, divider and text
   * together when a field is empty. Dialog 3 starts the fetch for trackInfoItem, and with no item
   * it removes itself.
   */
  @Override
  protected void onPrepareDialog(int i, Dialog dialog) {
    super.onPrepareDialog(i, dialog);
    View heading;
    TextView textView;
    View line;
    if (i == 2) {
      if (this.showingTrackInfo && this.trackInfoView != null) {
        textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          String str = (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle;
          textView.setText(str);
        }
        heading = this.trackInfoView.findViewById(R.id.artist_heading);
        line = this.trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(this.trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }
        heading = this.trackInfoView.findViewById(R.id.album_heading);
        line = this.trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(this.trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }
        heading = this.trackInfoView.findViewById(R.id.year_heading);
        line = this.trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(this.trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }
        heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        line = this.trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(this.trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }
        heading = this.trackInfoView.findViewById(R.id.description_heading);
        line = this.trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
          // An empty description returns early; the scroll position is only restored in the
          // description branch below.
          return;
        }
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(this.trackInfoDescription);
          textView.setVisibility(View.VISIBLE);
          final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            // The scroll is posted so it runs after the new text is laid out; scrolling before
            // layout would have no height to scroll into.
            scrollView.post(new Runnable() {
              @Override
              public final void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      }
    } else if (i == 3) {
      final AudioItem audioItem = this.trackInfoItem;
      if (audioItem != null) {
        // For a live stream a metadata fetch starts unless its address is the last one that
        // failed. A failed address shows empty stream info at once, without a network call.
        if (audioItem.type.isLive()) {
          if (isNewHtml(audioItem.url)) {
            trackInfoItem = audioItem;
            MetadataFetchTask.DownloadListener2 metadataListener = new MetadataFetchTask.DownloadListener2() {
              @Override
              public final void onTrackLoaded(ShoutcastInfo shoutcastInfo) {
                showTrackInfo(audioItem, shoutcastInfo);
              }

              @Override
              public final void onError(String str, int code) {
                // The failed uri is stored and later compared against item uris by isNewHtml; the
                // info then arrives as ShoutcastInfo.empty(). A cancelled fetch shows nothing.
                if (code != MetadataFetchTask.ERROR_CANCELLED) {
                  lastBadHtml = str;
                }
              }
            };
            MetadataFetchTask metadataFetchTask = new MetadataFetchTask(metadataListener);
            trackInfoTask = metadataFetchTask;
            metadataFetchTask.execute(new String[]{audioItem.url});
            return;
          }
          showTrackInfo(audioItem, ShoutcastInfo.empty());
          return;
        }
        trackInfoItem = audioItem;
        // Title and description come from the item itself, so the result is shown with null stream
        // info.
        TrackInfoListener infoListener = new TrackInfoListener() {
          @Override
          public final void onTrackInfo(TrackInfo info) {
            showTrackInfo(audioItem, null);
          }
        };
        if (audioItem.isAsset()) {
          AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
          this.trackInfoTask = assetInfoTask;
          try {
            String itemPath = audioItem.url;
            String folder = playlist != null ? playlist.folder : null;
            // The asset path is the playlist folder and the item name, for example "music/a.mp3"
            // for folder "music" and item "a.mp3". A null or empty folder leaves "a.mp3".
            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + itemPath : itemPath;
            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
            return;
          } catch (IOException e) {
            e.printStackTrace();
            this.trackInfoTask = null;
            this.trackInfoItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public final void run() {
                  removeDialog(3);
                  showTrackInfo(audioItem, null);
                }
              });
            }
            return;
          }
        }
        RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(infoListener);
        this.trackInfoTask = remoteMetadataTask;
        remoteMetadataTask.execute(new String[]{audioItem.url});
        return;
      }
      // No item to fetch, as after a cancelled fetch, so the progress dialog is removed on the
      // next loop pass.
      if (this.handler != null) {
        this.handler.post(new Runnable() {
          @Override
          public final void run() {
            Audio369861.this.removeDialog(3);
          }
        });
      }
    }
  }

  /**
   * Checks the radio entry that matches the stored mode, so the submenus reflect preferences
   * rather than the playlist object.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem findItem = menu.findItem(R.id.shuffle_mode);
    if (findItem != null) {
      SubMenu subMenu = findItem.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        findItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (findItem != null) {
          findItem.setChecked(true);
        }
      }
    }
    findItem = menu.findItem(R.id.repeat_mode);
    if (findItem != null) {
      SubMenu subMenu2 = findItem.getSubMenu();
      if (subMenu2 != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int itemId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        findItem = subMenu2.findItem(itemId);
        if (findItem != null) {
          findItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Codes 1, 2 and 3 come from setAsWithStoragePermission, with 3 becoming alarm type 4. Only a
   * grant (0) runs the action, and the pending values are cleared for every code, including those
   * passed to super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          setTrackAs(pendingTrackIndex, 1);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          setTrackAs(pendingTrackIndex, 2);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          setTrackAs(pendingTrackIndex, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * For expandable playlists, the manager's status decides the reload: EXPANDED expands again,
   * SAVED reloads the file with a one-day limit, and any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (this.playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio369861_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylistFile(86400000);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle) {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The scroll offset is read from the live view only while the info dialog shows; otherwise the
   * last stored value is kept. The keys here are the ones onCreate reads.
   */
  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    if (this.trackInfoItem != null) {
      bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
    }
    bundle.putString("LastBad7Html", lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if (this.showingTrackInfo && this.trackInfoView != null) {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", this.trackInfoTitle);
    bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    bundle.putString("TrackInfoArtist", this.trackInfoArtist);
    bundle.putString("TrackInfoYear", this.trackInfoYear);
    bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", this.trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    bundle.putInt("AutoPlayTrack", this.autoPlayTrack);
    bundle.putString("StatusText", this.statusText);
  }

  /**
   * Binds with the START action only if no bind is active or pending. Each receiver is registered
   * once, guarded by its null field, which onStop resets. updateControls runs before the service
   * connects, so the controls start in their no-track state.
   */
  @Override
  protected void onStart() {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    if (!this.serviceBound && !this.serviceBindPending) {
      this.serviceBindPending = true;
      Intent intent = new Intent("com.mivorio.dev662530.app834156.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
      bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (this.audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev662530.app834156.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev662530.app834156.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev662530.app834156.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev662530.app834156.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev662530.app834156.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
      }
    }
    if (this.ringtoneReceiver == null) {
      IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_SET");
      intentFilter2.addAction("com.mivorio.dev662530.app834156.SetRingtoneService.ERROR");
      intentFilter2.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
      }
    }
    if (this.playlistManagerReceiver == null) {
      IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev662530.app834156.Audio369861.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter3.addAction("com.mivorio.dev662530.app834156.Audio369861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter3.addAction("com.mivorio.dev662530.app834156.Audio369861.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter3.addAction("com.mivorio.dev662530.app834156.Audio369861.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter3.addAction("com.mivorio.dev662530.app834156.Audio369861.PlaylistManager.broadcast.ERROR");
      intentFilter3.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
      }
    }
    updateControls();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding. Then it
   * releases the service binding and receivers. Clearing seekBar also ends the progress loop,
   * which stops when it finds no seek bar. Clearing titleView makes onStart and updateControls
   * look the views up again.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (this.playlistExpandable && !Audio369861_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylistFile();
    }
    if (this.cacheSyncTask != null) {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    if (this.serviceBound || this.serviceBindPending) {
      unbindService(this.audioServiceConnection);
      this.serviceBound = false;
      this.serviceBindPending = false;
    }
    stopBlinkTimer();
    if (this.audioServiceReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    this.titleView = null;
    this.seekBar = null;
    stopRefreshIndicator();
  }

  /**
   * A first colour of -1 leaves the controls background unchanged. The second is passed to
   * applyToolbarColors, where -1 means taking the theme colour.
   */
  @Override
  protected void onToolbarSwatchReady(int i, int i2) {
    if (i != -1) {
      this.toolbarColor = i;
      LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (linearLayout != null) {
        linearLayout.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarColors(i2);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * The layout is set through this hook before onCreate looks up any views.
   */
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts, registered in onStart.
   */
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
   * Applies service broadcasts to the controls, and ignores all of them unless the service is
   * playing this screen's playlist. The state extra must name a PlaybackState constant, since
   * valueOf throws for anything else.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.mivorio.dev662530.app834156.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.STATE");
        intent.getIntExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(stateName)) {
          // Preparing shows the pause button and a zeroed position with the new title before any
          // time is known.
          case Preparing:
            if (audioService != null) {
              setTitleText(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinkTimer();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          // A stopped service blanks a real title but leaves the no_track text in place.
          case Stopped:
            resetProgressDisplay();
            updatePlayPauseButtons(false);
            stopBlinkTimer();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTitleText("");
            }
            break;
          // Playing runs a full updateControls, which sets the duration and restarts the progress
          // loop.
          case Playing:
            isUiReady();
            updateControls();
            updatePlayPauseButtons(true);
            stopBlinkTimer();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startBlinkTimer();
            break;
          default:
            break;
        }
        // Every state change redraws the list so the rows show the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.mivorio.dev662530.app834156.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.mivorio.dev662530.app834156.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
          return;
        }
        isUiBusy();
        return;
      }
      // An empty text becomes no_track. A real text is blanked while the service is stopped and a
      // title is shown, matching the Stopped case above.
      if ("com.mivorio.dev662530.app834156.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        shouldUpdateNowPlaying();
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.NOW_PLAYING_TEXT");
        if (!(nowPlayingText == null || nowPlayingText.length() == 0)) {
          if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlayingText = "";
          }
        } else {
          nowPlayingText = getString(R.string.no_track);
        }
        setTitleText(nowPlayingText);
        return;
      }
      if (!"com.mivorio.dev662530.app834156.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev662530.app834156.broadcast.ERROR".equals(action)) {
        // An error message replaces the title; a missing message leaves it unchanged.
        String errorMessage = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTitleText(errorMessage);
        }
      }
    }
  }

  /**
   * Applies playlist manager results. The service gets the new playlist only if it was using this
   * screen's old one, or none. That is decided before the playlist field is replaced, since the
   * check compares against the old list.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean updateService = true;
      if ("com.mivorio.dev662530.app834156.Audio369861.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // updateService stays true only with a bound service, so the later setPlaylist call never
        // sees a null service.
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist currentPlaylist = Audio369861_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
          playlist = currentPlaylist;
          // The loaded file's modes give way to the stored preferences, so the user's last choice
          // wins.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          mergePlaylist(playlist);
          refreshList();
          refreshModeIcons();
          // The merged playlist is written back to the file right after loading.
          savePlaylistFile();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          isUiReady();
          updateControls();
          isUiBusy();
          if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlinkTimer();
          }
          isSaveNeeded();
        }
      } else if ("com.mivorio.dev662530.app834156.Audio369861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No file could be loaded, so the playlist is expanded from the resource arrays; the
        // result comes back as PLAYLIST_EXPANDED.
        expandPlaylist();
      } else if ("com.mivorio.dev662530.app834156.Audio369861.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode2 = getRepeatMode();
        Playlist.ShuffleMode shuffleMode2 = getShuffleMode();
        Playlist currentPlaylist2 = Audio369861_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist2 != null) {
          playlist = currentPlaylist2;
          playlist.repeatMode = repeatMode2;
          playlist.shuffleMode = shuffleMode2;
          // Same steps as a load, but without saving, because expandPlaylist already asked the
          // manager to save after expanding.
          mergePlaylist(playlist);
          refreshList();
          refreshModeIcons();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          isSaveNeeded();
        }
        stopRefreshIndicator();
      } else if (!"com.mivorio.dev662530.app834156.Audio369861.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev662530.app834156.Audio369861.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.STATUS");
        if (status != null) {
          // Only an expansion error stops the refresh indicator; loading and saving errors change
          // nothing on screen.
          switch (PlaylistStatus.valueOf(status)) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshIndicator();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  // Brings the cache states of the playlist's items in line with the files and the player
  final class CacheSyncTask extends AsyncTask {
    /**
     * Must be set before execute; every step reads the playlist and services through it.
     */
    Audio369861 activity;

    @Override
    protected final Object doInBackground(Object[] objArr) {
      Playlist playlist = activity.playlist;
      boolean changed = false;
      // A cached item whose file flag is set but whose file is missing, or whose storage is not
      // allowed, loses the flag. A DOWNLOADED item without the flag gains it if the file exists,
      // and otherwise drops back to NONE.
      if (playlist != null && activity.cacheService != null) {
        boolean storageAvailable = NetworkState.isCacheAllowed();
        boolean connected = NetworkState.isDownloadAllowed();
        // With a bound player, queued items are also started when downloads are allowed. A PLAYING
        // or STREAMING state on any item other than the current one becomes STOPPED. The current
        // item then takes its state from the player.
        if (activity.audioService != null) {
          boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
          // For another playlist the empty item stands in, so no row matches as the current item.
          AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int size = activity.playlist.size();
          changed = false;
          // Cancellation is checked before each item, so onStop can end a long pass early.
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String uri = audioItem.url;
              boolean isCurrentItem = audioItem.isSameAs(currentItem);
              if (activity.cacheService.isCached(uri)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                if (cacheItem.fileFlag) {
                  if (!(storageAvailable && activity.isCachedFile(cacheItem.path))) {
                    activity.cacheService.setFileFlag(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (storageAvailable && activity.isCachedFile(cacheItem.path)) {
                    activity.cacheService.setFileFlag(uri, true);
                  } else {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                if (connected && cacheState == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                    activity.cacheService.downloadFile(audioItem.url);
                  }
                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              if (isCurrentPlaylist && isCurrentItem) {
                AudioCacheService service;
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    service = activity.cacheService;
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    service = activity.cacheService;
                    newState = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  // Neither playing nor paused, so the current item's state is left as the steps
                  // above set it.
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  service = activity.cacheService;
                  newState = CacheItem.CacheState.PAUSED;
                }
                service.setStatus(uri, newState);
                changed = true;
              }
            }
          }
        } else {
          // Without a player only the file flags and DOWNLOADED states are reconciled.
          int size = activity.playlist.size();
          changed = false;
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String uri = audioItem.url;
              if (activity.cacheService.isCached(uri)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                if (cacheItem.fileFlag) {
                  if (storageAvailable && activity.isCachedFile(cacheItem.path)) {
                    continue;
                  }
                  activity.cacheService.setFileFlag(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storageAvailable && activity.isCachedFile(cacheItem.path)) {
                    activity.cacheService.setFileFlag(uri, true);
                  } else {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.cacheService;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * The list is redrawn only when a state changed and the task was not cancelled.
     */
    @Override
    protected final void onPostExecute(Object obj) {
      Boolean bool = (Boolean) obj;
      if (!isCancelled() && bool.booleanValue() && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Receives cache service broadcasts; no UI state changes here.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      isSaveNeeded();
    }
  }
}
