/*
 * Drives an audio playlist screen: it builds or fetches a playlist, shows it in a RecyclerView,
 * and controls playback through a bound AudioService. In onCreate the playlist either comes
 * straight from resource arrays or is requested from Audio369895_PlaylistManager, whose results
 * arrive as local broadcasts. onStart binds the service and registers the receivers, and onStop
 * undoes both. Once onServiceConnected or attachPlaylistToService links them, the activity and the
 * service hold the same playlist object, and isPlayingCurrentPlaylist decides whether service
 * broadcasts and controls apply here. Ringtone, notification and alarm actions pass through
 * write-settings and storage permission steps keyed by request codes 1 to 3, and track details
 * load in background tasks that end in an info dialog.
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

import com.mivorio.dev662530.app834156.CacheItem.CacheState;
import com.mivorio.dev662530.app834156.Playlist.RepeatMode;
import com.mivorio.dev662530.app834156.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements three listener interfaces so the control buttons and the playlist rows call back into
 * this activity; the activity is passed as all three listeners when refreshPlaylistAdapter creates
 * the PlaylistAdapter.
 */
public class Audio369895 extends MivorioActivity implements View.OnClickListener,
                                                            PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Prefix for the action, extra and category strings exchanged with the services; receivers
     * compare against BROADCAST_PREFIX plus a suffix, so sender and receiver must build exactly
     * the same full string.
     */
    private static final String BROADCAST_PREFIX = "com.mivorio.dev662530.app834156.";

    /**
     * Prefix for the playlist manager's action strings only; the manager's extras use
     * BROADCAST_PREFIX, so one manager intent combines both prefixes.
     */
    private static final String PACKAGE_PREFIX = "com.mivorio.dev662530.app834156.Audio369895.";

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog;
     * DIALOG_GETTING_TRACK_INFO is the progress dialog whose preparation starts the metadata
     * fetch, and DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    private static final int DIALOG_GETTING_TRACK_INFO = 3;

	//For Audio Cache
    final class CacheUpdateTask extends AsyncTask {

        /**
         * The enclosing task is a background pass that reconciles each playlist entry's cache
         * record with the cache settings, the files on disk and the service's playback state. It
         * reads every activity field through this reference, which must be set before execute is
         * called.
         */
        Audio369895 activity;

        /**
         * Runs off the UI thread and checks isCancelled before every entry, so cancel(true) from
         * onStop ends the loop at the next item. With AudioService bound it also syncs PLAYING,
         * STREAMING and PAUSED states to what the service reports; without it only file flags and
         * finished downloads are repaired.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            final Playlist pl = activity.playlist;
            boolean changedCache = false;
            // Nothing is reconciled without both a playlist and the cache service; the result is
            // then false and the list is not repainted.
            if (pl != null && activity.audioCacheService != null) {
                // The network policy is read once, so the whole pass works from one answer even if
                // connectivity changes while the loop runs.
                boolean autoCache = NetworkState.isCacheAllowed();
                boolean autoDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // isCurrent is true when the service plays this activity's playlist. Every
                    // later use of isCurrentItem is paired with isCurrent, so the placeholder item
                    // taken when isCurrent is false never drives a state change.
                    final boolean isCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    final AudioItem currentAudioItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        // The item url is the cache key for every lookup and update in this
                        // iteration.
                        final String fromUri = item.url;
                        final boolean isCurrentItem = item.isSameAs(currentAudioItem);
                        if (activity.audioCacheService.isCached(fromUri)) {
                            // A flagged entry loses its flag when caching is disallowed, its path
                            // is empty or its file is gone. An unflagged DOWNLOADED entry gains
                            // the flag when caching is allowed and its file exists, and is reset
                            // to NONE otherwise; both outcomes count as a change.
                            final CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                            // If we are manually caching items:
                            if (cacheItem.fileFlag) {
                                // If we do not want caching or the cached file is missing, unmark it
                                if (!autoCache || activity.audioCacheService == null || cacheItem.path == null || cacheItem.path.length() == 0
                                        || !new File(activity.audioCacheService.getCachedPath(cacheItem.path)).exists()) {
                                    // Clearing the flag is the only change made to a flagged
                                    // entry; a flagged entry with a valid file is left as it is
                                    // and not counted.
                                    activity.audioCacheService.setFileFlag(fromUri, false);
                                    changedCache = true;
                                }
                            }
                            // If we are expiring items: if item is cached:
                            else if (cacheItem.state == CacheState.DOWNLOADED) {
                                // If caching allowed and file exists, then change state to cached
                                if (autoCache && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0
                                        && new File(activity.audioCacheService.getCachedPath(cacheItem.path)).exists()) {
                                    activity.audioCacheService.setFileFlag(fromUri, true);
                                }
                                // If we do not want caching, erase this item from the cache
                                else {
                                    activity.audioCacheService.setStatus(fromUri, CacheState.NONE);
                                }
                                changedCache = true;
                            }

                            // The state checked below is the one held by the CacheItem fetched at
                            // the top of this iteration.
                            final CacheState cachedState = cacheItem.state;
                            // Start downloading queued items that can be cached
                            if (autoDownload && cachedState == CacheState.QUEUED) {
                                // Live streams and non-downloadable items stay queued. Starting a
                                // download does not set changedCache, so it alone does not repaint
                                // the list.
                                if (item.isDownloadable() && !item.type.isLive()) {
                                    activity.audioCacheService.downloadFile(item.url);
                                }
                            }

                            // If cache state is playing or streaming, but this item is not current:
                            else if (cachedState == CacheState.PLAYING || cachedState == CacheState.STREAMING) {
                                // Example: track 3 was left PLAYING in the cache, but the service
                                // now plays track 5 or another playlist altogether; track 3
                                // becomes STOPPED so its row no longer shows a playing state.
                                if (!isCurrent || !isCurrentItem) {
                                    activity.audioCacheService.setStatus(fromUri, CacheState.STOPPED);
                                    changedCache = true;
                                }
                            }
                        }

                        // If this is the current item, make sure its state
                        // is playing, paused or streaming.
                        if (isCurrent && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(fromUri, CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(fromUri, CacheState.PLAYING);
                                }
                                changedCache = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(fromUri, CacheState.PAUSED);
                                changedCache = true;
                            }
                        }
                    }
                }
                // Audio service is not bound
                else {
                    // Without the service there is no current item, so only the flag and expiry
                    // rules are applied and recorded play states stay as they are.
                    final int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String fromUri = item.url;
                        if (activity.audioCacheService.isCached(fromUri)) {
                            final CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                            // If we are manually caching items:
                            if (cacheItem.fileFlag) {
                                // If caching not allowed or the cached file is missing
                                if (!autoCache || activity.audioCacheService == null || cacheItem.path == null || cacheItem.path.length() == 0
                                        || !new File(activity.audioCacheService.getCachedPath(cacheItem.path)).exists()) {
                                    activity.audioCacheService.setFileFlag(fromUri, false);
                                } else {
                                    // A flagged entry whose file is still valid is skipped before
                                    // changedCache is set.
                                    continue;
                                }
                            }
                            // If we are expiring items: if item is cached:
                            else if (cacheItem.state == CacheState.DOWNLOADED) {
                                // If caching allowed and file exists, then change state to cached
                                if (autoCache && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0
                                        && new File(activity.audioCacheService.getCachedPath(cacheItem.path)).exists()) {
                                    activity.audioCacheService.setFileFlag(fromUri, true);
                                }
                                // If we do not want caching, erase this item from the cache
                                else {
                                    activity.audioCacheService.setStatus(fromUri, CacheState.NONE);
                                }
                            } else {
                                // States other than a flag or DOWNLOADED are neither changed nor
                                // counted.
                                continue;
                            }
                            changedCache = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                if (activity.audioCacheService != null) {
                }
            }
            // The untyped AsyncTask passes Object, so the flag travels boxed and onPostExecute
            // casts it back.
            return new Boolean(changedCache);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean changedCache = (Boolean) result;
            // A cancelled run's result is ignored so a stopped activity's list is not touched.
            // notifyDataSetChanged repaints every row because the loop does not record which
            // entries changed.
            if (!isCancelled() && changedCache.booleanValue()) {
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private int toolbarColor;

    /**
     * A bgColor of -1 means no swatch color, and the controls bar then keeps its background. The
     * title color is applied either way; passing -1 through makes applyThemeColors fall back to
     * the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int bgColor, final int titleColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;

            // The controls bar is looked up by id each time and painted only when a view with that
            // id exists in the current layout.
            final LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titleColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio369895_activity_title);
    }

    private static boolean enabled = true;

    /**
     * Static, so one NavigationHelper serves every instance of this activity; isParentReachable
     * asks it with the key "material".
     */
    private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Used only when a share message would otherwise be empty, to fall back to the name AppNames
     * returns for it; -1 is passed as it is.
     */
    int stationId = -1;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Request code and track index of a sound request waiting on a permission, with -1 meaning
     * none. Set by requestPermissionAndSetMedia and requestWriteSettingsPermission, read after the
     * permission screens return, and reset once the request finishes or is declined.
     */
    private int pendingRequestCode = -1;

    private int pendingItemId = -1;

    /**
     * Replaced in onStart by the player type stored in PodcastPreferences.
     */
    private PlayerType streamType = PlayerType.STREAM;

    //For Tracking Audio Info
    private View trackInfoView;

    /**
     * True while the track info dialog is up; saved across recreation so the dialog state can be
     * restored, and cleared by the dialog's OK button or by cancelling it.
     */
    boolean showingTrackInfo;

    /**
     * The trackInfo strings hold the dialog's text. onPrepareDialog shows a section only when its
     * string is non-empty, and all of them are saved in onSaveInstanceState and restored in
     * onCreate.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Vertical scroll of the dialog's scroll view, captured on save and reapplied after the
     * description is laid out.
     */
    int trackInfoScrollY;

    private Toast toast = null;

    /**
     * Item whose info is being fetched; non-null while the progress dialog is up, and saved as a
     * Parcelable so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingTrackItem;

    /**
     * The running fetch task, kept so that cancelling the progress dialog and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * URL of the last live stream whose metadata fetch failed with anything other than
     * cancellation; isDifferentFromLastHtml uses it to skip a new fetch for that same URL.
     */
    volatile String lastBadHtml;

    /**
     * Icon and label colors, replaced by applyThemeColors. accentColor marks shuffle and repeat
     * when they are off, textColor when they are on.
     */
    private int textColor = 0xdfffffff;

    private int accentColor = 0xdfffffff;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStop unbinds if either is set and then clears both, which keeps each bind paired
     * with one unbind.
     */
    private boolean serviceBound = false;

    private boolean serviceBinding = false;

    /**
     * Gates for the ringtone, notification, alarm and share context menu entries and their
     * handlers; all of them start false.
     */
    private boolean ringtoneAllowed = false;

    private boolean notificationAllowed = false;

    private boolean alarmAllowed = false;

    private boolean shareAllowed = false;

    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar; otherwise the share
     * item is removed from the menu.
     */
    private boolean shareMenuVisible = false;

    /**
     * Whether the current time is shown on the next blink tick; flipped on each tick.
     */
    private boolean progressVisible = false;

    /**
     * Set when the instance is retained for a configuration change and cleared again in onPause.
     */
    private boolean configChanging;

    /**
     * Whether the playlist is built and refreshed through the playlist manager service instead of
     * straight from resources; it keeps the refresh action and enables the save in onStop and the
     * reload in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * When true and no autoPlayTrack is set, track 0 is played once both playlist and service are
     * ready; consumed by onServiceConnected or refreshPlaylistAdapter.
     */
    private boolean autoPlayPending;

    /**
     * Null until the service connection arrives and again after onDestroy, so almost every use is
     * guarded by a null check.
     */
    private AudioService audioService;

    /**
     * The service object is reached through the binder's serviceReference, so this connection
     * works only with a local, in-process bind.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName classname, IBinder obj) {
            Audio369895.this.audioService = (AudioService) ((ServiceBinder) obj).serviceReference.get();
            serviceBound = true;
            refreshPlayerControls();
            // A paused track of this playlist starts blinking its time again after a reconnect,
            // just as after a Paused broadcast.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            // Link our playlist with the service, if needed
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // An idle service adopts this playlist without playing. If the service already
                // holds a matching playlist, this activity switches to the service's instance
                // instead, so index changes made by the service appear directly in the list.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the launching intent wins over autoPlayPending; each is
                // cleared after one use so a later reconnect does not replay it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Start playing track 0
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are repainted after the link so they match the stored modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick shows or hides the current time according to progressVisible and then
            // flips it, so the label alternates; stopProgressBlink leaves it visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(progressVisible ? View.VISIBLE
                                                              : View.INVISIBLE);
                progressVisible = !progressVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. It reschedules itself on the seek bar only
     * when isPlaying is true, so the chain ends on its own after pause or stop; a position of -1
     * shows 0:00, and the bar clamps the -1 progress to 0.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                final int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Last text passed to setTrackTitle; saved in instance state and compared with the no_track
     * string to decide whether a title may be overwritten.
     */
    private String statusText;

    /**
     * seekBar and titleView are dropped in onStop and looked up again when next needed, so they
     * never point at views from a previous layout pass.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView titleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Sets up controls and list, restores saved UI state, chooses how the playlist is obtained,
     * and requests ads. The service is not bound here but in onStart, so linking and autoplay wait
     * for onServiceConnected or refreshPlaylistAdapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio369895_activity_title);

        // Find and inflate controls
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub, and setInflatedId(-1) keeps the inflated
        // layout's own id; if inflation yields nothing the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            final View inflatedLayout = stub.inflate();
            if (inflatedLayout == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control is wired to onClick, which dispatches by view id; a control missing from
        // the layout is skipped.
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

        // recyclerView must exist in audio_main: it is used here without a null check and by many
        // later methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // If savedInstanceState is non-null, then the activity is being
        // recreated from a previously saved state
        boolean trackInfoPending;
        // Keys read here mirror those written in onSaveInstanceState. A saved pendingTrackItem
        // means a fetch was running, so trackInfoPending becomes true even when the dialog itself
        // was not yet showing.
        if (savedInstanceState != null) {
            // Check whether we were in the process of loading track info
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }

            // Track info
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Current status text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The refresh and expandable flags come from saved state so onCreateOptionsMenu can
            // restore the refresh item and its progress.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Check whether some other Activity is starting us up with info about
        // what to play
        final Intent thisIntent = getIntent();
        // A saved AutoPlayTrack takes precedence over the intent extra, so recreation does not
        // replay a track already started from the intent; -1 means no track was requested.
        if (thisIntent != null) {
            autoPlayTrack = savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : thisIntent.getIntExtra("AutoPlayTrack", -1);
            thisIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If Audio Manager is currently expanding or saving the playlist, wait for any responses
        if (Audio369895_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio369895_track_types, R.array.Audio369895_track_files);
                refreshAvailable = playlistExpandable;
            }
            if (Audio369895_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Otherwise, load what we can from the cache now
        else {
            // Check whether the playlist can be auto-updated
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio369895_track_types, R.array.Audio369895_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;

                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, passed to the manager as the
                // maximum age of the stored playlist; a track info dialog being shown or fetched
                // passes 0 instead.
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || trackInfoPending) {
                    maxAgeMillis = 0;
                }
                loadPlaylistWithMaxAge(maxAgeMillis);
            } else {
                // Without expansion the playlist is built synchronously from the four resource
                // arrays, with the stored shuffle and repeat modes and the class name as its id,
                // and the list is filled at once.
                final Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.path = "Audio369895/playlist_834156_662530_369895";
                final Playlist.PlaylistExpander loaded = pe.withResources(this, R.array.Audio369895_track_files,
                        R.array.Audio369895_track_titles, R.array.Audio369895_track_descriptions,
                        R.array.Audio369895_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.playlistId = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistAdapter();
            }
        }

        // Hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads into the content layout
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // Save the current display rotation
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        // displayRotation keeps -1 when no display is returned.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Counterpart of onStop: binds AudioService and registers the three local receivers. The null
     * checks make each registration happen once per start, matching the single unregister in
     * onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // The guard prevents a second bind while one is pending or established; BIND_AUTO_CREATE
        // creates the service if needed, and the result arrives in serviceConnection.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent startIntent = new Intent("com.mivorio.dev662530.app834156.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // State, text, position, track and error broadcasts go to AudioServiceReceiver through
            // LocalBroadcastManager, so only senders in this process reach it.
            final IntentFilter filter = new IntentFilter(BROADCAST_PREFIX + "broadcast.STATE_CHANGED");
            filter.addAction(BROADCAST_PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(BROADCAST_PREFIX + "broadcast.POSITION_CHANGED");
            filter.addAction(BROADCAST_PREFIX + "broadcast.TRACK_CHANGED");
            filter.addAction(BROADCAST_PREFIX + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // SetRingtoneService reports here after setRingtone starts it.
            final IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev662530.app834156.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Load, save, expand and error results from the playlist manager are routed to
            // PlaylistManagerReceiver.
            final IntentFilter filter = new IntentFilter(PACKAGE_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(PACKAGE_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(PACKAGE_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(PACKAGE_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(PACKAGE_PREFIX + "PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshing now covers a service that is already bound; otherwise the idle view shows
        // until onServiceConnected refreshes again.
        refreshPlayerControls();
    }

    /**
     * Applies only to an expandable playlist: an EXPANDED manager status reruns expansion, and a
     * SAVED status reloads the stored file with a limit of 86,400,000 ms, one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio369895_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Mirrors the service's broadcasts into the controls. Every broadcast is dropped when the
     * service is not playing this activity's playlist, so another playlist's playback never moves
     * this seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ((BROADCAST_PREFIX + "broadcast.STATE_CHANGED").equals(action)) {
                final String sPlaybackState = intent
                        .getStringExtra(BROADCAST_PREFIX + "extra.STATE");
                intent.getIntExtra(BROADCAST_PREFIX + "extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a missing or unknown name, so the service must send one
                // of the PlaybackState names in the STATE extra.
                switch (AudioService.PlaybackState.valueOf(sPlaybackState)) {
                    // Preparing shows the pause button early and resets the position to 0:00 while
                    // the new track loads.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    case Playing: {
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        break;
                    }

                    case Stopped: {
                        // seekBar may have been dropped by onStop, so it is looked up again before
                        // the reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopProgressBlink();
                        // A stopped track's title is blanked unless the title already reads
                        // no_track.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // Pause keeps the position and starts the blinking time label; the other
                    // states stop the blink.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    }

                    default:
                        break;
                }

                // Every state change repaints the list so the current track's row follows it.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ((BROADCAST_PREFIX + "broadcast.POSITION_CHANGED").equals(action)) {
                if (seekBar != null) {
                    final int currentPosition = intent
                            .getIntExtra(BROADCAST_PREFIX + "extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
            } else if ((BROADCAST_PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                String nowPlayingText = intent.getStringExtra(BROADCAST_PREFIX
                        + "extra.NOW_PLAYING_TEXT");
                // Example: empty text shows no_track. Non-empty text arriving while the service is
                // Stopped shows blank instead, unless the title is null or already no_track, in
                // which case the new text is shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ((BROADCAST_PREFIX + "broadcast.TRACK_CHANGED").equals(action)) {
            } else if ((BROADCAST_PREFIX + "broadcast.ERROR").equals(action)) {
                // A null error message leaves the current title in place.
                final String errorMessage = intent.getStringExtra(BROADCAST_PREFIX
                        + "extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
            final String action = intent.getAction();
            if ("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev662530.app834156.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Receiver for PLAYLIST_* broadcast intents
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * LOADED and EXPANDED replace the playlist with the manager's getCurrentPlaylist, keeping
         * the stored shuffle and repeat modes instead of the loaded ones; a null result leaves the
         * current playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ((PACKAGE_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED").equals(action)) {
                // Computed before playlist is replaced, so the match is against the old playlist:
                // true when the service has no playlist or was holding this activity's.
                final boolean shouldAutoPlayNewPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio369895_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters: the service link and index reconciliation happen before the
                    // adapter gets the new list, and savePlaylist then stores the playlist just
                    // attached.
                    attachPlaylistToService(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (shouldAutoPlayNewPlaylist) {
                        // Attach the playlist but don't start playing
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerControls();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ((PACKAGE_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // A failed load falls back to a full expansion, which also shows the refresh
                // progress.
                expandPlaylist();
            } else if ((PACKAGE_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED").equals(action)) {
                final boolean shouldAutoPlayNewPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio369895_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // No savePlaylist here; expandPlaylist asked the manager to save after
                    // expanding.
                    if (shouldAutoPlayNewPlaylist) {
                        // Attach the playlist but don't start playing
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The progress is hidden even when the manager returned no playlist.
                hideRefreshProgress();
            } else if ((PACKAGE_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED").equals(action)) {
            } else if ((PACKAGE_PREFIX + "PlaylistManager.broadcast.ERROR").equals(action)) {
                // The status extra is keyed with BROADCAST_PREFIX, and an unknown status string
                // makes valueOf throw. Only an expansion error ends the refresh progress; load and
                // save errors leave the screen as it is.
                final String sStatus = intent
                        .getStringExtra(BROADCAST_PREFIX + "PlaylistManager.extra.STATUS");
                if (sStatus != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                        }
                        break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Links newPlaylist to the service while keeping the service's notion of the current track. If
     * the service already holds this very playlist instance, no index reconciliation is needed. If
     * it holds a playlist that does not match newPlaylist, the method returns and the service
     * keeps its own playlist. In every other case the service ends up pointing at newPlaylist with
     * startIndex 0.
     */
    private void attachPlaylistToService(final Playlist newPlaylist) {
        // Does nothing without a bound service or a playlist to attach.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Index reconciliation runs only when the service's playlist does not match the
                // field playlist; when it matches, the code skips straight to copying the playback
                // state.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // current index that service thinks is current
                    int newCurrent = servicePlaylist.getCurrentIndex();

                    // When reloading our playlist, we need to be
                    // careful to keep track of what is the real
                    // "current" track
                    boolean workingCurrentChanged = (newCurrent == -1)
                            || !AudioItem.areSame(
                                    servicePlaylist.getItem(newCurrent),
                                    audioService.getCurrentItem());
                    // Example: the service's index is 4 but its item at 4 differs from the playing
                    // item; the playing item is then looked up in newPlaylist, first as an item
                    // and then by url, and if neither is found newCurrent stays -1, which fails
                    // isValidIndex and leaves newPlaylist's index unchanged.
                    if (workingCurrentChanged) {
                        AudioItem currentServiceItem = audioService.getCurrentItem();
                        if (currentServiceItem != null) {
                            newCurrent = newPlaylist.indexOf(currentServiceItem);
                            if (newCurrent == -1) {
                                // if service item is not found,
                                // using its file as a backup plan
                                newCurrent = newPlaylist
                                        .indexOf(currentServiceItem.url);
                            }
                        } else {
                            newCurrent = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newCurrent)) {
                        newPlaylist.setCurrentIndex(newCurrent);
                    }
                }
                // Whenever the service had a playlist and the method did not return early, the new
                // playlist takes over the service's playback state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Link service with the new playlist
            audioService.setPlaylist(newPlaylist);
            // startIndex is reset to 0 each time the service is given a playlist, as in the other
            // setPlaylist calls in this class.
            audioService.startIndex = 0;
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file shared by all instances; the
     * list position uses the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        final SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev662530.app834156.AudioActivity", 0);
        return prefs;
    }

    /**
     * The stored name wins, with OFF as the default when nothing is stored. valueOf never returns
     * null and throws on an unknown name, so the fallbacks below apply only if getPrefs returned
     * null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String repeatModeName = prefs.getString(PLAYLIST_REPEAT_MODE,
                    RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private static final String PLAYLIST_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Applies the mode to the service, the local playlist, the indicator and the stored preference
     * in that order. commit writes synchronously, so a following getRepeatMode sees the new value;
     * a null or empty message shows no toast.
     */
    private void setRepeatMode(final RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_REPEAT_MODE, repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String modeName = prefs.getString(PLAYLIST_MODE,
                    ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Choosing SHUFFLE reshuffles the local playlist every time, even when it is already shuffled;
     * SEQUENTIAL only sets the mode and keeps the current order.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        // Update the mode in our playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update the AudioService's playlist, if different
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled separately only when there is no local
                // playlist or hasSameOrder says the orders differ, so a list whose order already
                // agrees with the local one is not shuffled again.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the mode indicator
        updateShuffleIndicator(shuffleMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MODE, shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL, and any unlisted mode, shows the shuffle icon in accentColor; SHUFFLE only
     * recolors with textColor and keeps the drawable the button already has.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * OFF and unlisted modes use the repeat icon in accentColor; ONE_TRACK switches to the
     * repeat-one icon and ALL_TRACKS to the repeat icon, both tinted with textColor.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                default:
                case OFF: {
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. A true argument counts only when the service plays
     * this playlist, so playback of another playlist leaves the play button showing here.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean isPlaying = playing && isPlayingCurrentPlaylist();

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
     * Brings seek bar, times, title and buttons in line with the service. When the service is
     * bound and on this playlist the bar's range is the track duration; otherwise everything
     * returns to the idle view with the no_track title.
     */
    private void refreshPlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when none is set yet or it shows
                    // no_track, so a title from a broadcast or error is kept.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Starts the once-a-second progress polling.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar
                        .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar,
                                                          int progress, boolean fromUser) {
                                // Only user drags seek, and only on this playlist; otherwise the
                                // label follows the thumb without moving playback.
                                if (fromUser && audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                // This branch already knows the service is on this playlist, so its playing flag
                // drives the buttons directly.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopProgressBlink();
                // The list is repainted so no row keeps a state from the previous service view.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stops blinking and leaves the time visible; skipped when the time view has not been looked
     * up yet.
     */
    private void stopProgressBlink() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is updated even when the title view is missing, so the text survives until the
     * view exists and across recreation.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTime(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    //
    // Playlist Management (Audio Specific)
    //
    // ///////////////////////////////////////////////////////////////////////////////////////////

    private void loadPlaylistWithMaxAge(final long maxAgeMillis) {
        // Asks the manager service to load the stored JSON playlist no older than maxAgeMillis;
        // the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, not as a
        // return value.
        final Intent loadIntent = new Intent(PACKAGE_PREFIX + "PlaylistManager.action.LOAD",
                null, this, Audio369895_PlaylistManager.class);
        loadIntent.putExtra(BROADCAST_PREFIX + "PlaylistManager.extra.FILENAME", "Audio369895_playlist.json");
        loadIntent.putExtra(BROADCAST_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The playlist is handed over through the manager's static current playlist, which must be set
     * before the SAVE intent starts because the intent carries only the file name.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent(PACKAGE_PREFIX + "PlaylistManager.action.SAVE",
                null, this, Audio369895_PlaylistManager.class);

        saveIntent.putExtra(BROADCAST_PREFIX + "PlaylistManager.extra.FILENAME", "Audio369895_playlist.json");
        Audio369895_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Seeds the manager with a playlist carrying path, source, modes and the class-name id, then
     * starts the EXPAND intent with the resource ids and the file name. The refresh progress stays
     * up until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        // full playlist expansion
        final Intent expandIntent = new Intent(
                PACKAGE_PREFIX + "PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio369895_PlaylistManager.class);

        // Set static intent variables
        final Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Audio369895/playlist_834156_662530_369895";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.playlistId = getClass().getName();
        Audio369895_PlaylistManager.setCurrentPlaylist(pe.build());

        // Resource ids, not the array contents, travel in the intent.
        expandIntent.putExtra(BROADCAST_PREFIX
                + "PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio369895_track_files);
        expandIntent.putExtra(BROADCAST_PREFIX
                + "PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio369895_track_titles);
        expandIntent.putExtra(BROADCAST_PREFIX
                + "PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio369895_track_descriptions);
        expandIntent.putExtra(BROADCAST_PREFIX
                + "PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio369895_track_types);

        expandIntent.putExtra(BROADCAST_PREFIX
                + "PlaylistManager.extra.FILENAME", "Audio369895_playlist.json");
        expandIntent.putExtra(BROADCAST_PREFIX
                + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * Puts the current playlist into the list, restores the position saved by savePlaylistState,
     * and consumes a pending autoplay request when the service is bound.
     */
    private void refreshPlaylistAdapter() {
        // Nothing to do
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // Fetch new data and create new adapter
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio369895));

        } else {
            // Use existing adapter; just notify changes
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore scroll position if possible
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // When we first load the playlist, it will load the playlist
        // but if audio service is already playing it, we should
        // also mark the current track or play the first track
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean playingCurrent = playlist.matches(audioService
                        .getPlaylist());
                // Play the requested track unless the service is busy with another playlist
                if (audioService.isStopped() || audioService.isPaused() && !playingCurrent) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With neither request pending there is nothing to do, and autoPlayPending keeps
                // its false value.
                if (!autoPlayPending) {
                    return;
                }

                final boolean playingCurrent = playlist.matches(audioService
                        .getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingCurrent) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    //
    // Menu Handling
    //
    // ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // If the setting is now granted, the recorded request continues to the storage permission
        // step; otherwise it is dropped.
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemId != -1) {
                        final int reqCode = pendingRequestCode;
                        final int itemId = pendingItemId;
                        requestPermissionAndSetMedia(reqCode, itemId);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Central test for whether broadcasts and controls apply to this activity: a bound service, a
     * playlist, and a match between it and the service's playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Returns true when no TelephonyManager is available or the phone type is anything other than
     * PHONE_TYPE_NONE; the ringtone menu entry and setRingtone require it to be true.
     */
    private boolean isNotGsmPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    //
    // MenuItem Handling
    //
    // ///////////////////////////////////////////////////////////////////////////////////////////

    private MenuItem refreshMenuItem;

    /**
     * refreshInProgress means the progress should show as soon as the refresh item exists, and
     * refreshAvailable means the refresh item stays in the menu; both survive recreation.
     */
    private boolean refreshInProgress;

    private boolean refreshAvailable;

    /**
     * Expands the refresh item's action view when the menu exists; before the menu is created it
     * only records the request, and onCreateOptionsMenu calls this again later.
     */
    private void showRefreshProgress() {
        boolean progressPending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            // Show the progress once the menu item exists
            progressPending = true;
        }
        refreshInProgress = progressPending;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    private Playlist playlist;

    private CacheUpdateTask cacheTask;

    /**
     * Rotation recorded in onCreate; -1 until then or when no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Receives the AudioCacheService through the same binder reference pattern; on connect it
     * selects the shared cache file and merges this activity's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName classname, IBinder obj) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) obj).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio369895_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Disconnect clears the bound flag and nowPlayingInfo but keeps the audioCacheService
            // reference.
            nowPlayingInfo = null;
        }
    };

    private AudioCacheService audioCacheService;

    private boolean cacheServiceBound;

    private CacheRequest nowPlayingInfo;

    /**
     * Cancels a running track info fetch so its callback does not reach a destroyed activity,
     * stops the blink timer and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        progressBlinker.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Builds the share text for one item. Example: title "Song", album "Live", no artist, year
     * "1999" gives "Song (Live, 1999)". A URL item then gets " " plus its uri appended. An item
     * with no title uses its uri alone. A non-empty result is passed through the
     * listening_to format string.
     */
    private String getListeningText(final AudioItem currentAudioItem) {
        String msg = "";
        if (currentAudioItem != null) {
            final String title = currentAudioItem.title;
            if (title != null && title.length() > 0) {
                msg = title;
                final String album = currentAudioItem.album;
                final String artist = currentAudioItem.artist;
                final String year = currentAudioItem.year;
                final boolean albumPresent = (album != null && album.length() > 0);
                final boolean artistPresent = (artist != null && artist.length() > 0);
                final boolean yearPresent = (year != null && year.length() > 0);
                // Example: artist "A" and year "2001" with no album give "Song (A, 2001)"; a year
                // alone gives "Song (2001)".
                if (albumPresent || artistPresent || yearPresent) {
                    msg += " (";
                    if (albumPresent) {
                        msg += album;
                        if (artistPresent) {
                            msg += ", " + artist;
                        }
                        if (yearPresent) {
                            msg += ", " + year;
                        }
                    } else if (artistPresent) {
                        msg += artist;
                        if (yearPresent) {
                            msg += ", " + year;
                        }
                    } else if (yearPresent) {
                        msg += year;
                    }
                    msg += ")";
                }

                // A url item with a title but no details becomes "Song u" for url "u".
                if (currentAudioItem.hasUrl()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += currentAudioItem.url;
                }
            } else {
                final String descriptionUrl = currentAudioItem.url;
                if (descriptionUrl != null && descriptionUrl.length() > 0) {
                    msg = currentAudioItem.url;
                }
            }
        }
        // An empty message stays empty rather than being formatted, so callers can detect it and
        // substitute their own fallback.
        return msg.length() == 0 ? "" : getString(R.string.listening_to, msg);
    }

    /**
     * Inflates the options and trims them: share is pinned or removed according to
     * shareMenuVisible, and refresh is kept only when refreshAvailable. refreshMenuItem is
     * captured here because showRefreshProgress and hideRefreshProgress act on it.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh started before the menu existed is shown now.
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Runs before each display, so the checked shuffle and repeat entries always match the stored
     * modes, even after changes made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                int currentShuffleID = R.id.shuffle_mode_on;
                switch (getShuffleMode()) {
                    case SHUFFLE:
                        currentShuffleID = R.id.shuffle_mode_on;
                        break;
                    case SEQUENTIAL:
                        currentShuffleID = R.id.shuffle_mode_off;
                        break;
                }

                final MenuItem shuffleItem = shuffleMenu.findItem(currentShuffleID);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                int currentRepeatID = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF:
                        currentRepeatID = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        currentRepeatID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        currentRepeatID = R.id.repeat_mode_all;
                        break;
                }

                final MenuItem repeatItem = repeatMenu.findItem(currentRepeatID);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items marked handled return true; the rest, including the shuffle entries after their mode
     * is applied, go to the base class and its answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = false;
        switch (item.getItemId()) {
            // Refresh stores the list position first and then starts a full expansion.
            case R.id.refresh: {
                itemHandled = true;
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case R.id.share: {
                itemHandled = true;
                String msg = "";
                // Share text prefers the service's now-playing text plus the current item's url;
                // without a track it uses the playlist's current item, and with no text at all the
                // app name for stationId. Example: now playing "Song" with url "u" gives
                // listening_to("Song") followed by " u".
                if (audioService != null && audioService.hasTrack()) {
                    final String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0
                            && !currentTitle.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, currentTitle);
                    }

                    final AudioItem currentAudioItem = audioService.getCurrentItem();
                    if (currentAudioItem != null && currentAudioItem.hasUrl()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentAudioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = getListeningText(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppNames.getName(this, stationId));
                }
                final Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(share);
            }
            break;

            case R.id.goto_current_track: {
                itemHandled = true;
                Toast.makeText(this, R.string.no_current_track,
                               Toast.LENGTH_LONG).show();
            }
            break;

            // Stop is sent as the service's stop action intent rather than a direct call.
            case R.id.stop: {
                itemHandled = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            }
            break;

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;

            // Repeat entries take effect only with a playlist loaded.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    itemHandled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    itemHandled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    itemHandled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
            }
            break;
        }

        if (!itemHandled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * The item id carries the track position and the group id the action, as set up in
     * onCreateTrackContextMenu; an id of -1 goes to the base class. Groups 1 to 3 first check
     * write-settings access, then storage permission, before setRingtone runs.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        final int groupId = menuItem.getGroupId();
        switch (groupId) {
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        // Request code 1 travels through both permission steps and maps back to
                        // TYPE_RINGTONE in requestPermissionAndSetMedia or
                        // onRequestPermissionsResult; codes 2 and 3 map to notification and alarm
                        // sounds the same way.
                        requestPermissionAndSetMedia(1, trackIndex);
                        return true;
                    }
                    requestWriteSettingsPermission(1, trackIndex);
                    return true;
                }
            }
            break;

            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestPermissionAndSetMedia(2, trackIndex);
                        return true;
                    }
                    requestWriteSettingsPermission(2, trackIndex);
                    return true;
                }
            }
            break;

            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestPermissionAndSetMedia(3, trackIndex);
                        return true;
                    }
                    requestWriteSettingsPermission(3, trackIndex);
                    return true;
                }
            }
            break;

            case 4: {
                // Sharing uses the same text builder as the options menu, with the app name as
                // fallback; a missing item or playlist shows an error toast instead.
                if (shareAllowed) {
                    Intent share = null;
                    if (playlist != null) {
                        final AudioItem currentAudioItem = playlist.getItem(trackIndex);
                        if (currentAudioItem != null) {
                            String msg = getListeningText(currentAudioItem);

                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppNames.getName(this, stationId));
                            }

                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                        return true;
                    }
                }
            }
            break;

            // Queues a download and attaches a PendingIntent that starts playback of this track on
            // AudioService, together with a load intent for this playlist's JSON file. Live or
            // non-downloadable items fall through without action.
            case 11: {
                if (playlist != null) {
                    final AudioItem currentAudioItem = playlist.getItem(trackIndex);
                    if (currentAudioItem != null
                            && currentAudioItem.isDownloadable()
                            && !currentAudioItem.type.isLive()) {
                        // Create a request code for the Activity that will
                        // be returned when the cache service is done
                        final int requestCode = IdGenerator.next();
                        final Playlist dlPlaylist = playlist;
                        final String dlTitle = currentAudioItem.title;

                        // Prepare a playback intent that the caller should
                        // use to play a cached song
                        final Intent playbackIntent = new Intent(
                                "com.mivorio.dev662530.app834156.audio.action.PLAY",
                                null, this, AudioService.class);
                        playbackIntent.putExtra(
                                "com.mivorio.dev662530.app834156.extra.TRACK_INDEX",
                                trackIndex);
                        playbackIntent.putExtra(
                                "com.mivorio.dev662530.app834156.extra.PLAYER_TYPE",
                                0);
                        if (dlPlaylist != null) {
                            playbackIntent.putExtra(
                                    "com.mivorio.dev662530.app834156.extra.PLAYLIST_ID",
                                    dlPlaylist.id);
                        }
                        playbackIntent
                                .putExtra(
                                        "com.mivorio.dev662530.app834156.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio369895_PlaylistManager
                                                .getActionPrefix());
                        if (dlTitle != null && !dlTitle.isEmpty()) {
                            playbackIntent
                                    .putExtra(
                                            "com.mivorio.dev662530.app834156.extra.TITLE",
                                            dlTitle);
                        }

                        // Prepare a playlist load intent in case the
                        // caller needs to reload its playlist
                        final Intent loadIntent = Audio369895_PlaylistManager
                                .createLoadIntent(this, "Audio369895_playlist.json");
                        // Each PendingIntent gets a fresh request code from IdGenerator, so
                        // requests for different tracks do not resolve to one shared
                        // PendingIntent.
                        playbackIntent
                                .putExtra(
                                        "com.mivorio.dev662530.app834156.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // Attach the playback intent to the download
                        // request
                        PendingIntent autoPlay = PendingIntent
                                .getService(
                                        this,
                                        requestCode, playbackIntent, 0);
                        if (autoPlay == null) {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // Request download of the item, to be played once it is downloaded
                        if (audioCacheService != null) {
                            // With the cache service bound the request goes straight to it;
                            // otherwise the same request is sent as a DOWNLOAD intent that starts
                            // AudioCacheService.
                            audioCacheService.enqueueDownload(currentAudioItem.url,
                                    false, true, autoPlay);
                        } else {
                            final Intent rockonAudioIntent = new Intent(
                                    "com.mivorio.dev662530.app834156.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            rockonAudioIntent
                                    .putExtra(
                                            "com.mivorio.dev662530.app834156.extra.FROM_URI",
                                            currentAudioItem.url);
                            rockonAudioIntent
                                    .putExtra(
                                            "com.mivorio.dev662530.app834156.extra.AUTOPLAY",
                                            true);
                            rockonAudioIntent
                                    .putExtra(
                                            "com.mivorio.dev662530.app834156.extra.AUTOPLAY_INTENT",
                                            autoPlay);
                            startService(rockonAudioIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();

                        return true;
                    }
                }
            }
            break;

            case 12: {
                if (playlist != null) {
                    AudioItem currentAudioItem = playlist.getItem(trackIndex);
                    if (currentAudioItem != null) {
                        String fromUri = currentAudioItem.url;
                        // Plain download without autoplay, under the same downloadable and
                        // non-live rule.
                        if (currentAudioItem.isDownloadable()
                                && !currentAudioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(fromUri);
                                return true;
                            } else {
                                final Intent rockonAudioIntent = new Intent(
                                        "com.mivorio.dev662530.app834156.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                rockonAudioIntent
                                        .putExtra(
                                                "com.mivorio.dev662530.app834156.extra.FROM_URI",
                                                fromUri);
                                rockonAudioIntent
                                        .putExtra(
                                                "com.mivorio.dev662530.app834156.extra.AUTOPLAY",
                                                false);
                                startService(rockonAudioIntent);
                                return true;
                            }
                        }
                    }
                }
            }
            break;

            case 13: {
                if (playlist != null) {
                    if (audioCacheService != null) {
                        final AudioItem currentAudioItem = playlist.getItem(trackIndex);
                        if (currentAudioItem != null) {
                            // Cancelling needs the bound cache service; without it the selection
                            // falls through.
                            audioCacheService.cancelDownload(currentAudioItem.url);
                            return true;
                        }
                    }
                }
            }
            break;

            case 14:
            case 15: {
                // Both ids play the selected track.
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();

                return true;
            }

            case 16: {
                if (audioService != null && playlist != null) {
                    final boolean playingCurrentPlaylist = playlist
                            .matches(audioService.getPlaylist());
                    // Pause and stop act only when the selected row is the current track of the
                    // playlist the service plays; startIndex and autoplay are reset before the
                    // intent is sent.
                    if (playingCurrentPlaylist
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final Intent pauseIntent = new Intent(
                                                     audioService.getPauseAction(), null,
                                                     this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
            }
            break;

            case 17: {
                if (audioService != null && playlist != null) {
                    final boolean playingCurrentPlaylist = playlist
                            .matches(audioService.getPlaylist());
                    if (playingCurrentPlaylist
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final Intent stopIntent = new Intent(
                                                    audioService.getStopAction(), null,
                                                    this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
            }
            break;

            case 18: {
                // Reset the track's saved position
                if (audioService != null && playlist != null) {
                    // Rewinds the selected track's stored position to 0; for the current track of
                    // this playlist playback also seeks to 0, and the list repaints whenever a
                    // stored position was reset.
                    boolean cacheChanged = false;
                    final boolean playingCurrentPlaylist = playlist
                            .matches(audioService.getPlaylist());
                    if (playingCurrentPlaylist
                            && playlist.isCurrentIndex(trackIndex)) {
                        cacheChanged = true;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(
                                    playlist.getUrl(trackIndex),
                                    0);
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getUrl(trackIndex), 0);
                        cacheChanged = true;
                    }
                    if (cacheChanged) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return true;
                    }
                }
            }
            break;

            case 19: {
                if (playlist != null) {
                    final AudioItem currentAudioItem = playlist.getItem(trackIndex);
                    if (currentAudioItem != null) {
                        if (audioCacheService != null) {
                            // Deletes the cached file, directly or through a DELETE intent when
                            // the cache service is not bound.
                            audioCacheService.deleteCachedFile(currentAudioItem.url);
                            return true;
                        } else {
                            final Intent rockonAudioIntent = new Intent(
                                    "com.mivorio.dev662530.app834156.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            rockonAudioIntent
                                    .putExtra(
                                            "com.mivorio.dev662530.app834156.extra.FROM_URI",
                                            currentAudioItem.url);
                            startService(rockonAudioIntent);
                            return true;
                        }
                    }
                }
            }
            break;

            // The lookup is deferred: the item is stored in pendingTrackItem, and showing the
            // progress dialog makes onPrepareDialog start the fetch.
            case 6: {
                if (playlist != null) {
                    final AudioItem currentAudioItem = playlist.getItem(trackIndex);
                    if (currentAudioItem != null) {
                        final boolean isLive = currentAudioItem.type
                                .isLive();
                        pendingTrackItem = currentAudioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            }
            return true;

            default:
                return super.onContextItemSelected(menuItem);
        }
        // Any listed group that reaches its break, including one whose action was not allowed,
        // still reports the item as consumed.
        return true;
    }

    /**
     * Stores the list position and player state on each pause so refreshPlaylistAdapter can
     * restore the list later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();
        configChanging = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only while the manager is idle, so this save does not overlap a
        // running save or expansion.
        if (playlistExpandable && !Audio369895_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling makes the cache loop stop at its next isCancelled check.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding when only serviceBinding is set covers a bind whose connection has not arrived
        // yet.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Each receiver registered in onStart is unregistered and nulled here, so the next onStart
        // registers a fresh one.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // View references are dropped so they are looked up again after restart.
        titleView = null;
        seekBar = null;

        // Collapses the refresh view and clears refreshInProgress.
        hideRefreshProgress();
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) turned into 0, plus the
     * playback state name and current index, in the activity's own preferences; commit writes
     * synchronously.
     */
    private void savePlaylistState() {
        // Get the current list position
        if (layoutManager == null) {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }

        // Stash value in preferences
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putInt("listIndex", listIndex);
                if (playlist != null) {
                    prefsEdit.putString("playerState", playlist
                            .playbackState.name());
                    prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
                }
                prefsEdit.commit();
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys that onCreate reads back. The dialog's scroll offset is captured only while
     * the info dialog is showing, and autoPlayTrack is saved so a request not yet consumed
     * survives recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        // Track info
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView
                    .findViewById(R.id.scrollview);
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

        // Refresh
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putInt("AutoPlayTrack", autoPlayTrack);

        // Current status text
        outState.putString("StatusText", statusText);
    }

    /**
     * Marks the instance as being kept across a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Runs each time a managed dialog is shown. For DIALOG_TRACK_INFO it fills the view from the
     * trackInfo fields; for DIALOG_GETTING_TRACK_INFO it starts the fetch for pendingTrackItem, so
     * the progress dialog is both the indicator and the trigger.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title shows the track_has_no_title string.
                    textView.setText(trackInfoTitle != null
                            && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // -----------------------------------------------------------------------------
                // Artist
                // -----------------------------------------------------------------------------
                View headerView = trackInfoView
                        .findViewById(R.id.artist_heading);
                View underlineView = trackInfoView
                        .findViewById(R.id.artist_line);
                View textView2 = trackInfoView.findViewById(R.id.artist_text);
                // Each section is a heading, an underline and a text view; all three show when the
                // value is non-empty and are GONE otherwise, so empty fields take no space. Album,
                // year, status and description follow the same pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (underlineView != null) {
                        underlineView.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        ((TextView) textView2).setText(trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (underlineView != null) {
                        underlineView.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }

                // -----------------------------------------------------------------------------
                // Album
                // -----------------------------------------------------------------------------
                headerView = trackInfoView.findViewById(R.id.album_heading);
                underlineView = trackInfoView.findViewById(R.id.album_line);
                textView2 = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (underlineView != null) {
                        underlineView.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        ((TextView) textView2).setText(trackInfoAlbum);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (underlineView != null) {
                        underlineView.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }

                // -----------------------------------------------------------------------------
                // Year
                // -----------------------------------------------------------------------------
                headerView = trackInfoView.findViewById(R.id.year_heading);
                underlineView = trackInfoView.findViewById(R.id.year_line);
                textView2 = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (underlineView != null) {
                        underlineView.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        ((TextView) textView2).setText(trackInfoYear);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (underlineView != null) {
                        underlineView.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }

                // -----------------------------------------------------------------------------
                // Shoutcast
                // -----------------------------------------------------------------------------
                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                underlineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView2 = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (underlineView != null) {
                        underlineView.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        ((TextView) textView2).setText(trackInfoShoutcast);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (underlineView != null) {
                        underlineView.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }

                // -----------------------------------------------------------------------------
                // Description
                // -----------------------------------------------------------------------------
                headerView = trackInfoView
                        .findViewById(R.id.description_heading);
                underlineView = trackInfoView
                        .findViewById(R.id.description_line);
                textView2 = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (underlineView != null) {
                        underlineView.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        ((TextView) textView2).setText(trackInfoDescription);
                        textView2.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved offset is applied through post so it runs after the new
                            // text is laid out; it is restored only when a description is present.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (underlineView != null) {
                        underlineView.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
            }
        }

        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The item is captured in a final local so the callbacks keep it after
            // pendingTrackItem is cleared.
            final AudioItem currentAudioItem = pendingTrackItem;
            if (currentAudioItem != null) {
                final boolean isLive = currentAudioItem.type.isLive();
                if (isLive) {
                    // Live streams show Shoutcast status, unless this stream failed before
                    if (isDifferentFromLastHtml(currentAudioItem.url)) {
                        pendingTrackItem = currentAudioItem;
                        final MetadataFetchTask shoutcastTask = new MetadataFetchTask(
                                new MetadataFetchTask.DownloadListener2() {
                                    @Override
                                    public void onTrackLoaded(ShoutcastInfo result) {
                                        showShoutcastInfo(currentAudioItem, result);
                                    }

                                    @Override
                                    public void onError(String url, int code) {
                                        // A cancelled fetch does not mark the url as failed, so a
                                        // later request fetches again.
                                        if (code != MetadataFetchTask.ERROR_CANCELLED)
                                            lastBadHtml = currentAudioItem.url;
                                    }
                                });
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] {currentAudioItem.url});
                        return;
                    }
                    showShoutcastInfo(currentAudioItem, ShoutcastInfo.empty());
                    return;
                }

                pendingTrackItem = currentAudioItem;
                // For non-live items the callback clears the pending state, closes the progress
                // dialog and shows the info dialog; a null result leaves artist, album and year
                // empty.
                TrackInfoListener callback = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo result) {
                        pendingTrackItem = null;
                        trackInfoTask = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        trackInfoTitle = currentAudioItem.title;
                        trackInfoShoutcast = "";
                        if (result != null) {
                            trackInfoArtist = result.artist;
                            trackInfoAlbum = result.album;
                            trackInfoYear = result.year;
                        } else {
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                        }
                        trackInfoDescription = currentAudioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                // Assets are read from the playlist's folder when it has one. Example: folder
                // "music" and file "a.mp3" give "music/a.mp3", while a null or empty folder uses
                // the file name alone.
                if (currentAudioItem.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        final String fileName = currentAudioItem.url;
                        final String audioSubFolder = playlist != null ? playlist.folder : null;
                        final String uri = audioSubFolder != null && !"".equals(audioSubFolder)
                                ? audioSubFolder + "/" + fileName : fileName;
                        final AssetFileDescriptor assetFd = getAssets()
                                .openFd(uri);
                        assetTask
                                .execute(new AssetFileDescriptor[] {assetFd});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showShoutcastInfo(currentAudioItem, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Every other item is fetched remotely by its url.
                final RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[] {currentAudioItem.url});
                return;
            }
            // With no pending item the progress dialog is removed on a later turn of the message
            // loop, after this preparation has finished.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Ends the fetch state at once, then on the handler builds the info and swaps the progress
     * dialog for the info dialog. Example: title "Song" and name "Radio" give Song, a blank line,
     * then Radio; the status text lists online state, listeners, peak, maximum and bitrate on
     * separate lines.
     */
    void showShoutcastInfo(final AudioItem audioItem, final ShoutcastInfo info) {

        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    final String crlf = System.getProperty("line.separator");
                    // The empty marker is recognized by reference, so only the object that empty()
                    // returned is treated as no data.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        if (info.getName().length() > 0) {
                            trackInfoTitle = audioItem.title + crlf + crlf
                                    + info.getName();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + crlf
                                + getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners)
                                + crlf
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + crlf
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + crlf
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * True only for a non-null url that differs from the last failed one.
     */
    private boolean isDifferentFromLastHtml(final String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Called once per id until removeDialog; DIALOG_TRACK_INFO inflates a fresh view and stores it
     * in trackInfoView, which onPrepareDialog and onSaveInstanceState read.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default:
                return super.onCreateDialog(id);

            case DIALOG_TRACK_INFO: {
                final LayoutInflater factory = LayoutInflater
                        .from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing by OK or by cancel both mark the dialog as gone, so it
                                // is not restored after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }

            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog progressDialog = new ProgressDialog(Audio369895.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog cancels the running fetch and
                                // removes the dialog so the next request creates it anew.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                return progressDialog;
            }
        }
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, item not live,
     * and for TYPE_RINGTONE isNotGsmPhone() true; each failure shows its own toast. On success
     * SetRingtoneService receives the item, the playlist folder and the type, and reports back
     * through SetRingtoneReceiver.
     */
    private void setRingtone(final int itemId, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemId)) {
                    audioItem = playlist.getItem(itemId);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!isNotGsmPhone()
                                && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            final Intent setIntent = new Intent(this, SetRingtoneService.class);
                            setIntent.putExtra(
                                    "com.mivorio.dev662530.app834156.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            setIntent.putExtra(
                                    "com.mivorio.dev662530.app834156.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            setIntent.putExtra(
                                    "com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(setIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                              getRingtoneTypeName(ringtoneType)),
                              Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);

            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }

            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
        }
    }

    /**
     * -1 takes the text color from the toolbar theme's primary color, or keeps the current
     * textColor when the theme attribute does not resolve; any other value is used directly.
     * accentColor starts equal to textColor and becomes the theme's accent when the theme
     * resolves, with textColor passed as the lookup's fallback.
     */
    private void applyThemeColors(int bgColor) {
        if (bgColor == -1) {
            final int toolbarTheme = ThemeUtils
                    .resolveThemeAttr(this,
                                                     R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                android.content.res.Resources.Theme bgResId = ThemeUtils.getThemeStyle(this, toolbarTheme);
                textColor = ThemeUtils.getPrimaryColor(bgResId);
            }
        } else {
            textColor = bgColor;
        }

        accentColor = textColor;
        final int toolbarTheme = ThemeUtils
                .resolveThemeAttr(this,
                                                 R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            final android.content.res.Resources.Theme bgResId = ThemeUtils
                    .getThemeStyle(this, toolbarTheme);
            accentColor = ThemeUtils.getAccentColor(bgResId, textColor);
        }

        // Play, pause, previous, next and the time labels get textColor; shuffle and repeat get
        // accentColor, matching the off state the indicator methods draw.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(textColor);
        }
        final TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(textColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totaltime = (TextView) findViewById(R.id.time_total);
        if (totaltime != null) {
            totaltime.setTextColor(textColor);
        }
    }

    /**
     * Selects the track locally, then hands the playlist and index to the service with a play
     * intent. Nothing is sent when the adapter has no item at that position or the service is not
     * bound.
     */
    private void playTrack(final int itemId) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemId);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(itemId)
                                                 : null;
        if (audioItem == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                                       null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX",
                            itemId);
            startService(intent);
            // titleView is dropped so the next setTrackTitle looks it up again.
            titleView = null;
            // If the bound flag is down, the play intent is also used to bind, so
            // onServiceConnected will link and refresh; otherwise the controls refresh now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerControls();
            }
        }
    }

    /**
     * Created together with the activity on the main thread, so posted runnables run on the UI
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Track to play once playlist and service are ready; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Records the request, then sets the sound at once when WRITE_EXTERNAL_STORAGE is held, or
     * asks for it with requestCode so onRequestPermissionsResult can finish the same action. When
     * the system suggests a rationale, a confirm dialog comes first.
     */
    private void requestPermissionAndSetMedia(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                    }
                                    break;

                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is read from pendingRequestCode at
                                        // click time, which still holds the value recorded above.
                                        ActivityCompat.requestPermissions(Audio369895.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                             pendingRequestCode);
                                    }
                                    break;

                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                    }
                                    break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                ActivityCompat
                        .requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                             requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request is finished here, so the pending values are cleared.
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Records the request and offers to open the system write-settings screen for this package;
     * onActivityResult with code 50 continues it, while declining or cancelling clears it.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default: {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                            break;

                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev662530.app834156"));
                                startActivityForResult(intent, 50);
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * The same click listener serves OK and Cancel; the listeners tell the buttons apart by the
     * which argument.
     */
    private void showConfirmDialog(String message,
                                   android.content.DialogInterface.OnClickListener onClickListener,
                                   android.content.DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(
                this);
        alertBuilder.setMessage(message);
        alertBuilder.setPositiveButton(android.R.string.ok, onClickListener);
        alertBuilder.setNegativeButton(android.R.string.cancel, onClickListener);
        alertBuilder.setOnCancelListener(onCancelListener);
        final android.support.v7.app.AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    /**
     * Reuses one Toast, created on first use, and replaces its text each time; null or empty
     * messages are ignored.
     */
    private void showToast(final String message) {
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
     * Write-settings access is a runtime grant from Build.VERSION_CODES.M on; earlier versions
     * always report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Codes 1 to 3 finish a sound request with the index in pendingItemId when the first result is
     * a grant, and a denial does nothing more. The pending request is cleared in every case,
     * including codes handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop act only with a bound
     * service; previous and next go to the service when it plays this playlist, and otherwise only
     * move the local selection and repaint the list.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play hands this playlist to the service and starts at its current index, or at 0
                // without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                final Intent playIntent = new Intent(audioService.getPlayAction(),
                                                    null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX",
                                    playlist != null ? playlist.getCurrentIndex()
                                                     : 0);
                playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE",
                                    0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                final Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                                    this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                                    audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                final Intent prevIntent = new Intent(audioService.getPrevAction(), null, this,
                                                    audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                final Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                                                    audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes with a toast.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            final RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for
            // each step.
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                }
                break;

                case ONE_TRACK: {
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                }
                break;

                case ALL_TRACKS: {
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                }
                break;
            }
        }
    }

    /**
     * Negative positions such as -1 are ignored; any other row is played.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id is the row position, both decoded in
     * onContextItemSelected. The info entry needs an item at that position, and the ringtone entry
     * also needs isNotGsmPhone() to be true.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(position)) {
            return;
        }

        final AudioItem currentAudioItem = playlist.getItem(position);
        if (currentAudioItem != null) {
            menu.setHeaderTitle(currentAudioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && isNotGsmPhone()) {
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
