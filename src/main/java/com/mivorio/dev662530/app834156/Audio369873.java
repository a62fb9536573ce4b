/*
 * Shows one audio playlist in a RecyclerView under a control bar, and runs playback by binding to
 * AudioService and sending it action intents. The playlist is built straight from resource arrays,
 * or loaded and expanded by Audio369873_PlaylistManager, which hands it back through a static
 * getter plus a local broadcast. AudioServiceReceiver keeps the seek bar, time labels, title and
 * play/pause buttons in step with the service, but only while the service holds a playlist
 * matching this one. The service binding and the three receivers are set up in onStart and
 * released in onStop, so code that touches audioService checks it for null. Repeat and shuffle
 * modes live in shared preferences and are pushed to both the activity's playlist and the
 * service's, while the track context menu offers track info, sharing, setting a system sound and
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
 * The activity is its own click listener for the control bar buttons and its own track-click and
 * context-menu listener for the adapter, which is why refreshList passes this three times when it
 * builds the PlaylistAdapter.
 */
public class Audio369873 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Static, so every instance shares one helper; isParentReachable asks it whether the
     * "material" parent can be reached.
     */
    private static MivorioActivity.NavigationHelper activityHelper = new MivorioActivity.NavigationHelper();

    /**
     * Request code for the system write-settings screen started with startActivityForResult. It is
     * 50, so it cannot clash with the sound request codes 1, 2 and 3 that go through requestCode
     * and the runtime permission callback.
     */
    private static final int AUDIO_MANAGE_WRITE = 50;

    /**
     * Holds the last swatch color other than -1 from onToolbarSwatchReady, which also paints the
     * control bar background with it.
     */
    private int toolbarColor;
    /**
     * Mirrors the last text given to setTrackTitle. Several branches compare it with the no_track
     * string to decide whether to overwrite or blank the title, and it is saved and restored so
     * the title survives recreation.
     */
    private String statusText;
    /**
     * True when the playlist comes from the playlist manager service rather than straight from
     * resources; onStop then saves it and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track starts as soon as both the service and the playlist are ready;
     * onCreate resets it to false and each consumer clears it after use.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retained;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records that a refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu calls startRefreshProgress again when this is set.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is only set for an expandable
     * playlist.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog (id 2) is up. It is saved in the instance state so the
     * dialog is filled again after recreation, and cleared by the dialog's OK and cancel
     * listeners.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. When the service already holds a matching list, the activity
     * adopts the service's instance so both share one current index and playback state.
     */
    private Playlist playlist;
    private CacheRequest serviceCallback;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Index passed to AppNames.getName to build the fallback "listening to" text when there is
     * nothing better to share.
     */
    int defaultIndex = -1;
    /**
     * Which sound waits on a permission: 1 ringtone, 2 notification, 3 alarm, or -1 for none. It
     * doubles as the runtime permission request code, so onRequestPermissionsResult can tell the
     * three apart.
     */
    private int requestCode = -1;
    /**
     * Playlist position of the track waiting on a permission, or -1. Every outcome (grant, denial,
     * dialog cancel) resets it together with requestCode.
     */
    private int pendingIndex = -1;

    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so quick mode changes replace the shown text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Starting color values. applyToolbarTheme sets accentColor on every call and replaces
     * defaultColor when it is given or can resolve a text color. defaultColor tints the main
     * controls, while accentColor tints the shuffle and repeat indicators in their off states.
     */
    private int defaultColor = (~0x20000000);
    private int accentColor = (~0x20000000);

    /**
     * serviceBound turns true in onServiceConnected. serviceStarting is set as soon as bindService
     * is called, so onStart does not bind a second time before the connection arrives, and onStop
     * unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Feature switches: each one gates its context menu entry in onCreateTrackContextMenu and the
     * matching branch in onContextItemSelected. The ringtone entry also needs telephony.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;

    /**
     * Flipped on every blink tick; it decides whether the next tick shows or hides the current
     * time label.
     */
    private boolean blinkVisible = false;

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the activity, which
     * is the main thread, so background callbacks post UI work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index to start once the service and playlist are ready, or -1. It is read from saved
     * state when there is one, otherwise from the launching intent's "AutoPlayTrack" extra.
     */
    private int autoPlayTrack = -1;

    private LocalBroadcastManager localBroadcast;

    /**
     * The item whose info is being fetched for the progress dialog (id 3). It is saved as
     * "GettingTrackInfo", so after recreation onPrepareDialog starts the fetch again.
     */
    AudioItem pendingItem;
    private View trackInfoView;

    /**
     * Contents of the track info dialog. Each fetch path sets them before calling showDialog(2),
     * and onPrepareDialog hides any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's ScrollView. onSaveInstanceState captures it and
     * onPrepareDialog restores it; every new info display resets it to 0.
     */
    int trackInfoScrollY;

    /**
     * The running metadata fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask infoTask;

    /**
     * A live item whose url equals this value gets no fresh metadata fetch; empty stream info is
     * shown instead. volatile makes a write on one thread visible to reads on another.
     */
    volatile String lastBadHtml;

    private CacheSyncTask cacheTask;

    /**
     * Set in onServiceConnected and cleared in onDestroy. It is null until the first connection,
     * so every use checks it.
     */
    private AudioService audioService;
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is cast to ServiceBinder and its serviceReference read; the result is
            // null-checked below before any call on it.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();

            serviceBound = true;

            // Refreshes the bar before the playlist is reconciled, so the seek bar and buttons
            // reflect whatever the service is already doing.
            updatePlaybackUi();

            // A service paused on this playlist makes the time label blink again after
            // reconnecting.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // An empty service takes this playlist with autoplay off, so binding alone does
                // not start sound.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // If the service holds a matching list, the activity and the adapter switch to
                    // the service's instance so selection and state stay shared. A service playing
                    // some other list is left alone.
                    if (playlist.matches(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                // Pending autoplay runs once the service is known: an explicit track wins over the
                // first track, and both flags are cleared so it does not repeat on a later
                // reconnect.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheBound = false;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Once the cache service connects, the activity records it and sets its current file
            // before merging the activity's own cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio369873_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // Besides the flag, the connection-scoped callback is dropped.
            serviceCallback = null;
        }
    };

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Registered with LocalBroadcastManager in onStart and removed in onStop. Every broadcast is
     * dropped unless the service plays this activity's playlist, so events for another list never
     * touch this control bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev662530.app834156.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.STATE");
                intent.getIntExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the name of a PlaybackState constant; Enum.valueOf
                // throws for any other string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // While the service prepares a track, the bar already shows the pause button,
                    // a zeroed seek bar and 0:00, and the title comes from the service's
                    // now-playing text.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // updatePlaybackUi reads position and duration from the service and,
                        // because the service is playing, schedules progressUpdater.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so a Stopped broadcast arriving before
                        // updatePlaybackUi looks it up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked unless it already reads no_track; an error or "no
                        // track" message therefore stays visible after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Each state change redraws every row so per-track state indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev662530.app834156.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position arrives in the same units as the seek bar's max, which
                    // updatePlaybackUi sets from getDuration, and TimeFormatter turns it into the
                    // label text.
                    int position = intent.getIntExtra("com.mivorio.dev662530.app834156.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev662530.app834156.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Text sent while the service is stopped and the
                // title shows something else is blanked, matching the Stopped branch.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev662530.app834156.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev662530.app834156.broadcast.ERROR".equals(action)) {
                // Errors take the title slot; a broadcast without a message changes nothing.
                String message = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev662530.app834156.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Receives the playlist manager's results. The loaded or expanded playlist is read from
     * Audio369873_PlaylistManager.getCurrentPlaylist rather than from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev662530.app834156.Audio369873.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no list or holds
                // the one being replaced. In that case the service is handed the new list below.
                boolean playing = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The saved modes override whatever modes the loaded file carried, so the toolbar
                // settings win.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist currentPlaylist = Audio369873_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before the list is redrawn, then the loaded list is
                    // saved back to the json file through savePlaylist.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();

                    // Restores the paused blink, since the service may still be paused on the
                    // refreshed list.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev662530.app834156.Audio369873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt by expansion, which also starts the
                // refresh spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev662530.app834156.Audio369873.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as PLAYLIST_LOADED except that nothing is saved (the expand request already
                // asked for SAVE_AFTER_EXPANDING) and the playback bar is not refreshed. The
                // spinner stops even when no playlist came back.
                boolean playing = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist currentPlaylist = Audio369873_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("com.mivorio.dev662530.app834156.Audio369873.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev662530.app834156.Audio369873.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorString = intent.getStringExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.STATUS");
                if (errorString != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only an expansion
                    // error stops the spinner, because expansion is the only request that starts
                    // it.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorString);
                    switch (status) {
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

    // toggles the current time label while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // blinkVisible starts false, so the first tick hides the label and flips the flag to
            // true, the second shows it again, and so on. stopBlinking forces the label visible
            // afterwards.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reconciles the cache records of each playlist item with files on disk and with the service's
     * playback state, on a background thread. The activity field must be set before execute, since
     * doInBackground reads the activity's playlist and services through it. The result is a
     * Boolean that tells onPostExecute whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio369873 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {

                // Both network permissions are read once per run, not per item.
                boolean cachingEnabled = NetworkState.isCacheAllowed();
                boolean autoDownload = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // When the service plays another list, every item is compared with
                    // AudioItem.empty(), so none of this list's items counts as playing.
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        // A cancelled task stops between items; records already changed stay
                        // changed.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String file = item.url;

                        boolean same = item.isSameAs(playingItem);
                        if (activity.audioCacheService.isCached(file)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(file);
                            // A flagged record keeps its flag only when caching is allowed and the
                            // file exists at the resolved cache path; otherwise the flag is
                            // cleared.
                            if (cacheItem.fileFlag) {
                                boolean keep = false;
                                if (cachingEnabled && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0) {
                                    File audioFile = new File(activity.audioCacheService.getCachedPath(cacheItem.path));
                                    if (audioFile.exists()) {
                                        keep = true;
                                    }
                                }
                                if (!keep) {
                                    activity.audioCacheService.setFileFlag(file, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean remove = true;
                                if (cachingEnabled && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0) {
                                    File audioFile = new File(activity.audioCacheService.getCachedPath(cacheItem.path));
                                    if (audioFile.exists()) {
                                        remove = false;
                                    }
                                }
                                if (remove) {
                                    activity.audioCacheService.setStatus(file, CacheItem.CacheState.NONE);
                                } else {
                                    activity.audioCacheService.setFileFlag(file, true);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Queued items start downloading only when automatic download is
                            // allowed, and never for live streams or items that cannot be
                            // downloaded.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLive()) {
                                    activity.audioCacheService.downloadFile(item.url);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark on any item other than the service's
                                // current one, or on any item of a list the service is not
                                // playing, is reset to STOPPED.
                                if (!samePlaylist || !same) {
                                    // mark it as stopped
                                    activity.audioCacheService.setStatus(file, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current item's record is set from the service whether or not it was
                        // cached: STREAMING or PLAYING while playing, PAUSED while paused, and
                        // left as is when stopped.
                        if (samePlaylist && same) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(file, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(file, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(file, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; no play state is written.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String file = item.url;

                        if (activity.audioCacheService.isCached(file)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(file);
                            if (cacheItem.fileFlag) {
                                boolean keep = false;
                                if (cachingEnabled && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0) {
                                    File audioFile = new File(activity.audioCacheService.getCachedPath(cacheItem.path));
                                    if (audioFile.exists()) {
                                        keep = true;
                                    }
                                }
                                if (!keep) {
                                    activity.audioCacheService.setFileFlag(file, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean remove = true;
                                if (cachingEnabled && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0) {
                                    File audioFile = new File(activity.audioCacheService.getCachedPath(cacheItem.path));
                                    if (audioFile.exists()) {
                                        remove = false;
                                    }
                                }
                                if (remove) {
                                    activity.audioCacheService.setStatus(file, CacheItem.CacheState.NONE);
                                } else {
                                    activity.audioCacheService.setFileFlag(file, true);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task skips the redraw even if it changed records before stopping.
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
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

    private static String getEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio369873_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activities this screen may return to come from the activity_000_classes array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch was found, so the previous control bar background stays. The text
        // color is passed on as given; -1 there makes applyToolbarTheme resolve it from the theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    /**
     * Shares one playlist track as plain text through ACTION_SEND. Empty description text falls
     * back to "listening to" with the app name, and a missing playlist or item gives a toast
     * instead.
     */
    private void shareTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                String description = describeItem(item);
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppNames.getName(this, defaultIndex));
                }
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(i);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The checks run in this order: external storage mounted, playlist present, index valid, item
     * not a live stream, and telephony present when the type is a ringtone. Only then is
     * SetRingtoneService started with the item, the playlist folder and the RingtoneManager type.
     * Every failure names the sound type in its toast through getSoundTypeName.
     */
    private void setAsSound(int index, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Code and index are stored first, so the permission callbacks can finish the job later. With
     * WRITE_EXTERNAL_STORAGE already granted the sound is set at once and the pending pair
     * cleared; otherwise a rationale dialog or a direct request follows, using the same code (1, 2
     * or 3) as the permission request code.
     */
    private void applyWithPermission(int requestCode, int index) {
        this.requestCode = requestCode;
        this.pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (this.requestCode) {
                case 1:
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.requestCode = -1;
            pendingIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The field is read when the button is pressed, so it
                                        // carries the code stored above.
                                        ActivityCompat.requestPermissions(Audio369873.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio369873.this.requestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    // Cancel, or any other button, drops the pending request.
                                    default:
                                        Audio369873.this.requestCode = -1;
                                        Audio369873.this.pendingIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                Audio369873.this.requestCode = -1;
                                Audio369873.this.pendingIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; back or an
        // outside tap reaches the cancel listener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23 (M), so older versions count as
        // allowed.
        boolean result = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
        return result;
    }

    private boolean hasTelephony() {
        // A null TelephonyManager counts as telephony present; otherwise a phone type of
        // PHONE_TYPE_NONE means the device cannot take calls, which blocks the ringtone option.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean result = true;
        if (tm != null) {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Stores the pending sound and opens the system write-settings page for this package.
     * onActivityResult with AUDIO_MANAGE_WRITE then checks the permission again and resumes
     * through applyWithPermission.
     */
    private void requestWriteSettingsPermission(int app, int index) {
        this.requestCode = app;
        pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev662530.app834156"));
                                startActivityForResult(intent, AUDIO_MANAGE_WRITE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio369873.this.requestCode = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Audio369873.this.requestCode = -1;
                        pendingIndex = -1;
                    }
                }
        );
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resourceId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogID) {
        switch (dialogID) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Clearing the flag on OK or cancel stops the dialog from
                                    // being re-shown after a rotation.
                                    showingTrackInfo = false;
                                }
                            }
                        )
                        .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    showingTrackInfo = false;
                                }
                            }
                        )
                        .create();
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog,
                        // so the next showDialog(3) builds a fresh one and onPrepareDialog starts
                        // a new request.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                break;
        }
        return super.onCreateDialog(dialogID);
    }

    /**
     * Builds "title (artist, album, year)" and leaves out missing parts. For example, "T", "A",
     * "B", "Y" gives "T (A, B, Y)"; without an artist it gives "T (B, Y)"; with only a year it
     * gives "T (Y)". A shareable item gets its uri appended after a space, and an empty title
     * falls back to the uri alone. A non-empty result is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                message = title;
                if (item.hasUrl()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.url;
                }
            } else {
                if (item.url != null && item.url.length() > 0) {
                    message = item.url;
                }
            }
        }
        return message.length() == 0 ? "" : getString(R.string.listening_to, message);
    }

    @Override
    protected void onPrepareDialog(int dialogID, Dialog dialog) {
        super.onPrepareDialog(dialogID, dialog);
        switch (dialogID) {
            case 3: {
                if (pendingItem != null) {
                    final AudioItem current = pendingItem;
                    if (current.type.isLive()) {
                        if (isNewHtml(current.url)) {
                            pendingItem = current;
                            // The callback, built from this activity and the item, goes to
                            // MetadataFetchTask, and the task is stored in infoTask so the
                            // progress dialog's cancel can stop it.
                            MetadataFetchTask.DownloadListener2 callback = new Audio369873$16(this, current);
                            MetadataFetchTask metadataFetchTask = new MetadataFetchTask(callback);
                            infoTask = metadataFetchTask;
                            metadataFetchTask.execute(new String[]{current.url});
                        } else {
                            // Shown with empty info, which makes showTrackInfo display only the
                            // title and description.
                            showTrackInfo(current, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = current;
                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo metadata) {
                                // The callback may run off the main thread, so it clears the task
                                // fields and posts the dialog switch to the handler.
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            // A missing or empty metadata title falls back to the
                                            // item's own title. With null metadata, artist, album
                                            // and year become empty, which hides those sections.
                                            if (metadata != null && metadata.title != null && metadata.title.length() > 0) {
                                                trackInfoTitle = metadata.title;
                                            } else {
                                                trackInfoTitle = current.title;
                                            }
                                            trackInfoArtist = metadata != null ? metadata.artist : "";
                                            trackInfoAlbum = metadata != null ? metadata.album : "";
                                            trackInfoYear = metadata != null ? metadata.year : "";
                                            // File metadata has no stream status, so that section
                                            // stays hidden.
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = current.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        if (current.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            infoTask = assetInfoTask;
                            try {
                                String filename = current.url;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is prefixed to the asset name;
                                // folder "music" and url "a.mp3" open "music/a.mp3", while an
                                // empty folder leaves "a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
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
                            RemoteMetadataTask remoteInfoTask = new RemoteMetadataTask(callback);
                            infoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{current.url});
                        }
                    }
                } else {
                    // With nothing to fetch, the progress dialog is removed; posting defers the
                    // removal until after the current showDialog call returns.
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
            case 2: {
                // Each optional section (artist, album, year, stream status, description) shows
                // its heading, rule and text together when its string is non-empty, and hides all
                // three otherwise. The title always shows, using track_has_no_title when empty.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            String name = null;
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                name = trackInfoTitle;
                            } else {
                                name = getString(R.string.track_has_no_title);
                            }
                            titleView.setText(name);
                        }
                        View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                        View artistRule = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeader != null) {
                                artistHeader.setVisibility(View.VISIBLE);
                            }
                            if (artistRule != null) {
                                artistRule.setVisibility(View.VISIBLE);
                            }
                            if (artistView != null) {
                                artistView.setText(trackInfoArtist);
                                artistView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeader != null) {
                                artistHeader.setVisibility(View.GONE);
                            }
                            if (artistRule != null) {
                                artistRule.setVisibility(View.GONE);
                            }
                            if (artistView != null) {
                                artistView.setVisibility(View.GONE);
                            }
                        }
                        View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                        View albumRule = trackInfoView.findViewById(R.id.album_line);
                        TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeader != null) {
                                albumHeader.setVisibility(View.VISIBLE);
                            }
                            if (albumRule != null) {
                                albumRule.setVisibility(View.VISIBLE);
                            }
                            if (albumView != null) {
                                albumView.setText(trackInfoAlbum);
                                albumView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeader != null) {
                                albumHeader.setVisibility(View.GONE);
                            }
                            if (albumRule != null) {
                                albumRule.setVisibility(View.GONE);
                            }
                            if (albumView != null) {
                                albumView.setVisibility(View.GONE);
                            }
                        }
                        View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                        View yearRule = trackInfoView.findViewById(R.id.year_line);
                        TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeader != null) {
                                yearHeader.setVisibility(View.VISIBLE);
                            }
                            if (yearRule != null) {
                                yearRule.setVisibility(View.VISIBLE);
                            }
                            if (yearView != null) {
                                yearView.setText(trackInfoYear);
                                yearView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeader != null) {
                                yearHeader.setVisibility(View.GONE);
                            }
                            if (yearRule != null) {
                                yearRule.setVisibility(View.GONE);
                            }
                            if (yearView != null) {
                                yearView.setVisibility(View.GONE);
                            }
                        }
                        View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeader != null) {
                                shoutcastHeader.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastRule != null) {
                                shoutcastRule.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setText(trackInfoShoutcast);
                                shoutcastView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeader != null) {
                                shoutcastHeader.setVisibility(View.GONE);
                            }
                            if (shoutcastRule != null) {
                                shoutcastRule.setVisibility(View.GONE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionRule = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeader != null) {
                                descriptionHeader.setVisibility(View.VISIBLE);
                            }
                            if (descriptionRule != null) {
                                descriptionRule.setVisibility(View.VISIBLE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setText(trackInfoDescription);
                                descriptionView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted to the view's queue so the saved scroll is applied
                                    // after the new text set here, not during dialog preparation.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeader != null) {
                                descriptionHeader.setVisibility(View.GONE);
                            }
                            if (descriptionRule != null) {
                                descriptionRule.setVisibility(View.GONE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // Saves the first fully visible row; NO_POSITION (an empty list, or no row fully
            // visible) is stored as 0. getPreferences is private to this activity, and refreshList
            // scrolls back to "listIndex". commit writes synchronously.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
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
     * Started on each pause and stopped on play, prepare and stop.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            // The label is forced visible because the timer may have stopped while it was hidden.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent i) {
        // The settings screen's result code says nothing about the grant, so the permission is
        // checked again. If granted and a sound is still pending, applyWithPermission continues
        // with the storage permission; otherwise the pending pair is dropped.
        if (requestCode == AUDIO_MANAGE_WRITE) {
            if (canWriteSettings()) {
                if (this.requestCode != -1 && pendingIndex != -1) {
                    applyWithPermission(this.requestCode, pendingIndex);
                }
            } else {
                this.requestCode = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, i);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands this playlist to the service and starts at the playlist's current index, or 0
        // without a playlist, through the TRACK_INDEX extra.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                playIntent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this list it skips tracks itself; otherwise only the
            // playlist's selection moves and the rows redraw, without any sound.
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads the saved mode, not the playlist's field, so it follows what the
            // icon shows.
            if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
            Playlist.RepeatMode mode = getSavedRepeatMode();
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects the track, and when both the adapter item and the service exist, hands the service
     * this playlist with autoplay off and sends PLAY with the index. Without a binding yet, the
     * same intent is bound as well. titleView is cleared so updatePlaybackUi takes the new title
     * from the service.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", position);
            startService(playIntent);
            titleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position stored by onCreateTrackContextMenu, and the group id
        // picks the action.
        int position = item.getItemId();
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 6: {
                // track info
                if (playlist != null) {
                    AudioItem current = playlist.getItem(position);
                    if (current != null) {
                        current.type.isLive();
                        // The item is stored first because onPrepareDialog of dialog 3 reads
                        // pendingItem to start the fetch.
                        pendingItem = current;
                        showDialog(3);
                    }
                }
                return true;
            }
            case 1:
                if (ringtoneEnabled) {
                    // Changing a system sound needs the write-settings permission first, then
                    // storage through applyWithPermission; the codes 1, 2 and 3 travel through
                    // both steps.
                    if (canWriteSettings()) {
                        applyWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applyWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applyWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;
            case 4:
                if (shareEnabled) {
                    shareTrack(position);
                }
                return true;
            case 11: {
                // download, then play when done
                if (playlist != null) {
                    AudioItem current = playlist.getItem(position);
                    if (current != null && current.isDownloadable() && !current.type.isLive()) {
                        // A fresh request code keeps this PendingIntent distinct from earlier
                        // ones, since PendingIntent matching ignores extras. The play intent
                        // carries the track, playlist id and manager prefix, plus a pending load
                        // intent for the playlist file, so playback can start once the download
                        // finishes.
                        int id = IdGenerator.next();
                        Playlist contextPlaylist = playlist;
                        String description = current.title;
                        Intent playIntent = new Intent("com.mivorio.dev662530.app834156.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
                        if (contextPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_ID", contextPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_MANAGER_PREFIX", Audio369873_PlaylistManager.getActionPrefix());
                        if (description != null && !description.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev662530.app834156.extra.TITLE", description);
                        }
                        Intent loadIntent = Audio369873_PlaylistManager.createLoadIntent(this, "Audio369873_playlist.json");
                        playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, id, playIntent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service connected the download is queued directly with
                        // autoplay; otherwise a DOWNLOAD intent carries the same url and autoplay
                        // intent.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(current.url, false, true, pendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", current.url);
                            downloadIntent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            }
            case 12: {
                // download only
                if (playlist != null) {
                    AudioItem current = playlist.getItem(position);
                    if (current != null && current.isDownloadable() && !current.type.isLive()) {
                        // Download without autoplay: a direct call when the cache service is
                        // connected, otherwise an intent with AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(current.url);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", current.url);
                        downloadIntent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            }
            case 13: {
                // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem current = playlist.getItem(position);
                    if (current != null) {
                        audioCacheService.cancelDownload(current.url);
                    }
                }
                return true;
            }
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // pause the current track
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
            case 17:
                // stop the current track
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            case 18: {
                // rewind to the start
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // On the service's current track the player seeks to 0 and the stored position
                    // resets; on any other track only the stored position resets, which needs the
                    // cache service. The rows redraw when either happened.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUrl(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getUrl(position), 0);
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
            }
            case 19: {
                // delete the cached file
                if (playlist != null) {
                    AudioItem current = playlist.getItem(position);
                    if (current != null) {
                        // Deletes directly when the cache service is connected, otherwise through
                        // a DELETE intent to it.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(current.url);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", current.url);
                        startService(deleteIntent);
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    private void expandPlaylist() {
        // Installs a playlist built from path, modes and id only as the manager's current
        // playlist, then asks the manager to EXPAND it from the four resource arrays and save the
        // result to the json file. The answer arrives as PLAYLIST_EXPANDED or ERROR, and the
        // refresh spinner runs until then.
        Intent loadIntent = new Intent("com.mivorio.dev662530.app834156.Audio369873.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio369873_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio369873/playlist_834156_662530_369873";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.playlistId = getClass().getName();
        Audio369873_PlaylistManager.setCurrentPlaylist(builder.build());
        loadIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILES_RES_ID", R.array.Audio369873_track_files);
        loadIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio369873_track_titles);
        loadIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio369873_track_descriptions);
        loadIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio369873_track_types);
        String localPath = "Audio369873_playlist.json";
        loadIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", localPath);
        loadIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);
        startRefreshProgress();
    }

    private void refreshList() {
        // Builds the adapter on the first call and afterwards only swaps its playlist, then
        // scrolls to the saved "listIndex".
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio369873);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            boolean playing;
            // Pending autoplay starts only when the service is stopped, or paused on another list,
            // so playback already running is never interrupted. The flags are cleared either way
            // so they fire at most once.
            if (autoPlayTrack >= 0) {
                playing = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
                return;
            }
            if (autoPlayPending) {
                playing = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        // An app-wide preferences file holding the repeat and shuffle modes, separate from the
        // per-activity preferences that hold the scroll position.
        return getSharedPreferences("com.mivorio.dev662530.app834156.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // OFF is the default when nothing is stored; a stored name that is not a RepeatMode
            // constant makes valueOf throw.
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Despite its key, "PLAYLIST_MODE" holds the shuffle mode; SEQUENTIAL is the default.
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the service and the playlist, redraws the icon and persists it. The
     * toast appears only with a non-empty suffix, so the options menu, which passes null, stays
     * silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String suffix) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (suffix != null && suffix.length() > 0) {
            showToast(suffix);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String suffix) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Turning shuffle on reshuffles the activity's list. The service's list is shuffled
            // too only when its order differs from the activity's, so a shared list is not
            // shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist tmpPlaylist = null;
        if (audioService != null) {
            tmpPlaylist = audioService.getPlaylist();
        }
        if (tmpPlaylist != null) {
            tmpPlaylist.shuffleMode = mode;
            boolean sameOrder = playlist != null ? tmpPlaylist.hasSameOrder(playlist) : false;
            if (mode == Playlist.ShuffleMode.SHUFFLE && !sameOrder) {
                tmpPlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (suffix != null && suffix.length() > 0) {
            showToast(suffix);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // OFF shows the plain repeat icon in the accent color, ONE_TRACK shows the repeat-one icon
        // in the default color, and ALL_TRACKS shows the plain icon in the default color.
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int colorId = 0;
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorId = accentColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorId = defaultColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorId = defaultColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SEQUENTIAL sets the shuffle icon in the accent color; SHUFFLE keeps the current drawable
        // and only tints it with the default color.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int colorId;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorId = accentColor;
                    break;
                case SHUFFLE:
                    colorId = defaultColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }

    // hands the new playlist to the service, keeping the service's current track selected in it
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // A service list matching the old activity list keeps the activity's own index. A
                // service list matching neither is left alone, since the service plays something
                // unrelated. If it matches only the new list, the index is checked: when it no
                // longer points at the service's current item, that item is searched in the new
                // list, first by item and then by url. For example, if the service is at 3 but its
                // item now sits at 5, index 5 is selected.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before the service is given
                // it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void updatePlaybackUi() {
        // seekBar is looked up again on each call because onStop nulls it. When the service is not
        // playing this playlist, the bar is disabled and reset to 0:00 with the no_track title.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The service title is taken when no title view is cached (playTrack and
                    // onStop clear it) or when the current title is missing or no_track.
                    if (titleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int position = audioService.getPosition();
                    // -1 from the service means no position or duration, and shows as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the one-second progressUpdater loop only while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this list; the
                        // label follows the thumb either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(position);
                                }
                                setCurrentTime(TimeFormatter.format(position));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True when the service holds a list matching this one, whether it is playing, paused or
        // stopped.
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The play and pause buttons are never both shown. Pause shows only when playing is
        // reported and the service holds this playlist.
        boolean playing = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void savePlaylist() {
        // The manager reads the list from its static current playlist, so it is set before the
        // SAVE intent starts.
        Intent saveIntent = new Intent("com.mivorio.dev662530.app834156.Audio369873.PlaylistManager.action.SAVE", null, this, Audio369873_PlaylistManager.class);
        String fileName = "Audio369873_playlist.json";
        saveIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", fileName);

        Audio369873_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio369873_activity_title);

        // The control bar stub is inflated before the button lookups below, since the buttons live
        // in music_controls. NO_ID keeps the inflated layout's own root id.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(ViewStub.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showTrackInfoDialog = false;

        if (savedInstanceState != null) {
            // Restores the dialog state: either flag, or a pending item, means the info dialog was
            // in use, which also bypasses the one-day playlist age below.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showTrackInfoDialog = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showTrackInfoDialog = true;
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Saved state wins over the launching intent. Once a track has started, -1 is saved,
            // so a rotation does not replay the intent's track.
            autoPlayTrack = savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // With the manager idle, an expandable playlist loads from the json file, at most one day
        // old (1000·60·60·24 = 86,400,000 ms), or 0 when the info dialog is being restored.
        // Otherwise the playlist is built straight from the resource arrays and shown.
        if (!Audio369873_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio369873_track_types,
                    R.array.Audio369873_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAgeMs = 1000l * 60l * 60l * 24l;
                if (showingTrackInfo || showTrackInfoDialog) {
                    maxAgeMs = 0l;
                }
                loadPlaylist(maxAgeMs);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio369873/playlist_834156_662530_369873";
                builder = builder.withResources(this,
                        R.array.Audio369873_track_files,
                        R.array.Audio369873_track_titles,
                        R.array.Audio369873_track_descriptions,
                        R.array.Audio369873_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.playlistId = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // While the manager is busy its result arrives by broadcast; expandability is
            // recomputed only on a first launch, and the spinner shows if expansion is under way.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio369873_track_types,
                        R.array.Audio369873_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio369873_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarTheme resolve colors from the toolbar theme.
        applyToolbarTheme(-1);
    }

    private void startRefreshProgress() {
        // Before the menu exists the spinner cannot show, so progressPending records it; for
        // example a refresh started from onCreate sets it true until onCreateOptionsMenu calls
        // here again.
        boolean shown = false;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            shown = true;
        }
        progressPending = shown == false;
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    private void applyToolbarTheme(int textColor) {
        // With -1 the default color comes from the toolbar_theme attribute's primary color, and
        // stays unchanged when the attribute is missing. The accent is that theme's accent color,
        // falling back to the default. The transport controls and time labels use the default, the
        // shuffle and repeat indicators the accent.
        if (textColor == -1) {
            int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, resId));
                defaultColor = textColor;
            }
        } else {
            defaultColor = textColor;
        }
        accentColor = defaultColor;
        int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, resId), defaultColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(defaultColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(defaultColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(defaultColor);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is always shown as an action with its icon when sharing is on, and
        // removed otherwise.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for an expandable playlist, and a spinner requested
        // earlier is started on it now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch and stops blinking. The service binding itself is released
        // in onStop; only the reference is dropped here.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share: {
                String message = "";
                // With a current track the service's now-playing text is shared, plus the item's
                // url; otherwise describeItem of the playlist's current item is used; and when all
                // are empty, "listening to" with the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 &&
                            !currentTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += current.url;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        message = describeItem(playlist.getCurrentItem());
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppNames.getName(this, defaultIndex));
                }
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(i);
                break;
            }
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // These cases leave handled false, so the base class's onOptionsItemSelected also
            // runs.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_off:
                // Repeat changes from the menu need a playlist; without one the item goes to the
                // base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            default:
                handled = false;
                break;
        }
        boolean result = handled;
        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                result = true;
            } else {
                result = false;
            }
        }

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the saved modes each time the menu opens; a mode
        // other than ONE_TRACK or ALL_TRACKS checks the off entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        MenuItem loopItem = menu.findItem(R.id.repeat_mode);
        if (loopItem != null) {
            SubMenu subMenu = loopItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from applyWithPermission, and a grant finishes the sound stored in
        // pendingIndex. Any other code goes to the base class, and the pending pair is cleared
        // after every result.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.requestCode = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back from stopped, an expandable playlist is re-expanded when the manager's
        // status is EXPANDED, reloaded with the one-day age when it is SAVED, and left as is for
        // any other status.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio369873_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMs = 1000l * 60l * 60l * 24l;
                loadPlaylist(maxAgeMs);
            }
        }
    }

    private void loadPlaylist(long maxAgeMs) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when the file
        // cannot be used, which then triggers expansion.
        Intent loadIntent = new Intent("com.mivorio.dev662530.app834156.Audio369873.PlaylistManager.action.LOAD", null, this, Audio369873_PlaylistManager.class);
        String localPath = "Audio369873_playlist.json";
        loadIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", localPath);
        loadIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(loadIntent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and playback state are saved on every pause, so refreshList can
        // restore them.
        savePlaybackState();
        retained = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void showToast(String message) {
        // Null or empty messages show nothing; the single Toast is created lazily and reused.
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

    private boolean isNewHtml(String source) {
        // A null url counts as not new, so a live item without a url gets empty stream info.
        boolean isNew = source != null && !source.equals(lastBadHtml);
        return isNew;
    }

    /**
     * Called from the live metadata path. It clears the fetch fields and posts the dialog switch
     * to the main thread. The identity check against ShoutcastInfo.empty() separates real stream
     * info, shown as the title plus stream name and five status lines, from no info, shown as the
     * title alone.
     */
    void showTrackInfo(final AudioItem current, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String titleString = "";
                    String statusString = "";
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (info.getName().length() > 0) {
                            titleString = current.title + newLine + newLine + info.getName();
                        } else {
                            titleString = current.title;
                        }

                        statusString = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        statusString += newLine;
                        statusString += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        statusString += newLine;
                        statusString += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        statusString += newLine;
                        statusString += getString(R.string.metadata_max_listeners, info.maxListeners);
                        statusString += newLine;
                        statusString += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        titleString = current.title;
                        statusString = "";
                    }

                    trackInfoTitle = titleString;
                    trackInfoShoutcast = statusString;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = current.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(current.url);
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item and the scroll offset are only written when present; a missing
        // "TrackInfoScrollY" restores as 0.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                int scrollY = view.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putInt("AutoPlayTrack", autoPlayTrack);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if it is not running. The flags stop a second bind
        // before onServiceConnected arrives.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent startIntent = new Intent("com.mivorio.dev662530.app834156.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when none exists, so repeated onStart calls
        // do not register twice; onStop unregisters and clears them.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev662530.app834156.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev662530.app834156.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev662530.app834156.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev662530.app834156.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev662530.app834156.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev662530.app834156.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcast.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev662530.app834156.Audio369873.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev662530.app834156.Audio369873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev662530.app834156.Audio369873.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev662530.app834156.Audio369873.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev662530.app834156.Audio369873.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcast.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Until the service connects, audioService may still be null, so this shows the idle
        // no_track bar and onServiceConnected refreshes it.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio369873_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds whenever a bind was made, even if the connection never arrived, and resets both
        // flags so onStart binds again.
        if (serviceBound || serviceStarting) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next lookups find the current views, and the progress
        // loop stops because seekBar is null.
        titleView = null;

        this.seekBar = null;

        stopRefreshProgress();
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs every second while the service plays; it stops rescheduling once playback
            // pauses or stops, or once seekBar or audioService is null. A position of -1 shows
            // 0:00.
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected void onUserLeaveHint() {
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when no view exists yet, so a title restored in onCreate still
        // reaches onSaveInstanceState.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String string) {
        // The label view is looked up once and cached; onStop does not clear it.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(string);
        }
    }

    private void setTotalTime(String string) {
        // Looked up lazily like the current time label; the text is dropped while the view is
        // missing.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(string);
        }
    }
}
