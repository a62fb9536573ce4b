/*
 * Plays a fixed set of audio tracks, defined in string-array resources, in a list screen with
 * play, pause, previous, next, seek, shuffle and repeat controls. The activity binds to
 * AudioService in onStart and builds its Playlist in one of two ways: directly from the resources,
 * or by loading or expanding it through Audio369876_PlaylistManager. Every play command hands that
 * playlist to the service first, and when the two playlists match the activity takes over the
 * service's playlist object. Local broadcasts from the service, the playlist manager and the
 * ringtone service reach inner receivers that are registered in onStart and unregistered in
 * onStop, and they keep the title, times, seek bar, buttons and list current. Shuffle and repeat
 * modes persist in shared preferences, and each track's context menu can show track info in
 * managed dialogs, set the track as a system sound after permission checks, share it, or drive
 * cache downloads.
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
 * The activity is its own click listener for the control buttons and its own row-tap and
 * context-menu listener for PlaylistAdapter, which is why refreshTrackList passes this three times
 * when it creates the adapter.
 */
public class Audio369876 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so every instance of this screen shares one helper; isParentReachable is the only
     * place in this class that uses it.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

    /**
     * Shows one row per playlist item. It is looked up once in onCreate and then dereferenced
     * without null checks, so the layout must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    /**
     * Kept as a field so that savePlaybackState can read the first fully visible row and
     * refreshTrackList can scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView titleView;
    /**
     * True when the refresh spinner was asked for before the options menu existed.
     * onCreateOptionsMenu starts it later, and the value is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Set only when onCreateOptionsMenu keeps the refresh item, that is when needsRefresh is true;
     * in every other case it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * The list shown on screen. When it matches the service's playlist it is replaced by the
     * service's own instance, so cursor and state changes made by either side are visible to both.
     */
    private Playlist playlist;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainedInstance;
    /**
     * The last text passed to setTrackTitle. It is saved and restored, and it is compared with the
     * no_track string to decide whether the title may be overwritten.
     */
    private String statusText;
    /**
     * True while dialog 2 is open. It chooses a zero max age for the playlist load in onCreate and
     * gates filling the dialog in onPrepareDialog.
     */
    boolean showingTrackInfo;
    /**
     * Vertical offset of the dialog 2 scroll view. It is captured in onSaveInstanceState and
     * re-applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * trackInfoTitle through trackInfoDescription hold the texts shown in dialog 2 and survive
     * recreation through the saved Bundle; an empty or null value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Result of Playlist.isExpandable for this screen's track arrays. When true, the playlist goes
     * through the manager's load, expand and save path instead of being built in place.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps the refresh item; it is set together with playlistExpandable.
     */
    private boolean needsRefresh;
    /**
     * The running metadata fetch for dialog 3. It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and cleared once results arrive.
     */
    TrackInfoTask infoTask;

    /**
     * Holds the url of the last live stream whose status page failed with a connection or format
     * error. isNewHtml returns false for it, so dialog 3 does not fetch that page again. The field
     * is volatile and is written by the fetch task's error callback.
     */
    volatile String lastHtml;

    // Reconciles the cache index with the files that actually exist and with the player state
    final class CacheSyncTask extends AsyncTask {
        Audio369876 owner;

        @Override
        protected Object doInBackground(Object... params) {
            // Goes true on any setFileFlag or setStatus below. Some of those calls can leave the
            // value unchanged but are still counted.
            boolean modified = false;
            // Without a playlist or a connected cache service the task does nothing and reports
            // false.
            if (this.owner.playlist != null && this.owner.audioCacheService != null) {

                // Both flags come from NetworkState. When file caching is not allowed, every
                // fileExists below is false, so entries lose their file flag even if the file is
                // still on disk.
                boolean allowFileCaching = NetworkState.isCacheAllowed();
                boolean allowDownloading = NetworkState.isDownloadAllowed();

                // With a service, this branch also moves playing, streaming and paused states. The
                // else branch only reconciles files.
                if (this.owner.audioService != null) {
                    // The service's current item is used only when both playlists match; otherwise
                    // AudioItem.empty() is compared, and the matching check on the current track
                    // further down fails anyway.
                    boolean playlistMatches = this.owner.playlist.matches(this.owner.audioService.getPlaylist());
                    AudioItem currentItem = playlistMatches
                            ? this.owner.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int count = this.owner.playlist.size();
                    // isCancelled is checked on every item, so the cancel(true) in onStop stops
                    // the walk between items.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String id = item.url;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (this.owner.audioCacheService.isCached(id)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(id);
                                // Example: an entry with its file flag set whose cached file was
                                // deleted gives fileExists false, so the flag is cleared and
                                // modified becomes true.
                                if (cacheItem.fileFlag) {
                                    // see if the underlying file really exists
                                    boolean fileExists = allowFileCaching && isFileCached(this.owner, cacheItem.path);

                                    // if the cached file no longer exists then we need to reset the cache fileFlag
                                    if (!fileExists) {
                                        this.owner.audioCacheService.setFileFlag(id, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // see if the underlying file really exists
                                    boolean fileExists = allowFileCaching && isFileCached(this.owner, cacheItem.path);

                                    if (fileExists) {
                                        this.owner.audioCacheService.setFileFlag(id, true);
                                    } else {
                                        this.owner.audioCacheService.setStatus(id, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }

                                // Queued entries start downloading only when the network state
                                // allows it, and never for live or non-downloadable items.
                                CacheItem.CacheState state = cacheItem.state;
                                if (allowDownloading && state == CacheItem.CacheState.QUEUED) {
                                    // download this track
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        owner.audioCacheService.downloadFile(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistMatches || !isCurrentTrack)) {
                                    // not playing or playing a different track so move status into stopped state
                                    this.owner.audioCacheService.setStatus(id, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // The current track mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused. Any other service state leaves its
                            // entry as it is.
                            if (playlistMatches && isCurrentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        this.owner.audioCacheService.setStatus(id, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.owner.audioCacheService.setStatus(id, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (owner.audioService.isPaused()) {
                                    this.owner.audioCacheService.setStatus(id, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, only file flags and DOWNLOADED entries are
                    // reconciled, and playback states stay untouched.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String id = item.url;
                            if (this.owner.audioCacheService.isCached(id)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(id);
                                if (cacheItem.fileFlag) {
                                    // see if the underlying file really exists
                                    boolean fileExists = allowFileCaching && isFileCached(this.owner, cacheItem.path);

                                    // if the cached file no longer exists then we need to reset the cache fileFlag
                                    if (!fileExists) {
                                        this.owner.audioCacheService.setFileFlag(id, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // see if the underlying file really exists
                                    boolean fileExists = allowFileCaching && isFileCached(this.owner, cacheItem.path);

                                    if (fileExists) {
                                        this.owner.audioCacheService.setFileFlag(id, true);
                                    } else {
                                        this.owner.audioCacheService.setStatus(id, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }
            // The AsyncTask is raw, so the flag travels to onPostExecute as an Object and is cast
            // back there.
            return new Boolean(modified);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;

            // Runs on the UI thread. The rows are redrawn only when the task was not cancelled,
            // something changed and the list still exists.
            if (!this.isCancelled() && modified && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Returns false for a missing cache service or a null or empty path; otherwise it maps the
     * stored path through getCachedPath and checks that the file exists.
     */
    private static boolean isFileCached(Audio369876 activity, String path) {
        return activity.audioCacheService != null
                && path != null
                && path.length() > 0
                && new File(activity.audioCacheService.getCachedPath(path)).exists();
    }

    private View trackInfoView;
    private boolean shareAllowed = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean shareMenuVisible = false;

    /**
     * Each tick applies blinkVisible and then flips it. Because the flag starts false, the first
     * tick hides the time label, the next one shows it, and so on while paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }

    });
    /**
     * Toggled only by the blink runnable above; resetBlink forces the label visible but does not
     * reset this flag.
     */
    private boolean blinkVisible = false;

    /**
     * The item whose info is being fetched. It is saved as a Parcelable, and a non-null value
     * after recreation means dialog 3 should fetch again.
     */
    AudioItem trackInfoItem;
    /**
     * Polls the service position every second. It reschedules itself only while the service
     * reports playing, so the chain ends at the first tick after a pause or stop, and a position
     * of -1 is shown as 0:00.
     */
    private Runnable positionUpdater = new Runnable() {

        @Override
        public void run() {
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
                    seekBar.postDelayed(positionUpdater, 1000);
                }
            }
        }

    };
    /**
     * Passed to AppNames.getName to build the fallback share text when a track yields no
     * description.
     */
    int shareFallbackId = -1;
    /**
     * When true, connecting to the service or refreshing the list plays track 0. onCreate sets it
     * false, and each consumer clears it.
     */
    private boolean needsAutoPlay;
    /**
     * pendingRequestCode is 1, 2 or 3 (ringtone, notification, alarm) and pendingRequestType is
     * the track index. Both are held while a permission dialog or the settings screen is open, and
     * -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    /**
     * Track index to start once the service and playlist are ready, from the intent or from saved
     * state; -1 means none, and it is reset after use.
     */
    private int autoPlayTrack = -1;
    /**
     * serviceBound is set on connect. bindRequested is set before bindService, so onStart never
     * binds twice while a connection is still pending.
     */
    private boolean serviceBound = false;
    private AudioService audioService;
    private boolean bindRequested = false;
    /**
     * cacheBound and audioCacheService are filled by cacheConnection. While audioCacheService is
     * null, cache actions fall back to starting AudioCacheService with intents.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest cacheBinding;
    /**
     * One Toast is reused, so quick mode toggles replace the text instead of queuing several
     * toasts.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * textColor and tintColor start with fixed values that applyColorTheme replaces in onCreate
     * and again when the toolbar swatch arrives.
     */
    private int textColor = -536870913;
    private int tintColor = -536870913;
    /**
     * Created with the activity, so it posts to the main thread. showTrackInfo and the dialog code
     * use it to run dialog work there.
     */
    private final Handler handler = new Handler();

    /**
     * On connect, takes the service from the binder, selects the shared cache file and merges this
     * screen's saved cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio369876_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
        }

    };

    /**
     * On connect, the UI is refreshed first and the paused blink is restored. Then the two
     * playlists are reconciled, any requested auto-play is done, and the mode icons are updated.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    blinkOnPause();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one adopts this screen's playlist without
                // auto-play.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // When the playlists match, the service's instance replaces the local one and
                    // the adapter is pointed at it, so both sides share one cursor.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track request wins over needsAutoPlay. Both are reached only when a
                // playlist exists, and each is consumed once.
                if (autoPlayTrack >= 0) {
                    // play the selected track
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                } else if (needsAutoPlay) {
                    playTrack(0);
                    needsAutoPlay = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only clears the bound flag. The audioService reference stays until onDestroy.
            serviceBound = false;
        }

    };

    private int displayRotation = -1;

    /**
     * Reads REPEAT_MODE with OFF as the default, so a stored "ONE_TRACK" gives ONE_TRACK. valueOf
     * throws for a name that is not a constant, and the fallbacks run only when getPrefs returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode result = null;
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (this.playlist != null) {
                result = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                result = this.audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default. An unknown stored name throws, and the
     * playlist, service and SEQUENTIAL fallbacks run only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode result = null;
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (this.playlist != null) {
                result = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                result = this.audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * The order matters: views and listeners first, then the saved state (which decides how the
     * playlist is loaded), then the playlist, and last the ad, rotation and colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio369876_activity_title);

        // NO_ID makes the inflated view keep the id from its own layout. If inflation returns
        // null, the stub is hidden.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(ViewStub.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached here. updatePlayPauseButtons looks them up again
        // if they are still null.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // shuffle and repeat indicators
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Fixed size lets the list skip a relayout when only row contents change.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The saved values are read before the playlist path is chosen, because showingTrackInfo
        // and trackInfoItem decide the max age passed to loadPlaylist.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastHtml = savedInstanceState.getString("LastBad7Html");

            // if the item is not null, we were getting track info
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // restore before showing the dialog
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // The saved value wins over the intent extra. Once a track has been auto-played it is
            // saved as -1, so a rotation does not play it again.
            autoPlayTrack = savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        needsAutoPlay = false;

        // Three paths. When the manager is idle and the tracks are expandable, a saved playlist is
        // loaded asynchronously. When the manager is idle and they are not, the playlist is built
        // here. When the manager is busy, its broadcast delivers the playlist later.
        if (!Audio369876_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio369876_track_types, R.array.Audio369876_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day. It fits in an int, so the product
                // does not overflow before it is widened to long.
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                // when restoring track info, load the saved playlist regardless of its age
                if (showingTrackInfo || trackInfoItem != null) {
                    maxAgeMillis = 0L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Builds the playlist synchronously from the file, title, description and type
                // arrays, with the stored modes and the class name as id, and shows it at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio369876/playlist_834156_662530_369876";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio369876_track_files,
                        R.array.Audio369876_track_titles, R.array.Audio369876_track_descriptions,
                        R.array.Audio369876_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshTrackList();
            }
        } else {
            // Recomputed only on a fresh start; after recreation the restored flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio369876_track_types, R.array.Audio369876_track_files);
                needsRefresh = playlistExpandable;
            }
            // Shows the spinner again if an expansion started earlier is still running.
            if (Audio369876_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // displayRotation stays -1 when no display is returned.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the text color from the toolbar theme
        applyColorTheme(-1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the scroll position, playback state and current track before the screen may be
        // stopped.
        savePlaybackState();
        retainedInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * trackInfoItem is written only when non-null; its presence on restore tells onCreate and
     * dialog 3 that a fetch was in progress.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // capture the ScrollView offset so it can be restored in onPrepareDialog
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        // save the track info meta values
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putInt("AutoPlayTrack", autoPlayTrack);
        outState.putString("StatusText", statusText);
    }

    /**
     * Request 50 is the write-settings screen. If writing is now allowed, the pending sound
     * request is resumed through the storage-permission step; otherwise it is dropped. super still
     * receives every result.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        switch (request) {
            // returning from the write settings screen
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRequestType != -1) {
                        requestSoundPermission(pendingRequestCode, pendingRequestType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
                break;
            }
        }
        super.onActivityResult(request, result, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * The pending code and index are stored before the dialog so that onActivityResult can resume.
     * OK opens the system write-settings screen for this package with request 50, while Cancel,
     * back or any other button clears them.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingRequestType = index;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev662530.app834156"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * The storage permission is checked next. When it is granted, the sound is set at once and the
     * pending request is cleared. When it is missing, the system request (after a rationale dialog
     * when one is advised) reports to onRequestPermissionsResult, which reuses pendingRequestType
     * as the track index.
     */
    private void requestSoundPermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingRequestType = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The code stored in pendingRequestCode is passed, so the result
                                // arrives under the same 1, 2 or 3 case.
                                ActivityCompat.requestPermissions(Audio369876.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes map 1 to ringtone, 2 to notification and 3 to alarm; any other code sets
            // nothing but still clears the pending state.
            switch (requestCode) {
                case 1: {
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * An empty grantResults, as for an interrupted request, counts as denied. The pending state is
     * cleared after every result, including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * One listener serves both buttons and switches on which, so OK and Cancel are told apart
     * inside the listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Play and pause need a bound service. Previous and next move only the local cursor when the
     * service is not playing this playlist, and the shuffle and repeat indicators cycle the stored
     * modes.
     */
    @Override
    public void onClick(View view) {
        Intent intent = null;
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // need to set up the playlist before we issue the play command
                audioService.setPlaylist(this.playlist);
                audioService.startIndex = 0;

                int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // With the service on this playlist, the service moves tracks. Otherwise only the
            // local cursor moves and the rows redraw, and nothing starts playing.
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // SEQUENTIAL switches to SHUFFLE; any other mode switches back to SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The cycle is OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Negative positions, such as -1 for a row that is no longer bound, are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id is the row position, and
     * onContextItemSelected decodes both. The ringtone entry also requires telephony hardware.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // menu groups: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info
        if (this.playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhone()) {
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

    /**
     * The item id is the track index, and -1 is passed to super. Every handled group returns true,
     * and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Remembers the item and opens progress dialog 3; onPrepareDialog then starts the
            // fetch that leads to dialog 2.
            case 6:
                // track info
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        trackInfoItem = audioItem;
                        this.showDialog(3);
                    }
                }
                break;
            // Each sound group checks write-settings access first. Without it, the request goes
            // through the settings screen and returns to requestSoundPermission from
            // onActivityResult.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // describeItem returns "" when the item has neither a title nor a url;
                            // the app-name text is used in that case.
                            String desc = describeItem(audioItem);
                            if (desc.length() == 0) {
                                desc = getString(R.string.listening_to, AppNames.getName(this, shareFallbackId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, desc);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Downloads the track and plays it when the download is done. The PendingIntent
            // carries the index, player type 0, playlist id, manager prefix, title and a
            // PendingIntent that reloads the saved playlist, so the service can start this track
            // later.
            case 11:
                // download the file and play it when done
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        // Both PendingIntents get fresh request codes from IdGenerator. Distinct
                        // codes keep them separate from earlier intents, which would otherwise be
                        // reused because the flags are 0.
                        int requestCode = IdGenerator.next();
                        Playlist curPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playMessage = new Intent("com.mivorio.dev662530.app834156.audio.action.PLAY", null, this,
                                AudioService.class);
                        playMessage.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", index);
                        playMessage.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
                        if (curPlaylist != null) {
                            playMessage.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_ID",
                                    curPlaylist.id);
                        }
                        playMessage.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio369876_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playMessage.putExtra("com.mivorio.dev662530.app834156.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio369876_PlaylistManager.buildLoadIntent(this, "Audio369876_playlist.json");
                        playMessage.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playMessage, 0);

                        // With no PendingIntent the download is not queued, and the item still
                        // counts as handled.
                        if (pendingPlay == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A connected cache service queues the download directly; otherwise a
                        // DOWNLOAD intent with auto-play set starts the service.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.url, false, true, pendingPlay);
                        } else {
                            intent = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY_INTENT", pendingPlay);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                // download the file
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.url);
                        } else {
                            intent = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // cancel the download
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop are sent only when the service plays this playlist and the row is its
            // current track, so they never act on another screen's playback.
            case 16: {
                // pause, only for the player which is playing this playlist
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                // stop, only for the player which is playing this playlist
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Rewind. On the current track of this playlist it seeks the service to 0 and resets
            // the stored position; for any other row it only resets the stored position. The rows
            // redraw when something changed.
            case 18: {
                // rewind to the start of the track
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setPlaybackPosition(this.playlist.getUrl(index), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setPlaybackPosition(this.playlist.getUrl(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19:
                // delete the downloaded file
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.url);
                        } else {
                            intent = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", audioItem.url);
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

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio369876_activity_title);
    }

    /**
     * The share item is kept only when shareMenuVisible, shown always with its icon. The refresh
     * item is kept only when needsRefresh, and a spinner requested before the menu existed starts
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * handled decides whether super also sees the item. The shuffle items leave it false, and the
     * repeat items set it only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        boolean handled = false;
        Playlist.RepeatMode repeatMode = null;
        Playlist.ShuffleMode shuffleMode = null;
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track: {
                handled = true;

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // The list position and current track are saved before the playlist is rebuilt.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The share text is the service's now-playing text, plus the url for downloadable
            // items; otherwise the local current item; otherwise the app name. Example: now
            // playing "Song" at url u gives listening_to("Song") followed by a space and u.
            case R.id.share: {
                String desc = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        desc = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (desc.length() > 0) {
                            desc += " ";
                        }
                        desc += audioItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    desc = describeItem(this.playlist.getCurrentItem());
                }
                if (desc.length() == 0) {
                    desc = getString(R.string.listening_to, AppNames.getName(this, shareFallbackId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, desc);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                break;
            case R.id.stop: {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Checks the submenu entries that match the stored modes. The repeat id defaults to off, which
     * also covers OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * stops the sync task, unbinds, unregisters all three receivers and drops cached views so that
     * the next onStart finds them again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable && !Audio369876_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // A bind that was requested but not yet connected is released too, and both flags are
        // cleared so onStart binds afresh.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
        seekBar = null;

        // Also clears refreshSpinning, so a spinner is not restarted from stale state.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled here, so its callbacks do not open dialogs on a destroyed
        // screen.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;

        blinkTimer.stop();
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A backgroundColor of -1 means none is given and the control bar keeps its color; a textColor
     * of -1 makes applyColorTheme use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyColorTheme(textColor);
    }

    /**
     * textColor comes from the argument or, for -1, from the theme's primary color. tintColor is
     * the theme accent with textColor as fallback. Playback controls, title and times use
     * textColor, and the shuffle and repeat indicators use tintColor.
     */
    private void applyColorTheme(int textColor) {
        if (textColor == -1) {
            int colorTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (colorTheme != 0) {
                this.textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, colorTheme));
            }
        } else {
            this.textColor = textColor;
        }

        this.tintColor = this.textColor;

        int colorTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (colorTheme != 0) {
            this.tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, colorTheme), this.textColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds only when neither bound nor requested, and registers each receiver only when it is
     * missing. The UI refresh comes last, so it reflects a service that is already connected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // The binding intent asks the service to start with player type 0.
            Intent intent = new Intent("com.mivorio.dev662530.app834156.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // Receives state, text, position, track and error broadcasts from the audio service.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev662530.app834156.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev662530.app834156.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev662530.app834156.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev662530.app834156.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev662530.app834156.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            // Receives the result broadcasts of the ringtone service.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev662530.app834156.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            // Receives the load, expand, save and error broadcasts of the playlist manager.
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev662530.app834156.Audio369876.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev662530.app834156.Audio369876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev662530.app834156.Audio369876.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev662530.app834156.Audio369876.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev662530.app834156.Audio369876.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Example: title "Song", artist "Band", no album and year "1999" give "Song (Band, 1999)",
     * followed by a space and the uri when the item is playable. Without a title, only the uri is
     * used; with neither, the argument is empty. A non-empty result is wrapped in the
     * listening_to string.
     */
    private String describeItem(AudioItem audioItem) {
        String result = "";

        // title (artist, album, year), followed by the uri for playable items
        if (audioItem != null
                && audioItem.title != null && audioItem.title.length() > 0) {
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean artistPresent = artist != null && artist.length() > 0;
            boolean albumPresent = album != null && album.length() > 0;
            boolean yearPresent = year != null && year.length() > 0;

            String desc = audioItem.title;
            // Example: title "Live", no artist, album "A" and year "2001" give "Live (A, 2001)";
            // when all three are missing, no parentheses are added.
            if (artistPresent || albumPresent || yearPresent) {
                desc += " (";
                if (artistPresent) {
                    desc += artist;
                    if (albumPresent) {
                        desc += ", " + album;
                    }
                    if (yearPresent) {
                        desc += ", " + year;
                    }
                } else if (albumPresent) {
                    desc += album;
                    if (yearPresent) {
                        desc += ", " + year;
                    }
                } else if (yearPresent) {
                    desc += year;
                }
                desc += ")";
            }

            if (audioItem.isDownloadable()) {
                if (desc.length() > 0) {
                    desc += " ";
                }
                desc += audioItem.url;
            }
            result = desc;
        } else if (audioItem != null
                && audioItem.url != null && audioItem.url.length() > 0) {
            result = audioItem.url;
        }
        return result.length() == 0 ? "" : getString(R.string.listening_to, result);
    }

    /**
     * When the menu item exists, its action view expands at once and nothing stays pending. When
     * it does not, refreshSpinning stays true so onCreateOptionsMenu expands it later.
     */
    private void showRefreshAction() {
        boolean delay = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        refreshSpinning = delay;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * The seek bar is looked up on each call. When the service plays this playlist, duration,
     * position, title and the seek listener are set up; otherwise every control is reset to its
     * idle state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (this.audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached or the status is
                    // empty or no_track, so an error or track text shown already is kept.
                    if (titleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String time;
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // The position updater is posted only while playing and stops by itself once
                    // playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A drag seeks the service only while it plays this playlist, but the time label
                // follows the thumb in every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle state: disabled seek bar, zeroed times, no_track title, blinking stopped
                // and rows redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Uses the activity's own preferences file, separate from getPrefs. NO_POSITION is stored as
     * row 0, and commit writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION) {
                firstIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Only for expandable playlists. EXPANDED expands again, SAVED reloads a playlist up to one
     * day old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio369876_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev662530.app834156.Audio369876.PlaylistManager.action.LOAD", null, this,
                Audio369876_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", "Audio369876_playlist.json");
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Hands the manager a playlist built from the path with the stored modes and id, then asks it
     * to expand from the four resource arrays and save the result. The spinner runs until
     * PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev662530.app834156.Audio369876.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio369876_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio369876/playlist_834156_662530_369876";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = this.getClass().getName();
        Audio369876_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio369876_track_files);
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio369876_track_titles);
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio369876_track_descriptions);
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio369876_track_types);
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", "Audio369876_playlist.json");
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The manager reads the playlist from its static current slot, so the slot is set before the
     * SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev662530.app834156.Audio369876.PlaylistManager.action.SAVE", null, this,
                Audio369876_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", "Audio369876_playlist.json");
        Audio369876_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The adapter is created on the first call and updated afterwards, and the saved row is
     * scrolled to. Auto-play needs a bound service and starts only when the service is stopped, or
     * paused on another playlist, so playback of this playlist is not interrupted.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio369876));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && this.audioService != null) {
            // Example: autoPlayTrack 3 while the service is paused on this same playlist plays
            // nothing, but the request is still reset to -1.
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(this.autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!this.needsAutoPlay) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            needsAutoPlay = false;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Every broadcast is ignored unless the service is playing this playlist, so another screen's
     * playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev662530.app834156.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.STATE");
                intent.getIntExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; valueOf throws otherwise.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateText);
                switch (playbackState) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // A stopped player clears the title to "" unless it already shows no_track.
                    case Stopped: {
                        resetPosition();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        blinkOnPause();
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev662530.app834156.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev662530.app834156.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev662530.app834156.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. Example: while the service is stopped and the
                // title still reads "Song", a new non-empty text is replaced by "".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev662530.app834156.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev662530.app834156.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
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
     * Loaded and expanded playlists replace the local one, keep the stored modes and are pushed to
     * the service. A missing saved playlist triggers expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev662530.app834156.Audio369876.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service against the
                // previous local playlist; a service without a playlist also counts.
                boolean isServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio369876_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    // Saving again stores the stored modes applied to the loaded playlist.
                    savePlaylist();
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        blinkOnPause();
                    }
                }
            } else if ("com.mivorio.dev662530.app834156.Audio369876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev662530.app834156.Audio369876.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio369876_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev662530.app834156.Audio369876.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev662530.app834156.Audio369876.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.STATUS");
                if (stateStr != null) {
                    // The STATUS extra must be a PlaylistStatus name. Load and save errors change
                    // nothing here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(stateStr);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                    }
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev662530.app834156.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }

    }

    /**
     * Checks that external storage is mounted, that the index is valid, that the item is not live
     * and, for ringtones only, that the device has telephony. SetRingtoneService then gets the
     * item, the playlist folder and the type.
     */
    private void setAsSound(int index, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String reasonText = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, reasonText, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.type.isLive()) {
                    String reasonText = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                    Toast.makeText(this, reasonText, Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the ringtone, notification and alarm types are accepted, and any other value throws.
     */
    private String getSoundTypeName(int type) {
        int resId;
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

    /**
     * The view is looked up on first use and cached; later calls write to the cached view.
     */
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
     * The local cursor moves even when the service is missing. The service receives the playlist
     * before the play intent, and titleView is dropped so the next refresh rewrites the title.
     */
    private void playTrack(int index) {
        // update the playlist to place the cursor at the selected index
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so a row index past its end yields no playback.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            // need to set up the playlist before we issue the play command
            audioService.setPlaylist(this.playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", index);
            startService(intent);

            titleView = null;

            // If the service is not bound yet, the same play intent is used to bind, and the UI
            // refresh then happens in onServiceConnected.
            if (!this.serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Playing is forced false when the service plays another playlist. Exactly one of the play and
     * pause buttons is visible afterwards.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();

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

    /**
     * Used for the preparing, playing and stopped states. Stops the blink timer and forces the
     * time label visible. Does nothing until currentTimeView has been looked up.
     */
    private void resetBlink() {
        if (blinkTimer == null) {
            return;
        }
        if (currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used for the paused state. Starts the blink timer, so the time label blinks while paused.
     */
    private void blinkOnPause() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Looks the seek bar up again if onStop cleared it.
     */
    private void resetPosition() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * statusText is stored even when the view is missing, so the text survives into
     * onSaveInstanceState.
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
     * False for null and for the url recorded in lastHtml after a failed fetch.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastHtml);
    }

    /**
     * True whenever the service holds a matching playlist, whatever its playback state.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    // Takes over the current track and playback state of the service's playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when its item is the service's current
                    // item. Otherwise the current item is looked up in the new playlist, first as
                    // an item and then by url.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // the index is not usable, so look the item up
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied in every case where the service has a playlist,
                // including when it matches the old one.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Can be called from a fetch callback, so the dialog work is posted to the main thread. It
     * closes progress dialog 3 and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        this.trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastText;
                    // Example: item "Radio" with info name "Station" gives the title "Radio", two
                    // line breaks and then "Station"; an empty name leaves "Radio". Five listener
                    // and bitrate lines follow, also separated by line breaks.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = info.getName().length() > 0
                                ? item.title + lineSeparator + lineSeparator + info.getName() : item.title;
                        shoutcastText = getString(info.online != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * SHUFFLE colors the icon with textColor to mark it active; SEQUENTIAL and any other mode
     * reset the shuffle drawable with tintColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the mode on the local playlist and shuffles it when switching on. The service playlist
     * is shuffled only when there is no local playlist or hasSameOrder reports a different order.
     * The mode is stored under PLAYLIST_MODE, and switching off does not reorder either list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        // set the shuffle mode on the audio service
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleServicePlaylist = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (shuffleServicePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // update the UI
        updateShuffleIcon(shuffleMode);

        // write the playlist mode to preferences so it can be restored next time
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * This named file is shared by every screen that reads it, unlike the activity-private
     * preferences used for the list index.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev662530.app834156.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * OFF uses the repeat drawable with tintColor, ONE_TRACK the repeat-one drawable with
     * textColor, and ALL_TRACKS the repeat drawable with textColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateModeIndicators() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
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
     * Sets the mode on the service, then on the local playlist, then on the icon, and stores it
     * under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        // update the UI
        updateRepeatIcon(repeatMode);

        // write the repeat mode to preferences so it can be restored next time
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    // dialog 2 shows the track info, dialog 3 is shown while the track info is retrieved
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                // the view is filled in onPrepareDialog
                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
                ProgressDialog loadingDialog = new ProgressDialog(this);
                loadingDialog.setMessage(getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;

                            removeDialog(3);
                        }
                    }

                });
                return loadingDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For dialog 2, the title and five labelled sections are filled, and each section is hidden
     * when its text is null or empty. For dialog 3, the fetch that matches the item is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {

                // An empty title falls back to the track_has_no_title string.
                String titleText = trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle : getString(R.string.track_has_no_title);
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(titleText);
                }

                View div = trackInfoView.findViewById(R.id.artist_heading);
                View divLine = trackInfoView.findViewById(R.id.artist_line);
                TextView metadataView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (div != null) {
                        div.setVisibility(View.VISIBLE);
                    }
                    if (divLine != null) {
                        divLine.setVisibility(View.VISIBLE);
                    }
                    if (metadataView != null) {
                        metadataView.setText(trackInfoArtist);
                        metadataView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (div != null) {
                        div.setVisibility(View.GONE);
                    }
                    if (divLine != null) {
                        divLine.setVisibility(View.GONE);
                    }
                    if (metadataView != null) {
                        metadataView.setVisibility(View.GONE);
                    }
                }
                div = trackInfoView.findViewById(R.id.album_heading);
                divLine = trackInfoView.findViewById(R.id.album_line);
                metadataView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (div != null) {
                        div.setVisibility(View.VISIBLE);
                    }
                    if (divLine != null) {
                        divLine.setVisibility(View.VISIBLE);
                    }
                    if (metadataView != null) {
                        metadataView.setText(trackInfoAlbum);
                        metadataView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (div != null) {
                        div.setVisibility(View.GONE);
                    }
                    if (divLine != null) {
                        divLine.setVisibility(View.GONE);
                    }
                    if (metadataView != null) {
                        metadataView.setVisibility(View.GONE);
                    }
                }
                div = trackInfoView.findViewById(R.id.year_heading);
                divLine = trackInfoView.findViewById(R.id.year_line);
                metadataView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (div != null) {
                        div.setVisibility(View.VISIBLE);
                    }
                    if (divLine != null) {
                        divLine.setVisibility(View.VISIBLE);
                    }
                    if (metadataView != null) {
                        metadataView.setText(trackInfoYear);
                        metadataView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (div != null) {
                        div.setVisibility(View.GONE);
                    }
                    if (divLine != null) {
                        divLine.setVisibility(View.GONE);
                    }
                    if (metadataView != null) {
                        metadataView.setVisibility(View.GONE);
                    }
                }
                div = trackInfoView.findViewById(R.id.shoutcast_heading);
                divLine = trackInfoView.findViewById(R.id.shoutcast_line);
                metadataView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (div != null) {
                        div.setVisibility(View.VISIBLE);
                    }
                    if (divLine != null) {
                        divLine.setVisibility(View.VISIBLE);
                    }
                    if (metadataView != null) {
                        metadataView.setText(trackInfoShoutcast);
                        metadataView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (div != null) {
                        div.setVisibility(View.GONE);
                    }
                    if (divLine != null) {
                        divLine.setVisibility(View.GONE);
                    }
                    if (metadataView != null) {
                        metadataView.setVisibility(View.GONE);
                    }
                }
                div = trackInfoView.findViewById(R.id.description_heading);
                divLine = trackInfoView.findViewById(R.id.description_line);
                metadataView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (div != null) {
                        div.setVisibility(View.VISIBLE);
                    }
                    if (divLine != null) {
                        divLine.setVisibility(View.VISIBLE);
                    }
                    if (metadataView != null) {
                        metadataView.setText(trackInfoDescription);
                        metadataView.setVisibility(View.VISIBLE);

                        // scroll to the saved position once the ScrollView has been laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (div != null) {
                        div.setVisibility(View.GONE);
                    }
                    if (divLine != null) {
                        divLine.setVisibility(View.GONE);
                    }
                    if (metadataView != null) {
                        metadataView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLive()) {
                    // A live url that failed before skips the fetch and shows the info with empty
                    // ShoutcastInfo.
                    if (isNewHtml(item.url)) {
                        this.trackInfoItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.DownloadListener2() {
                            @Override
                            public void onTrackLoaded(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // A stream whose status page failed is not asked again.
                                if (code == MetadataFetchTask.ERROR_CONNECTION || code == MetadataFetchTask.ERROR_FORMAT) {
                                    lastHtml = url;
                                }
                            }
                        });
                        this.infoTask = task;
                        task.execute(new String[]{item.url});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.trackInfoItem = item;
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        String title = info != null ? info.title : null;
                        String album = info != null ? info.album : null;
                        String artist = info != null ? info.artist : null;
                        String year = info != null ? info.year : null;
                        infoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                        // The title falls back to the item's own title. Album, artist and year may
                        // stay null, which hides their sections.
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                // Asset path example: folder "music" and uri "a.mp3" open "music/a.mp3", while a
                // null or empty folder uses the uri alone, as does a playlist that is not loaded yet.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    this.infoTask = task;
                    try {
                        String uri = item.url;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String fileName = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        infoTask = null;
                        trackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteMetadataTask task = new RemoteMetadataTask(listener);
                this.infoTask = task;
                task.execute(new String[]{item.url});
                return;
            }
            // With no item, as after a recreation that did not save one, the progress dialog is
            // simply removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Below API 23 there is no write-settings permission to check, so this returns true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as a phone; otherwise any phone type except
     * PHONE_TYPE_NONE does.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
}
