/*
 * Shows a playlist of audio tracks in a RecyclerView, with play, pause, previous and next buttons,
 * shuffle and repeat toggles, a seek bar and a per-track context menu for track info, ringtone or
 * alarm sounds, sharing and cache actions. onStart binds AudioService and registers local
 * receivers for the audio, playlist-manager and ringtone broadcasts; onStop undoes both. The
 * playlist is either built directly from resource arrays in onCreate, or requested from
 * Audio369888_PlaylistManager (load, then expand when nothing loaded), and each answering
 * broadcast swaps in the manager's static getLoadedPlaylist. Shuffle and repeat modes are stored
 * in app preferences and copied onto both the activity's playlist and the service's. Track info
 * dialogs are filled by background tasks whose results are posted back through a Handler.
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio369888 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Ids for the showDialog, onCreateDialog and onPrepareDialog mechanism.
     * DIALOG_GETTING_TRACK_INFO is an indeterminate spinner shown while a metadata task runs; when
     * the task reports, the spinner is removed and DIALOG_TRACK_INFO is shown with the collected
     * fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Keys in the app-wide preferences (PREFS_NAME) that hold enum constant names. getShuffleMode
     * and getRepeatMode turn the stored string back into the enum with valueOf, so only names
     * written by setShuffleMode and setRepeatMode belong under these keys.
     */
    private static final String PREFERENCE_KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREFERENCE_KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * These three keys live in the activity-private preferences from getPreferences, not in
     * PREFS_NAME. savePlaybackState writes all three; refreshList reads the list index back to
     * restore the scroll position.
     */
    private static final String PREFERENCE_KEY_PLAYER_STATE = "playerState";
    private static final String PREFERENCE_KEY_CURRENT_TRACK = "currentTrack";
    private static final String PREFERENCE_KEY_LIST_INDEX = "listIndex";

    /**
     * Actions sent to Audio369888_PlaylistManager and the broadcasts that PlaylistManagerReceiver
     * handles. LOADED and EXPANDED make the activity adopt getLoadedPlaylist, NOT_LOADED triggers
     * expandPlaylist, and ERROR carries a status name that is read as a PlaylistStatus.
     */
    private static final String ACTION_PLAYLIST_LOAD = "com.mivorio.dev662530.app834156.Audio369888.PlaylistManager.action.LOAD";

    private static final String ACTION_PLAYLIST_EXPAND = "com.mivorio.dev662530.app834156.Audio369888.PlaylistManager.action.EXPAND";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev662530.app834156.Audio369888.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev662530.app834156.Audio369888.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev662530.app834156.Audio369888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev662530.app834156.Audio369888.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev662530.app834156.Audio369888.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_SAVE = "com.mivorio.dev662530.app834156.Audio369888.PlaylistManager.action.SAVE";
    /**
     * One filename is passed for load, expand and save, so the file that savePlaylist and the
     * expand path write is the same file that loadPlaylist asks for later.
     */
    private static final String PLAYLIST_FILENAME = "Audio369888_playlist.json";
    private static final String EXTRA_PLAYLIST_FILENAME = "com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME";
    private static final String TITLE_EXTRA = "com.mivorio.dev662530.app834156.extra.TITLE";

    /**
     * Serves both as the launching intent's extra and as the saved-state key for autoPlayTrack, so
     * onCreate can read the index from either source with the same key.
     */
    private static final String AUTOPLAY_EXTRA = "AutoPlayTrack";

    private static final String ACTION_AUDIO_ACTIVITY = "com.mivorio.dev662530.app834156.audio.action.START";

    private static final String PARAM_PLAYER_TYPE = "com.mivorio.dev662530.app834156.extra.PLAYER_TYPE";
    private static final String PARAM_TRACK_INDEX = "com.mivorio.dev662530.app834156.extra.TRACK_INDEX";

    /**
     * Actions and extras for AudioCacheService, used only when no bound audioCacheService
     * reference is held and the request has to go through startService instead of a direct call.
     */
    private static final String ACTION_CACHE_DOWNLOAD = "com.mivorio.dev662530.app834156.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "com.mivorio.dev662530.app834156.AudioCache.action.DELETE";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev662530.app834156.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev662530.app834156.extra.AUTOPLAY";

    /**
     * Audio service broadcasts that onStart adds to AudioServiceReceiver's filter; the receiver
     * ignores all of them while the service plays a playlist other than this activity's.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev662530.app834156.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev662530.app834156.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev662530.app834156.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev662530.app834156.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev662530.app834156.broadcast.ERROR";

    private static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_RINGTONE_ERROR = "com.mivorio.dev662530.app834156.SetRingtoneService.ERROR";

    /**
     * Name of the app-wide preferences file returned by getAppPreferences. It is separate from the
     * activity-private file that getPreferences returns, which holds the list index.
     */
    private static final String PREFS_NAME = "com.mivorio.dev662530.app834156.AudioActivity";

    /**
     * Request code for the system write-settings screen, matched in onActivityResult. Storage
     * permission requests instead use the sound type 1, 2 or 3 as their request code.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Keys for onSaveInstanceState; onCreate reads the same keys back when savedInstanceState is
     * present.
     */
    private static final String SAVED_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_KEY_START_PROGRESS_WHEN_ACTIONBAR_READY = "StartProgressWhenActionReady";
    private static final String SAVED_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_KEY_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String SAVED_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_KEY_STATUS_TEXT = "StatusText";

    /**
     * onCreate and onRestart pass this age to loadPlaylist; onCreate passes 0 instead when a
     * track-info dialog or fetch was open before recreation.
     */
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L; // One day

    private static boolean initialized = true;

    /**
     * Static, so every instance of the activity shares one helper; isParentReachable asks it about
     * the "material" key.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

    /**
     * Dialog state for DIALOG_TRACK_INFO: filled by fillShoutcastInfo or by the TrackInfoListener
     * in onPrepareDialog, rendered by onPrepareDialog, and saved and restored across recreation
     * together with the scroll offset.
     */
    View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingItem is the item whose info is being fetched, and metadataTask is the running fetch.
     * Both are cleared when a result arrives or the spinner is cancelled. pendingItem is saved as
     * a parcelable so that a recreated activity re-runs the fetch.
     */
    AudioItem pendingItem;
    TrackInfoTask metadataTask;
    /**
     * Url of the last live stream whose metadata fetch gave null or empty info. isNewHtml compares
     * against it so that asking for the same stream again skips the network; it survives
     * recreation through saved state.
     */
    volatile String lastBadHtml;

    /**
     * playlistExpandable is true when the resource arrays describe a playlist the manager has to
     * expand; it gates manager loads and saves in onRestart and onStop. When pendingRefresh is
     * set, refreshList and onServiceConnected start track 0.
     */
    private boolean playlistExpandable;
    private boolean pendingRefresh;
    private boolean retainingConfig;

    private String statusText;
    /**
     * Track index from the launching intent or saved state. Whichever runs first with both
     * playlist and service available, onServiceConnected or refreshList, consumes it once and
     * resets it to INVALID_POSITION (-1).
     */
    private int autoPlayTrack = ListView.INVALID_POSITION;

    /**
     * refreshMenuItem exists only after onCreateOptionsMenu. A spinner requested before then is
     * recorded in refreshSpinning, replayed when the menu is built, and kept across recreation in
     * saved state.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean refreshAvailable;

    private int toolbarColor;
    /**
     * Placeholder colours that stay in effect until applyThemeColors replaces them; onCreate calls
     * it with -1 and onToolbarSwatchReady calls it again.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;

    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * bindRequested stops onStart and playTrack from binding twice, and onStop unbinds only when
     * it is set. serviceBound follows the connection callbacks.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * While audioCacheService is set, cache actions call it directly; when it is null, the
     * context-menu handlers fall back to sending intents to AudioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    boolean showingTrackInfo;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private CacheRequest trackInfoTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int defaultIconRes = -1;
    /**
     * Carry the requested sound type (1 ringtone, 2 notification, 3 alarm) and the track position
     * across the confirmation dialog, the permission prompt and the write-settings screen. Every
     * completion or cancel path sets both back to -1.
     */
    private int permissionRequestCode = ListView.INVALID_POSITION;
    private int pendingTrackIndex = ListView.INVALID_POSITION;

    /**
     * Re-read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already on
     * screen instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Feature switches. The first four gate the context-menu entries in onCreateTrackContextMenu
     * and the matching handlers in onContextItemSelected; showShareItem decides whether the
     * options menu keeps its share item.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean showShareItem = false;

    /**
     * Visibility phase for the blink runnable: each tick shows the time view when this is true and
     * hides it otherwise, then flips the flag.
     */
    private boolean titleVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * task callbacks can touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Connection to AudioService, bound in onStart and playTrack. When it connects, it refreshes
     * the controls, then reconciles the playlist: if the service already holds a non-empty
     * playlist matching ours, the activity adopts the service's instance so both share one index
     * and state; otherwise the service is handed the activity's list. Finally it consumes a
     * pending autoplay or refresh request.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is a ServiceBinder whose serviceReference gives the service. audioService
            // can still end up null, which is why every later step checks it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            isPlaybackStub();
            // Reconnecting while this playlist is paused restarts the blinking time display,
            // matching what the Paused broadcast does.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist playlist1 = audioService.getPlaylist();
                if (playlist1 != null && playlist1.size() != 0) {
                    // After adoption, index changes the service makes are visible through the same
                    // object the adapter shows.
                    if (playlist.matches(playlist1)) {
                        playlist = playlist1;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(isAutoPlayEnabled());
                        isAutoPlayEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(playlist1);
                    }
                } else {
                    // The service has no playlist or an empty one, so it receives the activity's.
                    // isAutoPlayEnabled returns false, so autoplay ends up disabled on either
                    // path.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(isAutoPlayEnabled());
                }
                isAutoPlayEnabled();
                // autoPlayTrack wins over pendingRefresh, and both are cleared, so refreshList
                // does not start playback a second time. Example: launched with AutoPlayTrack 3
                // leads to playTrack(3), then autoPlayTrack becomes -1 and pendingRefresh false.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = ListView.INVALID_POSITION;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // Icons come from the stored preferences, not from the service playlist just
            // reconciled.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it stores the reference, sets the current cache
     * file and merges the other named cache file into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio369888_cache.dat");
            isAutoPlayEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Dropping trackInfoTask along with the binding leaves no cache request pointing at a
            // service that is gone.
            trackInfoTask = null;
            isAutoPlayEnabled();
        }
    };

    // Toggles the current time view on and off while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Toggles between visible and invisible on each tick. stopBlinking forces VISIBLE
            // afterwards so the time is never left hidden halfway through a blink.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Seek-bar ticker. updatePlayerUi posts it; it re-posts itself every 1000 ms only while the
     * service reports playing, so it stops by itself on pause or stop. Once onStop clears seekBar,
     * the next tick finds null and the chain ends.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position to report, and the label
                    // shows 0:00 instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The next tick is scheduled only while audio is playing; resuming playback
                    // goes through updatePlayerUi, which posts the ticker again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                isPlaybackStub();
            }
        }
    };

    /**
     * These four static helpers return fixed values. Because isAutoPlayEnabled returns false,
     * every setAutoPlay(isAutoPlayEnabled()) call in this class turns autoplay off.
     */
    static boolean isCacheDirectAllowed() {
        return true;
    }

    static boolean isPlaybackStub() {
        return false;
    }

    static boolean isAutoPlayEnabled() {
        return false;
    }

    static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Stores type and position first so that the dialog listeners and onRequestPermissionsResult
     * can reach them. Without storage permission it either explains and asks through
     * showConfirmDialog or asks directly, then returns. With permission it calls setAsSound at
     * once and clears the stored fields. Example: type 2 with permission granted leads to
     * setAsSound(position, TYPE_NOTIFICATION).
     */
    private void requestSoundPermission(int type, int position) {
        permissionRequestCode = type;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // True when the system says a rationale should be shown, typically after an earlier
            // denial. OK then requests permission using the stored code; Cancel, back or tapping
            // outside clears the pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio369888.this, new
                                                String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = ListView.INVALID_POSITION;
                                        pendingTrackIndex = ListView.INVALID_POSITION;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = ListView.INVALID_POSITION;
                                pendingTrackIndex = ListView.INVALID_POSITION;
                            }
                        });

            } else {
                // The request code is the sound type itself, so cases 1 to 3 in
                // onRequestPermissionsResult map the answer back to the right RingtoneManager
                // type.
                ActivityCompat.requestPermissions(this, new
                        String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            return;
        }

        // The same 1, 2, 3 numbering serves as the context-menu group ids and the permission
        // request codes; any other value does nothing.
        switch (type) {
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
        permissionRequestCode = ListView.INVALID_POSITION;
        pendingTrackIndex = ListView.INVALID_POSITION;
    }

    /**
     * Needed on devices where canWriteSettings is false. OK opens the system manage-write-settings
     * screen for this package; its result reaches onActivityResult with
     * REQUEST_CODE_WRITE_SETTINGS, which resumes requestSoundPermission with the stored type and
     * position once writing is allowed.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        permissionRequestCode = type;
        pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev662530.app834156"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = ListView.INVALID_POSITION;
                                pendingTrackIndex = ListView.INVALID_POSITION;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = ListView.INVALID_POSITION;
                        pendingTrackIndex = ListView.INVALID_POSITION;
                    }
                });
    }

    /**
     * Asks the manager service to load the saved playlist file; maxPlaylistAge travels as the
     * MAX_AGE_MILLISECS extra. The outcome arrives later as a LOADED or NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxPlaylistAge) {
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, this, Audio369888_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
        startService(intent);
    }

    /**
     * Builds the track-info fields for a live stream. With non-empty info, the title gets the
     * stream name after a blank line and the stream text lists online status, current and unique
     * listeners, peak, maximum and bitrate on separate lines. Artist, album and year are cleared
     * so onPrepareDialog hides those sections.
     */
    private void fillShoutcastInfo(AudioItem item, ShoutcastInfo info) {
        String text;
        // info is compared with ShoutcastInfo.empty() by reference, so only that exact instance or
        // null counts as no data.
        if (info != null && info != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            // An empty stream name keeps the plain item title instead of adding two blank lines
            // before nothing.
            if (info.getName().length() > 0) {
                trackInfoTitle = item.title + newline + newline + info.getName();
            } else {
                trackInfoTitle = item.title;
            }

            // online is an int flag here: any value other than 0 selects the online status string.
            text = getString(info.online != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline) + newline +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                    newline + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                    newline + getString(R.string.metadata_max_listeners, info.maxListeners) +
                    newline + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            text = "";
        }

        // The Shoutcast text is empty when no info was available, which makes onPrepareDialog hide
        // that section.
        trackInfoShoutcast = text;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a live-stream fetch finishes or fails. The task references are cleared at once;
     * the dialog work is posted to the main-thread handler, where it removes the spinner before
     * showing the info dialog scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            // Posting also defers the dialog switch until after the current onPrepareDialog call,
            // since showTrackInfo can be called from inside it.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillShoutcastInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * SEQUENTIAL tints with the accent colour and SHUFFLE with the theme colour; SHUFFLE leaves
     * the drawable unchanged. Any other mode resets the drawable, tints with the accent colour and
     * returns before the shared tint line.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = themeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, updates the
     * icon, stores the mode name and optionally shows a toast. Switching to SHUFFLE reorders the
     * activity's list at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's list may be the same object as the activity's (see onServiceConnected) or
        // a separate one, so it is handled separately.
        Playlist svcList = null;
        if (audioService != null) {
            svcList = audioService.getPlaylist();
        }

        if (svcList != null) {
            svcList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shouldShuffle = true;
                if (playlist != null) {
                    // When the service list already has the same order as the activity's, a second
                    // shuffle is skipped, which keeps the two in step, for example when both
                    // fields point to one instance that was just shuffled.
                    shouldShuffle = !svcList.hasSameOrder(playlist);
                }
                if (shouldShuffle) svcList.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // commit writes synchronously; the stored mode.name() is what getShuffleMode parses with
        // valueOf.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_KEY_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }

        // The options-menu handlers pass null, so a mode chosen from the menu changes silently,
        // while the toolbar toggle shows a message.
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both tinted
     * with the theme colour; OFF and anything else use the plain drawable with the accent colour,
     * so an active mode stands out from the neutral one.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service first and then on the activity's playlist, refreshes the
     * icon, stores the mode name for getRepeatMode and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart through its which argument; back or
     * tapping outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this))
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The incoming flag only counts when the service is playing this activity's playlist, so
     * another list playing elsewhere shows the play button here. Exactly one of play and pause is
     * visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Example: the service plays a different playlist, playing arrives as true,
        // isPlayingThisPlaylist is false, so play stays VISIBLE and pause GONE.
        playing = (playing && isPlayingThisPlaylist());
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

    /**
     * False when the cache service is not bound or the path is null or empty; otherwise it checks
     * whether a file exists at the path the cache service maps this path to.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service without losing track of what is
     * playing. If the service's list matches neither the activity's previous list nor the new one,
     * it returns and leaves the service alone. If it matches only the new one, the current index
     * is recovered before the swap.
     */
    private void mergePlaylist(Playlist emitted) {
        if (audioService == null || emitted == null) return;

        Playlist existing = audioService.getPlaylist();
        if (existing != null) {
            Playlist.checkState();
            // A match with the activity's previous playlist skips index recovery; only the
            // playback state is copied across.
            if (!existing.matches((Object) playlist)) {
                // The service plays some other list, so replacing its playlist would interrupt
                // unrelated playback.
                if (!existing.matches(emitted)) return;

                // The saved index is trusted only when the item at that index is the item the
                // service is playing. Otherwise the new list is searched for the playing item,
                // first as an item and then by its url.
                int savedIndex = existing.getCurrentIndex();
                // Example: the saved index is 4 but the playing item now sits at 7 in the new
                // list. indexOf finds 7 and the new list's current index becomes 7. If both
                // searches give -1, isValidIndex fails and the index is left as loaded.
                if (savedIndex == -1 || !AudioItem.areSame(existing.getItem(savedIndex), audioService.getCurrentItem())) {
                    AudioItem playbackItem = audioService.getCurrentItem();
                    if (playbackItem != null) {
                        savedIndex = emitted.indexOf(playbackItem);
                        if (savedIndex == -1) {
                            savedIndex = emitted.indexOf(playbackItem.url);
                        }
                    } else {
                        savedIndex = -1;
                    }
                }

                if (emitted.isValidIndex(savedIndex)) {
                    emitted.setCurrentIndex(savedIndex);
                }
            }
            // The new list inherits the service's current playback state so the rows show the
            // right playing or paused marker.
            emitted.playbackState = audioService.getPlaybackState();
        }

        audioService.setPlaylist(emitted);
        audioService.startIndex = 0;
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared static navigation helper, checked with the "material" key.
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
     * Callers pass an item url. It is true for any non-null url other than the last one whose
     * fetch came back empty.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio369888_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Picks the theme colour and accent colour, then tints the player controls. With -1 the theme
     * colour comes from the toolbar_theme attribute's primary colour; otherwise the requested
     * colour is used. onCreate calls it with -1 and onToolbarSwatchReady with the toolbar title
     * colour.
     */
    private void applyThemeColors(int requestedColor) {
        int themeStyle;
        // When the toolbar_theme attribute resolves to 0, themeColor keeps its previous value.
        if (requestedColor == -1) {
            themeStyle = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeStyle != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeStyle));
            }
        } else {
            themeColor = requestedColor;
        }

        // accentColor falls back to themeColor and is then derived from the toolbar theme style,
        // with themeColor passed as the default.
        accentColor = themeColor;
        themeStyle = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeStyle != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeStyle), themeColor);
        }

        ImageView iv;

        iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv;

        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(themeColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(themeColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the accent colour here; updateModeIcons later retints them
        // for the active modes.
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(themeColor);
        }
    }

    /**
     * Sends one track to SetRingtoneService as a ringtone, notification or alarm sound. It checks
     * in order: external storage is mounted, a playlist exists, the position holds an item, the
     * item is not a live stream, and a phone radio exists for the ringtone case. Each failed check
     * shows its own toast. Success or failure comes back as a SetRingtoneReceiver broadcast.
     */
    private void setAsSound(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();

        // getRingtoneTypeName builds the error text, so ringtoneType must be one of its three
        // accepted types or the method throws IllegalArgumentException.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }

            if (item != null) {
                // A live stream has no fixed file to copy, so it is refused for every sound type.
                if (item.type.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Only the ringtone type needs a phone radio; notification and alarm sounds are
                // allowed on any device.
                if (isPhoneAvailable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts the track at a position: updates the activity playlist's current index, then, only
     * when the adapter has an item there and a service reference exists, hands the playlist to the
     * service with autoplay off, starts the service's play action with the index, and binds or
     * refreshes the UI. Without a service reference only the index changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, not the playlist, so a position the adapter cannot
        // resolve makes the call do nothing beyond the index update.
        if (adapter != null) item = (AudioItem) adapter.getItem(position);

        // audioService is non-null here, so the play intent targets the service's own class and
        // play action.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(PARAM_TRACK_INDEX, position);
            startService(intent);
            // Clearing titleView makes updatePlayerUi's title condition true, so the new track's
            // now-playing text replaces the old title.
            titleView = null;
            // The service can be referenced while not bound, for example after onStop unbound it
            // but before onDestroy cleared the reference; the play intent is then reused to bind
            // again.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, cacheConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Lowercases the literal and appends a suffix: "Audio" becomes "audio", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value.
     */
    private String getRingtoneTypeName(int type) {
        int nameResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw (new IllegalArgumentException("Invalid type: " + type));
        }

        return getString(nameResId);
    }

    /**
     * Also records the text in statusText, which is saved in state and compared with the no_track
     * string to decide whether later broadcasts may overwrite or blank the title.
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
     * Asks the manager to build the playlist from the resource arrays. A base playlist with the
     * current modes and the class name as id is first placed in the manager's static slot, then
     * the intent carries the array resource ids, the filename and a request to save after
     * expanding. The spinner starts here and the EXPANDED or ERROR broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(ACTION_PLAYLIST_EXPAND, null, getApplicationContext(),
                Audio369888_PlaylistManager.class);
        // The folder path and AUTOMATIC source set here are stored on the base playlist that the
        // manager receives.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio369888/playlist_834156_662530_369888";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        // This static slot is shared state: savePlaylist and the receiver's getLoadedPlaylist use
        // the same slot, so a later save or load replaces what is placed here.
        Audio369888_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILES_RES_ID", R.array.Audio369888_track_files);
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio369888_track_titles);
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio369888_track_descriptions);
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio369888_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        // Because the manager is asked to save after expanding, the EXPANDED branch of
        // PlaylistManagerReceiver does not call savePlaylist, unlike the LOADED branch.
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Shows the current playlist, creating the adapter on first use and swapping its playlist
     * afterwards, restores the stored scroll position, and then handles a pending autoplay or
     * refresh. Playback starts only if the service is stopped, or paused on a different list, so
     * something already playing is never interrupted.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio369888));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // The index comes from the activity-private preferences written by savePlaybackState; with
        // nothing stored it scrolls to row 0.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt(PREFERENCE_KEY_LIST_INDEX, 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        // The pending requests are consumed only when both playlist and service exist; otherwise
        // they stay set for onServiceConnected to handle.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                // Example: autoPlayTrack 2 while the service is paused on this same list gives
                // sameList true and paused, so shouldPlay is false, nothing plays, and
                // autoPlayTrack is still cleared.
                boolean shouldPlay = (audioService.isStopped() || (audioService.isPaused() && !sameList));
                if (shouldPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no autoplay index, a pending refresh starts from track 0 under the same
                // stopped-or-paused-elsewhere rule.
                if (pendingRefresh) {
                    boolean sameList = playlist.matches(audioService.getPlaylist());
                    boolean shouldPlay = (audioService.isStopped() || (audioService.isPaused() && !sameList));
                    if (shouldPlay) {
                        playTrack(0);
                    }
                } else {
                    // Returning early leaves pendingRefresh untouched when neither request is
                    // pending.
                    return;
                }
            }

            pendingRefresh = false;
        }
    }

    /**
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when the key is absent. The fallback chain
     * (activity playlist, then service, then OFF) runs only when getAppPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREFERENCE_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        // mode can only be null here when no preferences object was returned, since valueOf either
        // returns a constant or throws.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return (mode);
    }

    /**
     * Same lookup as getRepeatMode for the shuffle key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREFERENCE_KEY_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return (mode);
    }

    /**
     * Empty or null text shows nothing. The Toast is created once with empty text and reused, so a
     * quick series of mode changes updates one message instead of queueing several.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Builds share text for an item. Without a title it uses the url. With a title it appends the
     * non-empty artist, album and year in parentheses, comma-separated, then the url if hasUrl.
     * Example: title Song, artist Band, album Live and an empty year give "Song (Band, Live)". A
     * non-empty result is wrapped in the listening_to string; an empty one is returned as "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            // A missing title falls back to the raw url and skips the artist, album and url
            // suffixes entirely.
            if (text == null || text.length() == 0) {
                if (item.url != null && item.url.length() > 0) {
                    text = item.url;
                } else {
                    text = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses are added only when at least one of the three parts is
                // non-empty, so "Song" alone never gets "()".
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) text += ", " + album;
                        if (hasYear) text += ", " + year;
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) text += ", " + year;
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }

                // The url follows the details after one space, so a shared message includes both
                // the description and the link.
                if (item.hasUrl()) {
                    if (text.length() > 0) text += " ";
                    text += item.url;
                }
            }
        }

        // Callers check for "" and substitute the app-name message, so an empty item never
        // produces a format string with nothing in it.
        return (text.length() == 0 ? "" : getString(R.string.listening_to, text));
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state name and current
     * index when a playlist exists, in the activity-private preferences. Called from onPause and
     * before a manual refresh. Nothing is written when the layout manager is missing.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION, for example when no row is fully visible, is stored as 0 so refreshList
            // scrolls to the top.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(PREFERENCE_KEY_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PREFERENCE_KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREFERENCE_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The common gate for player UI updates: true only when a service reference exists, the
     * activity has a playlist, and that playlist matches the one the service holds.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Below API 23 no separate write-settings permission exists, so it is always true there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this));
    }

    /**
     * A missing TelephonyManager counts as available; only an explicit PHONE_TYPE_NONE blocks the
     * ringtone option.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * With the menu item present, the action view is expanded and the pending flag is cleared;
     * without it the flag records the request so onCreateOptionsMenu can start the spinner once
     * the menu exists.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Clears the pending flag even when there is no menu item, so a spinner requested before the
     * menu existed is not replayed later.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Looks up the seek bar if needed, since onStop clears the cached reference, and shows the
     * start of the track.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Rebuilds the player controls from the service. When the service plays this playlist, it
     * enables the seek bar and, if a track is loaded, sets maximum, progress, labels and title and
     * starts the ticker while playing. Otherwise it disables and zeroes everything, shows the
     * no_track title, stops blinking and redraws the rows.
     */
    private void updatePlayerUi() {
        // Always looked up again because onStop sets seekBar to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                String currentTime, totalTime;
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached,
                    // nothing has been shown, or the no_track placeholder is showing, so an error
                    // message or text set by a broadcast is not overwritten on every refresh.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);

                    int duration = audioService.getDuration();
                    totalTime = (duration == -1 ? "0:00" : TimeFormatter.format(duration));
                    setTotalTime(totalTime);

                    // Each call while playing posts one more tick of progressRunnable.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only touch-driven changes seek, and only for this playlist; the time label
                // follows the finger whenever a service reference exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int position, boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTime(TimeFormatter.format(position));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Not this playlist or no service: the controls fall back to an idle state so they
                // never show another list's progress.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                // Redrawing the rows clears any playing marker an adapter row may still show.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Restoring VISIBLE after stopping makes sure the time is not left hidden between blinks.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both icons reflect the stored preferences, which setShuffleMode and setRepeatMode keep
     * current.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * The intent carries only the filename; the playlist itself goes through the manager's static
     * setLoadedPlaylist slot.
     */
    private void savePlaylist() {
        Intent i = new Intent(ACTION_PLAYLIST_SAVE, null, this, Audio369888_PlaylistManager.class);
        i.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        // The slot must be filled before startService so the save request finds the current
        // playlist there.
        Audio369888_PlaylistManager.setLoadedPlaylist(playlist);
        startService(i);
    }

    /**
     * Registered in onStart for the ringtone service's set and error broadcasts and unregistered
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!BROADCAST_RINGTONE_SET.equals(action)) {
                BROADCAST_RINGTONE_ERROR.equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoPlayEnabled();
        }
    }

    /**
     * Receives the audio service's broadcasts. State changes update title, buttons, seek bar and
     * blinking; position changes move the seek bar; now-playing text updates the title; errors
     * show their message as the title. Every state change also redraws the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about a different playlist are dropped entirely, so another list playing
            // elsewhere leaves this screen idle.
            if (!isPlayingThisPlaylist()) return;
            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.STATE");
                intent.getIntExtra(PARAM_PLAYER_TYPE, 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing already shows the pause button and resets the seek bar to 0:00
                    // while the new track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // Stopped clears the title unless the no_track placeholder is showing, which
                    // then stays.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing does a full updatePlayerUi, which sets duration, title and progress
                    // and starts the ticker.
                    case Playing:
                        isCacheDirectAllowed();
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused keeps the position and starts blinking the time display, which the
                    // Playing and Preparing cases stop.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn for every state so the per-row playing or paused marker follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                // Broadcast positions are shown directly as progress and as a formatted time
                // label.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev662530.app834156.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    isPlaybackStub();
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                isNowPlayingTextEnabled();
                // Empty text shows the no_track placeholder.
                String text = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    // Example: the service is Stopped and a title is showing, so the new text
                    // becomes "" and a stale now-playing text does not come back after stop.
                    if ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if (!BROADCAST_TRACK_CHANGED.equals(action) && BROADCAST_ERROR.equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED adopt the manager's static
     * playlist, override its modes with the stored ones, merge it into the service, refresh the
     * list and icons, and re-hand it to the service when it was already following this list.
     * NOT_LOADED falls back to expanding. An ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Must be computed before playlist is reassigned below, because it compares the
                // service's list with the activity's previous playlist. A service with no playlist
                // also counts as the same list.
                boolean sameList = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                // The stored modes win over whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist mgrPlaylist = Audio369888_PlaylistManager.getLoadedPlaylist();
                if (mgrPlaylist != null) {
                    playlist = mgrPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // The LOADED branch saves after adopting, while the EXPANDED branch relies on
                    // the manager's save-after-expanding request.
                    savePlaylist();
                    // audioService is non-null whenever sameList is true, since sameList requires
                    // it.
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isCacheDirectAllowed();
                    updatePlayerUi();
                    isPlaybackStub();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isAutoPlayEnabled();
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // Nothing could be loaded, so the playlist is rebuilt from the resource arrays;
                // the manager replies with EXPANDED.
                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // Same before-reassignment comparison as in the LOADED branch.
                boolean sameList = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist mgrPlaylist = Audio369888_PlaylistManager.getLoadedPlaylist();
                if (mgrPlaylist != null) {
                    playlist = mgrPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isAutoPlayEnabled();
                }
                // The spinner stops even when the manager had no playlist to hand over.
                stopRefreshSpinner();
            } else if (!BROADCAST_PLAYLIST_SAVED.equals(action) && BROADCAST_PLAYLIST_ERROR.equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Negative positions, for example an unresolved row, are ignored; otherwise the track plays
     * through playTrack.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track context menu. The group id encodes the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id encodes the row position, which
     * onContextItemSelected decodes. Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; otherwise the header falls
                // back to a generic title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check in setAsSound.
            if (ringtoneEnabled && isPhoneAvailable()) {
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

    /**
     * Background pass that reconciles each playlist row's cache record with the files on disk and
     * with current playback. It returns whether anything changed so onPostExecute redraws the rows
     * only then. onStop cancels it, and the loops check isCancelled between rows.
     */
    final class CacheSyncTask extends AsyncTask<Boolean, Void, Boolean> {
        /**
         * Set before execute; the task reads the activity's playlist and services through it.
         */
        Audio369888 owner;

        @Override
        protected final Boolean doInBackground(Boolean[] params) {
            // Collects whether any cache record was changed, which decides the adapter refresh.
            boolean changed = false;

            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean allowed = NetworkState.isCacheAllowed();
                boolean auto = NetworkState.isDownloadAllowed();
                if (owner.audioService != null) {
                    // Only when the service plays this list is its current item compared with the
                    // rows; otherwise AudioItem.empty() is used, so no row counts as current.
                    boolean samePlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    // allowed and auto come from NetworkState and control whether cached files may
                    // be used and whether queued downloads may start.
                    AudioItem item = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int listSize = owner.playlist.size();
                    for (int i = 0; i < listSize; i++) {
                        if (isCancelled()) break;
                        AudioItem rowItem = owner.playlist.getItem(i);
                        if (rowItem == null) continue;
                        String url = rowItem.url;
                        boolean isCurrentItem = rowItem.isSameAs(item);
                        // Rows without a cache record skip reconciliation but can still get a
                        // playback status further down.
                        if (owner.audioCacheService.isCached(url)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                            // A record flagged as having a file loses the flag when caching is not
                            // allowed or the file is gone.
                            if (cacheItem.fileFlag) {
                                if (!(allowed && owner.cachedFileExists(cacheItem.path))) {
                                    owner.audioCacheService.setFileFlag(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED record without the flag gains it when the file
                                // exists and caching is allowed; otherwise it is reset to NONE.
                                // Either way the row counts as changed.
                                if (allowed && owner.cachedFileExists(cacheItem.path)) {
                                    owner.audioCacheService.setFileFlag(url, true);
                                } else {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued rows start downloading only when automatic downloads are
                            // allowed and the item is downloadable and not live.
                            if (auto && state == CacheItem.CacheState.QUEUED) {
                                if (rowItem.isDownloadable() && !rowItem.type.isLive()) {
                                    owner.audioCacheService.downloadFile(rowItem.url);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                    (!samePlaylist || !isCurrentItem)) {
                                // A row still marked PLAYING or STREAMING that is not the
                                // service's current item of this list is marked STOPPED.
                                owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current row's status mirrors the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused, and unchanged otherwise.
                        if (samePlaylist && isCurrentItem) {
                            CacheItem.CacheState state = null;
                            if (owner.audioService.isPlaying()) {
                                state = owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else if (owner.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            }
                            if (state != null) {
                                owner.audioCacheService.setStatus(url, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the file flags are reconciled.
                    int listSize = owner.playlist.size();
                    for (int i = 0; i < listSize; i++) {
                        if (isCancelled()) break;
                        AudioItem rowItem = owner.playlist.getItem(i);
                        if (rowItem == null) continue;
                        String url = rowItem.url;
                        if (owner.audioCacheService.isCached(url)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                            // The continue statements skip the changed flag for rows that needed
                            // no update.
                            if (cacheItem.fileFlag) {
                                if (allowed && owner.cachedFileExists(cacheItem.path)) {
                                    continue;
                                } else {
                                    owner.audioCacheService.setFileFlag(url, false);
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (allowed && owner.cachedFileExists(cacheItem.path)) {
                                    owner.audioCacheService.setFileFlag(url, true);
                                } else {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            } else {
                                // Records that are neither flagged nor DOWNLOADED are left
                                // unchanged.
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
            }

            return (new Boolean(changed));
        }

        /**
         * Runs on the main thread, so it can touch the adapter.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled task does not touch the list, since the activity may be stopping.
            if ((!isCancelled()) && result) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Back from the write-settings screen: if writing is now allowed and a request is pending, the
     * storage-permission step resumes with the stored type and position; otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // The pending fields are -1 when the dialog was dismissed before the screen
                // opened.
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSoundPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = ListView.INVALID_POSITION;
                pendingTrackIndex = ListView.INVALID_POSITION;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the player bar. Play hands the activity's playlist to the service and starts its
     * current index (0 without a playlist). Pause and stop go straight to the service. Previous
     * and next go through the service only when it plays this list; otherwise they move the
     * activity playlist's cursor and redraw the rows. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent i;
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // The service gets this playlist before the play intent, so play always
                        // starts from this screen's list even if the service held another.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        i.putExtra(PARAM_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                        i.putExtra(PARAM_PLAYER_TYPE, 0);
                        startService(i);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    break;

                // When no playlist exists, a toast explains why nothing moved.
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(i);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(i);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // The current mode comes from preferences, so the toggle follows what is stored
                // even if the service's list differs.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                // Example: the stored mode ONE_TRACK leads to ALL_TRACKS with the
                // repeating_all_songs toast.
                case R.id.indicator_repeat:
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
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Decodes a context-menu choice: the item id is the row position and the group id is the
     * action. Groups 1 to 3 set sounds through the permission steps, 4 shares, 6 shows track info,
     * and 11 to 19 drive cache downloads, deletion and playback of that row. Every handled group
     * returns true even when nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no row, so the choice is left to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Group 6 only records the item and shows the spinner; onPrepareDialog reads pendingItem
        // and starts the fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(position);
                if (selected != null) {
                    selected.type.isLive();
                    pendingItem = selected;
                    // pendingItem must be set before showDialog, because onPrepareDialog runs
                    // inside this call.
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        // Groups 1 to 3 check the write-settings permission first, then storage permission, with
        // the group id passed on as the sound type.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;

            // Share builds text from the selected item, falling back to the app name when the text
            // is empty.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            String text = buildNowPlayingText(selected);
                            // Example: an item with no title and no url gives "", so the app-name
                            // message is used.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppNames.getName(this, defaultIconRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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

            // Group 11 queues a download whose completion should start playback through a
            // PendingIntent that wraps a play intent for this row.
            case 11:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLive()) {
                        // Each PendingIntent takes its own request code from IdGenerator.next().
                        // PendingIntents with equal intents and the same code would be treated as
                        // one by the system.
                        int requestCode = IdGenerator.next();
                        // The play intent carries the row index, the playlist id, the manager's
                        // action prefix, the title when non-empty, and a PendingIntent for
                        // reloading the playlist file.
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.mivorio.dev662530.app834156.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra(PARAM_TRACK_INDEX, position);
                        playIntent.putExtra(PARAM_PLAYER_TYPE, 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio369888_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra(TITLE_EXTRA, title);
                        }
                        // The load PendingIntent takes its own fresh request code, separate from
                        // the play intent's.
                        Intent loadIntent = Audio369888_PlaylistManager.getLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // If no PendingIntent comes back, the user is told and nothing is queued.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service takes the request directly; otherwise the same
                        // url, autoplay flag and PendingIntent travel as extras to
                        // AudioCacheService.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(selected.url, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(EXTRA_FROM_URI, selected.url);
                            downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                            downloadIntent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            // Group 12 downloads without autoplay, using the same bound-or-intent choice.
            case 12:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLive()) {
                        // The bound path returns right away, so the intent below is only built
                        // when the service is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(selected.url);
                            return true;
                        }
                        Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra(EXTRA_FROM_URI, selected.url);
                        downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
                        startService(downloadIntent);
                    }
                }
                return true;

            // Cancelling a download needs the bound cache service; without it the choice does
            // nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.url);
                    }
                }
                return true;

            // Groups 14 and 15 both play the row through playTrack.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause (16) and stop (17) act only when the row is the current track of the list the
            // service is playing; other rows are ignored.
            case 16:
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

            // Group 18 rewinds: the current track seeks to 0 and its stored cache position is
            // cleared; any other row only has its stored position cleared, which needs the bound
            // cache service.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // The rows are redrawn only when some position was actually changed.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUrl(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        // A row that is not playing has only the position stored in the cache
                        // reset.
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

            // Group 19 deletes the cached file through the bound service, or with an intent when
            // it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(selected.url);
                            return true;
                        }
                        Intent deleteIntent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra(EXTRA_FROM_URI, selected.url);
                        startService(deleteIntent);
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Creates each dialog once per id until removeDialog discards it; the contents come from
     * onPrepareDialog, which runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept in a field so onPrepareDialog can fill its views and onSaveInstanceState
                // can read the scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = (new android.support.v7.app.AlertDialog.Builder(this))
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // The spinner's cancel stops the running task and removes the dialog so the next
            // request builds a fresh one.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // With no task running, cancelling only closes the dialog.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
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

        return (dialog);
    }

    /**
     * Builds the options menu. With showShareItem the share item is forced into the action bar
     * with its icon; otherwise it is removed. The refresh item is kept only when refreshAvailable,
     * and its reference is stored for the spinner helpers.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem item;

        // Both lookups return the same share item; the second also sets its icon.
        if (showShareItem) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A spinner requested before the menu existed starts now that the item can be found.
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                startRefreshSpinner();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops the track-info task and the blink timer and drops the service reference; unbinding
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        blinkTimer.stop();
        // Clearing the reference stops callbacks still queued from acting on a service this
        // activity no longer uses.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. Share builds text from the service's now-playing text and current
     * url, or from the playlist's current item, or falls back to the app name. The shuffle entries
     * always pass on to the superclass as well; the repeat entries pass on only when there is no
     * playlist. Refresh saves the scroll state and expands the playlist again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.share: {
                String text = "";
                // Example: now-playing text X with a url gives listening_to formatted with X, then
                // a space and the url. The no_track placeholder is not shared.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasUrl()) {
                        if (text.length() > 0) text += " ";
                        text += item2.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a loaded service track, the share text describes the playlist's
                    // current item instead.
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppNames.getName(this, defaultIconRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
            }
            break;

            // No toast message is passed here, so a mode chosen from the menu changes silently.
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                // handled stays false, so super.onOptionsItemSelected also sees the shuffle
                // choice.
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            // The repeat entries change the mode only while a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            // The scroll position is saved first so refreshList can restore it once the expanded
            // list arrives.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case R.id.stop: {
                Intent i;

                if (audioService != null) {
                    i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            }
            break;

            // This entry only shows a toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;

            default: {
                handled = false;
            }
            break;
        }

        // Unhandled items go to the superclass; its answer decides the return value.
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return (false);
            }
        }

        return (true);
    }

    /**
     * Saves scroll position and track state whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Runs after super.onPause, while the layout manager still knows the visible rows.
        savePlaybackState();

        retainingConfig = false;
    }

    /**
     * Fills dialogs each time they are shown. For track info, each of artist, album, year,
     * Shoutcast and description shows its heading, separator and text only when the value is
     * non-empty. For the spinner, it starts the right metadata fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Nothing is filled unless the dialog is flagged as showing and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv;

                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // An empty title is replaced by the track_has_no_title string.
                    if (tv != null) tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View separatorLine = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // The same show-or-hide pattern repeats for each section, so a missing value
                    // hides its heading and separator too.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (separatorLine != null) separatorLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (separatorLine != null) separatorLine.setVisibility(View.GONE);
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    separatorLine = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (separatorLine != null) separatorLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (separatorLine != null) separatorLine.setVisibility(View.GONE);
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    separatorLine = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (separatorLine != null) separatorLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (separatorLine != null) separatorLine.setVisibility(View.GONE);
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separatorLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (separatorLine != null) separatorLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (separatorLine != null) separatorLine.setVisibility(View.GONE);
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    separatorLine = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (separatorLine != null) separatorLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the text has been laid out;
                            // trackInfoScrollY is 0 for a new dialog or the saved offset after
                            // recreation.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (separatorLine != null) separatorLine.setVisibility(View.GONE);
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

            // Chooses a metadata source for pendingItem: live streams use MetadataFetchTask, asset
            // items use AssetInfoTask on the asset file, and other items use RemoteMetadataTask.
            // Each stores itself in metadataTask so cancel and onDestroy can stop it.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams yield Shoutcast station info instead of artist, album and year.
                    if (item.type.isLive()) {
                        // A url already recorded in lastBadHtml skips the network and shows the
                        // dialog with empty info at once.
                        if (isNewHtml(item.url)) {
                            pendingItem = item;
                            MetadataFetchTask.DownloadListener2 fetchHandler = new MetadataFetchTask.DownloadListener2() {
                                @Override
                                public void onTrackLoaded(ShoutcastInfo info) {
                                    // An empty or null result records the url in lastBadHtml, so
                                    // opening the same item again skips the fetch.
                                    if (info == null || info == ShoutcastInfo.empty()) {
                                        lastBadHtml = item.url;
                                    }
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // onTrackLoaded follows with the empty info and shows it.
                                }
                            };

                            // The task is stored before execute so a cancel arriving right after
                            // it starts can reach it.
                            MetadataFetchTask fetchTask = new MetadataFetchTask(fetchHandler);
                            metadataTask = fetchTask;
                            fetchTask.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        // Non-live items report through a TrackInfoListener, which fills artist,
                        // album and year instead of Shoutcast data.
                        pendingItem = item;

                        // The listener clears the task references and posts the dialog switch to
                        // the handler so dialogs change on the main thread.
                        TrackInfoListener metadataHandler = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo metadata) {
                                metadataTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                                            trackInfoTitle = item.title;
                                            // A null result leaves artist, album and year empty,
                                            // so onPrepareDialog hides those sections.
                                            trackInfoArtist = (metadata == null ? "" : metadata.artist);
                                            trackInfoAlbum = (metadata == null ? "" : metadata.album);
                                            trackInfoYear = (metadata == null ? "" : metadata.year);
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;

                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };

                        // Asset items are opened as asset file descriptors; other items are
                        // fetched by url.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(metadataHandler);
                            metadataTask = assetTask;
                            try {
                                String url = item.url;
                                String folder = playlist != null ? playlist.folder : null;
                                // The playlist folder becomes a path prefix: folder music with url
                                // a.mp3 opens music/a.mp3.
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                                            showTrackInfo(item, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Remote items run RemoteMetadataTask on the url with the same
                            // listener.
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(metadataHandler);
                            metadataTask = remoteTask;
                            remoteTask.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // With no pending item nothing is fetched, and the spinner is closed on the
                    // next main-thread turn.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
            }
            break;

            default:
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes before the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // shuffle
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                item = sub.findItem((shuffle == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        // repeat
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int itemId;
                // Any repeat mode other than ALL_TRACKS and ONE_TRACK checks the off entry.
                switch (repeat) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                item = sub.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return (super.onPrepareOptionsMenu(menu));
    }

    /**
     * Request codes 1 to 3 come from requestSoundPermission and map to ringtone, notification and
     * alarm; a grant calls setAsSound with the stored row. Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending fields are cleared for every result, including denials and codes handled by
        // the superclass.
        permissionRequestCode = ListView.INVALID_POSITION;
        pendingTrackIndex = ListView.INVALID_POSITION;
    }

    /**
     * On return to a stopped activity with an expandable playlist, it refreshes the ad and, based
     * on the manager's status, expands again (EXPANDED) or reloads with the one-day age (SAVED).
     * Other statuses leave the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // The status comes from the manager, not from local flags, so it reflects what the
            // manager last did.
            PlaylistStatus status = Audio369888_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_PLAYLIST_AGE_MILLISECS);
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

    /**
     * Marks that a configuration change is retaining state; onPause sets it back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending fetch item, the last empty stream url, the dialog flag and fields, the
     * dialog's current scroll offset, the spinner and refresh flags, the expandable flag,
     * autoPlayTrack and the status text. onCreate reads all of them back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only a fetch still in progress is saved, so a recreated activity repeats it.
        if (pendingItem != null) {
            savedInstanceState.putParcelable(SAVED_KEY_GETTING_TRACK_INFO, pendingItem);
        }
        savedInstanceState.putString(SAVED_KEY_LAST_BAD_7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SAVED_KEY_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read live from the dialog's scroll view, since trackInfoScrollY is
        // only updated here.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                savedInstanceState.putInt(SAVED_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(SAVED_KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(SAVED_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(SAVED_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(SAVED_KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(SAVED_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(SAVED_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // A spinner that is running or pending is saved as refreshSpinning so the recreated menu
        // starts it again.
        savedInstanceState.putBoolean(SAVED_KEY_START_PROGRESS_WHEN_ACTIONBAR_READY, refreshSpinning);
        savedInstanceState.putBoolean(SAVED_KEY_NEED_REFRESH_ACTION, refreshAvailable);
        savedInstanceState.putBoolean(SAVED_KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putInt(AUTOPLAY_EXTRA, autoPlayTrack);
        savedInstanceState.putString(SAVED_KEY_STATUS_TEXT, statusText);
    }

    /**
     * Reads the player type, binds to AudioService once, registers the three local receivers if
     * they are not registered yet, and refreshes the player UI. The connection callback finishes
     * playlist reconciliation later.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on every start so preference changes made elsewhere take effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested prevents a second bind when playTrack already asked for one.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(ACTION_AUDIO_ACTIVITY, null, this, AudioService.class);
            intent.putExtra(PARAM_PLAYER_TYPE, 0);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE);
        }

        // broadcastManager is created in onCreate, which always runs before the first onStart.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
            filter.addAction(BROADCAST_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the connection callback arrives this uses whatever service reference is held,
        // which may still be the previous one after a stop and restart.
        updatePlayerUi();
    }

    /**
     * Saves the playlist if needed, cancels the cache sync, unbinds the service, unregisters all
     * receivers, forgets cached views and stops the spinner. Each receiver field is set to null so
     * onStart registers a fresh one.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // No save is sent while the manager reports that it is saving or expanding.
        if (playlistExpandable && !Audio369888_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling with true interrupts the background work; the loops also check isCancelled
        // between rows.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding only after a bind request keeps unbindService from being called for a
        // connection that was never bound.
        if (bindRequested) {
            unbindService(cacheConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // The audio receiver stops here, so the UI is not updated while the activity is not
        // visible; updatePlayerUi in onStart catches up.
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

        // Forgetting the views stops progressRunnable's chain, and updatePlayerUi and
        // setTrackTitle look them up again later.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Colours the music controls with the toolbar swatch and reapplies theme colours with the
     * title text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int titleTextColor) {
        // An rgb of -1 leaves the controls' background as it is.
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // A titleTextColor of -1 makes applyThemeColors derive the colour from the toolbar theme.
        applyThemeColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up views, restores saved state and picks the playlist source. If the manager is not
     * loading, an expandable playlist is loaded through the manager; otherwise the list is built
     * directly from the resource arrays and shown at once. If the manager is already loading, only
     * the flags and spinner are restored and the LOADED broadcast delivers the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio369888_activity_title);

        // The controls stub is inflated before the buttons are looked up, since they live in the
        // inflated layout.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking the
            // stub's.
            controlStub.setInflatedId(View.NO_ID);
            View view = controlStub.inflate();
            if (view == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // Buttons send their clicks to onClick, which switches on the view id.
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

        ImageButton tb = (ImageButton) findViewById(R.id.prev);
        if (tb != null) {
            tb.setOnClickListener(this);
        }

        tb = (ImageButton) findViewById(R.id.next);
        if (tb != null) {
            tb.setOnClickListener(this);
        }

        tb = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (tb != null) {
            tb.setOnClickListener(this);
        }

        tb = (ImageButton) findViewById(R.id.indicator_repeat);
        if (tb != null) {
            tb.setOnClickListener(this);
        }

        // The layout must contain this RecyclerView; later code uses it without null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean doGettingTrackInfo;
        // Track-info, status and spinner state is restored only when the activity is being
        // recreated.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_KEY_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(SAVED_KEY_LAST_BAD_7_HTML);

            pendingItem = (AudioItem) savedInstanceState.getParcelable(SAVED_KEY_GETTING_TRACK_INFO);
            // True when a fetch was running or the info dialog was open, which later makes the
            // load use age 0.
            doGettingTrackInfo = (pendingItem != null) || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(SAVED_KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_KEY_TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(SAVED_KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(SAVED_KEY_STATUS_TEXT);
            if (statusText != null) setTrackTitle(statusText);

            refreshSpinning = savedInstanceState.getBoolean(SAVED_KEY_START_PROGRESS_WHEN_ACTIONBAR_READY);
            refreshAvailable = savedInstanceState.getBoolean(SAVED_KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_KEY_PLAYLIST_IS_EXPANDABLE);

        } else {
            doGettingTrackInfo = false;
        }

        // Reading from the saved state first means an autoplay index already consumed and saved as
        // -1 does not replay after rotation, even though the launching intent still carries it.
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // Example: the intent has 3 and the saved state has -1, so autoPlayTrack is -1 and
            // nothing replays.
            autoPlayTrack = savedInstanceState != null
                    ? savedInstanceState.getInt(AUTOPLAY_EXTRA, ListView.INVALID_POSITION)
                    : startIntent.getIntExtra(AUTOPLAY_EXTRA, ListView.INVALID_POSITION);

            startIntent.getBooleanExtra("fromNotification", false);
        }
        // No refresh is pending at creation; only autoPlayTrack can start playback.
        pendingRefresh = false;

        // When the manager is already loading, no second load is requested.
        if (!Audio369888_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio369888_track_types, R.array.Audio369888_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                // Age 0 is passed instead of one day while a track-info dialog or fetch was
                // pending.
                loadPlaylist((showingTrackInfo || doGettingTrackInfo) ? 0L : MAX_PLAYLIST_AGE_MILLISECS);

            } else {
                // Not expandable: the list is built synchronously from the four resource arrays
                // with the stored modes and the class name as id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio369888/playlist_834156_662530_369888";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio369888_track_files,
                        R.array.Audio369888_track_titles, R.array.Audio369888_track_descriptions,
                        R.array.Audio369888_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = getClass().getName();
                playlist = resourceExpander.build();

                // Shows the list right away; playback waits for the service connection if no
                // service reference exists yet.
                refreshList();
            }
        } else {
            // Flags are derived afresh only without saved state; with saved state they were
            // restored above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio369888_track_types, R.array.Audio369888_track_files);
                refreshAvailable = playlistExpandable;
            }
            // A running expansion shows the spinner, which the EXPANDED broadcast stops.
            if (Audio369888_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Only the rotation is recorded here.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Applies colours from the toolbar theme until onToolbarSwatchReady supplies a title
        // colour.
        applyThemeColors(-1);
    }

}
