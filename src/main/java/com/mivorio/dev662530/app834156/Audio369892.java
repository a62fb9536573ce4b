/*
 * Runs the audio playlist screen: it shows a playlist in a RecyclerView, drives playback through a
 * bound AudioService, and manages downloads through AudioCacheService. The playlist is either
 * built straight from resource arrays or loaded, expanded and saved by
 * Audio369892_PlaylistManager, which reports back through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the playback service and registers the broadcast
 * receivers, and onStop saves the playlist, unbinds and unregisters them again, so any UI work
 * that depends on the service must run between those two calls. Shuffle and repeat modes are kept
 * in a private SharedPreferences file and mirrored into both the local playlist and the service's
 * copy. Track context menus use the menu group id to choose the action (ringtone, share, cache,
 * track info) and the item id to carry the track position, and they run the permission and
 * track-info dialog flows.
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
 * The activity is its own click listener for the player buttons, and it also serves as the
 * adapter's track-click and context-menu listener, so every list row routes back into playTrack
 * and onCreateTrackContextMenu here.
 */
public class Audio369892 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable
     * queries it with this activity and the "material" key.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

    /**
     * Holds the toolbar swatch color last received in onToolbarSwatchReady; it is applied as the
     * music controls' background only when a real color (not -1) arrives.
     */
    private int toolbarColor;

    /**
     * Passed as-is to AppNames.getName to build fallback share text whenever no track text can be
     * produced; nothing in this class changes it.
     */
    int appNameIndex = -1;

    /**
     * Mirrors the last text passed to setTrackTitle, so it survives rotation through
     * onSaveInstanceState and lets updateControls and the receiver tell whether the title
     * currently shows the "no track" string.
     */
    private String statusText;

    /**
     * Together with pendingTrackIndex, this remembers which sound type (menu group 1, 2 or 3) and
     * which track were asked for while a permission request or settings screen is pending; -1 in
     * either field means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Filled in by playbackConnection once the service binds and set back to null in onDestroy;
     * almost every caller checks for null first because the activity runs for a while before the
     * bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast kept for reuse by showToast, so a quick run of mode changes updates one
     * message instead of stacking several toasts.
     */
    private Toast toast = null;

    /**
     * Tint for play, pause, navigation buttons, time texts and active mode indicators; applyColors
     * replaces this placeholder with a theme or swatch color.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for mode indicators in their off state; applyColors derives it from the toolbar theme's
     * accent, or copies activeColor when no toolbar theme resolves.
     */
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBound becomes true only in onServiceConnected, while serviceBinding is set as soon as
     * bindService is called; onStart checks both so that a bind already in flight is not started
     * again, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate context-menu entries and their handlers; an entry is added in
     * onCreateTrackContextMenu and acted on in onContextItemSelected only while its flag is true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareInOptionsMenu = false;
    /**
     * Flipped by every blinkTimer tick so the current-time text alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so posted runnables run on the main thread; the
     * track-info callbacks use it to touch dialogs and views safely.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Track index to start automatically, taken from the launch intent or from saved state; -1
     * means none. It is consumed once, by onServiceConnected or refreshList, whichever sees both
     * the playlist and the service first.
     */
    private int autoPlayTrack = -1;

    /**
     * True between the cache service connecting and disconnecting.
     */
    private boolean cacheBound;

    /**
     * Connection to the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is expected to be a ServiceBinder; its serviceReference yields the
            // AudioCacheService instance, which is then called directly instead of through
            // intents.
            ServiceBinder cacheBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) cacheBinder.serviceReference.get();
            cacheBound = true;

            // Selects the working cache file and then merges in the entries stored in this
            // activity's own cache file, so cache states from this screen are known to the shared
            // service.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio369892_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag and the request are reset here, while audioCacheService keeps its last
            // reference, so code that checks audioCacheService for null will still see the old
            // instance after a disconnect.
            cacheBound = false;
            cacheRequest = null;
        }
    };

    private AudioCacheService audioCacheService;
    /**
     * Current cache request, if any; it is cleared when the cache service disconnects.
     */
    private CacheRequest cacheRequest;

    /**
     * Callbacks for the playback service bind started in onStart or playTrack; on connect it
     * reconciles the activity's playlist with the service's playlist and fires any pending
     * autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            ServiceBinder streamBinder = (ServiceBinder) binder;
            // The service is read through the binder's reference, so it can come back null; the
            // null checks below depend on that.
            audioService = (AudioService) streamBinder.serviceReference.get();
            serviceBound = true;

            // Runs before the playlist reconciliation so the seek bar, times and title reflect
            // whatever the service is already doing, for example music left playing from a
            // previous visit.
            updateControls();

            // A paused service that is on this screen's playlist gets the blinking time display
            // back straight away, because the Paused broadcast that would normally start it may
            // have arrived before the receiver was registered.
            if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
            {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist sPlaylist = audioService.getPlaylist();

                // An empty or absent service playlist means nothing is queued, so this screen's
                // playlist is handed over with autoplay off; the user or the autoplay code below
                // decides when to start.
                if ((sPlaylist == null) || (sPlaylist.size() == 0))
                {
                    // The service isn't playing anything now, so apply our playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(sPlaylist))
                {
                    // Already playing the right playlist, so use the service's copy
                    playlist = sPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());

                    if (adapter != null)
                    {
                        adapter.setPlaylist(sPlaylist);
                    }
                }

                // autoPlayTrack has priority over pendingAutoPlay and both are cleared once used.
                // For example, when the screen is launched with AutoPlayTrack=3, track 3 starts
                // here as soon as the service binds and the playlist exists, and the value is
                // reset to -1 so it never fires again.
                if (autoPlayTrack >= 0)
                {
                    // Start play immediately
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    // Start playing immediately
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Mode indicators are refreshed after binding because getShuffleMode and getRepeatMode
            // can fall back to the service's modes when the preferences cannot be read.
            setShuffleIndicator(getShuffleMode());
            setRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Handles changes to service state, such as when track is playing/paused etc.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Every broadcast is ignored while the service plays some other playlist, so this
            // screen's controls never show state for a list it is not displaying.
            if (!isPlayingCurrentPlaylist())
            {
                // User selected a different playlist to be played
                return;
            }

            if ("com.mivorio.dev662530.app834156.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra must name a PlaybackState constant; valueOf throws if the name
                // is missing or unknown.
                String stateName = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.STATE");
                intent.getIntExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);

                switch (newState)
                {
                    case Stopped:
                        // The seek bar is looked up again here because onStop sets the field to
                        // null and this broadcast may be the first UI update after a restart.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopBlinking();

                        // On a stop the track title is cleared unless it already shows the "no
                        // track" text, so a stopped player is left with a blank line rather than
                        // the name of a track that is no longer playing.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // While preparing, the title shows the service's now-playing text and the
                    // pause button replaces play (when the service is on this list), even though
                    // no audio is playing yet.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // updateControls reloads the duration and position and, because the
                        // service now reports playing, schedules positionUpdater for one-second
                        // ticks.
                        updateControls();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        // A paused track makes the current-time text blink through blinkTimer
                        // until the state changes again or the activity stops.
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // All rows are rebound after any state change so each row can reflect the new
                // playback state of the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev662530.app834156.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra is in the same units as the seek bar's max, which
                    // updateControls sets from getDuration; a missing extra resets the display to
                    // 0:00.
                    int position = intent.getIntExtra("com.mivorio.dev662530.app834156.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev662530.app834156.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.NOW_PLAYING_TEXT");

                // An empty now-playing text becomes the "no track" string. A non-empty one is
                // blanked if the service is stopped and the title already shows something other
                // than "no track", which matches how the Stopped case clears the title.
                if ((nowPlaying == null) || (nowPlaying.length() == 0))
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if ((audioService != null)
                        && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null)
                        && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev662530.app834156.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do
            }
            else if ("com.mivorio.dev662530.app834156.broadcast.ERROR".equals(action))
            {
                // Error messages from the service replace the track title only when a message is
                // supplied; a null reason leaves the current title unchanged.
                String reason = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.ERROR_MESSAGE");

                if (reason != null)
                {
                    setTrackTitle(reason);
                }
            }
        }
    }

    /**
     * Handles caching messages.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev662530.app834156.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles the asynchronous results of loadPlaylist, expandPlaylist and savePlaylist, each of
     * which is delivered as a broadcast action from Audio369892_PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev662530.app834156.Audio369892.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The service is updated only when it is bound and either has no playlist or
                // already holds one matching this screen's list; a service playing a different
                // playlist is left alone.
                boolean updateService = true;

                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)))
                {
                    updateService = false;
                }

                // Keep the modes we had set.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Update the list with the newly loaded playlist
                Playlist newPlaylist = Audio369892_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist carries the service's current track index and playback
                    // state into the new list before refreshList rebinds the adapter to it.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    // Update the stored copy
                    savePlaylist();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();

                    // After the list has been swapped, the blinking display is restored if the
                    // service is paused on this same playlist.
                    if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev662530.app834156.Audio369892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // There's no saved playlist or it is expired so try to expand it from
                // what it was originally created from.
                expandPlaylist();
            }
            else if ("com.mivorio.dev662530.app834156.Audio369892.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same rule as for PLAYLIST_LOADED: a service bound to a different playlist keeps
                // it, and only a missing or matching one is replaced.
                boolean updateService = true;

                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)))
                {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The expanded list arrives through the manager's static current playlist, exactly
                // as a loaded one does; the manager was asked to save it itself, so unlike the
                // loaded case no savePlaylist call follows.
                Playlist newPlaylist = Audio369892_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh spinner is stopped even when no playlist came back, so a failed
                // expansion does not leave the action view spinning.
                stopRefreshProgress();
            }
            else if ("com.mivorio.dev662530.app834156.Audio369892.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev662530.app834156.Audio369892.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra names a PlaylistStatus constant; only an expansion error needs
                // UI work, namely stopping the refresh spinner that expandPlaylist started.
                String status = intent.getStringExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * These view references are found lazily by the setters that use them; onStop sets seekBar and
     * trackTitleView to null, so code that runs after a restart looks the views up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Each tick applies blinkVisible and then flips it. blinkVisible starts as false, so the first
     * tick hides the current time, the second shows it, and so on; stopBlinking forces it back to
     * visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * True when the playlist can be rebuilt from resources through the manager; it decides whether
     * onCreate loads a saved copy, whether onStop saves, and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Requests that track 0 start as soon as both playlist and service are ready; onCreate clears
     * it, and it is reset whenever autoplay is handled.
     */
    private boolean pendingAutoPlay;

    /**
     * A self-rescheduling tick that keeps the seek bar and the current time in step with the
     * service. It reposts itself only while the service reports playing, so pausing or stopping
     * ends the chain until updateControls posts it again.
     */
    private Runnable positionUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Every second we update the current play position in the seek bar

            if ((audioService != null) && (seekBar != null))
            {
                int seekPosition = audioService.getPosition();

                // getPosition returns -1 when no position is known, which shows as 0:00.
                if (seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    // ProgressBar clamps progress into its range, so passing -1 leaves the bar at
                    // its minimum.
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    // Posted on the seek bar itself, so the tick runs on the main thread with the
                    // view's handler.
                    seekBar.postDelayed(positionUpdater, 1000);
                }
            }
        }
    };

    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
     * cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item from the options menu; it is null until onCreateOptionsMenu runs, or
     * when the menu has no refresh action.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can start it
     * once refreshItem is available; it is also saved across rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; it is true only for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * URL of the last live stream whose metadata fetch failed with a format or connection error;
     * isNewHtml compares against it so the same failing URL is not fetched again. It is kept
     * across rotation under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * The track-info dialog state lives in these fields, rather than only in the dialog views, so
     * onSaveInstanceState can store it and onPrepareDialog can rebuild the dialog after a
     * configuration change.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; it is non-null only while a fetch or the progress
     * dialog is pending.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Scroll offset of the info dialog's description, restored after the dialog is laid out.
     */
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * The list shown in the RecyclerView. It can be null until it is built from resources or a
     * load or expand broadcast arrives, and it may be replaced by the service's own instance once
     * the two match.
     */
    private Playlist playlist;

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The activity title helps us tell activities apart
        return getString(R.string.Audio369892_activity_title);
    }

    /**
     * Saves the track-info dialog contents, the pending autoplay index, the menu refresh state and
     * the title text, all of which onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
        {
            // A fetch in progress is saved by its item, so onCreate can see that track info was
            // being gathered and load the saved playlist with no age limit.
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live dialog view only while the info dialog is
        // showing; otherwise the last stored value is written.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Whether a parent screen can be navigated to is delegated to the shared helper with the
        // "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of candidate parent activities come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the player controls, restores dialog and menu state, and then either asks the
     * playlist manager to load a saved playlist or builds one directly from resource arrays;
     * playback starts later, once the service binds.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        boolean havePreviousList = false;
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio369892_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (musicControlsStub != null)
        {
            // setInflatedId(-1) passes View.NO_ID, so the inflated controls keep the id from their
            // own layout, and later findViewById calls for the controls still work.
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(-1);
            View controlsView = musicControlsStub.inflate();

            if (controlsView == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayButtons toggles their
        // visibility on every state change; the other buttons only need a click listener once.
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

        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);

        if (previousButton != null)
        {
            previousButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes in content
        // do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running at rotation counts as a previous list, so the saved
            // playlist is loaded without an age limit below and the track being inspected remains
            // available.
            havePreviousList = (trackInfoItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // The restored title is shown at once, before the service binds and updateControls
            // decides whether to replace it.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null)
        {
            // Saved state wins over the launch intent, so an autoplay that already fired or was
            // cleared before rotation does not fire a second time; -1 is the default in both
            // cases.
            autoPlayTrack = savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay of track 0 is never requested from onCreate; only an explicit autoPlayTrack can
        // start playback without a tap.
        pendingAutoPlay = false;

        // If the manager is still loading for an earlier instance of this screen, no new load is
        // started; the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast will reach this instance
        // once its receiver registers in onStart.
        boolean loading = Audio369892_PlaylistManager.isLoading(this);

        if (!loading)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio369892_track_types, R.array.Audio369892_track_files);

            if (playlistExpandable)
            {
                // This playlist can be loaded, expanded, or refreshed.
                // Load a saved copy now; with no max age when restoring track info.

                needRefreshAction = true;
                // The age limit is 86400000 ms, which is 24 × 60 × 60 × 1000, one day; while track
                // info is shown or was being fetched, 0 is passed instead.
                loadPlaylist(((showingTrackInfo || havePreviousList) ? 0L : 86400000L));
            }
            else
            {
                // Build the playlist from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio369892/playlist_834156_662530_369892";
                // Titles, descriptions, file names and types come from four parallel resource
                // arrays; the builder pairs them by index into one playlist, and the class name as
                // playlist id lets other code recognise this screen's list.
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio369892_track_files,
                        R.array.Audio369892_track_titles,
                        R.array.Audio369892_track_descriptions,
                        R.array.Audio369892_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // The saved shuffle and repeat modes are applied at build time, so the first list
                // shown already uses the user's last choice.
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = getClass().getName();
                playlist = resourceExpander.build();

                // With the resource-built list ready, refreshList attaches the adapter now;
                // autoplay there still waits for the service, because audioService is null this
                // early.
                refreshList();
            }
        }
        else
        {
            // Creating a fresh activity while previous instance is loading.
            // It will send broadcasts as necessary.

            if (savedInstanceState == null)
            {
                // Expandability is recomputed only for a fresh start; after a rotation, the value
                // restored from the bundle is kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio369892_track_types, R.array.Audio369892_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the earlier instance is mid-expansion, the spinner is requested now; it shows
            // once the menu item exists.
            if (Audio369892_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add banner ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wMgr.getDefaultDisplay();

        if (display != null)
        {
            // Rotation is read only when a default display is available.
            lastRotation = display.getRotation();
        }

        // -1 tells applyColors to take its colors from the toolbar theme, because the toolbar
        // swatch is not known yet.
        applyColors(-1);
    }

    /**
     * One private preferences file holds the shuffle and repeat modes, so the choice persists
     * across launches and is read back by both getters.
     */
    private SharedPreferences getPlayerPrefs()
    {
        return getSharedPreferences("com.mivorio.dev662530.app834156.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, with OFF as the default. The fallbacks to the playlist, then
     * the service, then OFF are used only when the preferences object is null; an unknown stored
     * name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPlayerPrefs();
        Playlist.RepeatMode mode = null;

        if (prefs != null)
        {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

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
     * Shows the repeat mode on its indicator: the repeat-one icon for ONE_TRACK and the plain
     * repeat icon for the other modes, tinted with activeColor for ONE_TRACK and ALL_TRACKS and
     * with inactiveColor for OFF.
     */
    private void setRepeatIndicator(Playlist.RepeatMode mode)
    {
        final Resources res = getResources();

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            int color;

            switch (mode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    // Unrecognised modes get the plain icon and the inactive tint and return
                    // early, which skips the shared tint applied after the switch.
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode everywhere it lives (the service, the local playlist, the indicator
     * and the preferences) and shows the message as a toast when it is non-empty; menu selections
     * pass null to stay silent.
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

        setRepeatIndicator(mode);

        SharedPreferences prefs = getPlayerPrefs();
        SharedPreferences.Editor ed = (prefs != null) ? prefs.edit() : null;

        if (ed != null)
        {
            ed.putString("REPEAT_MODE", mode.name());
            // commit writes synchronously, so a getRepeatMode call right after this, such as the
            // indicator refresh in onPrepareOptionsMenu, already sees the new mode.
            ed.commit();
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Reads the stored shuffle mode, with SEQUENTIAL as the default; as with repeat, the playlist
     * and service fallbacks are reached only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPlayerPrefs();
        Playlist.ShuffleMode mode = null;

        if (prefs != null)
        {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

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
     * Updates the shuffle indicator: SEQUENTIAL sets the shuffle icon with the inactive tint, and
     * SHUFFLE keeps the current icon and applies the active tint.
     */
    private void setShuffleIndicator(Playlist.ShuffleMode mode)
    {
        final Resources res = getResources();
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            int color;

            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Switching to SHUFFLE reorders the local playlist and, when needed, the service's copy;
     * switching back to SEQUENTIAL only changes the mode field and does not restore any earlier
     * order.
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

        Playlist playerList = (audioService != null) ? audioService.getPlaylist() : null;

        if (playerList != null)
        {
            playerList.shuffleMode = mode;

            // Don't shuffle the same list twice
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || !playerList.hasSameOrder(playlist)))
            {
                playerList.shuffle();
            }
        }

        setShuffleIndicator(mode);

        SharedPreferences prefs = getPlayerPrefs();
        SharedPreferences.Editor ed = (prefs != null) ? prefs.edit() : null;

        if (ed != null)
        {
            ed.putString("PLAYLIST_MODE", mode.name());
            // Stored under "PLAYLIST_MODE", the key getShuffleMode reads.
            ed.commit();
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Both indicators are redrawn from the preferences, which is needed after a new playlist
     * replaces the old one.
     */
    private void updateModeIndicators()
    {
        setShuffleIndicator(getShuffleMode());
        setRepeatIndicator(getRepeatMode());
    }

    /**
     * Dispatches the player control buttons by view id. Play, pause and stop go to the service as
     * intents. Prev and next go to the service only when it is playing this screen's list, and
     * otherwise move the local playlist cursor. The mode indicators cycle their modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            final int id = view.getId();

            if (id == R.id.play)
            {
                // Update the service with the current playlist
                if (audioService != null)
                {
                    // Pressing play always hands this screen's playlist to the service first, so
                    // play restarts this list even if the service was on another one; the track
                    // index sent is the local current index, or 0 with no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
                    // Sending the command with startService keeps the service running after the
                    // activity unbinds in onStop.
                    startService(intent);

                    // Event name and title for analytics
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
                // With another list playing, or no service, prev only moves this list's cursor and
                // redraws the rows; nothing is played.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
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
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Next advances the local cursor with the MANUAL reason when the service is
                    // not on this list.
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
            }
            else if (id == R.id.indicator_shuffle)
            {
                // A tap toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Each tap moves to the next repeat mode in the cycle OFF → ONE_TRACK → ALL_TRACKS
                // → OFF, with a toast for each step.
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
            }
        }
    }

    @Override
    public void onTrackClick(int trackIndex)
    {
        // Negative indexes, such as a RecyclerView NO_POSITION from a row that is being removed,
        // are ignored.
        if (trackIndex < 0)
        {
            return;
        }

        // User tapped a song in the list, so start playing it.
        playTrack(trackIndex);

        // Event name and title for analytics
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu with the track position as every item id and the action as the
     * group id: 6 for track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     * onContextItemSelected decodes both, so the two methods must keep these numbers in step.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position))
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

            // The ringtone entry also needs a phone: hasPhoneService must report a phone type
            // other than none.
            if (ringtoneEnabled && hasPhoneService())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Play the indicated track (index is zero-based)
     *
     * @param index
     */
    private void playTrack(int index)
    {
        // Selects the track at a position and asks the service to play it. The playlist's current
        // index is moved before the checks below, so even when nothing plays, because the row has
        // no item or the service is not bound, the list's selection has already changed.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter rather than the playlist, so an index beyond the
        // adapter's rows returns here without sending any intent.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        if ((item == null) || (audioService == null))
        {
            return;
        }

        // Update the service with the current playlist and tell it to play the
        // current item
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", index);

        startService(intent);

        // Setting the cached title view to null makes updateControls treat the title as unset and
        // replace it with the service's now-playing text.
        trackTitleView = null;

        if (!serviceBound)
        {
            // If the screen is not yet bound, it binds using the same play intent, and
            // onServiceConnected will update the controls once the connection is up.
            serviceBinding = true;
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            updateControls();
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Inflates the options menu, then adjusts the share and refresh items to this screen's flags;
     * refreshItem is captured here, so a refresh spinner requested earlier can start only now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInOptionsMenu)
        {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null)
            {
                // With shareInOptionsMenu set, share is pinned to the action bar with its icon;
                // otherwise the item is removed from the menu.
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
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

            // A spinner requested by startRefreshProgress before the menu existed, such as an
            // expansion begun in onCreate or restored from saved state, starts now.
            if (startProgressWhenReady)
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Show that the playlist refresh is happening.
     */
    private void startRefreshProgress()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            // Start once the menu item exists
            startProgressWhenReady = true;
        }
    }

    /**
     * Show that the playlist refresh is done.
     */
    private void stopRefreshProgress()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Handles options menu actions; actions marked handled=false fall through to the superclass,
     * including the shuffle items, which have already applied their mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int itemId = item.getItemId();
        boolean handled = true;

        if (itemId == R.id.goto_current_track)
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        else if (itemId == R.id.refresh)
        {
            // The list's scroll position is saved before the rebuild, so refreshList can scroll
            // back to the same row once PLAYLIST_EXPANDED arrives.
            saveListState();
            expandPlaylist();

            // Event name and title for analytics
            getEventName();
            getActivityTitleForAnalytics();
        }
        else if (itemId == R.id.repeat_mode_all)
        {
            // Repeat choices from the menu apply only when a playlist exists; otherwise the
            // superclass gets the item.
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else
            {
                handled = false;
            }
        }
        else if (itemId == R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else
            {
                handled = false;
            }
        }
        else if (itemId == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else
            {
                handled = false;
            }
        }
        else if (itemId == R.id.share)
        {
            String shareText = "";

            // Share text favours the service's current track. If the now-playing text is real, it
            // becomes "listening to …", and the item's URL is appended after a space; the URL
            // alone is used if there is no text.
            if ((audioService != null) && audioService.hasTrack())
            {
                String trackTitle = audioService.getNowPlayingText();

                if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track)))
                {
                    shareText = getString(R.string.listening_to, trackTitle);
                }

                AudioItem item1 = audioService.getCurrentItem();

                if ((item1 != null) && item1.hasUrl())
                {
                    // Append the link
                    if (shareText.length() > 0)
                    {
                        shareText += " ";
                    }

                    shareText += item1.url;
                }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
            {
                // Without a service track, the local list's current item is used;
                // getNowPlayingText already wraps the text in the listening_to string.
                shareText = getNowPlayingText(playlist.getCurrentItem());
            }

            // If neither source produced any text, the share falls back to "listening to" plus the
            // app name.
            if (shareText.length() == 0)
            {
                String appName = AppNames.getName(this, appNameIndex);
                shareText = getString(R.string.listening_to, appName);
            }

            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);

            startActivity(sharingIntent);
        }
        else if (itemId == R.id.shuffle_mode_off)
        {
            // The shuffle items apply their mode and still return unhandled, so the superclass
            // also sees them.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        }
        else if (itemId == R.id.shuffle_mode_on)
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        }
        else if (itemId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else
        {
            handled = false;
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The scroll position and the playlist's playback state and track are stored on every
        // pause, so they are in place when refreshList next runs.
        saveListState();

        retainingInstance = false;
    }

    @Override
    protected void onDestroy()
    {
        // A running track-info task is cancelled so its callback does not show a dialog for a
        // destroyed activity; clearing audioService makes later calls on this instance skip the
        // service.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Records that the instance is being retained for a configuration change, until the next
        // onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        // After the screen comes back from the background, an expandable playlist is brought up to
        // date. If the manager's last status is EXPANDED the list is expanded again; if it is
        // SAVED the saved copy is reloaded, at most a day old (86400000 ms).
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio369892_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                // We have a saved playlist; use it if it isn't older than a day.
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Asks the manager service to write the current playlist to the JSON file. The playlist is
     * handed over through the manager's static current playlist, so setCurrentPlaylist must run
     * before startService.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.mivorio.dev662530.app834156.Audio369892.PlaylistManager.action.SAVE", null, this, Audio369892_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", "Audio369892_playlist.json");
        Audio369892_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Rebuild the playlist from resources.
     */
    private void expandPlaylist()
    {
        // The application context is used, so the service intent does not hold onto this activity.
        Intent expandIntent = new Intent("com.mivorio.dev662530.app834156.Audio369892.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio369892_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio369892/playlist_834156_662530_369892";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio369892_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILES_RES_ID", R.array.Audio369892_track_files);
        expandIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio369892_track_titles);
        expandIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio369892_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio369892_track_types);
        expandIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", "Audio369892_playlist.json");
        expandIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // The spinner starts right away, or is deferred until the menu exists, and stays on until
        // PLAYLIST_EXPANDED or an ERRODR_EXPANDING status stops it.
        startRefreshProgress();
    }

    /**
     * Asks the manager to read the saved JSON playlist, passing maxAge in milliseconds so a copy
     * older than that can be reported as not loaded instead of being used.
     */
    private void loadPlaylist(long maxAge)
    {
        // The manager broadcasts PLAYLIST_LOADED or PLAYLIST_NOT_LOADED when done.
        Intent loadIntent = new Intent("com.mivorio.dev662530.app834156.Audio369892.PlaylistManager.action.LOAD", null, this, Audio369892_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", "Audio369892_playlist.json");
        loadIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Save the list position and the player state.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int firstVisibleRow = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION (-1) when no row is fully
            // visible, for example in an empty list, and that is stored as row 0.
            firstVisibleRow = (firstVisibleRow == RecyclerView.NO_POSITION) ? 0 : firstVisibleRow;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor ed = (prefs != null) ? prefs.edit() : null;

            if (ed != null)
            {
                ed.putInt("listIndex", firstVisibleRow);

                if (playlist != null)
                {
                    ed.putString("playerState", playlist.playbackState.name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }

                ed.commit();
            }
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True only when the service is bound, a local playlist exists, and it matches the
        // service's playlist; most UI updates are gated on this, so the controls stay idle while
        // another list plays.
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Binds to the playback service and registers the three local receivers, each only if it is
     * not already bound or registered, and then refreshes the controls; onStop undoes all of
     * these.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            // The bind intent carries the START action with player type 0; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev662530.app834156.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Receive messages from AudioService

        if (audioServiceReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app834156.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev662530.app834156.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev662530.app834156.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev662530.app834156.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev662530.app834156.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev662530.app834156.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // The playlist manager's results are registered here, so a load or expansion started in
        // onCreate reports back only after onStart has run.
        if (playlistManagerReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app834156.Audio369892.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev662530.app834156.Audio369892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev662530.app834156.Audio369892.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev662530.app834156.Audio369892.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev662530.app834156.Audio369892.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Called before the bind completes, so audioService may still be null; in that case the
        // controls show the idle state until onServiceConnected calls this again.
        updateControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // If playlist can be expanded and is not in the process of being saved.
        if (playlistExpandable && !Audio369892_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        // Cancel the cache sync we may have started
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The unbind runs also when the bind is still pending (serviceBinding), which cancels the
        // connection request, and both flags are cleared so onStart can bind again.
        if (serviceBound || serviceBinding)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Release the receivers
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached title view and seek bar are dropped so they are looked up again after
        // restart; blinking and the refresh spinner are stopped so no timer or action view is left
        // running while the screen is hidden.
        trackTitleView = null;
        seekBar = null;
        stopBlinking();
        stopRefreshProgress();
    }

    /**
     * Receives the toolbar colors; the background color is used only when it is not -1, while the
     * text color is always passed to applyColors, where -1 again means "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(textColor);
    }

    /**
     * Tints the player controls. The parameter shadows the field. With -1 the active color is read
     * from the toolbar theme's primary color, and it stays unchanged if no toolbar theme attribute
     * resolves; any other value is used directly.
     */
    private void applyColors(int activeColor)
    {
        if (activeColor == -1)
        {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if (themeResId != 0)
            {
                Resources.Theme toolbarTheme = ThemeUtils.getThemeStyle(this, themeResId);
                activeColor = ThemeUtils.getPrimaryColor(toolbarTheme);
                this.activeColor = activeColor;
            }
        }
        else
        {
            this.activeColor = activeColor;
        }

        // inactiveColor starts as a copy of the active color and becomes the theme accent only
        // when the toolbar theme resolves; without a theme, both indicator tints match the
        // buttons.
        inactiveColor = this.activeColor;
        int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

        if (themeResId != 0)
        {
            Resources.Theme toolbarTheme = ThemeUtils.getThemeStyle(this, themeResId);
            inactiveColor = ThemeUtils.getAccentColor(toolbarTheme, this.activeColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);

        if (image != null)
        {
            image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);

        if (image != null)
        {
            image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null)
        {
            textView.setTextColor(this.activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null)
        {
            textView.setTextColor(this.activeColor);
        }

        image = (ImageView) findViewById(R.id.prev);

        if (image != null)
        {
            image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.next);

        if (image != null)
        {
            image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators get the inactive tint here; setShuffleIndicator and
        // setRepeatIndicator switch them to the active tint when a mode is on.
        image = (ImageView) findViewById(R.id.indicator_shuffle);

        if (image != null)
        {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_repeat);

        if (image != null)
        {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null)
        {
            textView.setTextColor(this.activeColor);
        }
    }

    /**
     * Builds "listening to …" text for an item. With a title, any non-empty album, artist and year
     * are added in parentheses, comma-separated in that order, and the URL is appended when hasUrl
     * is true. For example, title "Song", no album, artist "Band", year "1999" gives "Song (Band,
     * 1999)". Without a title, only a non-empty URL is used. Empty text stays "", so callers can
     * fall back.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";

        if (item != null)
        {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            if ((title == null) || (title.length() == 0))
            {
                if ((item.url != null) && (item.url.length() > 0))
                {
                    nowPlayingText = item.url;
                }
            }
            else
            {
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasAlbum || hasArtist || hasYear)
                {
                    nowPlayingText = title + " (";

                    if (hasAlbum)
                    {
                        nowPlayingText += album;

                        if (hasArtist)
                        {
                            nowPlayingText = nowPlayingText + ", " + artist;
                        }

                        if (hasYear)
                        {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        nowPlayingText += artist;

                        if (hasYear)
                        {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }
                else
                {
                    nowPlayingText = title;
                }

                if (item.hasUrl())
                {
                    nowPlayingText = nowPlayingText + " " + item.url;
                }
            }
        }

        // The wrapping happens once, at the end, so every non-empty result starts with the
        // listening_to phrase.
        nowPlayingText = nowPlayingText.length() == 0 ? "" : getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * Counts a device as having a phone unless TelephonyManager reports PHONE_TYPE_NONE; a missing
     * TelephonyManager is treated as having a phone.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Sets the indicated track as the specified type of sound (ringtone, etc.)
     *
     * @param trackIndex
     *         is 0 based, the full track list
     * @param ringtoneType
     *         type of sound to be set, as a RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int ringtoneType)
    {
        String sdStatus = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(sdStatus))
        {
            // getRingtoneLabel throws for types other than ringtone, notification and alarm, so
            // callers must pass one of those three RingtoneManager constants.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
        else
        {
            // Get the item we are trying to change to a ringtone etc.
            AudioItem item = null;

            if (playlist != null)
            {
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null)
                {
                    // Stream
                    if (item.type.isLive())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The service receives the item, the playlist folder and the
                        // RingtoneManager type; the result is broadcast as RINGTONE_SET or ERROR
                        // to SetRingtoneReceiver.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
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
        }
    }

    /**
     * Before API 23 (M), writing system settings needs no runtime grant, so this returns true;
     * from M on, it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean allowed = false;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            allowed = Settings.System.canWrite(this);
        }
        else
        {
            allowed = true;
        }

        return allowed;
    }

    /**
     * Syncs the seek bar, times, title and play/pause buttons with the service. When the service
     * is on this playlist, the controls are enabled and filled from it; otherwise they are reset
     * to idle with the "no track" title.
     */
    private void updateControls()
    {
        RecyclerView.Adapter adapter;

        // The seek bar is looked up on every call, because onStop sets it to null; with no seek
        // bar in the layout, nothing else in this method runs.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if ((audioService != null) && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // Seekbar
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced with the service's text only when it is unset, the
                    // cached view was dropped (as playTrack does on purpose), or it shows "no
                    // track"; an error or blank title set by a broadcast is otherwise kept.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String curTime = "0:00";
                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        curTime = TimeFormatter.format(seekPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(curTime);

                    // Total time text
                    int trackDuration = audioService.getDuration();
                    String durationText = "0:00";

                    // getDuration returns -1 when unknown, which is shown as 0:00.
                    if (trackDuration != -1)
                    {
                        durationText = TimeFormatter.format(trackDuration);
                    }

                    setTotalTimeText(durationText);

                    // The one-second position ticks start here whenever the service is playing;
                    // positionUpdater keeps rescheduling itself until playback stops.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is set again on each call; only drags by the user seek, and they
                // seek the service only while it still plays this list, though the time text
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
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

                // The play/pause buttons follow the service's playing flag.
                updatePlayButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // In the idle state, every row is rebound so none keeps a playing indicator from
                // before.
                adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Runs a sound request that needs storage permission. type is the menu group (1 ringtone, 2
     * notification, 3 alarm) and also serves as the permission request code, so
     * onRequestPermissionsResult can tell them apart; the pending fields carry the track across
     * the request.
     */
    private void setSoundWithPermission(int type, int position)
    {
        pendingRingtoneType = type;
        pendingTrackIndex = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio369892.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;

                                    // The negative button shares this listener (see
                                    // showConfirmDialog), so every button other than positive
                                    // counts as a refusal.
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else
            {
                // No explanation needed, we can request the permission.
                // The menu group is used as the request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // With permission already granted, the group number is mapped to its RingtoneManager
            // type, and the pending fields are cleared because nothing remains to resume.
            switch (type)
            {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Clear, step is completed
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user to grant write-settings access. On confirmation, the system settings screen
     * for this package opens with request code 50, and onActivityResult resumes the pending sound
     * request when it returns.
     */
    private void requestWriteSettingsPermission(int type, int position)
    {
        pendingRingtoneType = type;
        pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev662530.app834156"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Resumes the pending sound request after a storage permission prompt. The request code is the
     * menu group used in setSoundWithPermission, so 1, 2 and 3 map to ringtone, notification and
     * alarm; other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending fields are cleared after every result, whether granted or not, so a stale
        // request cannot fire later.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * access was granted, the pending request goes on to the storage permission step; otherwise it
     * is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write settings screen
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1))
                {
                    setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks the submenu items that match the current shuffle and repeat modes each time the menu
     * opens, using the stored preferences as the source of truth.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null)
            {
                int checkId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                item = subMenu.findItem(checkId);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null)
            {
                int checkId = R.id.repeat_mode_off;

                switch (getRepeatMode())
                {
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                item = subMenu.findItem(checkId);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Decodes context menu actions: the item id is the track position and the group id picks the
     * action, as set up in onCreateTrackContextMenu. Groups 11–19 cover cache and playback actions
     * on the same position. Unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();

        if (position != RecyclerView.NO_POSITION)
        {
            int groupId = item.getGroupId();

            // Track info stores the item and shows the progress dialog (id 3); onPrepareDialog
            // then starts the right metadata fetch for it.
            if (groupId == 6)
            {
                // Track info
                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(position);

                    if (item1 != null)
                    {
                        item1.type.isLive();
                        trackInfoItem = item1;

                        showDialog(3);
                    }
                }

                return true;
            }

            Intent intent = null;
            boolean recordEvent = false;

            switch (groupId)
            {
                // Each system-sound action first makes sure settings can be written, sending the
                // user to the settings screen if not, and then goes through the storage permission
                // step in setSoundWithPermission.
                case 1:
                    // Ringtone
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(1, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, position);
                        }

                        return true;
                    }

                    break;

                case 2:
                    // Notification sound
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(2, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, position);
                        }

                        return true;
                    }

                    break;

                case 3:
                    // Alarm sound
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(3, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, position);
                        }

                        return true;
                    }

                    break;

                case 4:
                    // Share
                    if (shareEnabled)
                    {
                        // Sharing a row uses the row's own item, not the playing track, and falls
                        // back to the app-name text when the item yields nothing.
                        if (playlist != null)
                        {
                            AudioItem item1 = playlist.getItem(position);

                            if (item1 != null)
                            {
                                String text = getNowPlayingText(item1);

                                if (text.length() == 0)
                                {
                                    String appName = AppNames.getName(this, appNameIndex);
                                    text = getString(R.string.listening_to, appName);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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
                            return true;
                        }
                    }

                    break;

                // Download-and-play applies only to downloadable, non-live items. The cache
                // service is given a PendingIntent that will start AudioService on this track once
                // the download finishes.
                case 11:
                {
                    // Download and play
                    if (playlist != null)
                    {
                        AudioItem item1 = playlist.getItem(position);

                        // Stream not valid for caching
                        if ((item1 != null) && item1.isDownloadable() && !item1.type.isLive())
                        {
                            // Each PendingIntent gets a fresh request code from IdGenerator,
                            // because PendingIntent.getService returns an existing one when both
                            // the request code and the intent match, which would drop the extras
                            // of a newer request.
                            int intentId = IdGenerator.next();

                            Playlist currentPlaylist = playlist;

                            String title = item1.title;

                            Intent autoPlayIntent = new Intent("com.mivorio.dev662530.app834156.audio.action.PLAY",
                                    null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", position);
                            autoPlayIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null)
                            {
                                // The playlist id and the manager's action prefix travel with the
                                // play intent, so the service can tell which playlist the track
                                // belongs to.
                                autoPlayIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            autoPlayIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio369892_PlaylistManager.getActionPrefix());

                            if ((title != null) && !title.isEmpty())
                            {
                                autoPlayIntent.putExtra("com.mivorio.dev662530.app834156.extra.TITLE", title);
                            }

                            // Tell the player how to reload the playlist
                            Intent loadIntent = Audio369892_PlaylistManager.createLoadIntent(this,
                                    "Audio369892_playlist.json");
                            // A separate PendingIntent, also with its own request code, lets the
                            // player ask the playlist manager to load this screen's JSON playlist
                            // if it needs the list again.
                            autoPlayIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, intentId, autoPlayIntent, 0);

                            if (pendingPlayIntent != null)
                            {
                                // The bound cache service is called directly when available;
                                // otherwise the same download is started through an intent
                                // carrying the URL, the autoplay flag and the play PendingIntent.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.enqueueDownload(item1.url, false, true, pendingPlayIntent);
                                }
                                else
                                {
                                    Intent cacheIntent = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", item1.url);
                                    cacheIntent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    startService(cacheIntent);
                                }

                                recordEvent = true;
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                }
                break;

                // A plain download has the same eligibility rules as download-and-play, but no
                // autoplay intent; the bound service is used directly when available.
                case 12:
                {
                    // Download
                    if (playlist != null)
                    {
                        AudioItem item1 = playlist.getItem(position);

                        // Stream not valid for caching
                        if ((item1 != null) && item1.isDownloadable() && !item1.type.isLive())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(item1.url);
                                return true;
                            }

                            Intent cacheIntent = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", item1.url);
                            cacheIntent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                            return true;
                        }
                    }
                }
                break;

                // Cancelling needs a bound cache service; with none, the action falls through and
                // nothing is cancelled.
                case 13:
                {
                    // Cancel download
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem item1 = playlist.getItem(position);

                        if (item1 != null)
                        {
                            audioCacheService.cancelDownload(item1.url);
                            return true;
                        }
                    }
                }
                break;

                // Groups 14 and 15 both play the track at this position, through the same path as
                // a tap on the row.
                case 14:
                case 15:
                    // Play
                    playTrack(position);
                    recordEvent = true;
                    break;

                // Pause acts only when the service is on this playlist and the row is its current
                // track; pausing from any other row falls through without effect.
                case 16:
                {
                    // Pause
                    if ((audioService != null)
                            && (playlist != null)
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;

                case 17:
                {
                    // Stop
                    if ((audioService != null)
                            && (playlist != null)
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;

                // Restarting a track resets its saved position to 0 in the cache service. If the
                // track is the one currently loaded, the service also seeks to 0 at once; rows are
                // redrawn only when something changed.
                case 18:
                {
                    // Play from the start
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean changed = false;

                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                            {
                                audioCacheService.setPlaybackPosition(playlist.getUrl(position), 0);
                            }

                            changed = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setPlaybackPosition(playlist.getUrl(position), 0);
                            changed = true;
                        }

                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                }
                break;

                // Deleting a cached file uses the bound cache service directly, or otherwise sends
                // a DELETE intent with the URL to the cache service.
                case 19:
                {
                    // Delete cached file
                    if (playlist != null)
                    {
                        AudioItem item1 = playlist.getItem(position);

                        if (item1 != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteFile(item1.url);
                                return true;
                            }

                            Intent cacheIntent = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", item1.url);
                            startService(cacheIntent);
                            return true;
                        }
                    }
                }
                break;

                default:
                    return super.onContextItemSelected(item);
            }

            // Only the play and download-and-play actions are recorded as events.
            if (recordEvent)
            {
                // Event name and title for analytics
                getEventName();
                getActivityTitleForAnalytics();
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Shows an OK/Cancel dialog in which both buttons call the same listener, which tells them
     * apart by the which argument; dismissing it by back or by touching outside calls handleCancel
     * instead.
     */
    private void showConfirmDialog(String question, DialogInterface.OnClickListener handleYesNo, DialogInterface.OnCancelListener handleCancel)
    {
        android.support.v7.app.AlertDialog builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(question)
                .setPositiveButton(android.R.string.ok, handleYesNo)
                .setNegativeButton(android.R.string.cancel, handleYesNo)
                .setOnCancelListener(handleCancel)
                .create();
        builder.show();
    }

    /**
     * A URL counts as new when it is non-null and is not the last URL whose metadata fetch failed;
     * this keeps the info dialog from repeatedly fetching a stream that just failed.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Adopts the service's playlist state into the given playlist and hands it to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.checkState();

                if (!servicePlaylist.matches((Object) playlist))
                {
                    // This early return also leaves the service holding its own list, so a screen
                    // that loads its list while another playlist plays does not take over
                    // playback.
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    // Find the track the service is on in the new playlist
                    int index = servicePlaylist.getCurrentIndex();

                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);

                            if (index == -1)
                            {
                                index = newPlaylist.indexOf(current.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index not found in the new list (-1) leaves its current index untouched.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list inherits the service's playback state, so rows can show it and
                // saveListState records it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Fills the info fields for a live stream. When the metadata object is set and is not
     * ShoutcastInfo.empty(), the station name is added below the title after a blank line, and
     * status, listener counts, peak, maximum and bitrate are shown as one line each; otherwise
     * only the item title is shown.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo)
    {
        String scInfoText;

        if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty()))
        {
            String line = System.getProperty("line.separator");

            // The line separator is used twice, leaving a blank line between the item title and a
            // non-empty station name.
            trackInfoTitle = (shoutcastInfo.getName().length() > 0) ? item.title + line + line + shoutcastInfo.getName() : item.title;

            // online is treated as a flag: any non-zero value shows the online status text.
            scInfoText = getString((shoutcastInfo.online != 0) ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) + line +
                    getString(R.string.metadata_current_listeners,
                            shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + line +
                    getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + line +
                    getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + line +
                    getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        }
        else
        {
            // Track info did not yield data
            trackInfoTitle = item.title;
            scInfoText = "";
        }

        trackInfoShoutcast = scInfoText;
        // Stream info has no artist, album or year, so those fields are cleared, which hides their
        // sections in onPrepareDialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when stream metadata is ready (or known to be empty). The task fields are cleared
     * right away so a later cancel does nothing, and the dialog work is posted to the main-thread
     * handler, which swaps the progress dialog (id 3) for the info dialog (id 2).
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    fillTrackInfo(item, shoutcastInfo);
                    // The scroll is reset because this is new content, unlike a restore after
                    // rotation, which keeps the saved offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Reuses one Toast; a null or empty message shows nothing.
     */
    private void showToast(String msg)
    {
        if ((msg != null) && (msg.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * The pause button appears only when the state is playing and the service is on this screen's
     * playlist, and the play button appears in every other case. For example, when another
     * playlist is playing, this screen still shows play.
     */
    private void updatePlayButtons(boolean playing)
    {
        boolean hide = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setVisibility(hide ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility(hide ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A cache path counts as existing only when the cache service is bound, the name is non-empty,
     * and the file it maps to is on disk.
     */
    private boolean cachedFileExists(String filename)
    {
        return (audioCacheService != null) && (filename != null) && (filename.length() > 0)
                && new File(audioCacheService.getCachedPath(filename)).exists();
    }

    /**
     * The time views are looked up on first use and cached; setCurrentTimeText also sets the
     * currentTimeView that blinkTimer and stopBlinking need.
     */
    private void setCurrentTimeText(String curTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(curTime);
        }
    }

    private void setTotalTimeText(String durationText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(durationText);
        }
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    /**
     * Stopping needs currentTimeView, because the text is forced back to visible; if the view was
     * never looked up, the timer is left alone.
     */
    private void stopBlinking()
    {
        if ((blinkTimer != null) && (currentTimeView != null))
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps a RingtoneManager type to its display label for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneLabel(int ringtoneType)
    {
        String label;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return label;
    }

    /**
     * statusText is updated before the view lookup, so the remembered title changes even when the
     * layout has no title view.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName()
    {
        String activityType = "Audio";
        return activityType.toLowerCase() + "_event";
    }

    /**
     * Points the list at the current playlist, creating the adapter on the first call and swapping
     * its playlist afterwards. It then scrolls to the row saved by saveListState and, once the
     * service is bound, runs any pending autoplay.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The activity is passed as context, track-click listener and context-menu listener,
            // which routes row taps and long presses back to onTrackClick and
            // onCreateTrackContextMenu.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio369892);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        int listPosition = 0;

        if (prefs != null)
        {
            listPosition = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listPosition);
            }
        }

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                // Autoplay fires only when the service is stopped, or is paused on another list; a

                // service paused on this list keeps its place.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                // The requested track is cleared even when autoplay was skipped, so it cannot fire
                // later, for example after the user has paused.
                autoPlayTrack = -1;
            }
            else if (pendingAutoPlay)
            {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            }

            // Both autoplay requests are spent after the first check that has a playlist and a
            // bound service, whether or not playback started.
            pendingAutoPlay = false;
        }
    }

    /**
     * Creates the managed dialogs: 2 is the track-info view and 3 is the indeterminate "getting
     * track info" progress dialog whose cancel stops the fetch. Content is filled in
     * onPrepareDialog on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2:
                // Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog builder = new android.support.v7.app.AlertDialog.Builder(this)
                        
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Closing the info dialog, by OK or by cancelling, clears
                                // showingTrackInfo, so it is not reopened after rotation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                dialog = builder;
                break;

            case 3:
                // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels a running fetch and removes the
                        // dialog so it is created fresh next time.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Fills the dialogs before each show. For 2, each section (artist, album, year, stream info,
     * description) has a heading, separator and text that are shown when its field has text and
     * hidden when it is null or empty. For 3, the metadata fetch for trackInfoItem starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                String displayText;

                // The info dialog is filled only while showingTrackInfo is set and its view
                // exists.
                if (!showingTrackInfo || (trackInfoView == null))
                {
                    break;
                }

                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (title != null)
                {
                    // An empty title shows the "no title" string instead of a blank line.
                    displayText = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    title.setText(displayText);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0))
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistSeparator != null)
                    {
                        artistSeparator.setVisibility(View.GONE);
                    }

                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistSeparator != null)
                    {
                        artistSeparator.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumSeparator = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0))
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumSeparator != null)
                    {
                        albumSeparator.setVisibility(View.GONE);
                    }

                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumSeparator != null)
                    {
                        albumSeparator.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearSeparator = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear == null) || (trackInfoYear.length() == 0))
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearSeparator != null)
                    {
                        yearSeparator.setVisibility(View.GONE);
                    }

                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearSeparator != null)
                    {
                        yearSeparator.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View scSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView scText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0))
                {
                    if (scHeading != null)
                    {
                        scHeading.setVisibility(View.GONE);
                    }

                    if (scSeparator != null)
                    {
                        scSeparator.setVisibility(View.GONE);
                    }

                    if (scText != null)
                    {
                        scText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (scHeading != null)
                    {
                        scHeading.setVisibility(View.VISIBLE);
                    }

                    if (scSeparator != null)
                    {
                        scSeparator.setVisibility(View.VISIBLE);
                    }

                    if (scText != null)
                    {
                        scText.setText(trackInfoShoutcast);
                        scText.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0))
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionSeparator != null)
                    {
                        descriptionSeparator.setVisibility(View.GONE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionSeparator != null)
                    {
                        descriptionSeparator.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // Restore the saved scroll position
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

                break;

            case 3:
            {
                // The item is copied into a final local so the fetch callbacks keep using it after
                // the fields are cleared.
                final AudioItem selectedItem = trackInfoItem;

                if (selectedItem == null)
                {
                    if (handler != null)
                    {
                        // With nothing to look up, the progress dialog is removed through a post,
                        // so the removal runs after this prepare call has returned.
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }

                    break;
                }

                // Live streams fetch their metadata by URL unless that URL is the last one that
                // failed, in which case the dialog opens with empty metadata straight away.
                if (selectedItem.type.isLive())
                {
                    if (isNewHtml(selectedItem.url))
                    {
                        trackInfoItem = selectedItem;

                        MetadataFetchTask.DownloadListener2 onStreamInfo = new MetadataFetchTask.DownloadListener2()
                        {
                            @Override
                            public void onTrackLoaded(ShoutcastInfo info)
                            {
                                showTrackInfo(selectedItem, info);
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                                // Only format and connection errors mark the URL as bad; other
                                // error codes leave lastBadHtml unchanged, so the next attempt
                                // will fetch again.
                                if ((code == MetadataFetchTask.ERROR_FORMAT) || (code == MetadataFetchTask.ERROR_CONNECTION))
                                    lastBadHtml = url;
                            }
                        };

                        MetadataFetchTask streamTask = new MetadataFetchTask(onStreamInfo);
                        trackInfoTask = streamTask;
                        streamTask.execute(selectedItem.url);
                    }
                    else
                    {
                        showTrackInfo(selectedItem, ShoutcastInfo.empty());
                    }

                    break;
                }

                // The non-live path fetches tag metadata through one listener shared by the asset
                // and remote tasks, so both show their results in the same way.
                trackInfoItem = selectedItem;

                TrackInfoListener onComplete = new TrackInfoListener()
                {
                    @Override
                    public void onTrackInfo(final TrackInfo info)
                    {
                        // A null result leaves artist, album and year empty, and an empty title
                        // falls back to the item's own title.
                        final String title = (info != null) ? info.title : "";
                        final String album = (info != null) ? info.album : "";
                        final String artist = (info != null) ? info.artist : "";
                        final String year = (info != null) ? info.year : "";
                        // The fields are cleared in the callback itself, while the view updates
                        // are posted to the handler so the dialogs change on the main thread.
                        trackInfoTask = null;
                        trackInfoItem = null;

                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                    trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : selectedItem.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = selectedItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                if (selectedItem.isAsset())
                {
                    AssetInfoTask infoTask = new AssetInfoTask(onComplete);
                    trackInfoTask = infoTask;

                    try
                    {
                        String uri = selectedItem.url;
                        // Asset URLs are relative to the playlist folder. For example, folder
                        // "tracks" and URL "a.mp3" open "tracks/a.mp3"; with no folder or an empty
                        // one, the URL is opened as-is.
                        String folder = playlist != null ? playlist.folder : null;

                        if ((folder != null) && !"".equals(folder))
                        {
                            uri = folder + "/" + uri;
                        }

                        // openFd throws IOException when the asset cannot be opened as a file
                        // descriptor, and then the item's own fields are shown instead.
                        AssetFileDescriptor fd = getAssets().openFd(uri);
                        infoTask.execute(fd);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;

                        if (handler != null)
                        {
                            // Show what the item itself knows
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                    trackInfoTitle = selectedItem.title;
                                    trackInfoAlbum = selectedItem.album;
                                    trackInfoArtist = selectedItem.artist;
                                    trackInfoYear = selectedItem.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = selectedItem.description;
                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                }
                else
                {
                    // Items that are neither live nor assets are read from their URL by
                    // RemoteMetadataTask.
                    RemoteMetadataTask infoTask = new RemoteMetadataTask(onComplete);
                    trackInfoTask = infoTask;
                    infoTask.execute(selectedItem.url);
                }
            }
            break;

            default:
                break;
        }
    }

    /**
     * Holds the running CacheSyncTask so onStop can cancel it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Examine the playing track and all downloaded/downloading/etc. items and make
     * sure their cache states are correct.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; all reads go through this activity's fields.
         */
        Audio369892 owner;

        @Override
        protected Object doInBackground(Object[] params)
        {
            Playlist ownerPlaylist = owner.playlist;
            boolean refresh = false;

            // No sync happens without both a playlist and a bound cache service; the result is
            // then false and the list is not redrawn.
            if ((ownerPlaylist != null) && (owner.audioCacheService != null))
            {
                final boolean canRead = NetworkState.isCacheAllowed();
                final boolean canDownload = NetworkState.isDownloadAllowed();

                if (owner.audioService != null)
                {
                    boolean sameList = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When the service is on another list, AudioItem.empty() is compared instead
                    // of the service's current item.
                    AudioItem trackItem = sameList ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int listSize = owner.playlist.size();

                    for (int i = 0; (i < listSize) && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.url;
                            boolean playing = item.isSameAs(trackItem);

                            // The state pass looks only at items the cache knows; uncached items
                            // can still be marked playing by the block after it.
                            if (owner.audioCacheService.isCached(uri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);

                                // A flagged file that can no longer be read, because caching is
                                // not allowed or the file is gone, loses its flag. A DOWNLOADED
                                // item without the flag is flagged if its file is readable and
                                // reset to NONE if not.
                                if (cacheItem.fileFlag)
                                {
                                    if (!(canRead && owner.cachedFileExists(cacheItem.path)))
                                    {
                                        owner.audioCacheService.setFileFlag(uri, false);
                                        refresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (canRead && owner.cachedFileExists(cacheItem.path))
                                    {
                                        owner.audioCacheService.setFileFlag(uri, true);
                                    }
                                    else
                                    {
                                        // Downloaded file does not exist, reset the state.
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    refresh = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // cacheState is the state read before the updates above. A queued
                                // item starts downloading when the network allows it, while a
                                // PLAYING or STREAMING item that the service is no longer playing
                                // on this list is set to STOPPED.
                                if (canDownload && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type.isLive())
                                    {
                                        owner.audioCacheService.downloadFile(item.url);
                                    }
                                }
                                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!sameList || !playing))
                                {
                                    // Not currently playing this item
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    refresh = true;
                                }
                            }

                            // The item the service is on gets STREAMING or PLAYING while it plays,
                            // or PAUSED while paused; these overwrite any state set earlier in
                            // this pass.
                            if (sameList && playing)
                            {
                                if (owner.audioService.isPlaying())
                                {
                                    CacheItem.CacheState playedType = owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    owner.audioCacheService.setStatus(uri, playedType);
                                    refresh = true;
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the playback service, only the file checks run: a flagged file that
                    // is still readable is skipped, an unflagged item that is not DOWNLOADED is
                    // skipped, and every other cached item is corrected and triggers a redraw.
                    int listSize = owner.playlist.size();

                    for (int i = 0; (i < listSize) && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.url;

                            if (owner.audioCacheService.isCached(uri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);

                                if (cacheItem.fileFlag)
                                {
                                    if (canRead && owner.cachedFileExists(cacheItem.path))
                                    {
                                        continue;
                                    }

                                    owner.audioCacheService.setFileFlag(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (canRead && owner.cachedFileExists(cacheItem.path))
                                    {
                                        owner.audioCacheService.setFileFlag(uri, true);
                                    }
                                    else
                                    {
                                        // Downloaded file does not exist, reset the state.
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                refresh = true;
                            }
                        }
                    }
                }
            }

            // The flag is boxed because this raw AsyncTask returns Object; onPostExecute unboxes
            // it.
            return new Boolean(refresh);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            final boolean repaint = ((Boolean) result);

            // Rows are redrawn only if the task was not cancelled, something changed, and the list
            // view still exists.
            if (!isCancelled() && repaint && (owner.recyclerView != null))
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
