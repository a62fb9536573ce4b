/*
 * Shows a track list with playback controls, leaving playback to a bound AudioService, downloads
 * to AudioCacheService and playlist loading, expanding and saving to the
 * Audio369889_PlaylistManager service. onCreate either builds the playlist from resource arrays or
 * asks the manager to load its JSON file; the manager answers by local broadcast, and
 * PlaylistManagerReceiver adopts that playlist and passes it to the service. onStart binds the
 * service and registers the receivers, and onStop undoes both. Service broadcasts and a periodic
 * poll keep the controls current. Shuffle and repeat modes are kept in shared preferences and
 * applied to the activity's and the service's playlists.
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
 * Acts as its own click listener for the control buttons and as the adapter's row-click and
 * context-menu listener, so every user action arrives in onClick, onTrackClick,
 * onCreateTrackContextMenu or onContextItemSelected.
 */
public class Audio369889 extends MivorioActivity
   implements View.OnClickListener,
      PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
   private static boolean sEnabled = true;
   /**
    * Shared by every instance of the activity; isParentReachable asks it whether the parent screen
    * can be reached.
    */
   private static MivorioActivity.NavigationHelper sharedHelper = new MivorioActivity.NavigationHelper();
   
   /**
    * Ids for managed dialogs, used by showDialog and removeDialog and switched on in
    * onCreateDialog and onPrepareDialog. Preparing DIALOG_GETTING_TRACK_INFO starts a fetch, and
    * DIALOG_TRACK_INFO shows its result.
    */
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_GETTING_TRACK_INFO = 3;
   
   /**
    * Background colour from onToolbarSwatchReady, applied to the music controls bar.
    */
   private int toolbarColor;
   /**
    * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved with
    * the instance state, and refreshPlaybackUi and the service receiver compare it with the
    * no_track string to decide whether to replace or clear the title.
    */
   private String statusText;
   /**
    * Set from the binder in onServiceConnected and cleared in onDestroy. It stays null until the
    * first connection, which is why most callers check it before use.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   private boolean cacheServiceBound;
   /**
    * Set when cacheServiceConnection connects. While it is null, the context menu sends the same
    * request as an intent to AudioCacheService instead of calling it, and CacheSyncTask reports no
    * change.
    */
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Cancelled and cleared in onStop so the background pass does not keep working over the
    * activity's fields after the activity stops.
    */
   private CacheSyncTask syncTask;
   /**
    * Inflated each time onCreateDialog builds the info dialog; onPrepareDialog fills its sections
    * and onSaveInstanceState reads its scroll position.
    */
   private View trackInfoView;
   /**
    * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState captures it and
    * onPrepareDialog scrolls back to it after layout, so a recreated dialog keeps its place; a
    * freshly fetched result resets it to 0.
    */
   int trackInfoScrollY;
   /**
    * Texts shown in the track info dialog. A null or empty value hides the matching heading,
    * divider and text in onPrepareDialog, and all six are saved and restored with the instance
    * state.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Track whose info is being fetched while the progress dialog is up. It is saved as a
    * parcelable, and when it is present after recreation onCreate treats track info as pending,
    * which sets the playlist reload age to 0.
    */
   AudioItem pendingTrackItem;
   /**
    * The running AsyncTask that fetches track info; cancelled when the progress dialog is
    * cancelled or the activity is destroyed, and cleared when a result or an error arrives.
    */
   TrackInfoTask infoTask;
   /**
    * URL of the live stream whose metadata fetch last failed for a reason other than cancellation;
    * isNewHtml rejects it so the same fetch is not repeated. It is written from the fetch task's
    * error callback, hence volatile, and survives recreation under the LastBad7Html key.
    */
   volatile String lastBadHtml;
   /**
    * True when the playlist is produced by the manager service rather than built directly from
    * resources; it makes onStop save the playlist and onRestart reload or re-expand it.
    */
   private boolean playlistExpandable;
   /**
    * When true, track 0 starts once both the service and the playlist are available, in
    * onServiceConnected or refreshList; whichever acts resets it, so the start happens once.
    */
   private boolean autoPlayPending;
   /**
    * True between onRetainCustomNonConfigurationInstance and the next onPause.
    */
   private boolean retainedForConfigChange;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Refresh action item; null before the menu is built and when the refresh entry was removed.
    */
   private MenuItem refreshMenuItem;
   /**
    * Records that a refresh animation was asked for before the menu item existed, so
    * onCreateOptionsMenu can start it; saved under StartProgressWhenActionReady.
    */
   private boolean refreshInProgress;
   /**
    * Whether the options menu keeps the refresh item; set for expandable playlists.
    */
   private boolean needRefreshAction;
   /**
    * True while the track info dialog should be showing; cleared by its OK button or by
    * cancelling, and saved across recreation.
    */
   boolean showingTrackInfo;
   private Playlist playlist;
   private CacheRequest cacheCallback;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Passed to AppNames.getName when building the fallback share text.
    */
   int sharedListenerCount = -1;
   /**
    * Request code and playlist index of a pending set-as-sound action, -1 when none. Codes 1, 2
    * and 3 select ringtone, notification sound and alarm; the pair survives the trip through the
    * settings screen or the permission prompt and is cleared when that flow ends either way.
    */
   private int pendingRequestCode = -1;
   private int pendingPermissionType = -1;
   /**
    * Overwritten in onStart from the podcast preferences.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * Created on first use by showToast and reused, with its text replaced each time.
    */
   private Toast toast = null;
   /**
    * Tint for the transport icons, title and times, and tint for the shuffle and repeat
    * indicators. applyToolbarColors sets both at the end of onCreate and again from
    * onToolbarSwatchReady, so these initial values apply only before that.
    */
   private int iconColor = -536870913;
   private int accentColor = -536870913;
   /**
    * serviceBinding is set when bindService is called and serviceBound when the connection
    * arrives; checking both in onStart avoids a second bind while one is pending, and onStop
    * unbinds if either is set.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   /**
    * Each flag gates both a context menu entry and its handler, so an action is offered and
    * performed only while its flag is true.
    */
   private boolean ringtoneAllowed = false;
   private boolean notificationSoundAllowed = false;
   private boolean alarmSoundAllowed = false;
   private boolean shareAllowed = false;
   private boolean shareVisible = false;
   /**
    * Phase of the blinking current time; flipped on every blink tick.
    */
   private boolean titleBlinkOn = false;
   /**
    * Created on the thread that constructs the activity, so runnables posted from the info fetch
    * callbacks run on the UI thread.
    */
   private final Handler handler = new Handler();
   /**
    * Display rotation read in onCreate, -1 until then.
    */
   private int displayRotation = -1;
   /**
    * Track index to start automatically, -1 for none. It comes from the AutoPlayTrack intent extra
    * or, after recreation, from the saved state, and is reset to -1 once onServiceConnected or
    * refreshList has acted on it.
    */
   private int autoPlayTrack = -1;
   
   /**
    * Receives the AudioService binder requested in onStart or playTrack. On connection it
    * refreshes the controls, reconciles the activity's playlist with the one the service already
    * holds, and then performs any pending auto-play.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection()
   {
      public void onServiceConnected(ComponentName className,
         IBinder service) {
         // This is called when the connection with the service has been
         // established, giving us the service object we can use to
         // interact with the service.
         ServiceBinder binder;
         
         binder = (ServiceBinder)service;
         audioService = (AudioService)binder.serviceReference.get();
         
         serviceBound = true;
         // Runs before the playlists are reconciled, so the controls first reflect whatever the
         // service is doing at the moment of binding.
         refreshPlaybackUi();
         // A pause that began before binding gets the same blinking time that the Paused broadcast
         // triggers.
         if (audioService != null && isPlayingThisPlaylist() &&
            audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
         {
            startTitleBlink();
         }
         
         if (playlist != null && audioService != null)
         {
            Playlist oldPlaylist;
            
            oldPlaylist = audioService.getPlaylist();
            // A service already holding a non-empty matching playlist keeps it, and the activity
            // adopts that instance with its current index and state; a service holding a different
            // non-empty playlist is left alone, so whatever it plays continues. Only an empty or
            // missing service playlist is replaced with the activity's.
            if (oldPlaylist != null && oldPlaylist.size() != 0)
            {
               if (playlist.matches(oldPlaylist))
               {
                  PlaylistAdapter adapter;
                  
                  // Both sides now refer to the same Playlist object, and the adapter is pointed
                  // at it as well.
                  playlist = oldPlaylist;
                  // startIndex and auto-play are reset alongside the playlist, as playTrack also
                  // does.
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  
                  adapter = (PlaylistAdapter)recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.setPlaylist(oldPlaylist);
               }
            }
            else
            {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            }
            // An explicit track from the intent or saved state wins over autoPlayPending; both are
            // cleared so the start happens once per activity instance.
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
         // Redrawn after binding, since the repeat and shuffle getters can fall back to the
         // service.
         updateModeIcons();
      }
      
      public void onServiceDisconnected(ComponentName className) {
         // This is called when the connection with the service has been
         // unexpectedly disconnected.
         serviceBound = false;
      }
   };
   
   /**
    * Receives the cache service binder. On connection the service is given the two cache file
    * names through setCurrentFile and loadAndMerge; on disconnection the callback reference is
    * dropped together with the bound flag.
    */
   private ServiceConnection cacheServiceConnection = new ServiceConnection()
   {
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
         cacheServiceBound = true;
         audioCacheService.setCurrentFile("audio_cache.dat");
         audioCacheService.loadAndMerge("Audio369889_cache.dat");
      }
      
      public void onServiceDisconnected(ComponentName className)
      {
         cacheServiceBound = false;
         cacheCallback = null;
      }
   };
   
   // Toggles the visibility of the current time while playback is paused.
   private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
      // Starting from titleBlinkOn false, the first tick hides the time and sets the flag, the
      // second shows it again, and so on. Nothing happens until the current time view has been
      // looked up.
      public void run()
      {
         if (currentTimeView != null) {
            if (titleBlinkOn) {
               currentTimeView.setVisibility(View.VISIBLE);
            } else {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            titleBlinkOn = !titleBlinkOn;
         }
      }
   });
   
   /**
    * Polls the service once a second for the playback position. Each run reschedules itself only
    * while the service reports playing, so the loop ends on pause or stop and refreshPlaybackUi
    * starts it again; onStop clears seekBar, which also ends it.
    */
   private Runnable progressUpdater = new Runnable() {
      public void run()
      {
         if (audioService != null)
         {
            if (seekBar != null)
            {
               int seekPosition = audioService.getPosition();
               // -1 means the service has no position; the label then shows 0:00.
               if (seekPosition != -1)
               {
                  seekBar.setProgress(seekPosition);
                  setCurrentTime(TimeFormatter.format(seekPosition));
               }
               else
               {
                  seekBar.setProgress(seekPosition);
                  setCurrentTime("0:00");
               }
               if (audioService.isPlaying())
                  seekBar.postDelayed(Audio369889.this.progressUpdater, 1000L);
            }
         }
      }
   };
   
   /**
    * Builds the share text from the item's title, its non-empty details in parentheses, and its
    * url, then wraps the result in the listening_to string. Example: title "Intro", an empty
    * detailOne, detailTwo "Live", detailThree "2 min" and url "u" give "Intro (Live, 2 min) u".
    * Without a title, only the url is used. With neither a title nor a url the
    * result is empty.
    */
   private String buildShareText(AudioItem item)
   {
      String buffer;
      
      buffer = "";
      if (item != null &&
         item.title != null && item.title.length() > 0) {
         String detailOne;
         String detailTwo;
         String detailThree;
         boolean hasDetailOne;
         boolean hasDetailTwo;
         boolean hasDetailThree;
         
         buffer = item.title;
         // Artist, album and year fill the parentheses in that order, joined by commas, with empty
         // ones left out.
         detailOne = item.artist;
         detailTwo = item.album;
         detailThree = item.year;
         hasDetailOne = detailOne != null && detailOne.length() > 0;
         hasDetailTwo = detailTwo != null && detailTwo.length() > 0;
         hasDetailThree = detailThree != null && detailThree.length() > 0;
         if (hasDetailOne || hasDetailTwo || hasDetailThree)
         {
            buffer += " (";
            if (hasDetailOne)
            {
               buffer += detailOne;
               if (hasDetailTwo)
               {
                  buffer += ", " + detailTwo;
               }
               if (hasDetailThree)
               {
                  buffer += ", " + detailThree;
               }
            }
            else
            {
               if (hasDetailTwo)
               {
                  buffer += detailTwo;
                  if (hasDetailThree)
                  {
                     buffer += ", " + detailThree;
                  }
               }
               else if (hasDetailThree)
               {
                  buffer += detailThree;
               }
            }
            buffer += ")";
         }
         // With a title, the url is appended only when hasUrl allows it; the branch without a
         // title takes any non-empty url.
         if (item.hasUrl())
         {
            if (buffer.length() > 0)
               buffer += " ";
            buffer += item.url;
         }
      }
      else
      {
         if (item != null && item.url != null && item.url.length() > 0)
            buffer = item.url;
      }
      // An empty result stays empty instead of being wrapped, so callers can detect it and fall
      // back to the app name.
      buffer = buffer.length() == 0 ? "" : getString(R.string.listening_to, buffer);
      return buffer;
   }
   
   /**
    * Second step of setting a sound, after the write-settings check. It records the request, then
    * asks for storage permission, through a rationale dialog when the platform advises one; if
    * permission is already held, it sets the sound at once and clears the pending pair. After a
    * prompt, onRequestPermissionsResult finishes the job with the same request code.
    */
   private void requestStoragePermissionAndSetSound(int requestCode, int permissionType)
   {
      boolean isDenied;
      DialogInterface.OnClickListener listener;
      DialogInterface.OnCancelListener cancelListener;
      
      pendingRequestCode = requestCode;
      pendingPermissionType = permissionType;
      
      isDenied = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
      if (isDenied)
      {
         // The system prompt appears only after the user confirms the rationale; declining or
         // cancelling discards the pending request.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            listener = new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which)
               {
                  switch (which)
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                        // Uses the stored request code, which equals the requestCode argument at
                        // this point.
                        ActivityCompat.requestPermissions(Audio369889.this,
                           new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                           pendingRequestCode);
                        break;
                     default:
                         pendingRequestCode = -1;
                         pendingPermissionType = -1;
                        break;
                  }
               }
            };
            
            cancelListener = new DialogInterface.OnCancelListener() {
               public void onCancel(DialogInterface dialog)
               {
                  pendingRequestCode = -1;
                  pendingPermissionType = -1;
               }
            };
            showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
         }
         else
         {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
         }
      }
      else
      {
         // requestCode 1, 2 or 3 maps to the ringtone, notification or alarm type, and
         // permissionType carries the playlist index of the chosen track.
         switch (requestCode)
         {
            case 1:
               setAsRingtone(permissionType, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               setAsRingtone(permissionType, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               setAsRingtone(permissionType, RingtoneManager.TYPE_ALARM);
               break;
         }
         pendingRequestCode = -1;
         pendingPermissionType = -1;
      }
   }
   
   /**
    * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
    * milliseconds as the maximum age. The outcome arrives as PLAYLIST_LOADED, which installs the
    * playlist, or PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
    */
   private void loadPlaylistFile(long maxAge)
   {
      Intent intent;
      
      intent = new Intent("com.mivorio.dev662530.app834156.Audio369889.PlaylistManager.action.LOAD", null, this, Audio369889_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", "Audio369889_playlist.json");
      intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(intent);
   }
   
   /**
    * Fills the track info fields for a live stream. With metadata, the title gains the metadata
    * name after a blank line (title Radio and name Jazz give Radio, an empty line, then Jazz,
    * while an empty name leaves Radio), and the stream text lists status, current and unique
    * listeners, peak, maximum and bitrate on five lines. Without metadata the stream text is empty
    * and its section hidden. Artist, album and year are cleared in both cases.
    */
   private void buildTrackInfo(AudioItem item, ShoutcastInfo info)
   {
      String buffer;
      
      // The comparison with ShoutcastInfo.empty() is by reference, so only that exact object takes
      // the no-metadata branch.
      if (info != null && info != ShoutcastInfo.empty())
      {
         String separator = System.getProperty("line.separator");
         if (info.getName().length() > 0)
            trackInfoTitle = item.title + separator + separator + info.getName();
         else
            trackInfoTitle = item.title;
         buffer = new StringBuilder()
            .append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
            .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
            .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
            .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
            .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
      }
      else
      {
         trackInfoTitle = item.title;
         buffer = "";
      }
      trackInfoShoutcast = buffer;
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }
   
   /**
    * Delivers fetched stream metadata, possibly from a background thread. The task and pending
    * item are cleared at once, so cancelling the progress dialog afterwards finds nothing to
    * cancel; the dialog swap runs on the handler's thread.
    */
   void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
   {
      infoTask = null;
      pendingTrackItem = null;
      if (handler != null)
      {
         // Post to the UI thread, since this can be called from a background task.
         handler.post(new Runnable() {
            public void run()
            {
               // removeDialog dismisses the progress dialog and forgets it, so it is not restored
               // on recreation.
               removeDialog(DIALOG_GETTING_TRACK_INFO);
               buildTrackInfo(item, info);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);
               isNewHtml(item.url);
            }
         });
      }
   }

   /**
    * SEQUENTIAL gets the shuffle icon with the accent tint and SHUFFLE keeps its drawable with the
    * icon tint; any other mode gets the shuffle icon with the accent tint and returns early.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
      ImageView image;
      int color;

      image = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (image != null)
      {
         switch (shuffleMode)
         {
            case SEQUENTIAL:
               image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = accentColor;
               break;
            case SHUFFLE:
               color = iconColor;
               break;
            default:
               image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Applies a shuffle mode to the activity's playlist and to the service's, stores it under
    * PLAYLIST_MODE and redraws the indicator. Turning shuffle on reshuffles the activity's
    * playlist, and the service's only if its order then differs from the activity's, so a playlist
    * already in matching order is not shuffled a second time. A null or empty toastText keeps the
    * change silent, as the menu items use.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
      Playlist currentPlaylist;
      SharedPreferences prefs;
      SharedPreferences.Editor editor;
      boolean needShuffle;

      // The mode is changed on both the activity's playlist and the
      // playlist the service is playing.
      if (playlist != null)
      {
         playlist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            playlist.shuffle();
      }
      currentPlaylist = null;
      if (audioService != null)
         currentPlaylist = audioService.getPlaylist();
      if (currentPlaylist != null)
      {
         currentPlaylist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
         {
            if (playlist != null) {
               needShuffle = !currentPlaylist.hasSameOrder(playlist);
            } else {
               needShuffle = true;
            }
            if (needShuffle)
               currentPlaylist.shuffle();
         }
      }
      updateShuffleIcon(shuffleMode);
      prefs = getAudioPreferences();
      if (prefs != null)
      {
         editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }
      if (toastText != null && toastText.length() > 0)
      {
         showToast(toastText);
      }
   }

   /**
    * OFF shows the repeat icon with the accent tint, ONE_TRACK the repeat-one icon with the icon
    * tint, and ALL_TRACKS the repeat icon whose final filter is the icon tint applied after the
    * switch; other modes get the repeat icon with the accent tint.
    */
   private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
      ImageView image;
      int color;

      image = (ImageView)findViewById(R.id.indicator_repeat);
      if (image != null)
      {
         switch (repeatMode)
         {
            case OFF:
               image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = accentColor;
               break;
            case ONE_TRACK:
               image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = iconColor;
               break;
            case ALL_TRACKS:
               image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               color = iconColor;
               break;
            default:
               image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }
   
   /**
    * Pushes the repeat mode to the service through its own setter and to the activity's playlist,
    * stores it under REPEAT_MODE and redraws the indicator; a null or empty toastText shows
    * nothing.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
      SharedPreferences prefs;
      SharedPreferences.Editor editor;
      
      if (audioService != null)
      {
         audioService.setRepeatMode(repeatMode);
      }
      if (playlist != null)
      {
         playlist.repeatMode = repeatMode;
      }
      
      updateRepeatIcon(repeatMode);

      prefs = getAudioPreferences();
      if (prefs !=null)
      {
         editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }
      if (toastText != null && toastText.length() > 0)
      {
         showToast(toastText);
      }
   }
   
   /**
    * One listener serves both buttons, so it has to switch on which; dismissing by back or an
    * outside touch goes to cancelListener instead.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
   {
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }
   
   /**
    * Exactly one of play and pause ends up visible when both exist: pause only while playback is
    * in progress and the service's playlist is this activity's, so playback of another playlist
    * shows play here. The button views are looked up lazily and cached.
    */
   private void updatePlayPauseButtons(boolean playbackInProgress)
   {
      boolean showPauseButton;
      
      showPauseButton = playbackInProgress && isPlayingThisPlaylist();
      
      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);
      if (playButton != null)
         if (showPauseButton)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);
      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);
      if (pauseButton != null)
         if (showPauseButton)
            pauseButton.setVisibility(View.VISIBLE);
         else
            pauseButton.setVisibility(View.GONE);
   }
   
   /**
    * True only when a cache service is bound, the path is non-empty and the file behind
    * getCachedPath exists. CacheSyncTask calls it from its background thread.
    */
   private boolean isCachedFileAvailable(String path)
   {
      return audioCacheService != null && path != null && path.length() > 0 &&
         new File(audioCacheService.getCachedPath(path)).exists();
   }
   
   /**
    * Example: after a failed fetch of url A, isNewHtml(A) is false and isNewHtml(B) true; a null
    * url is never new.
    */
   private boolean isNewHtml(String suri)
   {
      boolean result;
      
      result = suri != null &&
        !suri.equals(lastBadHtml);
      
      return result;
   }
   
   /**
    * First step for setting a sound where the platform gates system settings. After the user
    * confirms, the system screen for this package's write-settings access opens with request code
    * 50, and onActivityResult continues with the recorded pending pair.
    */
   private void requestWriteSettingsPermission(int requestCode, int permissionType)
   {
      DialogInterface.OnClickListener listener;
      DialogInterface.OnCancelListener cancelListener;
      
      pendingRequestCode = requestCode;
      pendingPermissionType = permissionType;
      
      listener = new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which)
         {
            switch (which)
            {
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.mivorio.dev662530.app834156"));
                  Audio369889.this.startActivityForResult(intent, 50);
                  break;
               default:
                   pendingRequestCode = -1;
                   pendingPermissionType = -1;
                  break;
            }
         }
      };
      
      cancelListener = new DialogInterface.OnCancelListener() {
         public void onCancel(DialogInterface dialog)
         {
            pendingRequestCode = -1;
            pendingPermissionType = -1;
         }
      };
      
      showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
   }
   
   /**
    * Hands a freshly loaded or expanded playlist to the service. If the service holds a playlist
    * matching neither the activity's current one nor the new one, nothing changes. If it matches
    * the new one but not the current one, its current track index is carried over. Whenever the
    * service had a playlist, its playback state is copied onto the new one before setPlaylist.
    */
   private void syncPlaylists(Playlist newPlaylist)
   {
      Playlist oldPlaylist;
      
      if (audioService != null && newPlaylist != null)
      {
         oldPlaylist = audioService.getPlaylist();
         if (oldPlaylist != null)
         {
            Playlist.checkState();
            if (!oldPlaylist.matches((Object)playlist))
            {
               AudioItem newItem;
               int currentIndex;
               
               if (!oldPlaylist.matches(newPlaylist))
                  return;
               currentIndex = oldPlaylist.getCurrentIndex();
               // The stored index is trusted only if it still points at the service's current
               // item; otherwise that item is searched in the new playlist, first as an item and
               // then by its url, giving -1 when absent.
               if (currentIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
               {
                  newItem = audioService.getCurrentItem();
                  if (newItem != null)
                  {
                     currentIndex = newPlaylist.indexOf(newItem);
                     if (currentIndex == -1)
                        currentIndex = newPlaylist.indexOf(newItem.url);
                  }
                  else
                     currentIndex = -1;
               }
               // An index that is not valid for the new playlist, such as -1, leaves its current
               // index as it was.
               if (newPlaylist.isValidIndex(currentIndex))
                  newPlaylist.setCurrentIndex(currentIndex);
            }
            newPlaylist.playbackState = audioService.getPlaybackState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }
   
   /**
    * Empty texts are ignored. The Toast is created lazily and reused, its text replaced before
    * each show.
    */
   private void showToast(String toastText) {
      if (toastText != null && toastText.length() > 0)
      {
         if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         if (toast != null) {
            toast.setText(toastText);
            toast.show();
         }
      }
   }
   
   /**
    * Sets iconColor, used for the transport icons, title and times, and accentColor, used for the
    * shuffle and repeat indicators. color -1 takes the primary colour of the toolbar theme style;
    * if that attribute resolves to 0, iconColor keeps its previous value. The accent comes from
    * the same style with iconColor as fallback, or equals iconColor when there is no style.
    */
   private void applyToolbarColors(int color)
   {
      ImageView imageView;
      TextView textView;
      int resourceId;
      
      if (color == -1)
      {
         resourceId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
         if (resourceId != 0)
         {
            this.iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, resourceId));
         }
      }
      else
         this.iconColor = color;
      accentColor = iconColor;
      resourceId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (resourceId != 0)
         accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, resourceId), iconColor);
      imageView = (ImageView)findViewById(R.id.play);
      if (imageView != null)
         imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
      imageView = (ImageView)findViewById(R.id.pause);
      if (imageView != null)
         imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
      textView = (TextView)findViewById(R.id.track_title);
      if (textView != null)
         textView.setTextColor(iconColor);
      textView = (TextView)findViewById(R.id.time_current);
      if (textView != null)
         textView.setTextColor(iconColor);
      imageView = (ImageView)findViewById(R.id.prev);
      if (imageView != null)
         imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
      imageView = (ImageView)findViewById(R.id.next);
      if (imageView != null)
         imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
      imageView = (ImageView)findViewById(R.id.indicator_shuffle);
      if (imageView != null)
         imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      imageView = (ImageView)findViewById(R.id.indicator_repeat);
      if (imageView != null)
         imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      textView = (TextView)findViewById(R.id.time_total);
      if (textView != null)
         textView.setTextColor(iconColor);
   }
   
   /**
    * Starts SetRingtoneService for the track at position with the given RingtoneManager type. The
    * checks run in order: external storage mounted, a playlist, an item at that index, a non-live
    * track, and telephony when the type is a ringtone; the first that fails shows its own toast
    * and stops. The service answers with the RINGTONE_SET or ERROR broadcast.
    */
   private void setAsRingtone(int position, int type)
   {
      String state;
      boolean mounted;
      Intent intent;
      
      state = Environment.getExternalStorageState();
      mounted = Environment.MEDIA_MOUNTED.equals(state);
      if (mounted)
      {
         AudioItem item = null;
         if (playlist != null)
         {
            if (playlist.isValidIndex(position))
               item = playlist.getItem(position);
            if (item != null)
            {
               if (!item.type.isLive())
               {
                  // Notification and alarm sounds need no phone radio; only a ringtone is refused
                  // on a device without telephony.
                  if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
                  {
                     intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.AUDIO_ITEM", item);
                     intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_TYPE", type);
                     startService(intent);
                  }
                  else
                  {
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  }
               }
               else
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            }
            else
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         }
         else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
   }
   
   // Do not use these time/title methods directly while titleBlinker is active;
   // they would interfere with the blinking of the current time.
   private void setTotalTime(String text)
   {
      // Looked up on first use and cached; nothing is set while the layout lacks the view.
      if (totalTimeView == null) {
         totalTimeView = (TextView)findViewById(R.id.time_total);
      }
      if (totalTimeView != null)
      {
         totalTimeView.setText(text);
      }
   }
   
   /**
    * Makes index the playlist's current track and asks the service to play it. The item comes from
    * the adapter, so the adapter must already be set, and nothing happens without an item or a
    * service. Clearing titleView makes refreshPlaybackUi replace the title with the service's
    * now-playing text; when the activity is not bound, a new bind is made and onServiceConnected
    * refreshes the controls.
    */
   private void playTrack(int index)
   {
      AudioItem item;
      Intent intent;
      PlaylistAdapter adapter;
      
      if (playlist != null)
      {
         playlist.setCurrentIndex(index);
      }
      
      adapter = (PlaylistAdapter)recyclerView.getAdapter();
      item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
      if (item != null && audioService != null)
      {
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setAutoPlay(false);
         
         // The play action comes from the service instance, and the index travels in the
         // TRACK_INDEX extra.
         intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", index);
         startService(intent);
         titleView = null;
         if (!serviceBound)
         {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
         }
         else
         {
            refreshPlaybackUi();
         }
      }
   }
   
   /**
    * Looked up on first use and cached; the blink runnable toggles the same view.
    */
   private void setCurrentTime(String text)
   {
      if (currentTimeView == null)
         currentTimeView = (TextView)findViewById(R.id.time_current);
      if (currentTimeView != null)
         currentTimeView.setText(text);
   }
   
   /**
    * Returns audio_event: the lowercased type name followed by _event.
    */
   private static String getAnalyticsEventName()
   {
      return "Audio".toLowerCase() + "_event";
   }
   
   /**
    * Label for the toasts in setAsRingtone. Only the three RingtoneManager types used there are
    * accepted; any other value throws IllegalArgumentException.
    */
   private String getRingtoneTypeName(int type)
   {
      String result;
      
      switch (type)
      {
         case RingtoneManager.TYPE_RINGTONE:
            result = getString(R.string.ringtone);
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            result = getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_ALARM:
            result = getString(R.string.alarm_sound);
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      
      return result;
   }
   
   /**
    * statusText is updated even when the view is missing, so the text still reaches the saved
    * state and the later comparisons with no_track.
    */
   private void setTrackTitle(String text)
   {
      statusText = text;
      if (titleView == null)
         titleView = (TextView)findViewById(R.id.track_title);
      if (titleView != null)
         titleView.setText(text);
   }
   
   /**
    * Rebuilds the playlist from the resource arrays through the manager service. A playlist
    * carrying the folder path, stored modes and this class's name as id is handed over through the
    * manager's static setter, then the EXPAND intent names the four resource arrays and asks for
    * the result to be saved to the JSON file. The refresh animation runs until PLAYLIST_EXPANDED
    * or an expanding error arrives.
    */
   private void expandPlaylist()
   {
      Intent intent;
      Playlist.PlaylistExpander expander;
      
      intent = new Intent("com.mivorio.dev662530.app834156.Audio369889.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio369889_PlaylistManager.class);
      expander = new Playlist.PlaylistExpander(this);
      expander.path = "Audio369889/playlist_834156_662530_369889";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.playlistId = getClass().getName();
      Audio369889_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILES_RES_ID", R.array.Audio369889_track_files);
      intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio369889_track_titles);
      intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio369889_track_descriptions);
      intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio369889_track_types);
      intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", "Audio369889_playlist.json");
      intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      startRefreshAnimation();
   }
   
   /**
    * Binds the playlist to the list, creating the adapter on first use, scrolls back to the
    * position saved by savePlaylistState, then handles auto-play. A pending track starts only when
    * the service is stopped, or paused on a different playlist; with the service paused on this
    * same playlist, for example, nothing starts and the paused position is kept. The request is
    * dropped either way.
    */
   private void refreshList()
   {
      SharedPreferences settings;
      int index;

      if (recyclerView == null)
          return;
      if (recyclerView.getAdapter() == null)
      {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio369889));
      }
      else
      {
         PlaylistAdapter adapter;
         
         adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (adapter != null)
         {
            adapter.setPlaylist(playlist);
         }
      }
      
      // Restore the saved scroll position.
      settings = getPreferences(MODE_PRIVATE);
      if (settings != null)
      {
         index = settings.getInt("listIndex", 0);
         if (layoutManager != null)
         {
            layoutManager.scrollToPosition(index);
         }
      }
      
      if (playlist != null && audioService != null)
      {
         boolean samePlaylist;
         
         if (autoPlayTrack >= 0)
         {
            samePlaylist = playlist.matches(audioService.getPlaylist());
            // && binds tighter than ||, so this reads: stopped, or paused on another playlist.
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
            {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
         }
         else
         {
            // Without a pending start there is nothing more to do; autoPlayPending is already
            // false here.
            if (!autoPlayPending)
               return;
            samePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
            {
               playTrack(0);
            }
         }
         autoPlayPending = false;
      }
   }
   
   /**
    * A named preferences file holding the shuffle and repeat modes, unlike getPreferences, whose
    * file is tied to this activity class and holds the list position.
    */
   private SharedPreferences getAudioPreferences()
   {
      SharedPreferences result;
      
      result = getSharedPreferences("com.mivorio.dev662530.app834156.AudioActivity", Context.MODE_PRIVATE);
      
      return result;
   }

   /**
    * getString supplies OFF as default, so while getAudioPreferences returns a file the result is
    * never null and the playlist and service fallbacks apply only when it returns null. A stored
    * name that is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode result;
      String temp;
      
      SharedPreferences prefs;
      
      result = null;
      prefs = getAudioPreferences();
      if (prefs != null)
      {
         temp = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
         result = Playlist.RepeatMode.valueOf(temp);
      }
      // Without a stored preference, fall back to the playlist, then the service.
      if (result == null)
      {
         if (playlist != null)
            return playlist.repeatMode;
         if (audioService != null)
            return audioService.getRepeatMode();
         result = Playlist.RepeatMode.OFF;
      }
      
      return result;
   }
   
   /**
    * Same scheme as getRepeatMode with SEQUENTIAL as default; an unknown stored name throws from
    * valueOf.
    */
   private Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode result;
      String temp;
      
      SharedPreferences prefs;
      
      result = null;
      prefs = getAudioPreferences();
      if (prefs != null)
      {
         temp = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
         result = Playlist.ShuffleMode.valueOf(temp);
      }
      // Without a stored preference, fall back to the playlist, then the service.
      if (result == null)
      {
         if (playlist != null)
            result = playlist.shuffleMode;
         else if (audioService != null)
            result = audioService.getShuffleMode();
         else
            result = Playlist.ShuffleMode.SEQUENTIAL;
      }
      
      return result;
   }
   
   /**
    * Writes the first fully visible row, plus the playlist's playback state and current index, to
    * this activity's own preferences; refreshList reads listIndex back. If rows 0 and 1 are cut
    * off and row 2 is the first whole one, 2 is stored; with no whole row, 0. Nothing is written
    * without a layout manager.
    */
   private void savePlaylistState()
   {
      SharedPreferences settings;
      SharedPreferences.Editor editor;
      
      if (layoutManager != null)
      {
         int index;
         
         index = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == RecyclerView.NO_POSITION)
            index = 0;
         settings = getPreferences(MODE_PRIVATE);
         if (settings != null)
         {
            editor = settings.edit();
            if (editor != null)
            {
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
   
   /**
    * Tells whether the service is working on this activity's playlist; false whenever either side
    * is missing.
    */
   private boolean isPlayingThisPlaylist()
   {
      boolean result;
      
      result = audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
      
      return result;
   }
   
   /**
    * Before Android M there is no runtime grant for writing system settings, so the answer is
    * true.
    */
   private boolean canWriteSettings()
   {
      boolean result;
      
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         result = Settings.System.canWrite(this);
      }
      else
         result = true;
      
      return result;
   }
   
   /**
    * Defaults to true when no TelephonyManager is available, and is false only when it reports
    * PHONE_TYPE_NONE.
    */
   private boolean hasTelephony()
   {
      boolean result;
      TelephonyManager telephonyManager;
      
      result = true;
      telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      if (telephonyManager != null)
      {
         result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
      }
      
      return result;
   }
   
   // If the menu item isn't available yet, the animation starts once it is.
   private void startRefreshAnimation()
   {
      if (refreshMenuItem != null)
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      // The flag is set only when there is no item yet, for onCreateOptionsMenu to pick up.
      refreshInProgress = refreshMenuItem == null;
   }
   
   /**
    * Puts the bar at 0 and the time label at 0:00, looking the bar up if needed.
    */
   private void resetSeekBar()
   {
      if (seekBar == null)
         seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null)
         seekBar.setProgress(0);
      setCurrentTime("0:00");
   }
   
   /**
    * Collapses the action view if the item exists and clears the deferred request, so
    * onCreateOptionsMenu will not start the animation again.
    */
   private void stopRefreshAnimation()
   {
      if (refreshMenuItem != null)
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      refreshInProgress = false;
   }
   
   /**
    * Brings the controls in line with the service, looking the seek bar up afresh each call;
    * without it nothing is updated. While the service plays this playlist, the bar is enabled with
    * the duration as maximum, position and times are shown, the poll is scheduled when playing and
    * a seek listener is attached. Otherwise the bar is disabled, times read 0:00, the title shows
    * no_track, blinking stops and the rows are redrawn.
    */
   private void refreshPlaybackUi()
   {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null)
      {
         if (audioService != null && isPlayingThisPlaylist())
         {
            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
               int position;
               int duration;
               String text;
               
               seekBar.setMax(audioService.getDuration());
               // The title is replaced only when its view was dropped, no text was set, or it
               // shows the no_track placeholder, so error messages and other titles stay.
               if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                  setTrackTitle(audioService.getNowPlayingText());
               position = audioService.getPosition();
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  text = TimeFormatter.format(position);
               }
               else
               {
                  seekBar.setProgress(0);
                  text = "0:00";
               }
               setCurrentTime(text);
               duration = audioService.getDuration();
               setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
               if (audioService.isPlaying())
                  seekBar.postDelayed(progressUpdater, 1000L);
            }
            else
               seekBar.setProgress(0);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
               {
                  // Only user drags seek; setProgress calls from the poll and broadcasts also fire
                  // this callback with fromUser false. The label follows the thumb even when
                  // another playlist is playing, but then no seek is sent.
                  if (fromUser && audioService != null)
                  {
                     if (isPlayingThisPlaylist())
                        audioService.seekTo(progress);
                     setCurrentTime(TimeFormatter.format(progress));
                  }
               }
               
               @Override
               public void onStartTrackingTouch(SeekBar bar)
               {
               }
               
               @Override
               public void onStopTrackingTouch(SeekBar bar)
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
         stopTitleBlink();
         // Rows are redrawn to match the idle state.
         RecyclerView.Adapter adapter = recyclerView.getAdapter();
         if (adapter != null)
            adapter.notifyDataSetChanged();
      }
   }
   
   /**
    * The playlist goes to the manager through its static setter rather than the intent, so it is
    * set before the SAVE request starts.
    */
   private void savePlaylist()
   {
      Intent intent;
      
      intent = new Intent("com.mivorio.dev662530.app834156.Audio369889.PlaylistManager.action.SAVE", null, this, Audio369889_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", "Audio369889_playlist.json");
      Audio369889_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }
   
   private void startTitleBlink()
   {
      if (titleBlinker != null)
         titleBlinker.start();
   }
   
   /**
    * Stops only once the current time view is known, and forces it visible so a stop in mid-blink
    * does not leave the time hidden.
    */
   private void stopTitleBlink()
   {
      if (titleBlinker != null && currentTimeView != null)
      {
         titleBlinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }
   
   /**
    * Both icons follow the stored modes read through the getters.
    */
   private void updateModeIcons()
   {
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
   }
   
   // The selected item in the list is played.
   @Override
   public final void onTrackClick(int index)
   {
      // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
      if (index >= 0)
      {
         playTrack(index);
         getAnalyticsEventName();
         getActivityTitleForAnalytics();
      }
   }
   
   /**
    * Each entry uses its group id for the action and the track's index as item id, matching the
    * group numbers onContextItemSelected switches on: 6 info, 1 ringtone, 2 notification sound, 3
    * alarm, 4 share. Nothing is added for an invalid index.
    */
   @Override
   public final void onCreateTrackContextMenu(ContextMenu menu, int index)
   {
      AudioItem item;
      
      if (playlist != null && playlist.isValidIndex(index))
      {
         item = playlist.getItem(index);
         if (item != null)
         {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
         }
         else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         // The ringtone entry also needs telephony, matching the refusal in setAsRingtone.
         if (ringtoneAllowed && hasTelephony())
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
         if (notificationSoundAllowed)
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
         if (alarmSoundAllowed)
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
         if (shareAllowed)
            menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
   }
   
   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio369889_activity_title);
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
      String[] result;
      
      result = getResources().getStringArray(R.array.activity_000_classes);
      
      return result;
   }
   
   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }
   
   @Override
   protected boolean isParentReachable()
   {
      boolean result;
      
      // Delegates to the shared helper with the material style name.
      result = sharedHelper.isReachable(this, "material");
      
      return result;
   }
   
   @Override
   protected boolean isToolbarEnabled()
   {
      boolean result;
      
      result = true;
      
      return result;
   }
   
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // 50 is the request code of the write-settings screen opened by
      // requestWriteSettingsPermission. If access is now granted, the storage step continues with
      // the recorded pair, provided one is still pending; otherwise the request is dropped.
      if (requestCode == 50)
      {
         if (canWriteSettings())
         {
            if (pendingRequestCode != -1 && pendingPermissionType != -1)
               requestStoragePermissionAndSetSound(pendingRequestCode, pendingPermissionType);
         }
         else
         {
            pendingRequestCode = -1;
            pendingPermissionType = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }
   
   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   @Override
   public void onClick(View view)
   {
      Intent intent;
      
      if (view != null)
         switch (view.getId()) {
            // Play gives the service this playlist and sends its current index, or 0 without a
            // playlist, with player type 0.
            case R.id.play:
               if (audioService != null)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
                  intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                  intent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                  intent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
                  startService(intent);
                  getAnalyticsEventName();
                  getActivityTitleForAnalytics();
               }
               break;
            case R.id.pause:
               if (audioService != null)
               {
                  intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(intent);
               }
               break;
            case R.id.stop:
               if (audioService != null)
               {
                  intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(intent);
               }
               break;
            case R.id.prev:
               // While the service plays this playlist, previous and next go to the service;
               // otherwise only the playlist's current index moves and the rows redraw, without
               // starting playback.
               if (isPlayingThisPlaylist())
               {
                  intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                  startService(intent);
               }
               else if (playlist != null)
               {
                  RecyclerView.Adapter adapter;
                  
                  playlist.previous();
                  adapter = recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.notifyDataSetChanged();
               }
               else
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               break;
            case R.id.next:
               if (isPlayingThisPlaylist())
               {
                  intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                  startService(intent);
               }
               else if (playlist != null)
               {
                  RecyclerView.Adapter adapter;
                  
                  playlist.advance(Playlist.AdvanceReason.MANUAL);
                  adapter = recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.notifyDataSetChanged();
               }
               else
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               break;
            case R.id.indicator_shuffle:
               // Toggles between the two modes based on the stored value and shows a toast.
               if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                  setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
               else
                  setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
               break;
            case R.id.indicator_repeat:
               // Cycles through off, one track and all tracks.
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
                  default:
                     break;
               }
               break;
         }
   }
   
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int itemId;
      int groupId;
      Intent intent;
      
      // The item id holds the adapter position of the selected track.
      itemId = item.getItemId();
      // -1 means no track entry, and the item goes straight to the superclass.
      if (itemId == -1)
         return super.onContextItemSelected(item);
      // The group id picks the action. Sound actions 1 to 3 first need write-settings access where
      // the platform requires it, then storage permission, with the group id as request code and
      // the index as permissionType. Example: notification sound on row 5 gives request code 2 and
      // permissionType 5 and ends in setAsRingtone(5, TYPE_NOTIFICATION).
      groupId = item.getGroupId();
      switch (groupId)
      {
         case 1:
            if (ringtoneAllowed)
            {
               if (canWriteSettings())
                  requestStoragePermissionAndSetSound(1, itemId);
               else
                  requestWriteSettingsPermission(1, itemId);
            }
            break;
         case 2:
            if (notificationSoundAllowed)
            {
               if (canWriteSettings())
                  requestStoragePermissionAndSetSound(2, itemId);
               else
                  requestWriteSettingsPermission(2, itemId);
            }
            break;
         case 3:
            if (alarmSoundAllowed)
            {
               if (canWriteSettings())
                  requestStoragePermissionAndSetSound(3, itemId);
               else
                  requestWriteSettingsPermission(3, itemId);
            }
            break;
         case 4:
            if (shareAllowed)
            {
               intent = null;
               if (playlist != null)
               {
                  AudioItem item2;
                  
                  item2 = playlist.getItem(itemId);
                  if (item2 != null)
                  {
                     // An item with neither title nor url gives an empty text, replaced by the
                     // generic listening-to text.
                     String text = buildShareText(item2);
                     if (text.length() == 0)
                        text = getString(R.string.listening_to, AppNames.getName(this, sharedListenerCount));
                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, text);
                  }
                  else
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
               else
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               if (intent != null)
               {
                  startActivity(intent);
               }
            }
            break;
         // The item is remembered and the progress dialog shown; onPrepareDialog starts the actual
         // fetch.
         case 6:
            if (playlist != null)
            {
               AudioItem item2;

               item2 = playlist.getItem(itemId);
               if (item2 != null)
               {
                  item2.type.isLive();
                  pendingTrackItem = item2;
                  showDialog(DIALOG_GETTING_TRACK_INFO);
               }
            }
            break;
         // Download then play, for downloadable, non-live items only. The PLAY intent carries the
         // index, player type 0, playlist id, manager prefix and title, plus a PendingIntent that
         // loads the saved playlist file.
         case 11:
            if (playlist != null)
            {
               final AudioItem item2;
               
               item2 = playlist.getItem(itemId);
               if (item2 != null && item2.isDownloadable() && !item2.type.isLive())
               {
                  int requestCode;
                  final Playlist playlist2;
                  PendingIntent pendingAudioServiceStart;
                  Intent loaderIntent;
                  
                  // Fresh request codes keep the PendingIntents distinct; for equal intents with
                  // the same code the system returns the existing PendingIntent rather than a new
                  // one.
                  requestCode = IdGenerator.next();
                  playlist2 = playlist;
                  final String title = item2.title;
                  
                  intent = new Intent("com.mivorio.dev662530.app834156.audio.action.PLAY", null, this, AudioService.class);
                  intent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", itemId);
                  intent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
                  if (playlist2 != null)
                     intent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_ID", playlist2.id);
                  intent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_MANAGER_PREFIX", Audio369889_PlaylistManager.getActionPrefix());
                  if (title != null && !title.isEmpty())
                     intent.putExtra("com.mivorio.dev662530.app834156.extra.TITLE", title);
                  
                  loaderIntent = Audio369889_PlaylistManager.createLoadIntent(this, "Audio369889_playlist.json");
                  intent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loaderIntent, 0));
                  // Playback starts once the download has completed.
                  pendingAudioServiceStart = PendingIntent.getService(this, requestCode, intent, 0);
                  if (pendingAudioServiceStart != null)
                  {
                     // A bound cache service queues the download directly; otherwise the same
                     // request goes as a DOWNLOAD intent with AUTOPLAY true.
                     if (audioCacheService != null)
                     {
                        audioCacheService.enqueueDownload(item2.url, false, true, pendingAudioServiceStart);
                     }
                     else
                     {
                        intent = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", item2.url);
                        intent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY_INTENT", pendingAudioServiceStart);
                        startService(intent);
                     }
                     getAnalyticsEventName();
                     getActivityTitleForAnalytics();
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;
         // Download only, with the same eligibility as above and AUTOPLAY false in the intent
         // form.
         case 12:
            if (playlist != null)
            {
               AudioItem item2;
               
               item2 = playlist.getItem(itemId);
               if (item2 != null && item2.isDownloadable() && !item2.type.isLive())
               {
                  if (audioCacheService != null)
                  {
                     audioCacheService.downloadFile(item2.url);
                  }
                  else
                  {
                     intent = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", item2.url);
                     intent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY", false);
                     startService(intent);
                  }
               }
            }
            break;
         // Cancelling needs the bound cache service; there is no intent form here.
         case 13:
            if (playlist != null && audioCacheService != null)
            {
               AudioItem item2;
               
               item2 = playlist.getItem(itemId);
               if (item2 != null)
               {
                  audioCacheService.cancelDownload(item2.url);
               }
            }
            break;
         // Both group ids play the chosen track.
         case 14:
         case 15:
            playTrack(itemId);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
         // Pause and stop apply only when the service is on this playlist and the chosen row is
         // its current track.
         case 16:
            if (audioService != null && playlist != null &&
               playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
               intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
            break;
         case 17:
            if (audioService != null && playlist != null &&
               playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
               intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            break;
         // Restart from the beginning: the current track of the service's playlist is sought to 0
         // and its cached position reset; for any other track only the cached position is reset,
         // which needs the cache service. Rows redraw only if something changed.
         case 18:
            if (audioService != null && playlist != null)
            {
               boolean changed;
               
               changed = false;
               if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
               {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  audioService.seekTo(0);
                  if (audioCacheService != null)
                     audioCacheService.setPlaybackPosition(playlist.getUrl(itemId), 0);
                  changed = true;
               }
               else if (audioCacheService != null)
               {
                  audioCacheService.setPlaybackPosition(playlist.getUrl(itemId), 0);
                  changed = true;
               }
               if (changed)
               {
                  RecyclerView.Adapter adapter;
                  
                  adapter = recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.notifyDataSetChanged();
               }
            }
            break;
         // Deletes the cached file, directly or through a DELETE intent.
         case 19:
            if (playlist != null)
            {
               AudioItem item2;
               
               item2 = playlist.getItem(itemId);
               if (item2 != null)
               {
                  if (audioCacheService != null)
                  {
                     audioCacheService.deleteFile(item2.url);
                  }
                  else
                  {
                     intent = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", item2.url);
                     startService(intent);
                  }
               }
            }
            break;
         default:
            return super.onContextItemSelected(item);
      }
      
      return true;
   }
   
   /**
    * Builds the controls from the stub, wires the buttons, restores dialog and refresh state,
    * picks the auto-play track, then obtains the playlist. While the manager is already loading or
    * expanding, no new request is made and its broadcast delivers the result; otherwise an
    * expandable playlist is loaded from file, and a fixed one is built from resources and shown at
    * once.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      
      Intent intent;
      boolean trackInfoPending;
      
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      
      setToolbarTitle(R.string.Audio369889_activity_title);
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.music_controls);
         // NO_ID leaves the inflated root with the id from its own layout.
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         if (inflated == null)
            stub.setVisibility(View.GONE);
      }
      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);
      if (playButton != null)
         playButton.setOnClickListener(this);
      if (pauseButton == null)
         pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null)
         pauseButton.setOnClickListener(this);
      ImageButton button = (ImageButton)findViewById(R.id.prev);
      if (button != null)
         button.setOnClickListener(this);
      button = (ImageButton)findViewById(R.id.next);
      if (button != null)
         button.setOnClickListener(this);
      button = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (button != null)
         button.setOnClickListener(this);
      button = (ImageButton) findViewById(R.id.indicator_repeat);
      if (button != null)
         button.setOnClickListener(this);

      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      
      // use this setting to improve performance if you know that changes
      // in content do not change the layout size of the RecyclerView
      recyclerView.setHasFixedSize(true);
      
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      
      // Keys mirror onSaveInstanceState; a fetch that was in progress counts as pending track info
      // too.
      if (savedInstanceState != null)
      {
         trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = trackInfoPending;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         
         pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingTrackItem != null)
            trackInfoPending = true;
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
            setTrackTitle(statusText);
         refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else
         trackInfoPending = false;
      
      intent = getIntent();
      if (intent != null)
      {
         // Saved state wins over the intent, and it holds -1 once the track was started, so
         // recreation does not start it again.
         autoPlayTrack = savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                 : intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      autoPlayPending = false;
      
      if (!Audio369889_PlaylistManager.isLoadingOrExpanding(this))
      {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio369889_track_types, R.array.Audio369889_track_files);
         if (playlistExpandable)
         {
            // The refresh item is offered for expandable playlists.
            needRefreshAction = true;
            // A day old playlist is reloaded, unless track info is being shown.
            loadPlaylistFile(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
         }
         else
         {
            // A fixed playlist is built synchronously from the four resource arrays with the
            // stored modes, so no broadcast is involved.
            Playlist.PlaylistExpander expander;
            
            expander = new Playlist.PlaylistExpander(this);
            expander.path = "Audio369889/playlist_834156_662530_369889";
            expander = expander.withResources(
               this,
               R.array.Audio369889_track_files,
               R.array.Audio369889_track_titles,
               R.array.Audio369889_track_descriptions,
               R.array.Audio369889_track_types
            );
            expander.source = Playlist.PlaylistSource.AUTOMATIC;
            expander.shuffleMode = getShuffleMode();
            expander.repeatMode = getRepeatMode();
            expander.playlistId = getClass().getName();
            playlist = expander.build();
            refreshList();
         }
      }
      else
      {
         if (savedInstanceState == null)
         {
            // After recreation these flags were restored, so they are derived only on a fresh
            // start.
            needRefreshAction = playlistExpandable = Playlist.isExpandable(
               this,
               R.array.Audio369889_track_types,
               R.array.Audio369889_track_files
            );
         }
         // An expansion in progress shows the refresh animation; a load does not.
         if (Audio369889_PlaylistManager.isExpanding(this))
         {
            startRefreshAnimation();
         }
      }
      
      // Hardware volume keys adjust the music stream while this activity is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
      Display display;
      display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
      {
         displayRotation = display.getRotation();
      }
      // -1 takes the icon colour from the toolbar theme until onToolbarSwatchReady supplies one.
      applyToolbarColors(-1);
   }
   
   /**
    * Creates the two managed dialogs. The info dialog's view is kept in trackInfoView for
    * onPrepareDialog, and both OK and cancel clear showingTrackInfo so it is not saved as showing.
    * Cancelling the progress dialog cancels a running fetch and removes the dialog.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;
      ProgressDialog progressDialog;
      
      switch (id)
      {
         case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dlgInterface, int which) {
                  showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
               public void onCancel(DialogInterface dlgInterface) {
                  showingTrackInfo = false;
               }
            }).create();
            break;
         case DIALOG_GETTING_TRACK_INFO:
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               public void onCancel(DialogInterface dlgInterface)
               {
                  // With no task running there is nothing to cancel or clear.
                  if (infoTask != null)
                  {
                     infoTask.cancel(true);
                     infoTask = null;
                     pendingTrackItem = null;
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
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
    * The share item is pinned to the action bar when shareVisible and removed otherwise; the
    * refresh item is kept only when needRefreshAction, and a deferred refresh animation starts now
    * that the item exists.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater;
      MenuItem shareItem;
      
      inflater  = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (shareVisible)
      {
         shareItem = menu.findItem(R.id.share);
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
         menu.removeItem(R.id.share);
      if (needRefreshAction)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (refreshInProgress)
            startRefreshAnimation();
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      
      return super.onCreateOptionsMenu(inflater, menu, false);
   }
   
   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }
   
   /**
    * Cancels a running fetch and the blinking, and drops the service reference so later callbacks
    * find no service.
    */
   @Override
   protected void onDestroy() {
      if (infoTask != null)
      {
         infoTask.cancel(true);
         infoTask = null;
      }
      pendingTrackItem = null;
      titleBlinker.stop();
      audioService = null;
      
      super.onDestroy();
   }

   /**
    * Items this method handles return true; the rest, including repeat items without a playlist,
    * go to the superclass.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      boolean handled = true;
      String buffer;
      Intent intent;
   
      switch (itemId)
      {
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
         case R.id.refresh:
            // The list position is saved before expanding so refreshList can scroll back after the
            // new playlist arrives.
            savePlaylistState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
         case R.id.repeat_mode_all:
            if (playlist != null)
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
               handled = false;
            break;
         case R.id.repeat_mode_off:
            if (playlist != null)
               setRepeatMode(Playlist.RepeatMode.OFF, null);
            else
               handled = false;
            break;
         case R.id.repeat_mode_single:
            if (playlist != null)
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
               handled = false;
            break;
         case R.id.share:
            buffer = "";
            // The service's track is used whenever it has one, whatever playlist it belongs to:
            // the now-playing text unless it is the no_track placeholder, followed by the current
            // item's url when it has one. Without a service track, the activity's current item is
            // formatted by buildShareText.
            if (audioService != null && audioService.hasTrack())
            {
               AudioItem currentItem;
               String nowPlaying = audioService.getNowPlayingText();
               if (nowPlaying != null && nowPlaying.length() > 0 &&
                  !nowPlaying.equals(getString(R.string.no_track)))
                  buffer = getString(R.string.listening_to, nowPlaying);
               currentItem = audioService.getCurrentItem();
               if (currentItem != null && currentItem.hasUrl())
               {
                  if (buffer.length() > 0)
                     buffer += " ";
                  buffer += currentItem.url;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
               buffer = buildShareText(playlist.getCurrentItem());
            }
            if (buffer.length() == 0)
               buffer = getString(R.string.listening_to, AppNames.getName(this, sharedListenerCount));
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, buffer);
            startActivity(intent);
            break;
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            // handled stays false, so the superclass also sees the item after the mode is set.
            handled = false;
            break;
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
         case R.id.stop:
            if (audioService != null)
            {
               intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            break;
         default:
            handled = false;
            break;
      }
      if (!handled)
         handled = super.onOptionsItemSelected(item);
      
      return handled;
   }
   
   @Override
   protected void onPause()
   {
      // The list position is written on every pause so refreshList can restore it.
      super.onPause();
      
      savePlaylistState();
      retainedForConfigChange = false;
   }
   
   /**
    * Fills the info dialog from the trackInfo fields or, for the progress dialog, starts the fetch
    * for pendingTrackItem. It runs on every showDialog, so each display of the progress dialog
    * starts its own fetch.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      View view;
      TextView titleView;
      TextView infoView;
      
      super.onPrepareDialog(id, dialog);
      switch (id)
      {
         case DIALOG_TRACK_INFO:
            // Each section (artist, album, year, stream, description) shows heading, divider and
            // text only when its field is non-empty and hides all three otherwise; a missing title
            // shows track_has_no_title.
            if (showingTrackInfo && trackInfoView != null)
            {
               titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
               if (titleView != null)
               {
                  if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                     titleView.setText(trackInfoTitle);
                  else
                     titleView.setText(getString(R.string.track_has_no_title));
               }
               if (trackInfoArtist != null && trackInfoArtist.length() > 0)
               {
                  view =trackInfoView.findViewById(R.id.artist_heading);
                  if (view != null)
                     view.setVisibility(View.VISIBLE);
                  view =trackInfoView.findViewById(R.id.artist_line);
                  if (view != null)
                     view.setVisibility(View.VISIBLE);
                  infoView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                  if (infoView != null)
                  {
                     infoView.setText(trackInfoArtist);
                     infoView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  view =trackInfoView.findViewById(R.id.artist_heading);
                  if (view != null)
                     view.setVisibility(View.GONE);
                  view =trackInfoView.findViewById(R.id.artist_line);
                  if (view != null)
                     view.setVisibility(View.GONE);
                  infoView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                  if (infoView != null)
                  {
                     infoView.setVisibility(View.GONE);
                  }
               }
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
               {
                  view =trackInfoView.findViewById(R.id.album_heading);
                  if (view != null)
                     view.setVisibility(View.VISIBLE);
                  view =trackInfoView.findViewById(R.id.album_line);
                  if (view != null)
                     view.setVisibility(View.VISIBLE);
                  infoView = (TextView)trackInfoView.findViewById(R.id.album_text);
                  if (infoView != null)
                  {
                     infoView.setText(trackInfoAlbum);
                     infoView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  view =trackInfoView.findViewById(R.id.album_heading);
                  if (view != null)
                     view.setVisibility(View.GONE);
                  view =trackInfoView.findViewById(R.id.album_line);
                  if (view != null)
                     view.setVisibility(View.GONE);
                  infoView = (TextView)trackInfoView.findViewById(R.id.album_text);
                  if (infoView != null)
                  {
                     infoView.setVisibility(View.GONE);
                  }
               }
               if (trackInfoYear != null && trackInfoYear.length() > 0)
               {
                  view =trackInfoView.findViewById(R.id.year_heading);
                  if (view != null)
                     view.setVisibility(View.VISIBLE);
                  view =trackInfoView.findViewById(R.id.year_line);
                  if (view != null)
                     view.setVisibility(View.VISIBLE);
                  infoView = (TextView)trackInfoView.findViewById(R.id.year_text);
                  if (infoView != null)
                  {
                     infoView.setText(trackInfoYear);
                     infoView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  view =trackInfoView.findViewById(R.id.year_heading);
                  if (view != null)
                     view.setVisibility(View.GONE);
                  view =trackInfoView.findViewById(R.id.year_line);
                  if (view != null)
                     view.setVisibility(View.GONE);
                  infoView = (TextView)trackInfoView.findViewById(R.id.year_text);
                  if (infoView != null)
                  {
                     infoView.setVisibility(View.GONE);
                  }
               }
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
               {
                  view =trackInfoView.findViewById(R.id.shoutcast_heading);
                  if (view != null)
                     view.setVisibility(View.VISIBLE);
                  view =trackInfoView.findViewById(R.id.shoutcast_line);
                  if (view != null)
                     view.setVisibility(View.VISIBLE);
                  infoView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                  if (infoView != null)
                  {
                     infoView.setText(trackInfoShoutcast);
                     infoView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  view =trackInfoView.findViewById(R.id.shoutcast_heading);
                  if (view != null)
                     view.setVisibility(View.GONE);
                  view =trackInfoView.findViewById(R.id.shoutcast_line);
                  if (view != null)
                     view.setVisibility(View.GONE);
                  infoView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                  if (infoView != null)
                  {
                     infoView.setVisibility(View.GONE);
                  }
               }
               if (trackInfoDescription != null && trackInfoDescription.length() > 0)
               {
                  view =trackInfoView.findViewById(R.id.description_heading);
                  if (view != null)
                     view.setVisibility(View.VISIBLE);
                  view =trackInfoView.findViewById(R.id.description_line);
                  if (view != null)
                     view.setVisibility(View.VISIBLE);
                  infoView = (TextView)trackInfoView.findViewById(R.id.description_text);
                  if (infoView != null)
                  {
                     infoView.setText(trackInfoDescription);
                     infoView.setVisibility(View.VISIBLE);
                     // The scroll is posted so it runs after layout has measured the new text.
                     final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null)
                        scrollView.post(new Runnable() { 
                           public void run() { 
                              scrollView.scrollTo(0, trackInfoScrollY); 
                           } 
                        });
                  }
               }
               else
               {
                  view =trackInfoView.findViewById(R.id.description_heading);
                  if (view != null)
                     view.setVisibility(View.GONE);
                  view =trackInfoView.findViewById(R.id.description_line);
                  if (view != null)
                     view.setVisibility(View.GONE);
                  infoView = (TextView)trackInfoView.findViewById(R.id.description_text);
                  if (infoView != null)
                  {
                     infoView.setVisibility(View.GONE);
                  }
               }
            }
            break;
         case DIALOG_GETTING_TRACK_INFO:
            final AudioItem item = pendingTrackItem;
            if (item != null)
            {
               // Live items fetch stream metadata unless their url failed before, in which case
               // the dialog opens without stream details.
               if (item.type.isLive())
               {
                  if (isNewHtml(item.url))
                  {
                     MetadataFetchTask metadataTask;
                     
                     pendingTrackItem = item;
                     metadataTask = new MetadataFetchTask(new MetadataFetchTask.DownloadListener2() {
                        public void onError(String url, int errorCode)
                        {
                           // A cancelled fetch is not recorded, so cancelling does not block a
                           // later try.
                           if (errorCode != MetadataFetchTask.ERROR_CANCELLED)
                              lastBadHtml = url;
                           handler.post(new Runnable() {
                              public void run()
                              {
                                 removeDialog(DIALOG_GETTING_TRACK_INFO);
                                 Toast.makeText(Audio369889.this, R.string.error_loading_stream_metadata, Toast.LENGTH_LONG).show();
                              }
                           });
                        }
                        public void onTrackLoaded(ShoutcastInfo metadata)
                        {
                           // showTrackInfo handles the switch to the UI thread and clears the
                           // task.
                           showTrackInfo(item, metadata);
                        }
                     });
                     infoTask = metadataTask;
                     metadataTask.execute(new String[] {item.url});
                  }
                  else
                  {
                     showTrackInfo(item, ShoutcastInfo.empty());
                  }
               }
               else
               {
                  TrackInfoListener infoEvents;
                  
                  pendingTrackItem = item;
                  infoEvents = new TrackInfoListener() {
                     // Callback for recorded tracks; a null result means the info could not be
                     // read.
                     public void onTrackInfo(final TrackInfo podcastInfo)
                     {
                        infoTask = null;
                        
                        if (podcastInfo != null)
                        {
                           if (handler != null)
                           {
                              // Post to the UI thread, since this is called from a background task.
                              handler.post(new Runnable() {
                                 public void run()
                                 {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    // The playlist's own title wins, and the fetched one is used
                                    // only when the item has none. Missing album, artist or year
                                    // become empty strings, which hide their sections.
                                    if (item.title != null && item.title.length() > 0)
                                       trackInfoTitle = item.title;
                                    else
                                       trackInfoTitle = podcastInfo.title;
                                    if (podcastInfo.album != null && podcastInfo.album.length() > 0)
                                       trackInfoAlbum = podcastInfo.album;
                                    else
                                       trackInfoAlbum = "";
                                    if (podcastInfo.artist != null && podcastInfo.artist.length() > 0)
                                       trackInfoArtist = podcastInfo.artist;
                                    else
                                       trackInfoArtist = "";
                                    if (podcastInfo.year != null && podcastInfo.year.length() > 0)
                                       trackInfoYear = podcastInfo.year;
                                    else
                                       trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                 }
                              });
                           }
                        }
                        else
                        {
                           pendingTrackItem = null;
                           if (handler != null)
                           {
                              handler.post(new Runnable() {
                                 public void run()
                                 {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    Toast.makeText(Audio369889.this, R.string.error_loading_podcast_info, Toast.LENGTH_LONG).show();
                                 }
                              });
                           }
                        }
                     }
                  };
                  if (item.isAsset())
                  {
                     AssetInfoTask assetTask;
                     
                     assetTask = new AssetInfoTask(infoEvents);
                     infoTask = assetTask;
                     try {
                        String filename;
                        String folder;
                        
                        // Asset tracks are stored in the playlist's folder.
                        filename = item.url;
                        folder = playlist != null ? playlist.folder : null;
                        // A null or empty folder leaves the bare name; folder f and url a.mp3 give
                        // f/a.mp3.
                        if (folder != null && !"".equals(folder))
                        {
                           filename = folder + "/" + filename;
                        }
                        // openFd throws IOException for a missing asset or one stored compressed;
                        // the catch clears the task and reports the error like a failed fetch.
                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(filename)});
                     }
                     catch (IOException e)
                     {
                        e.printStackTrace();
                        infoTask = null;
                        pendingTrackItem = null;
                        if (handler != null)
                        {
                           handler.post(new Runnable() {
                              public void run()
                              {
                                 removeDialog(DIALOG_GETTING_TRACK_INFO);
                                 Toast.makeText(Audio369889.this, R.string.error_loading_podcast_info, Toast.LENGTH_LONG).show();
                              }
                           });
                        }
                     }
                  }
                  else
                  {
                     RemoteMetadataTask remoteTask;
                     
                     remoteTask = new RemoteMetadataTask(infoEvents);
                     infoTask = remoteTask;
                     remoteTask.execute(new String[] {item.url});
                  }
               }
            }
            else
            {
               // Without a pending item the progress dialog is removed and an error toast shown.
               if (handler != null)
               {
                  handler.post(new Runnable() {
                     public void run()
                     {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Audio369889.this, R.string.error_no_podcast_selected, Toast.LENGTH_LONG).show();
                     }
                  });
               }
            }
            break;
      }
   }
   
   /**
    * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu is
    * prepared; ONE_TRACK and ALL_TRACKS have their own entries and every other mode checks the off
    * entry.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem item;
      SubMenu submenu;
      
      item = menu.findItem(R.id.shuffle_mode);
      if (item != null)
      {
         submenu = item.getSubMenu();
         if (submenu != null)
         {
            MenuItem shuffleItem;
            int groupId;
            
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
               groupId = R.id.shuffle_mode_off;
            else
               groupId = R.id.shuffle_mode_on;
            shuffleItem = submenu.findItem(groupId);
            if (shuffleItem != null)
               shuffleItem.setChecked(true);
         }
      }
      
      item = menu.findItem(R.id.repeat_mode);
      if (item != null)
      {
         submenu = item.getSubMenu();
         if (submenu != null)
         {
            Playlist.RepeatMode currentRepeat;
            MenuItem repeatItem;
            int groupId;
            
            currentRepeat = getRepeatMode();
            switch (currentRepeat)
            {
               case ONE_TRACK:
                  groupId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  groupId = R.id.repeat_mode_all;
                  break;
               default:
                  groupId = R.id.repeat_mode_off;
                  break;
            }
            repeatItem = submenu.findItem(groupId);
            if (repeatItem != null)
               repeatItem.setChecked(true);
         }
      }
      
      return super.onPrepareOptionsMenu(menu);
   }
   
   /**
    * Finishes requestStoragePermissionAndSetSound; codes 1 to 3 are the ones it passes. Only the
    * first result is checked, since one permission was requested. The pending pair is cleared
    * whatever the outcome, including for codes handled by the superclass.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      switch (requestCode)
      {
         case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      pendingRequestCode = -1;
      pendingPermissionType = -1;
   }
   
   @Override
   protected void onRestart()
   {
      super.onRestart();
      // Only expandable playlists react: an already expanded playlist is expanded again, a saved
      // one is reloaded if older than a day, and other statuses change nothing.
      if (playlistExpandable)
      {
         PlaylistStatus status;
         
         AdManager.refresh();
         status = Audio369889_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
            return;
         }
         if (status == PlaylistStatus.SAVED)
            loadPlaylistFile(86400000L);
      }
   }
   
   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }
   
   @Override
   protected void onResume() {
      super.onResume();
   }
   
   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      Object result;
      
      // Set here and cleared in onPause; the superclass result is returned unchanged.
      retainedForConfigChange = true;
      result = super.onRetainCustomNonConfigurationInstance();
      
      return result;
   }
   
   /**
    * Stores the state onCreate reads back under the same keys. The info dialog's scroll offset is
    * taken from the live view only while the dialog is showing; otherwise the key is left out and
    * onCreate reads 0.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      View scrollView;
      
      if (pendingTrackItem != null)
         outState.putParcelable("GettingTrackInfo", pendingTrackItem);
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      
      if (showingTrackInfo && trackInfoView != null)
      {
         scrollView = trackInfoView.findViewById(R.id.scrollview);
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
      outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putInt("AutoPlayTrack", autoPlayTrack);
      outState.putString("StatusText", statusText);
   }
   
   /**
    * Binds the service and registers the three local receivers; onStop undoes both, and the null
    * checks keep a receiver from being registered twice. refreshPlaybackUi at the end shows the
    * idle state until the connection arrives.
    */
   @Override
   protected void onStart() {
      super.onStart();
      IntentFilter filter;
      
      playerType = PodcastPreferences.getPlayerType(this);

      // The START action with player type 0 binds without a track index; BIND_AUTO_CREATE creates
      // the service if needed.
      if (!serviceBound && !serviceBinding)
      {
         serviceBinding = true;
         Intent intent = new Intent("com.mivorio.dev662530.app834156.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
         bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }

      if (audioServiceReceiver == null)
      {
         filter = new IntentFilter("com.mivorio.dev662530.app834156.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev662530.app834156.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev662530.app834156.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev662530.app834156.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev662530.app834156.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
      if (setRingtoneReceiver == null)
      {
         filter = new IntentFilter("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev662530.app834156.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null)
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
      if (playlistManagerReceiver == null)
      {
         filter = new IntentFilter("com.mivorio.dev662530.app834156.Audio369889.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev662530.app834156.Audio369889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev662530.app834156.Audio369889.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev662530.app834156.Audio369889.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev662530.app834156.Audio369889.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null)
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }

      refreshPlaybackUi();
   }

   /**
    * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
    * cache pass, unbinds, unregisters the receivers and drops cached views so the next start looks
    * them up again. Clearing seekBar also ends the progress poll.
    */
   @Override
   protected void onStop() {
      super.onStop();
      
      if (playlistExpandable && !Audio369889_PlaylistManager.isSavingOrExpanding(this))
         savePlaylist();
      if (syncTask != null)
      {
         syncTask.cancel(true);
         syncTask = null;
      }
      // serviceBinding counts too, so a bind whose connection has not arrived yet is still
      // released.
      if (serviceBound || serviceBinding) {
         // Detach our existing connection.
         unbindService(audioServiceConnection);
         serviceBound = false;
         serviceBinding = false;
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
    * A colour of -1 keeps the current controls background; iconColor goes to applyToolbarColors,
    * where -1 again means the theme's colour.
    */
   @Override
   protected void onToolbarSwatchReady(int color, int iconColor)
   {
      if (color != -1)
      {
         this.toolbarColor = color;
         LinearLayout musicControls;
         musicControls = (LinearLayout)findViewById(R.id.music_controls);
         if (musicControls != null)
            musicControls.setBackgroundColor(this.toolbarColor);
      }
      applyToolbarColors(iconColor);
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
            "com.mivorio.dev662530.app834156.SetRingtoneService.ERROR".equals(action);
      }
   }
   
   /**
    * Handles the manager's results. A loaded playlist replaces the activity's, receives the stored
    * modes, goes to the service through syncPlaylists and is saved; a playlist that could not be
    * loaded triggers expansion; an expanded one is installed the same way without saving or
    * refreshing the controls, and stops the refresh animation. Among errors only a failed
    * expansion changes the UI.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         
         if ("com.mivorio.dev662530.app834156.Audio369889.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            boolean samePlaylists;
            Playlist.ShuffleMode shuffleMode;
            Playlist.RepeatMode repeatMode;
            Playlist managerPlaylist;
            
            // Decided before the playlist is replaced: true when the service has no playlist or
            // one matching the old activity playlist, false without a service. When true, the new
            // playlist is handed to the service again after syncPlaylists.
            samePlaylists = true;
            if (audioService == null ||
               audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
               samePlaylists = false;
            
            repeatMode = getRepeatMode();
            shuffleMode = getShuffleMode();
            managerPlaylist = Audio369889_PlaylistManager.getCurrentPlaylist();
            if (managerPlaylist != null)
            {
               playlist = managerPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncPlaylists(playlist);
               refreshList();
               updateModeIcons();
               savePlaylist();
               if (samePlaylists)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
               refreshPlaybackUi();
               if (audioService != null && isPlayingThisPlaylist() &&
                  audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
               {
                  startTitleBlink();
               }
            }
         }
         else if ("com.mivorio.dev662530.app834156.Audio369889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            expandPlaylist();
         }
         else if ("com.mivorio.dev662530.app834156.Audio369889.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            boolean samePlaylists;
            Playlist.ShuffleMode shuffleMode;
            Playlist.RepeatMode repeatMode;
            Playlist managerPlaylist;
            
            samePlaylists = true;
            if (audioService == null ||
               audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
               samePlaylists = false;
            
            repeatMode = getRepeatMode();
            shuffleMode = getShuffleMode();
            managerPlaylist = Audio369889_PlaylistManager.getCurrentPlaylist();
            if (managerPlaylist != null)
            {
               playlist = managerPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncPlaylists(playlist);
               refreshList();
               updateModeIcons();
               if (samePlaylists) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }
            stopRefreshAnimation();
         }
         else if (!"com.mivorio.dev662530.app834156.Audio369889.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
            "com.mivorio.dev662530.app834156.Audio369889.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String playlistStatus;
            
            // The status extra must name a PlaylistStatus constant; valueOf throws for anything
            // else.
            playlistStatus = intent.getStringExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.STATUS");
            if (playlistStatus != null)
            {
               switch (PlaylistStatus.valueOf(playlistStatus))
               {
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
   
   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }
   
   /**
    * Updates the controls from the service's local broadcasts, registered in onStart.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         
         // Only broadcasts about this activity's playlist are handled.
         if (!isPlayingThisPlaylist())
            return;
         if ("com.mivorio.dev662530.app834156.broadcast.STATE_CHANGED".equals(action))
         {
            String state;
            RecyclerView.Adapter adapter;
            
            state = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.STATE");
            intent.getIntExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
            // Preparing shows pause and resets the time, Stopped shows play and clears the title,
            // Playing runs a full refresh, Paused shows play and blinks the time. Every state
            // change then redraws the rows.
            switch (AudioService.PlaybackState.valueOf(state))
            {
               case Preparing:
                  if (audioService != null)
                     setTrackTitle(audioService.getNowPlayingText());
                  updatePlayPauseButtons(true);
                  stopTitleBlink();
                  if (seekBar != null)
                     seekBar.setProgress(0);
                  setCurrentTime("0:00");
                  break;
               case Stopped:
                  resetSeekBar();
                  updatePlayPauseButtons(false);
                  stopTitleBlink();
                  // A real title such as Song becomes empty on stop, while the no_track
                  // placeholder stays.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                     setTrackTitle("");
                  break;
               case Playing:
                  refreshPlaybackUi();
                  updatePlayPauseButtons(true);
                  stopTitleBlink();
                  break;
               case Paused:
                  updatePlayPauseButtons(false);
                  startTitleBlink();
                  break;
               default:
                  break;
            }
            adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else if ("com.mivorio.dev662530.app834156.broadcast.POSITION_CHANGED".equals(action))
         {
            if (seekBar != null)
            {
               int seekPosition = intent.getIntExtra("com.mivorio.dev662530.app834156.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPosition);
               setCurrentTime(TimeFormatter.format(seekPosition));
            }
         }
         else if ("com.mivorio.dev662530.app834156.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String text = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.NOW_PLAYING_TEXT");
            // An empty or missing text shows no_track. A text arriving while the service is
            // stopped and the title already holds real text clears the title instead, matching the
            // Stopped case.
            if (text != null && text.length() != 0)
            {
               if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                  statusText != null && !statusText.equals(getString(R.string.no_track)))
                  text = "";
            }
            else
               text = getString(R.string.no_track);
            setTrackTitle(text);
         }
         else if (!"com.mivorio.dev662530.app834156.broadcast.TRACK_CHANGED".equals(action) &&
            "com.mivorio.dev662530.app834156.broadcast.ERROR".equals(action))
         {
            // TRACK_CHANGED is ignored; an error message replaces the title.
            String message = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.ERROR_MESSAGE");
            if (message != null)
               setTrackTitle(message);
         }
      }
   }
   
   // Brings the cache state of the playlist's tracks in line with the files and the player.
   final class CacheSyncTask extends AsyncTask
   {
      /**
       * Must be set before execute, since doInBackground reads the activity's fields from the
       * worker thread.
       */
      Audio369889 activity;
      
      /**
       * Returns TRUE when any cache entry was touched. With a service, each track's file flag and
       * state are reconciled and the current track is marked playing, streaming or paused; without
       * it only file flags and downloaded entries are checked. isCancelled is tested before each
       * track, so onStop can end the loop early.
       */
      @Override
      protected final Object doInBackground(Object[] params)
      {
         int count;
         AudioItem item;
         boolean modified;
         boolean playingThisPlaylist;
         AudioItem currentItem;
         boolean isResumeQueued;
         boolean isKeepCached;
         boolean isCurrentItem;
         String url;
         CacheItem cacheItem;
         
         modified = false;
         if (activity.playlist != null && activity.audioCacheService != null)
         {
            // Caching and downloading permission are read from the network state once per pass.
            isKeepCached = NetworkState.isCacheAllowed();
            isResumeQueued = NetworkState.isDownloadAllowed();
            
            if (activity.audioService != null)
            {
               playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
               // With another playlist playing, each track is compared with AudioItem.empty()
               // instead of the service's current item.
               if (playingThisPlaylist)
                  currentItem = activity.audioService.getCurrentItem();
               else
                  currentItem = AudioItem.empty();
               count = activity.playlist.size();
               for (int i = 0; i < count && !isCancelled(); i++)
               {
                  item = activity.playlist.getItem(i);
                  if (item != null)
                  {
                     url = item.url;
                     isCurrentItem = item.isSameAs(currentItem);
                     if (activity.audioCacheService.isCached(url))
                     {
                        CacheItem.CacheState state;
                        
                        cacheItem = activity.audioCacheService.getCacheItem(url);
                        // A flagged entry whose file is gone, or found while caching is not
                        // allowed, loses the flag. A DOWNLOADED entry without the flag gains it if
                        // the file is there and caching is allowed, and otherwise falls back to
                        // NONE.
                        if (cacheItem.fileFlag)
                        {
                           if (!(isKeepCached && activity.isCachedFileAvailable(cacheItem.path)))
                           {
                              activity.audioCacheService.setFileFlag(url, false);
                              modified = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           if (isKeepCached && activity.isCachedFileAvailable(cacheItem.path))
                              activity.audioCacheService.setFileFlag(url, true);
                           else
                              activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                           modified = true;
                        }
                        // state comes from the entry read before the updates above, so an entry
                        // just reset from DOWNLOADED to NONE is still judged as DOWNLOADED here.
                        state = cacheItem.state;
                        // Queued downloads resume when downloading is allowed; a PLAYING or
                        // STREAMING mark on a track that is not the current one of this playlist
                        // becomes STOPPED.
                        if (isResumeQueued && state == CacheItem.CacheState.QUEUED)
                        {
                           if (item.isDownloadable() && !item.type.isLive())
                              activity.audioCacheService.downloadFile(item.url);
                        }
                        else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                           (!playingThisPlaylist || !isCurrentItem))
                        {
                           activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                           modified = true;
                        }
                     }
                     // The current track is marked even when it is not cached, and each such mark
                     // counts as a modification.
                     if (playingThisPlaylist && isCurrentItem)
                     {
                        if (activity.audioService.isPlaying())
                        {
                           if (activity.audioService.isStreaming())
                              activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                           else
                              activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                           modified = true;
                        }
                        else if (activity.audioService.isPaused())
                        {
                           activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                           modified = true;
                        }
                     }
                  }
               }
            }
            else
            {
               count = activity.playlist.size();
               for (int i = 0; i < count && !isCancelled(); i++)
               {
                  item = activity.playlist.getItem(i);
                  if (item != null)
                  {
                     url = item.url;
                     if (activity.audioCacheService.isCached(url))
                     {
                        cacheItem = activity.audioCacheService.getCacheItem(url);
                        if (cacheItem.fileFlag)
                        {
                           // Without a service only file flags and DOWNLOADED entries are
                           // reconciled, by the same rules as above.
                           if (isKeepCached && activity.isCachedFileAvailable(cacheItem.path))
                              continue;
                           activity.audioCacheService.setFileFlag(url, false);
                        }
                        else
                        {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                              continue;
                           if (isKeepCached && activity.isCachedFileAvailable(cacheItem.path))
                              activity.audioCacheService.setFileFlag(url, true);
                           else
                              activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                        }
                        modified = true;
                     }
                  }
               }
            }
         }
         else if (activity.playlist != null)
         {
            AudioCacheService service = activity.audioCacheService;
         }
         
         return new Boolean(modified);
      }
      
      @Override
      protected final void onCancelled()
      {
      }
      
      @Override
      protected final void onPostExecute(Object result)
      {
         Boolean resultValue;
         
         resultValue = (Boolean)result;
         // The rows are redrawn only for a pass that finished uncancelled and changed something.
         if (!isCancelled() && resultValue && activity.recyclerView != null)
         {
            RecyclerView.Adapter adapter;
            
            adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
      }
   }
}
