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
 * Acts as its own click listener for the control bar and as the adapter's track-click and
 * context-menu listener, which is why refreshList passes this three times when it builds the
 * PlaylistAdapter.
 */
public class Audio369863
  extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean sFlag = true;
  /**
   * Static, so every instance shares it; isParentReachable asks it whether the parent screen can
   * be reached.
   */
  private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
  /**
   * Vertical scroll offset of the track info dialog's ScrollView. onSaveInstanceState reads it
   * from the live view and onPrepareDialog reapplies it with a post, so a recreated activity
   * reopens the dialog at the same place. New track info resets it to 0.
   */
  int trackInfoScrollY;
  /**
   * The six trackInfo strings are what onPrepareDialog shows in dialog 2, one section per
   * non-empty string. applyTrackInfo fills them and sets artist, album and year to empty, so those
   * three sections can only show text restored from saved state in onCreate.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched while progress dialog 3 is up. It is saved as a Parcelable,
   * so a recreated activity reopens the fetch. It is cleared when the fetch ends, fails or is
   * cancelled.
   */
  AudioItem pendingItem;
  /**
   * The running metadata task, kept so that cancelling the progress dialog or destroying the
   * activity can cancel it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * URL compared by isNewUrl: a live stream with exactly this URL skips the network fetch and gets
   * empty station info. Being volatile, a write from any thread is seen by the next read.
   */
  volatile String lastBadHtml;
  /**
   * True while dialog 2 is open; its OK button and its cancel listener clear it. It is saved
   * across recreation so onPrepareDialog refills the restored dialog and onCreate loads the
   * playlist with a zero maximum age.
   */
  boolean showingTrackInfo;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Passed to AppNames.getName to build the fallback share text when a track yields no text.
   */
  int appNameIndex = -1;
  /**
   * Toolbar background last reported by onToolbarSwatchReady, also painted on the control bar.
   */
  private int toolbarColor;
  /**
   * Tint for play, pause, prev, next, the time and title texts, and an enabled shuffle or repeat
   * indicator; inactiveColor tints indicators that are off. applyToolbarColors sets both.
   */
  private int activeColor;
  private int inactiveColor;
  /**
   * serviceConnecting marks a bindService call whose onServiceConnected has not arrived yet.
   * onStart binds only when both flags are false, which prevents a second binding, and onStop
   * unbinds when either is true.
   */
  private boolean serviceBound;
  private boolean serviceConnecting;
  /**
   * Taken from the binder in onServiceConnected. It is null before that and after onDestroy, so
   * each use checks it.
   */
  private AudioService audioService;
  /**
   * Set by cacheConnection when the cache service connects. Download, cancel and delete actions
   * call it directly and fall back to sending intents to AudioCacheService when it is null.
   */
  private AudioCacheService cacheService;
  private boolean cacheBound;
  /**
   * Last text given to setTrackTitle, kept even when the view is not found. Comparing it with the
   * no_track string decides whether updateControls and the broadcast receiver may overwrite the
   * title. It is saved across recreation.
   */
  private String statusText;
  private CacheRequest cacheRequest;
  /**
   * These four switches gate both the context menu entries and the matching actions in
   * onContextItemSelected; the constructor sets them false.
   */
  private boolean ringtoneAllowed;
  private boolean notificationAllowed;
  private boolean alarmAllowed;
  private boolean shareAllowed;
  /**
   * Decides in onCreateOptionsMenu whether the share item is pinned to the action bar or removed
   * from the menu.
   */
  private boolean shareInActionBar;
  /**
   * Flipped on every blink tick; the current time is visible on the ticks where it was true before
   * the flip.
   */
  private boolean blinkState;
  /**
   * True when the resource arrays describe an expandable playlist. The playlist is then owned by
   * the manager service: loaded in onCreate and onRestart, saved in onStop, and the refresh item
   * is offered.
   */
  private boolean playlistExpandable;
  /**
   * One-time request to start track 0 once both the playlist and the service exist; whichever
   * handler acts on it clears it.
   */
  private boolean playFirstTrack;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private View dialogView;
  /**
   * Cancelled and dropped in onStop, so the sync does not outlive the visible activity.
   */
  private Audio369863.CacheSyncTask cacheSyncTask;
  /**
   * Created on the thread that builds the activity; fetch listeners post dialog work through it.
   */
  private final Handler handler = new Handler();
  private Playlist playlist;
  /**
   * Display rotation read in onCreate; -1 until then.
   */
  private int rotation = -1;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause, so it is true only
   * across a configuration change.
   */
  private boolean configChanging;
  /**
   * Records that the refresh spinner was requested before the menu item existed;
   * onCreateOptionsMenu starts the spinner once the item is found.
   */
  private boolean startProgressWhenReady;
  /**
   * Keeps the refresh item in the options menu; it is set for expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * These views are looked up lazily. onStop drops titleView and seekBar, and playTrack drops
   * titleView, so the next use finds them again.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private MenuItem refreshItem;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Permission request code (1 ringtone, 2 notification, 3 alarm) and track index, remembered
   * while a permission dialog or the system settings screen is up; -1 means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Read again from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast is reused, so a new message replaces the one on screen instead of queuing behind it.
   */
  private Toast toast = null;
  /**
   * Track to start once, taken from the launching intent's AutoPlayTrack extra or from saved
   * state; -1 means none. Whichever of onServiceConnected or refreshList first sees both playlist
   * and service consumes it.
   */
  private int autoPlayTrack = -1;
  /**
   * Local broadcasts only reach receivers in this app process; all three receivers are registered
   * through it.
   */
  private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
  
  /**
   * Connection to AudioService. It reconciles the service's playlist with this one and runs any
   * pending autoplay.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder carries a reference to the service; the null checks below allow for get()
      // returning null.
      audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
      serviceBound = true;
      // Controls are updated before the playlist sync, so the seek bar and title reflect whatever
      // the service is doing at that moment.
      updateControls();
      if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
        startBlink();
      }
      if ((playlist != null) && (audioService != null))
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A non-empty service playlist is adopted only when it matches this activity's, so the
        // adapter shows the service's object with its current index and state. A non-matching one
        // is left alone here, and a null or empty one is replaced by ours.
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (playlist.matches(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        // A specific autoplay track wins over playFirstTrack, and both are cleared so the start
        // happens once. playTrack hands our playlist to the service even if the service was
        // playing another one.
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          playFirstTrack = false;
        }
        else if (playFirstTrack)
        {
          playTrack(0);
          playFirstTrack = false;
        }
      }
      // The indicators read the saved modes, so they match preferences whether or not the service
      // playlist was adopted.
      updateModeIndicators();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only serviceBound is cleared; audioService keeps its last reference.
      serviceBound = false;
    }
  };
  
  /**
   * Connection to AudioCacheService.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The current cache file is set before the activity's own cache file is merged into it.
      cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
      cacheBound = true;
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.loadAndMerge("Audio369863_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the bound flag and any pending cache request are cleared; cacheService keeps its
      // reference.
      cacheBound = false;
      cacheRequest = null;
    }
  };
  
  // Toggles the current time display while playback is paused
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      // Runs on each BlinkTimer tick and does nothing until the current time view has been found.
      if (currentTimeView != null)
      {
        if (blinkState) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkState = !blinkState;
      }
    }
  });
  
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public final void run()
    {
      // Polls once a second while playing. It reschedules itself only when isPlaying is true, so a
      // pause or stop ends the loop, and updateControls restarts it.
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getPosition();
          // getPosition returns -1 when there is no position. The bar is then given -1, which
          // ProgressBar clamps to 0, and the label shows 0:00.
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
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        }
      }
    }
  };
  
  /**
   * Both tints start equal and are replaced by applyToolbarColors in onCreate; the four feature
   * switches start off.
   */
  public Audio369863()
  {
    activeColor = -536870913;
    inactiveColor = -536870913;
    serviceBound = false;
    serviceConnecting = false;
    ringtoneAllowed = false;
    notificationAllowed = false;
    alarmAllowed = false;
    shareAllowed = false;
    shareInActionBar = false;
    blinkState = false;
  }
  
  /**
   * Builds the share text for a track. Title "Song", album "LP", artist "Band" and year "1999"
   * give "Song (LP, Band, 1999)". A title with only a year gives "Song (1999)". With no title the
   * URL is used alone. A null item, or an empty title and URL, gives an empty string.
   */
  private String buildListeningText(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // Parentheses are added only when at least one detail exists; a lone title stays bare.
        if ((hasAlbum) || (hasArtist) || (hasYear))
        {
          String details = title + " (";
          // Details are joined with ", " in album, artist, year order. For example, album "LP" and
          // year "1999" without an artist give "Song (LP, 1999)".
          if (hasAlbum)
          {
            details = details + album;
            if (hasArtist) {
              details = details + ", " + artist;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (!hasArtist)
          {
            if (hasYear) {
              details = details + year;
            }
          }
          else
          {
            details = details + artist;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        // A URL, when the item has one, follows the title after one space, so title "Song (1999)"
        // and URL U give "Song (1999) U".
        if (item.hasUrl()) {
          text = (title.length() > 0 ? title + " " : title) + item.url;
        } else {
          text = title;
        }
      }
      else
      {
        String url = item.url;
        if ((url != null) && (url.length() > 0)) {
          text = item.url;
        }
      }
    }
    // Non-empty text is placed into the listening_to format string. An empty result stays empty so
    // callers can substitute their app-name fallback.
    return text.length() == 0 ? "" : getString(R.string.listening_to, new Object[] { text });
  }
  
  /**
   * Sets a track as ringtone (code 1), notification sound (2) or alarm sound (3) after checking
   * storage write permission. The code and track are stored before asking, because the answer
   * arrives later in onRequestPermissionsResult or in the dialog listener.
   */
  private void setRingtoneWithPermission(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    // A nonzero result means the permission is not granted; PERMISSION_GRANTED is 0.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      // When Android says a rationale is due, the user first sees a confirm dialog, and only its
      // OK button goes on to the permission request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            // -1 is BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE; any answer other than OK forgets
            // the pending request.
            switch (which)
            {
            default: 
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
              break;
            case -1: 
              ActivityCompat.requestPermissions(Audio369863.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
              break;
            case -2: 
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
              break;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
      }
      else
      {
        // No rationale is needed, so the permission is requested at once with the same request
        // code.
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      }
    }
    else
    {
      // Already granted: request codes 1, 2 and 3 map to sound types 1, 2 and 4, the values
      // getSoundName accepts, and the pending state is then cleared.
      switch (requestCode)
      {
      case 1: 
        setSystemSound(trackIndex, 1);
        break;
      case 2: 
        setSystemSound(trackIndex, 2);
        break;
      case 3: 
        setSystemSound(trackIndex, 4);
        break;
      default: 
        break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }
  
  /**
   * Asks the manager service to load the saved JSON playlist, passing a maximum age in
   * milliseconds; callers pass 86400000 (24 hours) or 0. The answer comes back to
   * PlaylistManagerReceiver as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.mivorio.dev662530.app834156.Audio369863.PlaylistManager.action.LOAD", null, this, Audio369863_PlaylistManager.class);
    
    intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", "Audio369863_playlist.json");
    intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }
  
  /**
   * Fills the track info fields for a stream. With station info, the title gains the station name
   * after a blank line, and the station text lists status, current and unique listeners, peak,
   * maximum and bitrate, one per line. Without station info, only title and description are set.
   */
  private void applyTrackInfo(AudioItem item, ShoutcastInfo info)
  {
    String shoutcastText;
    // Comparing by identity with ShoutcastInfo.empty() treats the shared empty instance the same
    // as null.
    if ((info != null) && (info != ShoutcastInfo.empty()))
    {
      String separator = System.getProperty("line.separator");
      if (info.getName().length() > 0) {
        trackInfoTitle = (item.title + separator + separator + info.getName());
      } else {
        trackInfoTitle = item.title;
      }
      String status = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
      
      shoutcastText = status + separator + getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners) }) + separator + getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(info.peakListeners) }) + separator + getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(info.maxListeners) }) + separator + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(info.bitrate) });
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
   * May be reached from a fetch listener. The dialog work is posted to the handler, which belongs
   * to the thread that created the activity.
   */
  // Ends the track info fetch: the task and its item are done with.
  void stopTrackInfoLoading()
  {
    trackInfoTask = null;
    pendingItem = null;
  }
  
  // New track info text starts at the top of the dialog.
  void refreshTrackInfo()
  {
    trackInfoScrollY = 0;
  }
  
  // Drops the track info dialog built for the previous track, so that it is built anew.
  void resetTrackInfoDialog()
  {
    removeDialog(2);
  }
  
  /**
   * Called when a fetch completes. The task and item are dropped at once. The dialog swap is
   * posted: progress dialog 3 is removed, the fields are filled, the scroll is reset and dialog 2
   * is shown.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
  {
    trackInfoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog(3);
          applyTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewUrl(item.url);
        }
      });
    }
  }
  
  /**
   * SEQUENTIAL resets the icon and uses the inactive tint, and SHUFFLE keeps the icon with the
   * active tint. Any other value takes the inactive tint and returns early.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
    {
      int color;
      switch (shuffleMode)
      {
      case SEQUENTIAL: 
        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = inactiveColor;
        break;
      case SHUFFLE: 
        color = activeColor;
        break;
      default: 
        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Applies a shuffle mode to both the local playlist and the service's playlist, updates the
   * indicator, saves the mode under PLAYLIST_MODE and shows the message if one is given.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      // The service playlist is reshuffled only when there is no local playlist or its order
      // differs from the local one, so playlists that already share an order are not shuffled a
      // second time.
      if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences preferences = getModePrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        // The enum name is stored so getShuffleMode can read it back with valueOf; commit writes
        // synchronously.
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK uses the repeat-one icon. OFF takes
   * the inactive tint, the other two the active tint, and an unknown value gets the inactive tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatView != null)
    {
      int color;
      switch (repeatMode)
      {
      case OFF: 
        repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = inactiveColor;
        break;
      case ONE_TRACK: 
        repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = activeColor;
        break;
      case ALL_TRACKS: 
        repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        color = activeColor;
        break;
      default: 
        repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * The repeat mode goes to the service first, then to the local playlist, the indicator and the
   * REPEAT_MODE preference.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    
    SharedPreferences preferences = getModePrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * One listener serves both buttons and tells them apart by the which value. A back press or an
   * outside touch goes to the cancel listener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }
  
  /**
   * Pause is shown only when playback is running and the service is playing this activity's
   * playlist; otherwise play is shown. A service busy with another playlist therefore leaves this
   * screen showing play.
   */
  private void updatePlayButtons(boolean playing)
  {
    boolean showPause = (playing) && (isPlayingPlaylist());
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  /**
   * True for any non-null URL except the one in lastBadHtml; null counts as not new.
   */
  private boolean isNewUrl(String url)
  {
    return (url != null) && (!url.equals(lastBadHtml));
  }
  
  /**
   * True only when the cache service is connected, the path is non-empty and a file exists at the
   * service's cached path for it.
   */
  private boolean isCachedFile(String path)
  {
    return (cacheService != null) && (path != null) && (path.length() > 0) && (new File(cacheService.getCachedPath(path)).exists());
  }
  
  /**
   * From API level 23 the user must allow writing system settings. On OK, the system screen for
   * this package opens with request code 50, and onActivityResult continues the stored request.
   */
  private void requestSettingsPermission(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        default: 
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
          break;
        case -1: 
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.mivorio.dev662530.app834156"));
          startActivityForResult(intent, 50);
          break;
        case -2: 
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }
  
  /**
   * Hands a newly loaded or expanded playlist to the service while keeping its place. It needs
   * both the service and the new playlist to be non-null.
   */
  private void attachPlaylist(Playlist newPlaylist)
  {
    if ((audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.checkState();
        // If the service's playlist still matches the old local playlist, no index is carried
        // over. If it matches neither the old nor the new playlist, the service is playing
        // something else and is left untouched.
        if (!servicePlaylist.matches((Object)playlist))
        {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          // The service's index is trusted only when the item there is the service's current item.
          // Otherwise the current item is looked up in the new list, first by item and then by
          // URL. For example, service index 3 with its current item at position 5 in the new list
          // gives index 5.
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOf(currentItem.url);
              }
            }
            else
            {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new playlist takes on the service's playback state, so its rows show playing or
        // paused correctly.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }
  
  /**
   * Null or empty messages are ignored.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (toast == null) {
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
   * Colours the control bar. A colour of -1 means no swatch, so the primary colour of the toolbar
   * theme is used, and activeColor stays unchanged if that theme attribute is missing. The
   * inactive tint is the theme's accent colour, with activeColor passed as the fallback.
   */
  private void applyToolbarColors(int color)
  {
    if (color == -1)
    {
      int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (theme != 0)
      {
        color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, theme));
        activeColor = color;
      }
    }
    else
    {
      activeColor = color;
    }
    inactiveColor = activeColor;
    
    int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      inactiveColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarTheme), activeColor);
    }
    // Playback controls and time texts get the active tint. The shuffle and repeat indicators get
    // the inactive tint until their update methods run.
    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
  }
  
  /**
   * Checks in order that external storage is mounted, a playlist exists, the index holds an item,
   * the item is not a live stream, and for ringtones that a phone radio exists. Each failure shows
   * a toast; otherwise SetRingtoneService receives the item, the playlist folder and the sound
   * type.
   */
  private void setSystemSound(int trackIndex, int soundType)
  {
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem item;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        } else {
          item = null;
        }
        if (item != null)
        {
          if (item.type.isLive())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getSoundName(soundType) }), Toast.LENGTH_LONG).show();
            return;
          }
          if ((!isCellularAvailable()) && (soundType == 1))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_TYPE", soundType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getSoundName(soundType) }), Toast.LENGTH_LONG).show();
  }
  
  private void setTotalTime(String text)
  {
    if (totalTimeView == null) {
      totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }
  
  /**
   * Starts a track through the service. The item is taken from the adapter, so nothing starts if
   * the adapter or the service is missing, even though the local index has already moved.
   */
  private void playTrack(int trackIndex)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem)adapter.getItem(trackIndex);
    }
    if ((item != null) && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      
      // The play intent carries the index, and the same intent is reused for binding when the
      // service is not yet bound.
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      
      // Forces setTrackTitle to look the view up again.
      titleView = null;
      if (!serviceBound)
      {
        serviceConnecting = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        updateControls();
      }
    }
  }
  
  private void setCurrentTime(String text)
  {
    if (currentTimeView == null) {
      currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }
  
  /**
   * Always returns "audio_event".
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }
  
  /**
   * Maps 1, 2 and 4 to the ringtone, notification sound and alarm sound names. Any other value,
   * such as request code 3 passed without conversion, throws IllegalArgumentException.
   */
  private String getSoundName(int soundType)
  {
    int resId;
    switch (soundType)
    {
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
      throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return getString(resId);
  }
  
  /**
   * statusText is recorded even when the view cannot be found.
   */
  private void setTrackTitle(String text)
  {
    statusText = text;
    if (titleView == null) {
      titleView = ((TextView)findViewById(R.id.track_title));
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }
  
  /**
   * Rebuilds the playlist from the resource arrays through the manager service. A bare playlist
   * carrying the current modes and the class name as its id goes into the manager's shared slot
   * first. The array resource ids are then sent with a flag to save after expanding, and the
   * PLAYLIST_EXPANDED result stops the spinner started here.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev662530.app834156.Audio369863.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio369863_PlaylistManager.class);
    
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio369863/playlist_834156_662530_369863";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.playlistId = getClass().getName();
    Audio369863_PlaylistManager.setCurrentPlaylist(expander.build());
    
    intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILES_RES_ID", R.array.Audio369863_track_files);
    intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio369863_track_titles);
    intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio369863_track_descriptions);
    intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio369863_track_types);
    intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", "Audio369863_playlist.json");
    intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshProgress();
  }
  
  /**
   * Builds the adapter on first use and otherwise swaps in the current playlist, then scrolls to
   * the position saved by saveListState. It returns at once when the recycler view is missing.
   */
  private void refreshList()
  {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio369863));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null)
    {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if ((playlist != null) && (audioService != null))
    {
      if (autoPlayTrack >= 0)
      {
        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
        // Auto-play starts only when the service is stopped, or is paused on a
        // different playlist. A pause on this same playlist is left alone. The request is consumed
        // either way.
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else
      {
        // With neither autoplay request pending there is nothing to consume.
        if (!playFirstTrack) {
          return;
        }
        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
          playTrack(0);
        }
      }
      playFirstTrack = false;
    }
  }
  
  /**
   * The mode preferences live in their own named file, separate from the activity preferences that
   * hold the list position.
   */
  private SharedPreferences getModePrefs()
  {
    return getSharedPreferences("com.mivorio.dev662530.app834156.AudioActivity", 0);
  }
  
  /**
   * The stored name becomes an enum through valueOf, which throws IllegalArgumentException for an
   * unknown name and never returns null. The fallbacks below therefore apply only when no
   * preferences object is returned. The default is OFF.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences preferences = getModePrefs();
    Playlist.RepeatMode repeatMode = null;
    if (preferences != null) {
      repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
   * Same pattern as getRepeatMode, with SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    SharedPreferences preferences = getModePrefs();
    Playlist.ShuffleMode shuffleMode = null;
    if (preferences != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }
  
  /**
   * Saves the first fully visible row (0 when there is none), plus the playback state name and
   * current index when a playlist exists.
   */
  private void saveListState()
  {
    if (layoutManager != null)
    {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", position);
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
   * True only when the service and playlist exist and the service's playlist matches this one.
   * Most control updates and every service broadcast depend on this check.
   */
  private boolean isPlayingPlaylist()
  {
    return (audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()));
  }
  
  /**
   * Below API level 23 no grant is needed.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }
  
  /**
   * A missing telephony service counts as available. PHONE_TYPE_NONE, value 0, means the device
   * has no phone radio.
   */
  private boolean isCellularAvailable()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
  }
  
  /**
   * If the menu is not built yet, the request is deferred through startProgressWhenReady.
   */
  private void startRefreshProgress()
  {
    boolean pending = true;
    if (refreshItem != null)
    {
      MenuItemCompat.expandActionView(refreshItem);
      pending = false;
    }
    startProgressWhenReady = pending;
  }
  
  /**
   * Also cancels any deferred spinner request.
   */
  private void stopRefreshProgress()
  {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressWhenReady = false;
  }
  
  /**
   * Syncs the seek bar, times, title and buttons with the service. When the service is absent or
   * is playing another playlist, everything resets to 0:00 and no_track; otherwise the values come
   * from the service.
   */
  private void updateControls()
  {
    seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (seekBar != null) {
      if ((audioService == null) || (!isPlayingPlaylist()))
      {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        
        stopBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
          seekBar.setMax(audioService.getDuration());
          // The title is replaced when the view must be looked up again, or when the title is
          // unset or shows no_track. A status or error text set by a broadcast therefore survives.
          if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
          String time;
          if (position != -1)
          {
            seekBar.setProgress(position);
            time = TimeFormatter.format(position);
          }
          else
          {
            seekBar.setProgress(0);
            time = "0:00";
          }
          setCurrentTime(time);
          
          int duration = audioService.getDuration();
          if (duration != -1) {
            time = TimeFormatter.format(duration);
          } else {
            time = "0:00";
          }
          setTotalTime(time);
          // Starts the once-a-second progress loop while playing.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
        // A new listener is set on every call. A user drag seeks the service only when it is
        // playing this playlist, but the time label follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            if ((fromUser) && (audioService != null))
            {
              if (isPlayingPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }
          
          @Override
          public void onStartTrackingTouch(SeekBar bar) {}
          
          @Override
          public void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayButtons(audioService.isPlaying());
      }
    }
  }
  
  /**
   * The playlist goes into the manager's shared slot before the SAVE intent, because the intent
   * itself carries only the file name.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev662530.app834156.Audio369863.PlaylistManager.action.SAVE", null, this, Audio369863_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", "Audio369863_playlist.json");
    Audio369863_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }
  
  private void startBlink()
  {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }
  
  /**
   * Does nothing until the current time view is known; after stopping the timer it leaves the
   * label visible.
   */
  private void stopBlink()
  {
    if ((blinkTimer != null) && (currentTimeView != null))
    {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  private void updateModeIndicators()
  {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }
  
  /**
   * Negative positions, such as a row with no adapter position, are ignored.
   */
  @Override
  public final void onTrackClick(int position)
  {
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }
  
  /**
   * Each entry's group id selects the action and its item id carries the track position: 6 is
   * info, 1 ringtone (only where a phone radio exists), 2 notification, 3 alarm and 4 share.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position)
  {
    if ((playlist != null) && (playlist.isValidIndex(position)))
    {
      AudioItem item = playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((ringtoneAllowed) && (isCellularAvailable())) {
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
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio369863_activity_title);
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
  
  /**
   * Asks the shared navigation helper using the "material" key.
   */
  @Override
  protected boolean isParentReachable()
  {
    return navigationHelper.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  /**
   * Request code 50 comes from requestSettingsPermission. When write-settings access is now
   * granted, the stored request resumes, and it may next ask for storage permission; otherwise the
   * request is forgotten.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode)
    {
    case 50: 
      if (canWriteSettings())
      {
        if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
          setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
        }
      }
      else
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
      break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  /**
   * Play sends the current local index (0 with no playlist) and player type 0. Prev and next go to
   * the service when it is playing this playlist; otherwise they only move the local cursor and
   * redraw the rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to
   * OFF.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
          startService(intent);
          
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.prev)
      {
        if (isPlayingPlaylist())
        {
          Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null)
        {
          playlist.previous();
          
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next)
      {
        if (isPlayingPlaylist())
        {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null)
        {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode)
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
        default: 
          break;
        }
      }
    }
  }
  
  /**
   * An item id of -1 means the item carries no track position, so it goes to the superclass. Group
   * 6 opens track info, and every other group runs one action.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    int itemId = menuItem.getItemId();
    if (itemId != -1)
    {
      int groupId = menuItem.getGroupId();
      if (groupId != 6)
      {
        // A plain break inside the inner switch reaches the shared return true after it, and a
        // break out of the outer switch reaches the return true at the end. Only an unknown group
        // falls through to the superclass.
        outer: switch (groupId)
        {
        case 1: 
          // Settings write access is checked before storage permission, and either path may leave
          // a pending request.
          if (ringtoneAllowed)
          {
            if (canWriteSettings()) {
              setRingtoneWithPermission(1, itemId);
            } else {
              requestSettingsPermission(1, itemId);
            }
            return true;
          }
          break;
        case 2: 
          if (notificationAllowed)
          {
            if (canWriteSettings()) {
              setRingtoneWithPermission(2, itemId);
            } else {
              requestSettingsPermission(2, itemId);
            }
            return true;
          }
          break;
        case 3: 
          if (alarmAllowed)
          {
            if (canWriteSettings()) {
              setRingtoneWithPermission(3, itemId);
            } else {
              requestSettingsPermission(3, itemId);
            }
            return true;
          }
          break;
        case 4: 
          if (shareAllowed)
          {
            Intent shareIntent = null;
            if (playlist != null)
            {
              AudioItem item = playlist.getItem(itemId);
              if (item != null)
              {
                String text = buildListeningText(item);
                String shareText = text.length() == 0 ? getString(R.string.listening_to, new Object[] { AppNames.getName(this, appNameIndex) }) : text;
                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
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
            if (shareIntent != null)
            {
              startActivity(shareIntent);
              return true;
            }
          }
          break;
        default: 
          switch (groupId)
          {
          // Group 11 downloads a track and then plays it. The play intent carries the index,
          // playlist id, manager prefix, an optional title and a pending intent that reloads the
          // playlist JSON.
          case 11: 
            if (playlist != null)
            {
              AudioItem item = playlist.getItem(itemId);
              if ((item != null) && (item.isDownloadable()) && (!item.type.isLive()))
              {
                // Fresh request codes keep each PendingIntent distinct, because the system reuses
                // a PendingIntent whose request code and intent match an existing one.
                int requestCode = IdGenerator.next();
                Playlist currentPlaylist = playlist;
                String title = item.title;
                Intent playIntent = new Intent("com.mivorio.dev662530.app834156.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                  playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_MANAGER_PREFIX", Audio369863_PlaylistManager.getPrefsKeyPrefix());
                if ((title != null) && (!title.isEmpty())) {
                  playIntent.putExtra("com.mivorio.dev662530.app834156.extra.TITLE", title);
                }
                Intent loadIntent = Audio369863_PlaylistManager.createLoadIntent(this, "Audio369863_playlist.json");
                playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (playPendingIntent != null)
                {
                  // A connected cache service queues the download directly; otherwise the same
                  // request goes out as a DOWNLOAD intent with autoplay on.
                  if (cacheService != null)
                  {
                    cacheService.enqueueDownload(item.url, false, true, playPendingIntent);
                    break;
                  }
                  Intent downloadIntent = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", item.url);
                  downloadIntent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY_INTENT", playPendingIntent);
                  startService(downloadIntent);
                  break;
                }
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
              }
            }
            break outer;
          // Group 12 downloads without playing; live streams and items that cannot be downloaded
          // are skipped.
          case 12: 
            if (playlist != null)
            {
              AudioItem item = playlist.getItem(itemId);
              if ((item != null) && (item.isDownloadable()) && (!item.type.isLive()))
              {
                if (cacheService != null)
                {
                  cacheService.downloadFile(item.url);
                  return true;
                }
                Intent downloadIntent = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", item.url);
                downloadIntent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY", false);
                startService(downloadIntent);
                return true;
              }
            }
            break outer;
          // Group 13 cancels a download and needs the connected cache service.
          case 13: 
            if ((playlist != null) && (cacheService != null))
            {
              AudioItem item = playlist.getItem(itemId);
              if (item != null)
              {
                cacheService.cancelDownload(item.url);
                return true;
              }
            }
            break outer;
          // Groups 14 and 15 both start the track.
          case 14: 
          case 15: 
            playTrack(itemId);
            break;
          // Pause (16) and stop (17) apply only when the track is the service's current one on
          // this playlist.
          case 16: 
            if ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId)))
            {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
              return true;
            }
            break outer;
          case 17: 
            if ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId)))
            {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
              return true;
            }
            break outer;
          // Group 18 restarts a track from zero. The service seeks to 0 if the track is current
          // there, the cache's saved position is reset, and the rows redraw only if something was
          // reset.
          case 18: 
            if ((audioService != null) && (playlist != null))
            {
              boolean reset = false;
              if ((playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId)))
              {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                audioService.seekTo(0);
                if (cacheService != null) {
                  cacheService.setPlaybackPosition(playlist.getUrl(itemId), 0);
                }
                reset = true;
              }
              else if (cacheService != null)
              {
                cacheService.setPlaybackPosition(playlist.getUrl(itemId), 0);
                reset = true;
              }
              if (reset)
              {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                  adapter.notifyDataSetChanged();
                  return true;
                }
              }
            }
            break outer;
          // Group 19 deletes the cached file, either directly or through a DELETE intent.
          case 19: 
            if (playlist != null)
            {
              AudioItem item = playlist.getItem(itemId);
              if (item != null)
              {
                if (cacheService != null)
                {
                  cacheService.deleteCachedFile(item.url);
                  return true;
                }
                Intent deleteIntent = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", item.url);
                startService(deleteIntent);
                return true;
              }
            }
            break outer;
          default: 
            return super.onContextItemSelected(menuItem);
          }
          getEventName();
          getActivityTitleForAnalytics();
          return true;
        }
      }
      else if (playlist != null)
      {
        // The track is stored and progress dialog 3 is shown; onPrepareDialog starts the fetch.
        AudioItem item = playlist.getItem(itemId);
        if (item != null)
        {
          item.type.isLive();
          pendingItem = item;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(menuItem);
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    
    setToolbarTitle(R.string.Audio369863_activity_title);
    
    // The control bar is inflated from the stub first, because the buttons found below live in it.
    // An inflated id of -1, View.NO_ID, leaves the inflated root with its own id.
    ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (controlsStub != null)
    {
      controlsStub.setLayoutResource(R.layout.music_controls);
      controlsStub.setInflatedId(-1);
      if (controlsStub.inflate() == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton button = (ImageButton)findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }
    recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // restoringDialog is set when the info dialog was open or a fetch was running before
    // recreation.
    boolean restoringDialog = false;
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      restoringDialog = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (pendingItem != null) {
        restoringDialog = true;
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
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      // Saved state wins over the intent extra, so an autoplay that was already consumed (saved as
      // -1) does not replay after rotation.
      autoPlayTrack = savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
              : intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    playFirstTrack = false;
    // A new load starts only when the manager is idle. An expandable playlist loads with a 24-hour
    // maximum age, or 0 when a dialog is being restored; a non-expandable one is built right here
    // from the resource arrays.
    if (!Audio369863_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio369863_track_types, R.array.Audio369863_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        loadPlaylist((!showingTrackInfo) && (!restoringDialog) ? 86400000L : 0L);
      }
      else
      {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio369863/playlist_834156_662530_369863";
        Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio369863_track_files, R.array.Audio369863_track_titles, R.array.Audio369863_track_descriptions, R.array.Audio369863_track_types);
        
        resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.playlistId = getClass().getName();
        playlist = resourceExpander.build();
        
        refreshList();
      }
    }
    else
    {
      // With the manager busy, the result arrives later by broadcast, and the refresh spinner is
      // shown only while it is expanding.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio369863_track_types, R.array.Audio369863_track_files);
        
        needRefreshAction = playlistExpandable;
      }
      if (Audio369863_PlaylistManager.isExpanding(this)) {
        startRefreshProgress();
      }
    }
    // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust music volume on this
    // screen.
    setVolumeControlStream(3);
    
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
    // Theme colours are used until a toolbar swatch arrives.
    applyToolbarColors(-1);
  }
  
  /**
   * Dialog 2 shows track info from a view kept in dialogView and filled by onPrepareDialog. Dialog
   * 3 is the indeterminate progress shown while fetching.
   */
  @Override
  protected Dialog onCreateDialog(int dialogId)
  {
    switch (dialogId)
    {
    case 2: 
      dialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      
      return new AlertDialog.Builder(this).setView(dialogView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog)
        {
          showingTrackInfo = false;
        }
      }).create();
    case 3: 
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog)
        {
          // Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
          // show goes through onCreateDialog again.
          if (trackInfoTask != null)
          {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            pendingItem = null;
            removeDialog(3);
          }
        }
      });
      return progressDialog;
    default: 
      return super.onCreateDialog(dialogId);
    }
  }
  
  /**
   * 2 is SHOW_AS_ACTION_ALWAYS. The refresh item stays only when needRefreshAction is set, and a
   * deferred spinner starts once the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareInActionBar)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(2);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshProgress();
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
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  /**
   * Cancels the fetch, stops the blink timer and drops the service reference.
   */
  @Override
  protected void onDestroy()
  {
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingItem = null;
    blinkTimer.stop();
    audioService = null;
    super.onDestroy();
  }
  
  /**
   * The repeat items count as handled only when a playlist exists. The shuffle items report not
   * handled after the change, so the superclass also sees them.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    boolean handled;
    
    switch (menuItem.getItemId())
    {
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh: 
      saveListState();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.share: 
      // With a track in the service, the share text is the now-playing text plus the current URL.
      // Otherwise the local current track goes through buildListeningText, and with no text at all
      // the app-name fallback is used.
      String text = "";
      if ((audioService != null) && (audioService.hasTrack()))
      {
        String title = audioService.getNowPlayingText();
        if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
          text = getString(R.string.listening_to, new Object[] { title });
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.hasUrl()))
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + currentItem.url;
        }
      }
      else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
      {
        text = buildListeningText(playlist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(R.string.listening_to, new Object[] { AppNames.getName(this, appNameIndex) }) : text;
      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(shareIntent);
      handled = true;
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
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      handled = true;
      break;
    default: 
      handled = false;
      break;
    }
    if (!handled)
    {
      if (super.onOptionsItemSelected(menuItem)) {
        return true;
      }
      return false;
    }
    return true;
  }
  
  /**
   * Saves the list position each time the activity leaves the foreground.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    saveListState();
    configChanging = false;
  }
  
  /**
   * Runs every time dialog 2 or 3 is shown.
   */
  @Override
  protected void onPrepareDialog(int dialogId, Dialog dialog)
  {
    super.onPrepareDialog(dialogId, dialog);
    if (dialogId == 2)
    {
      // Each section (artist, album, year, station, description) is shown only for non-empty text,
      // and its heading and divider are hidden along with it.
      if ((showingTrackInfo) && (dialogView != null))
      {
        TextView titleText = (TextView)dialogView.findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = dialogView.findViewById(R.id.artist_heading);
        View artistLine = dialogView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)dialogView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = dialogView.findViewById(R.id.album_heading);
        View albumLine = dialogView.findViewById(R.id.album_line);
        TextView albumText = (TextView)dialogView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = dialogView.findViewById(R.id.year_heading);
        View yearLine = dialogView.findViewById(R.id.year_line);
        TextView yearText = (TextView)dialogView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = dialogView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = dialogView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)dialogView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = dialogView.findViewById(R.id.description_heading);
        View descriptionLine = dialogView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)dialogView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the dialog has laid out its content.
            final ScrollView scrollView = (ScrollView)dialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable()
              {
                @Override
                public void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
        return;
      }
    }
    else if (dialogId == 3)
    {
      // Every show of dialog 3 starts a new fetch for pendingItem.
      AudioItem item = pendingItem;
      if (item != null)
      {
        // Live streams with a new URL get a stream metadata fetch; a URL equal to lastBadHtml
        // shows empty station info at once.
        if (item.type.isLive())
        {
          if (isNewUrl(item.url))
          {
            pendingItem = item;
            AudioItemLoadListener streamListener = new AudioItemLoadListener(this, item);
            MetadataFetchTask fetchTask = new MetadataFetchTask(streamListener);
            trackInfoTask = fetchTask;
            fetchTask.execute(new String[] { item.url });
            return;
          }
          showTrackInfo(item, ShoutcastInfo.empty());
          return;
        }
        pendingItem = item;
        AudioInfoListener infoListener = new AudioInfoListener(this, item);
        // Asset tracks open a descriptor from the APK assets with the playlist folder prefixed, so
        // folder "a" and URL "b.mp3" give "a/b.mp3". An openFd failure clears the fetch and posts
        // AudioRefreshTask.
        if (item.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(infoListener);
          trackInfoTask = assetTask;
          try
          {
            String url = item.url;
            String folder = playlist != null ? playlist.folder : null;
            String assetPath = (folder != null) && (!"".equals(folder)) ? folder + "/" + url : url;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
            return;
          }
          catch (IOException e)
          {
            e.printStackTrace();
            trackInfoTask = null;
            pendingItem = null;
            if (handler != null) {
              handler.post(new AudioRefreshTask(this, item));
            }
            return;
          }
        }
        // Tracks that are neither live nor assets have their metadata read from their URL.
        RemoteMetadataTask remoteTask = new RemoteMetadataTask(infoListener);
        trackInfoTask = remoteTask;
        remoteTask.execute(new String[] { item.url });
        return;
      }
      // With no pending item, for example after a cancel, an error task is posted.
      if (handler != null) {
        handler.post(new AudioTrackInfoErrorTask(this));
      }
    }
  }
  
  /**
   * Checks the submenu items that match the saved shuffle and repeat modes; repeat defaults to the
   * off item.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int checkedId = R.id.repeat_mode_off;
        switch (repeatMode)
        {
        case ONE_TRACK: 
          checkedId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS: 
          checkedId = R.id.repeat_mode_all;
          break;
        default: 
          break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * Request codes 1, 2 and 3 map to sound types 1, 2 and 4, and 0 in grantResults means granted.
   * The pending request is cleared for every code, including codes passed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setSystemSound(pendingTrackIndex, 4);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setSystemSound(pendingTrackIndex, 2);
      }
      break;
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setSystemSound(pendingTrackIndex, 1);
      }
      break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }
  
  /**
   * For expandable playlists, the manager's last status decides what happens: EXPANDED expands
   * again, SAVED reloads with a 24-hour maximum age, and other statuses do nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdManager.refresh();
      
      PlaylistStatus status = Audio369863_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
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
  
  /**
   * Marks a configuration change for onPause to clear.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * The scroll offset is read from the live dialog view; the other track info fields and flags are
   * saved as they stand.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((showingTrackInfo) && (dialogView != null))
    {
      View scrollView = dialogView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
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
    
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putInt("AutoPlayTrack", autoPlayTrack);
    outState.putString("StatusText", statusText);
  }
  
  /**
   * Binds to the player service unless binding is done or in progress, using the START action with
   * player type 0. Each receiver is registered once per start, because onStop unregisters it and
   * nulls the field. Controls are updated last.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    
    playerType = PodcastPreferences.getPlayerType(this);
    if ((!serviceBound) && (!serviceConnecting))
    {
      serviceConnecting = true;
      
      Intent intent = new Intent("com.mivorio.dev662530.app834156.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app834156.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev662530.app834156.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev662530.app834156.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev662530.app834156.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev662530.app834156.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_SET");
      
      filter.addAction("com.mivorio.dev662530.app834156.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app834156.Audio369863.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev662530.app834156.Audio369863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev662530.app834156.Audio369863.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev662530.app834156.Audio369863.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev662530.app834156.Audio369863.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    updateControls();
  }
  
  /**
   * The playlist is saved unless the manager is already saving or expanding. The service is then
   * unbound, receivers are unregistered, cached views are dropped and the spinner is stopped,
   * which also clears any deferred spinner request.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if ((playlistExpandable) && (!Audio369863_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if ((serviceBound) || (serviceConnecting))
    {
      unbindService(playerConnection);
      serviceBound = false;
      serviceConnecting = false;
    }
    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistManagerReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    titleView = null;
    seekBar = null;
    stopRefreshProgress();
  }
  
  /**
   * A background of -1 means no colour. The foreground colour, which may be -1, goes to
   * applyToolbarColors, which treats -1 as a request for the theme colour.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
  {
    if (backgroundColor != -1)
    {
      toolbarColor = backgroundColor;
      
      LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(foregroundColor);
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev662530.app834156.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  /**
   * Reacts to the playlist manager's load, expand and error results.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev662530.app834156.Audio369863.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // This is decided before the playlist is replaced: the service gets the new playlist only
        // when it has none or its playlist matches the old local one.
        boolean updateService = true;
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().matches(playlist)))) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        
        Playlist loadedPlaylist = Audio369863_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          // The loaded playlist takes the saved modes, replacing the modes stored with it.
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          attachPlaylist(playlist);
          refreshList();
          updateModeIndicators();
          // The playlist is saved back after loading.
          savePlaylist();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateControls();
          if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
            startBlink();
          }
        }
        return;
      }
      if ("com.mivorio.dev662530.app834156.Audio369863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No saved playlist was found, so it is rebuilt from the resources.
        expandPlaylist();
        return;
      }
      if ("com.mivorio.dev662530.app834156.Audio369863.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean updateService = true;
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().matches(playlist)))) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        
        Playlist expandedPlaylist = Audio369863_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          attachPlaylist(playlist);
          refreshList();
          updateModeIndicators();
          // There is no save here, because expandPlaylist asks the manager to save after
          // expanding.
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        stopRefreshProgress();
        return;
      }
      // Only the manager's ERROR broadcast reaches this branch, and ERROR_EXPANDING stops the
      // spinner. valueOf throws on an unknown status name.
      if ((!"com.mivorio.dev662530.app834156.Audio369863.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.mivorio.dev662530.app834156.Audio369863.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String statusExtra = intent.getStringExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.STATUS");
        if (statusExtra != null)
        {
          PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
          switch (status)
          {
          case ERROR_SAVING: 
          case ERROR_LOADING: 
            break;
          case ERROR_EXPANDING: 
            stopRefreshProgress();
            return;
          default: 
            return;
          }
        }
      }
    }
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }
  
  /**
   * Copies playback broadcasts into the controls; every broadcast is ignored unless the service is
   * playing this activity's playlist.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingPlaylist()) {
        return;
      }
      if ("com.mivorio.dev662530.app834156.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.STATE");
        intent.getIntExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
        // valueOf throws if the state extra is missing or unknown.
        switch (AudioService.PlaybackState.valueOf(state))
        {
        // Preparing shows pause, resets the time to 0:00 and stops blinking. Stopped resets the
        // bar and clears the title unless it shows no_track; Playing does a full update; Paused
        // shows play and starts blinking.
        case Preparing: 
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          updatePlayButtons(true);
          stopBlink();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTime("0:00");
          break;
        case Stopped: 
          if (seekBar == null) {
            seekBar = ((SeekBar)findViewById(R.id.seekbar));
          }
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTime("0:00");
          updatePlayButtons(false);
          stopBlink();
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle("");
          }
          break;
        case Playing: 
          updateControls();
          updatePlayButtons(true);
          stopBlink();
          break;
        case Paused: 
          updatePlayButtons(false);
          startBlink();
          break;
        default: 
          break;
        }
        // Rows redraw after any state change so the current row shows the right state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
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
        // Empty text becomes no_track. While the service is stopped, new text is blanked unless
        // no_track is shown.
        String nowPlaying = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.NOW_PLAYING_TEXT");
        if ((nowPlaying != null) && (nowPlaying.length() != 0))
        {
          if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            nowPlaying = "";
          }
        }
        else {
          nowPlaying = getString(R.string.no_track);
        }
        setTrackTitle(nowPlaying);
        return;
      }
      // Only ERROR shows its message as the title; TRACK_CHANGED is ignored.
      if ((!"com.mivorio.dev662530.app834156.broadcast.TRACK_CHANGED".equals(action)) && ("com.mivorio.dev662530.app834156.broadcast.ERROR".equals(action)))
      {
        String errorMessage = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }
  
  /**
   * Off the main thread, checks each track's cache record against the files on disk and against
   * playback, and reports whether anything changed so onPostExecute redraws the rows. It needs
   * activity to have a playlist and a connected cache service, and it stops between tracks once
   * cancelled.
   */
  final class CacheSyncTask
    extends AsyncTask<Void, Void, Boolean>
  {
    Audio369863 activity;
    
    @Override
    protected final Boolean doInBackground(Void... params)
    {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if ((currentPlaylist != null) && (activity.cacheService != null))
      {
        // These two NetworkState flags decide whether cached files count and whether queued items
        // may download now.
        boolean wifiOnly = NetworkState.isCacheAllowed();
        boolean autoDownload = NetworkState.isDownloadAllowed();
        if (activity.audioService != null)
        {
          boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
          // When the service is playing another playlist, each track is compared with
          // AudioItem.empty(), so isCurrent reflects that no track here is current.
          AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String url = item.url;
              boolean isCurrent = item.isSameAs(currentItem);
              if (activity.cacheService.isCached(url))
              {
                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                // A flagged record stays flagged only when caching is allowed and its file exists.
                // A DOWNLOADED record gets the flag under the same condition and otherwise drops
                // to NONE. For example, DOWNLOADED with caching allowed and the file present gives
                // fileFlag true and changed true.
                if (cacheItem.fileFlag)
                {
                  if (!((wifiOnly) && (activity.isCachedFile(cacheItem.path))))
                  {
                    activity.cacheService.setFileFlag(url, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if ((wifiOnly) && (activity.isCachedFile(cacheItem.path))) {
                    activity.cacheService.setFileFlag(url, true);
                  } else {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                // This state was read before the updates above. Queued items download when
                // allowed, and a record marked PLAYING or STREAMING for a track that is not
                // current becomes STOPPED.
                CacheItem.CacheState cacheState = cacheItem.state;
                if ((autoDownload) && (cacheState == CacheItem.CacheState.QUEUED))
                {
                  if ((item.isDownloadable()) && (!item.type.isLive())) {
                    activity.cacheService.downloadFile(item.url);
                  }
                }
                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((!samePlaylist) || (!isCurrent)))
                {
                  activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track's record follows the service: STREAMING or PLAYING while
              // playing, PAUSED while paused. A stopped service leaves the record as it is.
              if ((samePlaylist) && (isCurrent))
              {
                AudioCacheService service;
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    service = activity.cacheService;
                    newState = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    service = activity.cacheService;
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  service = activity.cacheService;
                  newState = CacheItem.CacheState.PAUSED;
                }
                service.setStatus(url, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without the player service only the file checks run.
          int count = activity.playlist.size();
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String url = item.url;
              if (activity.cacheService.isCached(url))
              {
                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                if (cacheItem.fileFlag)
                {
                  if ((wifiOnly) && (activity.isCachedFile(cacheItem.path))) {
                    continue;
                  }
                  activity.cacheService.setFileFlag(url, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if ((wifiOnly) && (activity.isCachedFile(cacheItem.path))) {
                    activity.cacheService.setFileFlag(url, true);
                  } else {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService service = activity.cacheService;
      }
      return Boolean.valueOf(changed);
    }
    
    @Override
    protected final void onCancelled() {}
    
    /**
     * Rows redraw only when the task was not cancelled and something changed.
     */
    @Override
    protected final void onPostExecute(Boolean result)
    {
      if ((!isCancelled()) && (result) && (activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
