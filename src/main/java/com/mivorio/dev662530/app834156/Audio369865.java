/*
 * Shows a list of audio tracks with a transport bar (play, pause, previous, next, seek bar,
 * shuffle and repeat indicators) and controls a bound AudioService by sending it start-service
 * intents while listening to its local broadcasts. The playlist is either built in place from
 * resource arrays or loaded, expanded and saved by Audio369865_PlaylistManager, which answers with
 * PLAYLIST_* broadcasts; the receiver adopts the result and hands it to the player through
 * syncWithServicePlaylist. Shuffle and repeat modes are stored in a shared preferences file and
 * copied into both the local and the service playlist. Long-pressing a track opens a context menu
 * that can set a system sound (with permission round trips), share, manage cached downloads or
 * open a track info dialog filled by background metadata tasks. onStart binds the service and
 * registers three receivers, and onStop undoes both and may save the playlist.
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

public class Audio369865 extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * One helper shared by every instance of the class; isParentReachable is the only place in
     * this class that uses it.
     */
    private static MivorioActivity.NavigationHelper activityHelper = new MivorioActivity.NavigationHelper();

    private static boolean defaultFlag = true;

    private static String getAnalyticsEventName() {
        // Lower-cases the literal before adding the suffix, so the result is "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio369865_activity_title);
    }

    /**
     * Swatch color from onToolbarSwatchReady; it becomes the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. The state handlers compare it with the no_track string to
     * decide whether the title may be replaced or cleared, and it is saved and restored across
     * recreation.
     */
    private String statusText;
    /**
     * Player instance taken from the binder in onServiceConnected. It is null until the first
     * connection and is set back to null in onDestroy, so most callers check it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track info dialog, inflated once in onCreateDialog(2). onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text. It is saved in the bundle and reapplied after
     * layout, so a rotation keeps the reading position.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog. Either showTrackInfoDialog (streams) or the
     * TrackInfoListener (files) fills them, and each one travels through the saved-instance
     * bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before showDialog(3) and read in
     * onPrepareDialog(3); if it is still set when the state is saved, it is stored as a parcelable
     * so the fetch restarts after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by hideReport and showTrackInfoDialog.
     */
    TrackInfoTask pendingTask;
    /**
     * Body of the last failed metadata response, or an empty string after a success.
     * differsFromLastBadHtml compares a track URL against it. It is volatile so a write made on
     * one thread is visible on the others.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays describe a playlist that must go through the playlist
     * manager. It decides whether onCreate loads or builds in place, whether onStop saves, and
     * whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both a playlist and a bound service exist. onServiceConnected
     * or refreshPlaylistView consumes it, whichever has both first.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action whose action view is expanded to show progress. It is null until the options
     * menu exists, or when the menu drops the refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation asked for before the menu existed, so that onCreateOptionsMenu
     * can start it then.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist is expandable
     * and restored across recreation.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Playlist this screen shows. onServiceConnected may replace it with the service's matching
     * instance, so that index and playback state are read from the object the player uses.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest playlistLoadTask;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Resource id given to AppNames.getName when a share text would otherwise be empty.
     */
    int shareFallbackResId = -1;

    /**
     * Pending system-sound request. The type (1 ringtone, 2 notification, 3 alarm) is also the
     * permission request code, and the track is the playlist index. A value of -1 means nothing is
     * pending; both are reset after every outcome.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;

    /**
     * ARGB colors with alpha 0xdf. applyThemeColors replaces them with theme or swatch colors.
     */
    private int textColor = 0xdfffffff;
    private int indicatorColor = 0xdfffffff;

    /**
     * serviceBound is set only once the connection is up; serviceBindRequested covers the time
     * between bindService and onServiceConnected, so onStart and playTrack do not bind twice.
     * onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Gates for the context menu. Each one decides whether its entry is added in
     * onCreateTrackContextMenu and whether onContextItemSelected acts on it.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareMenuVisible = false;

    /**
     * Phase of the blink; the blink runnable flips it on every tick.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Bound to the looper of the thread that creates the activity, the main thread, so posted
     * runnables may touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read at creation; it stays -1 if no display is returned.
     */
    private int rotation = -1;

    /**
     * Track index to start automatically, taken from saved state or the launching intent's
     * "AutoPlayTrack" extra. A value of -1 means none.
     */
    private int autoPlayTrack = -1;

    @Override
    public String[] getParentClassNamesArray() {
        // Class names read from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is the service's ServiceBinder; the service instance comes from its
            // serviceReference.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;
            // The UI is refreshed before any playlist handover so that the seek bar and the
            // buttons reflect the player as found.
            refreshPlaybackUi();
            // A player already paused on this playlist gets the blinking time display at once, as
            // the Paused broadcast would give it.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinkTimer != null) {
                        titleBlinkTimer.start();
                    }
                }
            }
            // An empty player receives this playlist. A player whose playlist matches ours is
            // kept, and its instance is adopted here and in the adapter, so both sides share one
            // object with the player's current index.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.matches(servicePlaylist)) {
                        // Use the service's playlist if it matches ours
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An explicit track index wins over the generic request for track 0. Both are
                // cleared so the auto-play fires only once per request.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps the last instance until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // On connection the cache service is pointed at its working file and merges this
            // activity's own saved cache file into it.
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio369865_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // An in-flight playlist load tied to the cache service is dropped together with the
            // connection.
            playlistLoadTask = null;
        }
    };

    /**
     * Each tick alternates the visibility of the elapsed-time label, which makes it blink while
     * playback is paused. resetTitleBlink stops the timer and leaves the label visible.
     */
    private BlinkTimer titleBlinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Polls the player position once per second. It reposts itself only while the player is
     * playing, so a pause or a stop ends the loop; refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable()  {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            // A position of -1 means no position is known, and the label then shows 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Registered in onStart for the two SetRingtoneService result actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev662530.app834156.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * AudioServiceReceiver class is used to receive notifications from the AudioService
     * service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the player runs a different playlist, so that foreign
            // playback does not change this screen's controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev662530.app834156.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.STATE");
                intent.getIntExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
                // The extra must carry the exact name of a PlaybackState constant; any other name
                // makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Stopped:
                        // onStop sets seekBar to null, so a broadcast arriving afterwards looks
                        // the view up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        // The title is blanked only when it is not already showing the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            // While preparing, the title comes straight from the player and the
                            // pause button is shown; the time goes back to 0:00 for the new track.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // refreshPlaybackUi sets the seek bar range from the new duration and
                        // restarts the one-second position poll.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinkTimer != null) {
                            // Paused state starts the blinking time display; Stopped, Preparing
                            // and Playing each stop it through resetTitleBlink.
                            titleBlinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // After any state change the list is redrawn so that its rows reflect the new
                // player state.
                RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev662530.app834156.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position pushed by the player; it falls back to 0 when the extra is missing.
                    int progress = intent.getIntExtra("com.mivorio.dev662530.app834156.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.mivorio.dev662530.app834156.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // If the service is in the stopped state and the title isn't set to
                    // "no track", the titles will be cleared.
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    // If no text was sent, it is probably time to clear out the track title.
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev662530.app834156.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev662530.app834156.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // A null error message leaves the title unchanged.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev662530.app834156.Audio369865.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the player with the
                // previous playlist: it is true when the player has no playlist or holds the
                // previous version of this one.
                boolean playerHasPlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                // Modes are read from preferences so that the loaded playlist takes the user's
                // current settings rather than the ones saved with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The local variable shadows the field, which is why the field is written through
                // Audio369865.this.
                Playlist playlist = Audio369865_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio369865.this.playlist = playlist;
                    Audio369865.this.playlist.repeatMode = repeatMode;
                    Audio369865.this.playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(Audio369865.this.playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // Save the playlist (even if we didn't change anything)
                    savePlaylist();
                    // The player is given the new instance only when it had no playlist or held
                    // this one; a player busy with another playlist is left alone.
                    if (playerHasPlaylist) {
                        audioService.setPlaylist(Audio369865.this.playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // The Paused-state blink is started here too, as in onServiceConnected,
                    // because the player may have been paused before this screen's playlist
                    // arrived.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinkTimer != null) {
                                titleBlinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev662530.app834156.Audio369865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so one is expanded afresh from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev662530.app834156.Audio369865.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded playlist but without an explicit save, because
                // expandPlaylist asks the manager to save after expanding.
                boolean playerHasPlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio369865_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio369865.this.playlist = playlist;
                    Audio369865.this.playlist.repeatMode = repeatMode;
                    Audio369865.this.playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(Audio369865.this.playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (playerHasPlaylist) {
                        audioService.setPlaylist(Audio369865.this.playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh animation stops whether or not a playlist came back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev662530.app834156.Audio369865.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev662530.app834156.Audio369865.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status = null;
                String statusName = intent.getStringExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra must name a PlaylistStatus constant exactly, or valueOf
                    // throws.
                    status = PlaylistStatus.valueOf(statusName);
                    if (status != null) {
                        switch (status) {
                            case ERROR_LOADING:
                                break;
                            case ERROR_EXPANDING:
                                // Only an expansion error ends the refresh animation, because
                                // expansion is the only operation that starts it.
                                stopRefreshAnimation();
                                break;
                            case ERROR_SAVING:
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    private void updateModeIndicators() {
        // Both indicators are drawn from the stored preferences, not from the playlist fields.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Hands the given playlist to the service, keeping the current track of the service's playlist
     * when both describe the same playlist.
     */
    private void syncWithServicePlaylist(Playlist playlist) {
        if (audioService == null || playlist == null) {
            return;
        }
        // With no playlist in the player, the argument is handed over directly without any index
        // or state copying.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.checkState();
            // When the player's playlist is neither the field's playlist nor the argument, the
            // method returns and the player keeps its own playlist.
            if (!servicePlaylist.matches((Object) this.playlist)) {
                if (!servicePlaylist.matches(playlist)) {
                    return;
                }
                // The player playlist's current index is trusted only if the item at that index is
                // the item the player is actually on. Otherwise the current item is looked up in
                // the new playlist, first as an object and then by URL. For example, a player on
                // item X, which sits at index 5 of the new list, gives index 5.
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        index = playlist.indexOf(item);
                        if (index == -1) {
                            index = playlist.indexOf(item.url);
                        }
                    } else {
                        index = -1;
                    }
                }
                // An index of -1, meaning the item was not found or the player has no item, leaves
                // the new playlist's current index as it was.
                if (playlist.isValidIndex(index)) {
                    playlist.setCurrentIndex(index);
                }
            }
            // The playback state is copied so that the new instance reports what the player is
            // doing.
            playlist.playbackState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
    }

    private boolean cachedFileExists(String fileName) {
        // Returns false for a null or empty name or without a cache service; otherwise it checks
        // that the file at the cache service's path for that name exists.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    private void setSystemSoundWithPermission(int type, int trackIndex) {
        // The request is stored before any dialog or permission prompt, because the answer arrives
        // later in onRequestPermissionsResult, which reads the track from here.
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested once the user agrees.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Request the permission
                                        ActivityCompat.requestPermissions(Audio369865.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        // Declining, or any other button, drops the pending
                                        // request so a later grant does nothing.
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    }
                                    default: {
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // With the permission already held, the sound is set at once. Types 1 to 3 map to
            // RingtoneManager types, and any other value does nothing before the pending request
            // is cleared.
            switch (type) {
                case 1:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    private void loadPlaylist(final long maxAge) {
        // Asks the playlist manager service to load this activity's playlist file. The answer
        // arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent(
                "com.mivorio.dev662530.app834156.Audio369865.PlaylistManager.action.LOAD",
                null,
                this,
                Audio369865_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", "Audio369865_playlist.json");
        // Callers pass 86,400,000 ms (24 × 60 × 60 × 1000, one day) or 0.
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called from background task callbacks, so the dialog work is posted to the UI handler.
     * Dialog 3 (the progress dialog) is removed before dialog 2 (the info dialog) is shown.
     */
    // Ends the track info fetch: the task and its item are done with.
    void hideReport() {
        pendingTask = null;
        pendingTrackItem = null;
    }

    // New track info text starts at the top of the dialog.
    void setTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    // Drops the track info dialog built for the previous track, so that it is built anew.
    void showReport() {
        removeDialog(2);
    }

    /**
     * Called with either fetched stream info or ShoutcastInfo.empty(). The pending task and item
     * are cleared straight away, and all dialog work is posted to the handler.
     */
    void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast;
                    // ShoutcastInfo.empty() is recognised by identity, so only that exact instance
                    // counts as "no info".
                    if (info == null || info == ShoutcastInfo.empty()) {
                        // shoutcast info not found
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {
                        // shoutcast info found
                        String sep = System.getProperty("line.separator");
                        String title = info.getName();
                        // The station name is added below the track title, after a blank line,
                        // only when it is not empty.
                        if (title.length() > 0) {
                            trackInfoTitle = item.title + sep + sep + info.getName();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds one line per fact: online or offline, current and unique
                        // listeners, peak, maximum and bitrate, joined by the platform line
                        // separator.
                        shoutcast = getString((info.online != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += sep + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        shoutcast += sep + getString(R.string.metadata_peak_listeners,
                                info.peakListeners);
                        shoutcast += sep + getString(R.string.metadata_max_listeners,
                                info.maxListeners);
                        shoutcast += sep + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // Stream info carries no artist, album or year, so those dialog sections are
                    // blanked and hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadHtml(item.url);
                }
            });
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The local playlist is reordered only when shuffle is turned on; switching back to
        // sequential only changes the mode.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The player's playlist is shuffled on its own only when there is no local
                // playlist or it does not match the local one; a matching one is not shuffled a
                // second time.
                if (playlist != null ? !audioServicePlaylist.matches(playlist) : true) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is stored under PLAYLIST_MODE, the key getShuffleMode reads. commit
                // writes it synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // SHUFFLE tints the current icon with the text color. The other modes restore the
            // shuffle icon and use the dimmer indicator color, so the on state stands out.
            int colorResId = indicatorColor;
            switch (shuffleMode) {
                case SHUFFLE:
                    colorResId = textColor;
                    shuffleIndicator.setColorFilter(colorResId, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(colorResId, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(colorResId, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The player, the local playlist, the indicator and the REPEAT_MODE preference are all
        // updated, so each source getRepeatMode may read agrees.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // ONE_TRACK swaps in the repeat-one icon. ONE_TRACK and ALL_TRACKS use the text color,
            // and OFF keeps the indicator color.
            int colorResId = indicatorColor;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(colorResId, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    colorResId = textColor;
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(colorResId, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    colorResId = textColor;
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(colorResId, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(colorResId, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; back or a
        // touch outside goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // A caller's "playing" only counts when the player runs this screen's playlist. Exactly
        // one of the two buttons is visible afterwards.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean differsFromLastBadHtml(String html) {
        // Null gives false. Any other string gives true unless it equals the stored bad response;
        // for example, after a success sets it to "", any non-empty URL gives true.
        return html != null && !html.equals(lastBadHtml);
    }

    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;
        // The request is stored first because the system settings screen returns through
        // onActivityResult with request code 50, which then retries setSystemSoundWithPermission.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data URI names this package, so the settings screen opens on
                                // this app's write-settings toggle.
                                intent.setData(Uri.parse("package:com.mivorio.dev662530.app834156"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // Created once with empty text; later calls only swap the text and show it again.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int swatchTextColor) {
        // A value of -1 means no swatch text color. The text color then comes from the primary
        // color of the toolbar theme attribute, and it keeps its previous value when that
        // attribute does not resolve.
        if (swatchTextColor == -1) {
            int titleTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (titleTheme != 0) {
                swatchTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, titleTheme));
                textColor = swatchTextColor;
            }
        } else {
            textColor = swatchTextColor;
        }
        indicatorColor = textColor;
        int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            // The indicator color becomes the toolbar theme's accent color, with the text color as
            // fallback.
            indicatorColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeResId), textColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(textColor);
        }
        TextView titleCurrentTimeView = (TextView) findViewById(R.id.time_current);
        if (titleCurrentTimeView != null) {
            titleCurrentTimeView.setTextColor(textColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(textColor);
        }
    }

    private void setSystemSound(final int trackIndex, final int type) {
        // Checks run in order: external storage mounted, a playlist, a valid index, a non-null
        // item, not a live stream, and a phone radio for ringtones. The first failing check shows
        // a long toast and stops.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        Playlist playlist = Audio369865.this.playlist;
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    if (item.type.isLive()) {
                        // Live streams can't be used as system sounds
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService receives the item, the playlist folder and the
                    // RingtoneManager type. Its outcome comes back as the RINGTONE_SET or ERROR
                    // broadcast.
                    Intent intent = new Intent(Audio369865.this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String time) {
        // The view is looked up lazily and again after onStop clears cached views.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void playTrack(int index) {
        // The local current index moves even if playback cannot start below.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read through the adapter. Without an adapter, an item or a service the
        // method returns after only moving the index.
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // Before the play intent the player gets this playlist, a start index of 0 and
            // auto-play off.
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                // When not yet bound, the same play intent is used to bind, and onServiceConnected
                // refreshes the UI; when bound, the UI is refreshed at once.
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String time) {
        // Lazy lookup, as in setTotalTimeText.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private String getRingtoneTypeName(int type) {
        int resId;
        // Only the three RingtoneManager types have names; any other value throws. The callers in
        // this class pass only those three.
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private void setTrackTitle(String title) {
        // The text is recorded even when the view is missing, so it can still be saved in the
        // instance state.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev662530.app834156.Audio369865.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio369865_PlaylistManager.class);
        // An empty playlist shell with this screen's path, modes and id is registered with the
        // manager before the intent is sent; the service fills it from the resource arrays named
        // in the extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio369865/playlist_834156_662530_369865";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio369865_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILES_RES_ID", R.array.Audio369865_track_files);
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio369865_track_titles);
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio369865_track_descriptions);
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio369865_track_types);
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", "Audio369865_playlist.json");
        // The manager saves the expanded playlist to the file, so the PLAYLIST_EXPANDED handler
        // does not save it again.
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation ends on PLAYLIST_EXPANDED or on an ERROR broadcast with ERROR_EXPANDING.
        startRefreshAnimation();
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created on the first call with this activity as context, click listener
        // and context-menu listener. Later calls only swap the playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio369865));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Restores the first visible row stored by savePlaylistState under "listIndex", or 0.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            // A pending auto-play starts only when the service is stopped, or is paused on
            // another playlist. In all cases the request is consumed so it cannot fire again.
            if (autoPlayTrack >= 0) {
                // For example, with autoPlayTrack 4: a stopped player starts track 4, a player
                // paused on another playlist starts track 4, and a player paused on this playlist
                // keeps its state while the request is still dropped.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Stores the shuffle and repeat preferences that getShuffleMode and getRepeatMode read.
        return getSharedPreferences("com.mivorio.dev662530.app834156.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.RepeatMode repeatMode = null;

        if (prefs != null) {
            // The name stored by setRepeatMode is used, with OFF when nothing has been stored. A
            // stored name that matches no constant makes valueOf throw.
            String repeatModeName = prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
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

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.ShuffleMode shuffleMode = null;

        if (prefs != null) {
            // The name stored by setShuffleMode under PLAYLIST_MODE is used, with SEQUENTIAL when
            // nothing has been stored.
            String shuffleModeName = prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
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

    private void savePlaylistState() {
        if (layoutManager == null) {
            return;
        }
        // The first completely visible row is stored; NO_POSITION, as with an empty list or no
        // fully visible row, is stored as 0.
        int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleItem == RecyclerView.NO_POSITION) {
            firstVisibleItem = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisibleItem);
                if (playlist != null) {
                    // The playback state name and the current track index are stored beside the
                    // scroll position when a playlist exists.
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // "Playing" here only means the player holds a playlist matching this one; the player's
        // state is not checked.
        if (audioService == null || playlist == null) {
            return false;
        }
        return playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings;
        // Below API 23 (M), writing system settings needs no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    private boolean hasTelephony() {
        boolean hasSim = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // PHONE_TYPE_NONE means the device has no phone radio. If no TelephonyManager is
            // returned, a radio is assumed.
            hasSim = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasSim;
    }

    private void startRefreshAnimation() {
        // Without a menu item the request is only remembered; onCreateOptionsMenu starts the
        // animation once the item exists.
        startProgressWhenReady = (refreshMenuItem == null);
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The remembered request is cleared too, so a later menu creation does not restart a
        // finished animation.
        startProgressWhenReady = false;
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The player's title replaces the shown one only when nothing is set yet or
                    // the no_track placeholder is showing.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The position poll starts one second later and keeps reposting itself
                        // while playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Programmatic progress changes are ignored. A drag seeks the player only
                        // while it runs this playlist, but the time label follows the thumb either
                        // way.
                        if (!fromUser || audioService == null) {
                            return;
                        }
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // With no player, or a player on another playlist, the bar goes back to the idle
                // look: disabled, 0:00, no_track title and no blink.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev662530.app834156.Audio369865.PlaylistManager.action.SAVE",
                null,
                this,
                Audio369865_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", "Audio369865_playlist.json");
        // The manager's current playlist is set before the SAVE intent is sent.
        Audio369865_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void resetTitleBlink() {
        if (titleBlinkTimer == null) {
            return;
        }
        // Returns early when the label has not been looked up yet.
        if (currentTimeView == null) {
            return;
        }
        titleBlinkTimer.stop();
        // Forcing visibility after stopping the timer keeps the time label from being left hidden
        // halfway through a blink.
        currentTimeView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into contentAdLayout again whenever the base class signals a
        // delayed load.
        AdManager.loadContentAd(Audio369865.this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onTrackClick(int trackIndex) {
        // Negative indices, such as a position no longer in the list, are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // The group id carries the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
        // info) and the item id carries the track position. onContextItemSelected decodes both.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the position holds an item; the ringtone entry also
            // needs a phone radio.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasTelephony()) {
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from the write-settings screen opened by
        // requestWriteSettingsPermission. If the grant is now present and a request is pending,
        // the sound setting resumes, which may still ask for storage permission; otherwise the
        // request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    setSystemSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int i = v.getId();
        if (i == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio369865.this, audioService.getClass());
                // Play resumes at the local playlist's current index, or at 0 without a playlist,
                // after handing the player this playlist.
                intent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (i == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Audio369865.this, audioService.getClass());
                startService(intent);
            }
        } else if (i == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio369865.this, audioService.getClass());
                startService(intent);
            }
        } else if (i == R.id.prev) {
            // While the player runs this playlist, previous and next go to the player. Otherwise
            // only the local cursor moves and the list is redrawn, so the next play starts from
            // there.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, Audio369865.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio369865.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (i == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, Audio369865.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio369865.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (i == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            switch (shuffleMode) {
                case SEQUENTIAL:
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    break;
                default:
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
            }
        } else if (i == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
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
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track position set in onCreateTrackContextMenu; -1 marks an item
        // not built there and goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int id = item.getGroupId();
        switch (id) {
            case 1: // ringtone
                if (ringtoneAllowed) {
                    // The write-settings grant is checked first. Without it the system screen is
                    // opened, and setSystemSoundWithPermission resumes from onActivityResult.
                    if (canWriteSettings()) {
                        setSystemSoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2: // notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSystemSoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSystemSoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4: // share
                if (shareAllowed) {
                    String shareText;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // buildNowPlayingText returns an empty string only for an item without
                            // title and URL; the app-name text is then shared instead.
                            shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppNames.getName(Audio369865.this, shareFallbackResId));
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
                break;
            case 6: { // track info
                if (playlist == null) {
                    break;
                }
                AudioItem currentItem = playlist.getItem(position);
                if (currentItem != null) {
                    currentItem.type.isLive();
                    pendingTrackItem = currentItem;
                    // showDialog(3) shows the progress dialog, and its onPrepareDialog starts the
                    // fetch for pendingTrackItem.
                    showDialog(3);
                }
                break;
            }
            case 11: { // download and play
                if (playlist == null) {
                    break;
                }
                AudioItem item11 = playlist.getItem(position);
                // Only downloadable, non-live items are handled.
                if (item11 == null || !item11.isDownloadable() || item11.type.isLive()) {
                    break;
                }
                // Each PendingIntent gets its own request code from IdGenerator, because
                // PendingIntents with equal intents and equal request codes would be treated as
                // one.
                int requestCode = IdGenerator.next();
                Playlist currentPlaylist = playlist;
                String title = item11.title;
                Intent playIntent = new Intent("com.mivorio.dev662530.app834156.audio.action.PLAY",
                        null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", position);
                playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio369865_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.mivorio.dev662530.app834156.extra.TITLE", title);
                }
                // A nested PendingIntent that loads this playlist file travels with the play
                // intent.
                Intent loadIntent = Audio369865_PlaylistManager.createLoadIntent(this, "Audio369865_playlist.json");
                playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (autoplayIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }
                // With a bound cache service the download is queued directly with the autoplay
                // intent. Otherwise the same request goes as a DOWNLOAD intent with AUTOPLAY true.
                if (audioCacheService != null) {
                    audioCacheService.enqueueDownload(item11.url, false, true, autoplayIntent);
                } else {
                    Intent intent = new Intent(
                            "com.mivorio.dev662530.app834156.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", item11.url);
                    intent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY", true);
                    intent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY_INTENT", autoplayIntent);
                    startService(intent);
                }
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 12: { // background download
                if (playlist == null) {
                    break;
                }
                AudioItem item12 = playlist.getItem(position);
                if (item12 == null || !item12.isDownloadable() || item12.type.isLive()) {
                    break;
                }
                if (audioCacheService != null) {
                    // Same two routes as above, without autoplay.
                    audioCacheService.downloadFile(item12.url);
                } else {
                    Intent intent = new Intent(
                            "com.mivorio.dev662530.app834156.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", item12.url);
                    intent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            }
            case 13: { // cancel download
                // Cancelling needs the bound cache service; no intent fallback exists for it.
                if (playlist == null || audioCacheService == null) {
                    break;
                }
                AudioItem item13 = playlist.getItem(position);
                if (item13 != null) {
                    audioCacheService.cancelDownload(item13.url);
                }
                break;
            }
            case 14:
            case 15:    // play
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: { // pause
                if (audioService == null || playlist == null) {
                    break;
                }
                // Pause and stop act only on the track the player is currently on in this same
                // playlist; other positions are ignored.
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio369865.this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: { // stop
                if (audioService == null || playlist == null) {
                    break;
                }
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio369865.this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 18: { // reset position
                if (audioService == null || playlist == null) {
                    break;
                }
                boolean positionReset = false;
                // For the current track the player also seeks to 0. The stored cache position is
                // zeroed for any track when a cache service is bound, and the list is redrawn only
                // if something was reset.
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        String fileUri = playlist.getUrl(position);
                        audioCacheService.setPlaybackPosition(fileUri, 0);
                    }
                    positionReset = true;
                } else {
                    if (audioCacheService != null) {
                        String fileUri = playlist.getUrl(position);
                        audioCacheService.setPlaybackPosition(fileUri, 0);
                        positionReset = true;
                    }
                }
                if (positionReset) {
                    RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 19: { // delete offline copy
                if (playlist == null) {
                    break;
                }
                AudioItem item19 = playlist.getItem(position);
                if (item19 != null) {
                    if (audioCacheService != null) {
                        // Deletes the cached copy through the bound service, or through a DELETE
                        // intent when not bound.
                        audioCacheService.deleteCachedFile(item19.url);
                    } else {
                        Intent intent = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", item19.url);
                        startService(intent);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports the selection as consumed, even when its guard skipped the
        // action.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio369865_activity_title);

        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID (-1) keeps the inflated layout's own root id instead of replacing it.
            musicControlsStub.setInflatedId(-1);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Audio369865.this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Audio369865.this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(Audio369865.this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(Audio369865.this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(Audio369865.this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(Audio369865.this);
        }

        // The list must be set up before state is restored and the playlist is built, because
        // refreshPlaylistView and playTrack use recyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoredTrackInfo = false;
        // Track info dialog state, title text and refresh flags come back from the bundle, with
        // keys matching onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoredTrackInfo = true;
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
        if (intent != null) {
            // On recreation the saved auto-play index wins over the launching intent, so a
            // consumed request does not fire again after rotation.
            autoPlayTrack = savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is already loading or expanding, nothing new is started; its broadcast
        // delivers the playlist, and the animation is restarted if an expansion is running.
        if (!Audio369865_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio369865_track_types, R.array.Audio369865_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean refreshOld = false;
                if (!showingTrackInfo && !restoredTrackInfo) {
                    refreshOld = true;
                }
                // Load with a one-day maximum age (86,400,000 ms) normally, or with 0 when a track
                // info dialog is showing or being restored.
                loadPlaylist(refreshOld ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio369865/playlist_834156_662530_369865";
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once.
                Playlist.PlaylistExpander configured = expander.withResources(this, R.array.Audio369865_track_files, R.array.Audio369865_track_titles, R.array.Audio369865_track_descriptions, R.array.Audio369865_track_types);

                configured.source = Playlist.PlaylistSource.AUTOMATIC;
                configured.shuffleMode = getShuffleMode();
                configured.repeatMode = getRepeatMode();
                configured.playlistId = getClass().getName();
                playlist = configured.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio369865_track_types, R.array.Audio369865_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio369865_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add ad to contentAdLayout
        AdManager.loadContentAd(Audio369865.this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Get theme colors

        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // These are managed dialogs: onCreateDialog runs once per id until removeDialog, and
        // onPrepareDialog runs on every showDialog. That is why the info dialog's view is kept in
        // trackInfoView and refilled each time.
        switch (id) {
            case 2: {
                LayoutInflater inflater1 = LayoutInflater.from(Audio369865.this);
                trackInfoView = inflater1.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the info dialog in either way clears the flag, so it is
                                // not reshown after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3: {
                ProgressDialog pd = new ProgressDialog(Audio369865.this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog1) {
                        // Cancelling the progress dialog stops the running fetch and removes the
                        // dialog, so the next request builds a fresh one; with no task running
                        // nothing happens.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return pd;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is shown always as an icon when shareMenuVisible is set, and removed
        // otherwise.
        if (shareMenuVisible) {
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
        // The refresh item is kept only for expandable playlists, and an animation requested
        // earlier is started now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        // The blink timer is stopped and the service reference dropped so that nothing touches
        // this activity's views after destruction.
        titleBlinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String shareText = "";
                // With a track in the player, the share text is the listening_to text of the
                // player's title plus the current item's URL. Otherwise buildNowPlayingText of the
                // playlist's current item is used, and an empty result falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText == null || nowPlayingText.length() <= 0 ||
                            nowPlayingText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    } else {
                        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.url;
                    }
                    shareText = nowPlayingText;
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item1 = playlist.getCurrentItem();
                        shareText = buildNowPlayingText(item1);
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppNames.getName(Audio369865.this, shareFallbackResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.refresh:
                savePlaylistState();
                // The scroll position is saved before re-expanding, so the rebuilt list can scroll
                // back to it.
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // The shuffle items leave handled false, so the superclass also sees them.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                // The repeat items act only once a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio369865.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            // Unhandled items go to the superclass, whose answer is returned.
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position, playback state and current track are saved each time the activity
        // leaves the foreground.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * For example, title "T", artist "A", no album and year "Y" give "T (A, Y)", followed by " "
     * and the URL when the item has one. Without a title only a non-empty URL is used.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                nowPlayingText = audioItem.title;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                if (audioItem.hasUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.url;
                }
            } else {
                if (audioItem.url != null && audioItem.url.length() > 0) {
                    nowPlayingText = audioItem.url;
                } else {
                    nowPlayingText = "";
                }
            }
        }
        // A non-empty result is wrapped in the listening_to format; an empty text stays empty.
        return nowPlayingText.length() == 0 ? "" : getString(R.string.listening_to, nowPlayingText);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // show track info
                // The filling runs only while the dialog is meant to be shown and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View headerView;
                    View lineView;
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the track_has_no_title text.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }
                    headerView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section (artist, album, year, stream info, description) shows
                    // its heading, rule and text only when its text is non-empty, and hides all
                    // three otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                        } else {
                            // Without a description view the scroll restore below is skipped.
                            break;
                        }
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the text has its
                            // height; scrolling before layout would have nothing to scroll.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio369865.this.trackInfoScrollY);
                                }
                            });
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    break;
                }
                break;
            case 3: { // get track info
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    // A live stream whose URL equals the last bad response is not fetched again,
                    // and the dialog opens at once with empty info.
                    if (audioItem.type.isLive()) {
                        if (differsFromLastBadHtml(audioItem.url)) {
                            pendingTrackItem = audioItem;
                            MetadataFetchTask.DownloadListener2 listener = new MetadataFetchTask.DownloadListener2() {
                                @Override
                                public void onTrackLoaded(ShoutcastInfo info) {
                                    // A successful fetch clears the broken-response marker; a
                                    // failed one comes as ShoutcastInfo.empty() after onError.
                                    if (info != ShoutcastInfo.empty()) {
                                        lastBadHtml = "";
                                    }
                                    showTrackInfoDialog(audioItem, info);
                                }

                                @Override
                                public void onError(String brokenHtml, int code) {
                                    // The broken response is kept so a later request whose URI
                                    // equals it is not fetched again. A cancelled fetch shows nothing.
                                    if (code != MetadataFetchTask.ERROR_CANCELLED) {
                                        lastBadHtml = brokenHtml;
                                    }
                                }
                            };
                            MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                            pendingTask = fetchTask;
                            // The stream info fetch runs in the background with the track URL as
                            // its only argument.
                            fetchTask.execute(new String[]{audioItem.url});
                        } else {
                            showTrackInfoDialog(audioItem, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackItem = audioItem;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // A file track's tags replace all dialog fields, and the stream
                                // section is blanked.
                                hideReport();
                                removeDialog(3);
                                showingTrackInfo = true;
                                lastBadHtml = "";
                                trackInfoTitle = audioItem.title;
                                trackInfoShoutcast = "";
                                // Unreadable tags (null) leave these three blank.
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                showDialog(2);
                            }
                        };
                        // Asset tracks are read from the APK's assets at folder/file, for example
                        // folder "f" and file "a.mp3" give "f/a.mp3", or just the file when the
                        // folder is null or empty. Other tracks are read remotely by URL.
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetGetter = new AssetInfoTask(listener);
                            pendingTask = assetGetter;
                            try {
                                String fileName = audioItem.url;
                                String folder = playlist != null ? playlist.folder : null;
                                String fileUri = (folder != null) && !("".equals(folder)) ?
                                        folder + "/" + fileName :
                                        fileName;

                                assetGetter.execute(new AssetFileDescriptor[]{getAssets().openFd(fileUri)});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                pendingTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteMetadataTask getter = new RemoteMetadataTask(listener);
                            pendingTask = getter;
                            getter.execute(new String[]{audioItem.url});
                        }
                    }
                } else {
                    // With no pending item, as when the dialog is restored without one, the
                    // progress dialog is removed again.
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
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu menuItems = shuffleModeItem.getSubMenu();
            if (menuItems != null) {
                // The checked submenu items follow the stored modes, not the playlist fields.
                int menuItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkItem = menuItems.findItem(menuItemId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu menuItems = repeatModeItem.getSubMenu();
            if (menuItems != null) {
                int menuItemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem checkItem = menuItems.findItem(menuItemId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types passed to requestPermissions. A grant sets that
        // sound for the pending track, and the pending request is cleared after any answer.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After returning from the background, an expandable playlist is refreshed according to
        // the manager's last status: expanded is expanded again, and saved is loaded with the
        // one-day maximum age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio369865_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change teardown; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while the dialog is showing; otherwise the last
        // stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // The auto-play index is saved, so onCreate uses it instead of the intent extra after
        // recreation.
        bundle.putInt("AutoPlayTrack", autoPlayTrack);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Binds once per start with a START intent; serviceBindRequested stops a second bind while
        // the connection is pending.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev662530.app834156.audio.action.START", null, Audio369865.this, AudioService.class);
            intent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and sets
        // the field to null, so start and stop cycles stay balanced.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev662530.app834156.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev662530.app834156.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev662530.app834156.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev662530.app834156.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev662530.app834156.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneIntentFilter = new IntentFilter("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.mivorio.dev662530.app834156.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev662530.app834156.Audio369865.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev662530.app834156.Audio369865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev662530.app834156.Audio369865.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev662530.app834156.Audio369865.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev662530.app834156.Audio369865.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // The UI is refreshed last, once the receivers are in place; with no service yet it shows
        // the idle state until onServiceConnected.
        refreshPlaybackUi();

    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // The playlist is saved only when the manager is not already saving or expanding it.
            if (!Audio369865_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds when the connection is up or still pending, and resets both flags so onStart
        // binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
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
        // Cached views are dropped so the next lookups find them again after the activity returns.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        // A swatch color of -1 keeps the current background; the text colors are applied in either
        // case.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout audioControls = (LinearLayout)findViewById(R.id.music_controls);
            if (audioControls != null) {
                audioControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the layout the base class inflates.
        setContentView(R.layout.audio_main);
    }

    /**
     * Brings the cache state of the playlist's tracks in line with the files on storage
     * and with the state of the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads the playlist, player and cache
         * service through it.
         */
        Audio369865 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Both network checks are taken once for the whole pass.
                boolean storageAvailable = NetworkState.isCacheAllowed();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // For a foreign playlist the current item is AudioItem.empty(), so isSameAs
                    // compares each track against an empty item.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String uri = track.url;
                        boolean isCurrent = track.isSameAs(currentItem);
                        // For a cached track: a file flag without a file on storage is cleared; a
                        // DOWNLOADED entry gets its flag set when the file exists and is reset to
                        // NONE otherwise.
                        if (activity.audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.fileFlag) {
                                if (!(storageAvailable && activity.cachedFileExists(cacheItem.path))) {
                                    activity.audioCacheService.setFileFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && activity.cachedFileExists(cacheItem.path)) {
                                    activity.audioCacheService.setFileFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState status = cacheItem.state;
                            // QUEUED downloadable, non-live tracks start downloading when
                            // downloads are allowed. A PLAYING or STREAMING mark on any track
                            // other than the player's current one is set to STOPPED.
                            if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                if (track.isDownloadable() && !track.type.isLive()) {
                                    activity.audioCacheService.downloadFile(track.url);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!samePlaylist || !isCurrent)) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The player's current track gets STREAMING, PLAYING or PAUSED from the
                        // player; any other player state leaves its status unchanged.
                        if (samePlaylist && isCurrent) {
                            CacheItem.CacheState newStatus;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newStatus = CacheItem.CacheState.STREAMING;
                                } else {
                                    newStatus = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newStatus = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setStatus(uri, newStatus);
                            changed = true;
                        }
                    }
                } else {
                    // Without a player only the file flags are reconciled, as in the first loop.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String uri = track.url;
                        if (activity.audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.fileFlag) {
                                if (storageAvailable && activity.cachedFileExists(cacheItem.path)) {
                                    continue;
                                }
                                activity.audioCacheService.setFileFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable && activity.cachedFileExists(cacheItem.path)) {
                                    activity.audioCacheService.setFileFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            // The result tells onPostExecute whether any cache entry changed.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
