/*
 * Drives a music player screen: it lists a playlist in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloads, and mirrors the player in play and pause
 * buttons, a seek bar and a title line. The playlist is built either directly from string-array
 * resources or through Audio369866_PlaylistManager, which loads, expands and saves it in the
 * background and answers with local broadcasts that PlaylistManagerReceiver handles. On connection
 * the activity and the service settle on one Playlist object, and the shuffle and repeat modes
 * stored in SharedPreferences are applied to both. Service binding and receiver registration
 * happen in onStart and are undone in onStop.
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

import com.mivorio.dev662530.app834156.AudioService.PlaybackState;
import com.mivorio.dev662530.app834156.CacheItem.CacheState;
import com.mivorio.dev662530.app834156.Playlist.RepeatMode;
import com.mivorio.dev662530.app834156.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements the row click and row context menu callbacks of PlaylistAdapter, so the adapter
 * reports list positions straight back to this activity, and acts as the single click listener
 * that onCreate attaches to every transport and mode button.
 */
public class Audio369866 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{

    private static boolean DEBUG = true;
    /**
     * Evaluates once, at class load, to the lower-cased prefix followed by "_event"; getEventName
     * hands it out.
     */
    private static final String KEY_EVENT_NAME = "Audio".toLowerCase() + "_event";

    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it about the "material" target.
     */
    private static MivorioActivity.NavigationHelper activityChecker = new MivorioActivity.NavigationHelper();

    /**
     * Passed to AppNames.getName when a share message has no track text of its own.
     */
    int fallbackName = -1;

    private LocalBroadcastManager localBroadcaster;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * pendingPermissionType and pendingTrackIndex carry one ringtone request, a REQUEST_SET_* code
     * and a playlist position, across the rationale dialog, the system settings screen and the
     * permission callback. Either being -1 means nothing is pending, and every exit path of that
     * flow puts both back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private SeekBar seekBar;
    private Playlist playlist;
    private CacheRequest serviceCallback;
    /**
     * Created lazily by showToast and then reused, each new message replacing the text of the same
     * Toast.
     */
    private Toast toast = null;
    /**
     * Both colors hold this default until applyColors derives them from the toolbar theme or from
     * the swatch color.
     */
    private int primaryColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested is set the moment
     * bindService is called; onStart checks both so it never binds twice, and onStop unbinds when
     * either is set, even if the connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareInActionBar = false;
    /**
     * The visibility the next blink tick applies to the current time label; it flips after every
     * tick.
     */
    private boolean blinkVisible = false;
    private final Handler uiHandler = new Handler();
    /**
     * Stays -1 when the window manager returns no default display.
     */
    private int displayRotation = -1;
    /**
     * Playlist position to start once both the playlist and the service are ready, taken from the
     * AutoPlayTrack extra; -1 means none. It is reset to -1 once used and is written to the saved
     * state, so a recreated activity reads -1 from the bundle instead of replaying the launching
     * intent.
     */
    private int autoPlayTrack = -1;
    private AudioService audioService;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheService cacheService;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean cacheBound;
    /**
     * Cancelled and cleared in onStop if it is still set.
     */
    private Audio369866.CacheSyncTask metadataTask;

    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared against the
     * "no track" string to decide whether text from the service may overwrite the title.
     */
    private String statusText;

    private View infoView;
    /**
     * The info fields hold the contents of the track info dialog between the moment they are
     * gathered and onPrepareDialog, and across recreation through the saved instance state;
     * infoScrollY is the vertical scroll offset of its description.
     */
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * True from the moment the track info dialog is shown until its OK button or a cancel clears
     * it.
     */
    boolean trackInfoShowing;
    /**
     * pendingItem is the track whose info is being fetched and pendingTask the background task
     * doing it; the progress dialog cancel listener and onDestroy cancel the task.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Volatile so a value written from a background thread is seen by the main thread.
     * isNewContent compares a URL against it, and a live item whose URL equals it gets empty
     * stream info without a fetch.
     */
    volatile String lastFailedHtml;
    /**
     * True when the resource arrays say the playlist has to go through the playlist manager; gates
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of the first track once the playlist and service are both ready; onCreate
     * starts it at false and the autoplay paths clear it.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Extra key of the track to start, also reused as the bundle key that keeps autoPlayTrack
     * across recreation.
     */
    final static String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    final static String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Bundle keys under which onSaveInstanceState stores the track info dialog, the fetch state
     * and the refresh progress for onCreate to read back.
     */
    private static final String SAVED_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_LAST_FAILED_HTML = "LastBad7Html";
    private static final String SAVED_GETTING_INFO_ITEM = "GettingTrackInfo";
    private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_STATUS_TEXT = "StatusText";
    private static final String SAVED_PROGRESS_ACTIVE = "StartProgressWhenActionReady";
    private static final String SAVED_REFRESH_NEEDED = "NeedRefreshAction";
    private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * refreshItem is the options menu refresh entry, present only when refreshNeeded is true.
     * progressActive records that progress was asked for while that entry did not exist, so
     * onCreateOptionsMenu can show it later.
     */
    private MenuItem refreshItem;
    private boolean progressActive;
    private boolean refreshNeeded;

    /**
     * The REQUEST_SET_* values also serve as the requestPermissions request codes, which lets
     * onRequestPermissionsResult map the answer back to the ringtone, notification or alarm sound
     * type.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it, and it
     * differs from the three REQUEST_SET_* codes.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /**
     * Ids of the two managed dialogs, created in onCreateDialog and filled or started in
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * 86,400,000 ms is 24 hours; passed to the playlist manager as the maximum age of the saved
     * playlist file.
     */
    private static final long MAX_PLAYLIST_AGE_MS = 86400000L;

    /**
     * Context menu group ids: onContextItemSelected dispatches on the group, while the item id of
     * every entry carries the playlist position it was created for.
     */
    private static final int MENU_ITEM_RINGTONE_GROUP_ID = 1;
    private static final int MENU_ITEM_NOTIFICATION_SOUND_GROUP_ID = 2;
    private static final int MENU_ITEM_ALARM_SOUND_GROUP_ID = 3;
    private static final int MENU_ITEM_SHARE_GROUP_ID = 4;
    private static final int MENU_ITEM_TRACK_INFO_GROUP_ID = 6;
    private static final int MENU_ITEM_DOWNLOAD_AND_PLAY_GROUP_ID = 11;
    private static final int MENU_ITEM_DOWNLOAD_TRACK_GROUP_ID = 12;
    private static final int MENU_ITEM_CANCEL_DOWNLOAD_GROUP_ID = 13;
    private static final int MENU_ITEM_PLAY_GROUP_ID = 14;
    private static final int MENU_ITEM_RESUME_GROUP_ID = 15;
    private static final int MENU_ITEM_PAUSE_GROUP_ID = 16;
    private static final int MENU_ITEM_STOP_GROUP_ID = 17;
    private static final int MENU_ITEM_RESTART_GROUP_ID = 18;
    private static final int MENU_ITEM_DELETE_TRACK_GROUP_ID = 19;

    /**
     * Connection to AudioService, used by onStart and playTrack; it reconciles the playlists and
     * runs any pending autoplay once the service is reached.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder only holds a reference to the service object, which is read back through
            // serviceReference.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Refreshing first lets the seek bar, title and buttons reflect whatever the service
            // is already doing before any playlist change.
            refreshPlaybackUi();

            // A service paused on this playlist is shown by the blinking current time label.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused)
                startBlinking();

            if (playlist != null && audioService != null) {
                Playlist playing = audioService.getPlaylist();
                if (playing != null && playing.size() != 0) {
                    // When the service already plays a non-empty matching playlist, the activity
                    // adopts the service's own instance, so both share one current index, order
                    // and playback state, and the adapter is pointed at that instance too.
                    if (playlist.matches(playing)) {
                        playlist = playing;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playing);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Autoplay here plays unconditionally, unlike refreshTrackList, which only starts
                // a track when the service is stopped or paused on another playlist; an explicit
                // track beats autoPlayPending, which then starts position 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons are redrawn from the stored modes after the playlist may have changed.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The cache service is told its current file name before the activity's own cache file
            // is merged into it.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio369866_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The callback is dropped together with the connection to the cache service.
            serviceCallback = null;
        }
    };

    /* Toggles the current time display while playback is paused. */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            // The time label is looked up lazily by setCurrentTime and may still be null when the
            // timer fires.
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Keeps the seek bar and time label following playback: each run reads the service position
     * and posts itself again one second later while the service reports playing, so the loop ends
     * on its own once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means none is known: the bar receives -1 and the label
                    // shows "0:00" instead of a formatted time.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for a track: the title with whichever of album, artist and year are
     * non-empty in parentheses, then a space and the URL when the item has one, all wrapped in the
     * listening_to string. For example a title "Song" with artist "X" and year "2001" but no album
     * gives "Song (X, 2001)" before wrapping.
     */
    private String describeTrack(AudioItem info)
    {
        String result = null;

        if (info != null) {
            String title = info.title;
            if (title != null && title.length() > 0) {
                String album = info.album;
                String artist = info.artist;
                String year = info.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // With none of album, artist or year the title stands alone with no parentheses;
                // the album comes first, then the artist, then the year, separated by ", ".
                if (hasAlbum || hasArtist || hasYear) {
                    result = title + " (";
                    if (hasAlbum) {
                        result += album;
                        if (hasArtist) {
                            result += ", " + artist;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        result += artist;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                }
                else {
                    result = title;
                }

                if (info.hasUrl()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += info.url;
                }
            }
            else {
                String url = info.url;
                if (url != null && url.length() > 0) {
                    result = info.url;
                }
            }
        }

        // The empty string is returned unwrapped so callers can detect it by length 0 and
        // substitute the app name instead.
        if (result == null) {
            return "";
        }

        result = getString(R.string.listening_to, result);

        return result;
    }

    /**
     * Runs a ringtone, notification or alarm request once WRITE_EXTERNAL_STORAGE is held. Without
     * it, the permission is requested with type as request code, after a confirmation dialog when
     * the platform asks for a rationale, and onRequestPermissionsResult finishes the job with the
     * stored pendingTrackIndex.
     */
    private void setRingtoneWithPermission(int type, int trackIndex)
    {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        int granted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (granted != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored pendingPermissionType, which
                                // equals the type given when this method started.
                                ActivityCompat.requestPermissions(Audio369866.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else {
            // Permission already held: the REQUEST_SET_* code is mapped to its RingtoneManager
            // type and the request runs immediately; an unknown code does nothing and the pending
            // values are cleared either way.
            switch (type) {
            case REQUEST_SET_RINGTONE:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, accepting it only within
     * maxAgeMs; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, the
     * latter leading to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMs)
    {
        Intent intent = new Intent("com.mivorio.dev662530.app834156.Audio369866.PlaylistManager.action.LOAD", null, this, Audio369866_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", "Audio369866_playlist.json");
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    // Ends the track info fetch: the task and its item are done with.
    void resetTrackInfo()
    {
        pendingTask = null;
        pendingItem = null;
    }

    // New track info text starts at the top of the dialog.
    void updateTrackInfoFields()
    {
        infoScrollY = 0;
    }

    // Drops the track info dialog built for the previous track, so that it is built anew.
    void refreshTrackInfoView()
    {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Receives the stream info for a live item. The pending fetch is cleared at once, while the
     * dialog swap is posted to the main thread: the progress dialog is removed, the info fields
     * are filled and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo scInfo)
    {
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    AudioItem pending = item;
                    ShoutcastInfo scInfo_t = scInfo;

                    String shoutcastInfo;

                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // The identity check against ShoutcastInfo.empty() treats that shared instance
                    // as "no stream info", giving just the playlist title and an empty stream
                    // section.
                    if (scInfo_t != null && scInfo_t != ShoutcastInfo.empty()) {
                        String nl = System.getProperty("line.separator");

                        String trackTitle;
                        // A non-empty stream name is appended to the track title after a blank
                        // line, using the platform line separator.
                        if (scInfo_t.getName().length() > 0) {
                            trackTitle = pending.title + nl + nl + scInfo_t.getName();
                        }
                        else {
                            trackTitle = pending.title;
                        }
                        infoTitle = trackTitle;

                        StringBuilder sb = new StringBuilder();
                        // Five lines in order: online or offline status from a non-zero online
                        // flag, current and unique listeners, peak listeners, maximum listeners
                        // and bitrate.
                        sb.append(getString(scInfo_t.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(nl);
                        sb.append(getString(R.string.metadata_current_listeners, scInfo_t.currentListeners, scInfo_t.uniqueListeners));
                        sb.append(nl);
                        sb.append(getString(R.string.metadata_peak_listeners, scInfo_t.peakListeners));
                        sb.append(nl);
                        sb.append(getString(R.string.metadata_max_listeners, scInfo_t.maxListeners));
                        sb.append(nl);
                        sb.append(getString(R.string.metadata_bitrate, scInfo_t.bitrate));
                        shoutcastInfo = sb.toString();
                    }
                    else {
                        infoTitle = pending.title;
                        shoutcastInfo = "";
                    }

                    infoShoutcast = shoutcastInfo;
                    // Stream info carries no artist, album or year, so those rows are emptied and
                    // onPrepareDialog hides them.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = pending.description;

                    infoScrollY = 0;

                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewContent(pending.url);
                }
            });
        }
    }

    /**
     * Colors the shuffle button: sequential play and any unlisted mode use the accent color with
     * the shuffle icon, shuffle uses the primary color.
     */
    private void updateShuffleIcon(ShuffleMode mode)
    {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Only the tint changes here; the drawable already on the button is kept.
                case SHUFFLE:
                    shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's, redraws the icon,
     * stores the mode under PLAYLIST_MODE and shows the toast when one is given.
     */
    private void setShuffleMode(ShuffleMode mode, String toastMessage)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Switching to SHUFFLE reorders the activity's playlist right away; switching back to
            // SEQUENTIAL only changes the mode field.
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist pl = null;
        if (audioService != null) {
            pl = audioService.getPlaylist();
        }
        if (pl != null) {
            pl.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // The service's playlist is reshuffled only when hasSameOrder says its order
                // differs from the activity's, so a playlist instance shared with the service is
                // not shuffled a second time; with no activity playlist it is always reshuffled.
                boolean different = playlist != null ? !pl.hasSameOrder(playlist) : true;
                if (different) {
                    pl.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                // commit writes synchronously, so getShuffleMode sees the new value straight away,
                // for example in onPrepareOptionsMenu.
                e.putString("PLAYLIST_MODE", mode.name());
                e.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Picks icon and tint for the repeat button: OFF and any unlisted mode show the plain repeat
     * icon in the accent color, ONE_TRACK the repeat-one icon and ALL_TRACKS the plain icon, both
     * in the primary color.
     */
    private void updateRepeatIcon(RepeatMode mode)
    {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
            case OFF:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(ThemeUtils.resolveColor(Audio369866.this, R.attr.colorPrimary));
                repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies the repeat mode to the service and to the activity's playlist, redraws the icon,
     * stores the mode under REPEAT_MODE and shows the toast when a non-empty one is given.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * with back or outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows the pause button only when visible is true and the service plays this activity's
     * playlist, and the play button in every other case, so exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean visible)
    {
        boolean playing = visible && isPlayingCurrentPlaylist();

        // Buttons are looked up lazily and cached in their fields.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the name
     * is resolved through the cache service and the file's existence checked.
     */
    private boolean isCachedFilePresent(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedPath(fileName)).exists();
    }

    /**
     * True for any non-null URL other than lastFailedHtml; null counts as not new.
     */
    private boolean isNewContent(String html)
    {
        return html != null && !html.equals(lastFailedHtml);
    }

    /**
     * Asks the user to grant system settings write access on the system settings page for this
     * package. The pending type and position stay set while that page is open, and
     * onActivityResult retries setRingtoneWithPermission when access was granted.
     */
    private void requestWriteSettings(final int type, final int trackIndex)
    {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev662530.app834156"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /* Brings the given playlist in line with the one the audio service is playing and hands it to the service. */
    private void adoptServicePlaylist(Playlist newPlaylist)
    {
        // The service's current track is located in the new playlist: its own current index is
        // used when that entry is the item the service is on, otherwise the current item is
        // searched in the new playlist by item and then by URL. The index is applied only when
        // valid, and the service's playback state is copied before the service takes the new
        // playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist playing = audioService.getPlaylist();
            if (playing != null) {
                Playlist.checkState();
                // If the service's playlist matches neither the activity's current playlist nor
                // the new one, the method returns and the service keeps its playlist.
                if (!playing.matches((Object) playlist)) {
                    if (!playing.matches(newPlaylist)) {
                        return;
                    }
                    int index = playing.getCurrentIndex();
                    // An index of -1, or one whose entry is not the item the service is on, is not
                    // trusted.
                    if (index == -1 || !AudioItem.areSame(playing.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.url);
                            }
                        }
                        else {
                            // No current item in the service leaves the index at -1, which
                            // isValidIndex rejects.
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached both after reconciling and when the service had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored, so callers may pass an optional message unchecked.
     */
    private void showToast(String message)
    {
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
     * Derives primaryColor and accentColor and tints the controls with them. A controlColor of -1
     * means "take the toolbar theme's primary color"; if the theme attribute does not resolve,
     * primaryColor keeps its previous value.
     */
    private void applyColors(int controlColor)
    {
        if (controlColor == -1) {
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                controlColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, theme));
                primaryColor = controlColor;
            }
        }
        else {
            primaryColor = controlColor;
        }
        // The accent defaults to the primary color and is replaced by the theme's accent when the
        // toolbar theme resolves, the primary color being the fallback passed to getAccentColor.
        accentColor = primaryColor;
        int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, theme), primaryColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the accent color; updateShuffleIcon and updateRepeatIcon
        // later retint them by mode.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks the preconditions for using a track as a system sound and starts SetRingtoneService
     * with the item, the playlist folder and the RingtoneManager type. Each failure ends in a long
     * toast: no mounted external storage, no playlist, an invalid position, a live stream, or a
     * ringtone on a device without telephony.
     */
    private void setRingtone(int trackIndex, int type)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem info = null;
                if (playlist.isValidIndex(trackIndex)) {
                    info = playlist.getItem(trackIndex);
                }

                if (info != null) {
                    // A live stream has no fixed file to install, so the request stops with a
                    // message naming the sound type.
                    if (info.type.isLive()) {
                        String typeStr = getRingtoneTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, typeStr);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone type needs telephony; notification and alarm sounds go
                    // ahead on any device.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent svc = new Intent(this, SetRingtoneService.class);
                    svc.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.AUDIO_ITEM", info);
                    svc.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    svc.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(svc);
                }
                else {
                    int msgResId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, msgResId, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String typeStr = getRingtoneTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeStr);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String s)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(s);
    }

    /**
     * Makes position the current index, hands the playlist to the service and sends it a PLAY
     * intent with that index. The item is read from the adapter, so position is an adapter
     * position; with no adapter item or no service only the index changes. titleView is cleared so
     * the next title update looks the view up again.
     */
    private void playTrack(int position)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null;
            // Not yet bound: binding is started with the same intent and the method returns,
            // leaving the UI refresh to onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    private void setCurrentTime(String s)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(s);
    }

    private static String getEventName()
    {
        return KEY_EVENT_NAME;
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, so callers pass only the three types above.
     */
    private String getRingtoneTypeName(int type)
    {
        int resId;
        switch (type) {
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        String result = getString(resId);
        return result;
    }

    /**
     * statusText is updated even when the view cannot be found, so it is saved and compared
     * correctly anyway.
     */
    private void setTrackTitle(String s)
    {
        statusText = s;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(s);
    }

    /**
     * Starts expansion of the playlist from the resource arrays: a fresh base playlist with the
     * stored modes is published through setCurrentPlaylist before the service is started, the
     * service is told to save after expanding, and the refresh progress is shown until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev662530.app834156.Audio369866.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio369866_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio369866/playlist_834156_662530_369866";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio369866_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILES_RES_ID", R.array.Audio369866_track_files);
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio369866_track_titles);
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio369866_track_descriptions);
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio369866_track_types);
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", "Audio369866_playlist.json");
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Shows the current playlist in the list, creating the adapter on first use, scrolls to the
     * list position kept by savePlaybackState, then runs any pending autoplay once a service and a
     * playlist exist.
     */
    private void refreshTrackList()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio369866));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingCurrent = playlist.matches(audioService.getPlaylist());
                // Autoplay only replaces what the service is doing when it is stopped, or paused
                // on another playlist: stopped plays, paused on a different playlist plays, paused
                // on this playlist or playing anything does nothing. The explicit track is cleared
                // either way.
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingCurrent)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else {
                // With no explicit track and no pending request this returns before clearing
                // anything.
                if (!autoPlayPending)
                    return;
                boolean isPlayingCurrent = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingCurrent)
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes; the list position and current
     * track go to getPreferences instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev662530.app834156.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name defaults to OFF and valueOf throws on a name that is not a RepeatMode. The
     * fallback through playlist, service and OFF is reached only when getPrefs returns null.
     */
    private RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        RepeatMode mode = prefs != null ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the stored default and the final fallback.
     */
    private ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        ShuffleMode mode = prefs != null ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (the layout manager
     * reports -1), plus the playlist's playback state and current index; nothing is written before
     * the layout manager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null) {
            int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPos == -1)
                firstPos = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPos);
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
     * False whenever the service or the playlist is missing; otherwise the playlist decides
     * through matches whether it is the one the service holds.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Below API 23 no settings write grant exists, so access is assumed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a reported phone type of NONE
     * means no telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh entry's action view; when the menu has not been built yet,
     * progressActive remembers the request for onCreateOptionsMenu.
     */
    private void showRefreshProgress()
    {
        if (refreshItem != null)
            MenuItemCompat.expandActionView(refreshItem);
        progressActive = refreshItem == null;
    }

    /**
     * Looks the seek bar up if needed, then puts both it and the time label back to zero.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void hideRefreshProgress()
    {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        progressActive = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. When the service
     * plays this playlist the bar is enabled, sized to the track duration and positioned, and the
     * progress loop starts if playing; otherwise everything is reset to "no track" and blinking
     * stops.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title is
                    // shown yet or it is the "no track" text, so a title from a broadcast is not
                    // overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int seekPosition = audioService.getPosition();
                    String time;
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        time = TimeFormatter.format(seekPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);

                    int totalTime = audioService.getDuration();
                    String total = totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00";
                    setTotalTime(total);

                    // Kicks off the once-a-second progressUpdater loop.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on every refresh; it seeks only for user drags while
                // this playlist is still the one playing, and updates the time label for any drag
                // while a service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            String time = TimeFormatter.format(progress);
                            setCurrentTime(time);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                boolean playerActive = audioService.isPlaying();
                updatePlayPauseButtons(playerActive);
                return;
            }

            // Not playing this playlist: the bar is disabled so drags cannot seek another
            // playlist's track.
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
        }
    }

    /**
     * The playlist is published through the manager's setCurrentPlaylist before the SAVE intent
     * starts, so the service finds it there when it runs.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev662530.app834156.Audio369866.PlaylistManager.action.SAVE", null, this, Audio369866_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", "Audio369866_playlist.json");
        Audio369866_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if (blinkController != null)
            blinkController.start();
    }

    /**
     * Stopping also forces the label visible, since the blink may have left it hidden; nothing
     * happens before the label has been looked up.
     */
    private void stopBlinking()
    {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Negative positions from the adapter are ignored.
     */
    @Override
    public void onTrackClick(int position)
    {
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu: the title as header and track info when the item exists, then
     * ringtone (only on devices with telephony), notification sound, alarm sound and share as the
     * allow flags permit. Each entry's item id is the row position, which onContextItemSelected
     * reads back.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_ITEM_TRACK_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(MENU_ITEM_RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_ITEM_NOTIFICATION_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_ITEM_ALARM_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_ITEM_SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio369866_activity_title);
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
        String[] names = getResources().getStringArray(R.array.activity_000_classes);
        return names;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared static helper, passing this activity and the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return activityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Return from the write-settings screen: with access granted and a request still pending it
     * retries setRingtoneWithPermission, which may ask for the storage permission next; without
     * access the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                    setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
            }
            else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands the playlist to the service and starts its current
     * index (0 without a playlist); pause and stop send service actions; previous and next go to
     * the service only when it plays this playlist, otherwise they move the playlist's own index
     * and redraw the list.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                // getCurrentIndex may return -1, which is then sent as the track index.
                int playlistIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", playlistIndex);
                intent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            boolean playingCurrent = isPlayingCurrentPlaylist();
            if (playingCurrent) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    int msgResId = R.string.error_no_playlist;
                    Toast.makeText(this, msgResId, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            boolean playingCurrent = isPlayingCurrentPlaylist();
            if (playingCurrent) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    int msgResId = R.string.error_no_playlist;
                    Toast.makeText(this, msgResId, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode and announcing
            // the new one in a toast.
            ShuffleMode shuffle = getShuffleMode();
            if (shuffle == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles the stored mode OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each
            // step.
            RepeatMode repeat = getRepeatMode();
            switch (repeat) {
            case OFF:
                setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    /**
     * The menu item id is the playlist position given when the entry was added, and the group id
     * picks the action; an id of -1 and unknown groups go to the superclass. Every handled group
     * returns true even when its action was skipped.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // Storing the item before showDialog matters: onPrepareDialog for the progress dialog
        // reads pendingItem to start the fetch.
        if (groupId == MENU_ITEM_TRACK_INFO_GROUP_ID) {
            if (playlist != null) {
                AudioItem info = playlist.getItem(position);
                if (info != null) {
                    pendingItem = info;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
        // The ringtone, notification and alarm entries take the same route: settings write access
        // first through requestWriteSettings, then the storage permission through
        // setRingtoneWithPermission.
        case MENU_ITEM_RINGTONE_GROUP_ID:
            if (ringtoneAllowed) {
                if (canWriteSettings())
                    setRingtoneWithPermission(REQUEST_SET_RINGTONE, position);
                else
                    requestWriteSettings(REQUEST_SET_RINGTONE, position);
            }
            return true;
        case MENU_ITEM_NOTIFICATION_SOUND_GROUP_ID:
            if (notificationAllowed) {
                if (canWriteSettings())
                    setRingtoneWithPermission(REQUEST_SET_NOTIFICATION, position);
                else
                    requestWriteSettings(REQUEST_SET_NOTIFICATION, position);
            }
            return true;
        case MENU_ITEM_ALARM_SOUND_GROUP_ID:
            if (alarmAllowed) {
                if (canWriteSettings())
                    setRingtoneWithPermission(REQUEST_SET_ALARM, position);
                else
                    requestWriteSettings(REQUEST_SET_ALARM, position);
            }
            return true;
        case MENU_ITEM_SHARE_GROUP_ID:
            if (shareAllowed) {
                if (playlist != null) {
                    // getItem is called without an index check here, unlike the context menu
                    // builder.
                    AudioItem info = playlist.getItem(position);
                    if (info != null) {
                        String shareText = describeTrack(info);
                        if (shareText.length() == 0)
                            shareText = getString(R.string.listening_to, AppNames.getName(this, fallbackName));
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        startActivity(shareIntent);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return true;
        // Queues a download whose completion starts playback: a PendingIntent for the service's
        // PLAY action carries the position, player type 0, playlist id, manager prefix, title and
        // a nested PendingIntent that reloads the playlist file. Live streams and items that are
        // not downloadable are skipped.
        case MENU_ITEM_DOWNLOAD_AND_PLAY_GROUP_ID:
            if (playlist != null) {
                AudioItem info = playlist.getItem(position);
                if (info != null && info.isDownloadable() && !info.type.isLive()) {
                    // Each PendingIntent gets a fresh request code from IdGenerator; with flag 0,
                    // an existing PendingIntent with the same intent and request code would be
                    // returned with its old extras.
                    int requestCode = IdGenerator.next();

                    String trackTitle = info.title;
                    Playlist pl = playlist;
                    Intent playbackIntent = new Intent("com.mivorio.dev662530.app834156.audio.action.PLAY", null, this, AudioService.class);
                    playbackIntent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", position);
                    playbackIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
                    if (pl != null)
                        playbackIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_ID", pl.id);
                    playbackIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_MANAGER_PREFIX", Audio369866_PlaylistManager.getActionPrefix());
                    if (trackTitle != null && !trackTitle.isEmpty()) {
                        playbackIntent.putExtra("com.mivorio.dev662530.app834156.extra.TITLE", trackTitle);
                    }
                    Intent playlistLoadIntent = Audio369866_PlaylistManager.createLoadIntent(this, "Audio369866_playlist.json");
                    playbackIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                    PendingIntent pending = PendingIntent.getService(this, requestCode, playbackIntent, 0);
                    if (pending != null) {
                        // A bound cache service takes the download directly; otherwise the cache
                        // service is started with a DOWNLOAD intent carrying the URL, the autoplay
                        // flag and the PendingIntent.
                        if (cacheService != null) {
                            cacheService.enqueueDownload(info.url, false, true, pending);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", info.url);
                            intent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY_INTENT", pending);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                    // Reached only when PendingIntent.getService returned null.
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
            }
            return true;
        // Same download without autoplay; live streams and items that are not downloadable are
        // skipped.
        case MENU_ITEM_DOWNLOAD_TRACK_GROUP_ID:
            if (playlist != null) {
                AudioItem info = playlist.getItem(position);
                if (info != null && info.isDownloadable() && !info.type.isLive()) {
                    if (cacheService != null) {
                        cacheService.downloadFile(info.url);
                    }
                    else {
                        Intent intent = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", info.url);
                        intent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            return true;
        // Needs a bound cache service; there is no intent fallback for cancelling.
        case MENU_ITEM_CANCEL_DOWNLOAD_GROUP_ID:
            if (playlist != null && cacheService != null) {
                AudioItem info = playlist.getItem(position);
                if (info != null) {
                    cacheService.cancelDownload(info.url);
                }
            }
            return true;
        case MENU_ITEM_PLAY_GROUP_ID:
        case MENU_ITEM_RESUME_GROUP_ID:
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        // Pause and stop act only when the row is the current track of the playlist the service is
        // playing; any other row is ignored.
        case MENU_ITEM_PAUSE_GROUP_ID:
            if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return true;
        case MENU_ITEM_STOP_GROUP_ID:
            if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return true;
        // For the current track of the playing playlist it seeks to 0 and resets the stored cache
        // position; for any other row only the stored position is reset, and only when the cache
        // service is bound. The list is redrawn after either change.
        case MENU_ITEM_RESTART_GROUP_ID:
            if (audioService != null && playlist != null) {
                boolean shouldReload = false;

                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setPlaybackPosition(playlist.getUrl(position), 0);
                    }
                    shouldReload = true;
                }
                else if (cacheService != null) {
                    cacheService.setPlaybackPosition(playlist.getUrl(position), 0);
                    shouldReload = true;
                }
                if (shouldReload) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            return true;
        // A bound cache service deletes the cached file directly; otherwise a DELETE intent with
        // the URL is sent to the cache service.
        case MENU_ITEM_DELETE_TRACK_GROUP_ID:
            if (playlist != null) {
                AudioItem info = playlist.getItem(position);
                if (info != null) {
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(info.url);
                    }
                    else {
                        Intent intent = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", info.url);
                        startService(intent);
                    }
                }
            }
            return true;
        default:
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the controls and list, restores the track info and refresh state from the bundle,
     * reads the autoplay track, then either starts loading the playlist through the manager or
     * builds it directly from the resource arrays. Playback binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcaster = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio369866_activity_title);

        // The controls layout is inflated into the stub; if inflation returns nothing the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevBtn = (ImageButton) findViewById(R.id.prev);
        if (prevBtn != null)
            prevBtn.setOnClickListener(this);

        ImageButton nextBtn = (ImageButton) findViewById(R.id.next);
        if (nextBtn != null)
            nextBtn.setOnClickListener(this);

        ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setOnClickListener(this);
        }

        ImageButton repeatBtn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setOnClickListener(this);
        }

        // The list and its layout manager exist from here on; playTrack, refreshTrackList and
        // refreshPlaybackUi call recyclerView without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showTrackInfo = false;
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
            trackInfoShowing = showTrackInfo;
            lastFailedHtml = savedInstanceState.getString(SAVED_LAST_FAILED_HTML);
            // A fetch that was in progress counts as showing track info, which changes the
            // playlist age limit below.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(SAVED_GETTING_INFO_ITEM);
            if (pendingItem != null)
                showTrackInfo = true;
            infoTitle = savedInstanceState.getString(SAVED_INFO_TITLE);
            infoAlbum = savedInstanceState.getString(SAVED_INFO_ALBUM);
            infoArtist = savedInstanceState.getString(SAVED_INFO_ARTIST);
            infoYear = savedInstanceState.getString(SAVED_INFO_YEAR);
            infoShoutcast = savedInstanceState.getString(SAVED_INFO_SHOUTCAST);
            infoDescription = savedInstanceState.getString(SAVED_INFO_DESCRIPTION);
            infoScrollY = savedInstanceState.getInt(SAVED_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressActive = savedInstanceState.getBoolean(SAVED_PROGRESS_ACTIVE);
            refreshNeeded = savedInstanceState.getBoolean(SAVED_REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // After recreation the saved value wins over the launching intent, so a track already
            // started (saved as -1) is not started again.
            autoPlayTrack = savedInstanceState != null ? savedInstanceState.getInt(EXTRA_AUTO_PLAY_TRACK, -1)
                    : intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        autoPlayPending = false;

        // With no load running, playlists that need the manager are loaded from the saved file;
        // other playlists are built from the resources and shown at once.
        if (!Audio369866_PlaylistManager.isLoading(this)) {
            final boolean haveStaticPlaylist = Playlist.isExpandable(this, R.array.Audio369866_track_types, R.array.Audio369866_track_files);
            playlistExpandable = haveStaticPlaylist;
            if (haveStaticPlaylist) {
                refreshNeeded = true;
                // While the track info dialog is showing or being restored the age limit passed is
                // 0 instead of one day.
                long maxAgeMs = !trackInfoShowing && !showTrackInfo ? MAX_PLAYLIST_AGE_MS : 0L;
                loadPlaylist(maxAgeMs);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio369866/playlist_834156_662530_369866";
                expander = expander.withResources(this,
                    R.array.Audio369866_track_files,
                    R.array.Audio369866_track_titles,
                    R.array.Audio369866_track_descriptions,
                    R.array.Audio369866_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            }
        }
        else {
            // A load is already running: the flags are recomputed only on a fresh start, since a
            // restored bundle already supplied them, and progress is shown if the manager is
            // expanding.
            if (savedInstanceState == null) {
                final boolean havePlaylist = Playlist.isExpandable(this, R.array.Audio369866_track_types, R.array.Audio369866_track_files);
                playlistExpandable = havePlaylist;
                refreshNeeded = havePlaylist;
            }
            if (Audio369866_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdView);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 selects the toolbar theme's primary color until onToolbarSwatchReady supplies
        // another.
        applyColors(-1);
    }

    /**
     * Builds the two managed dialogs; their contents and fetches are handled in onPrepareDialog on
     * every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
        case DIALOG_TRACK_INFO: {
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll offset.
            infoView = inflater.inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                .setView(infoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        trackInfoShowing = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        trackInfoShowing = false;
                    }
                })
                .create();
        }
        case DIALOG_GETTING_TRACK_INFO: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the fetch task and removes the dialog, so the
            // next request creates a new one; with no task the dialog is only dismissed.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            return progressDialog;
        }
        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * The share entry appears in the action bar only when shareInActionBar is set and is removed
     * otherwise; the refresh entry exists only when refreshNeeded, and progress asked for earlier
     * is shown now that it exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressActive)
                showRefreshProgress();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout contentAdView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdView);
    }

    /**
     * The running fetch is cancelled and the blink timer stopped before teardown.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        blinkController.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Entries not consumed here, including the shuffle entries, which
     * set the mode but report false, are passed to the superclass, whose answer decides the return
     * value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
            break;
        case R.id.refresh:
            // The list position is stored before expanding, so refreshTrackList can scroll back to
            // it when the expanded playlist arrives.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            consumed = true;
            break;
        case R.id.repeat_mode_all:
            // The repeat entries need a playlist; without one they fall through to the superclass.
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
            else {
                consumed = false;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                consumed = true;
            }
            else {
                consumed = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
            else {
                consumed = false;
            }
            break;
        case R.id.share: {
            String shareText = "";
            // Share text prefers the service's now-playing text (unless it is "no track") plus the
            // current item's URL; without a service track it uses describeTrack on the playlist's
            // current item, and with nothing at all the app name.
            if (audioService != null && audioService.hasTrack()) {
                String songTitle = audioService.getNowPlayingText();
                if (songTitle != null && songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track)))
                    shareText = getString(R.string.listening_to, songTitle);
                AudioItem item1 = audioService.getCurrentItem();
                if (item1 != null && item1.hasUrl()) {
                    if (shareText.length() > 0)
                        shareText += " ";
                    shareText += item1.url;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = describeTrack(playlist.getCurrentItem());
            }

            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppNames.getName(this, fallbackName));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            consumed = true;
            break;
        }
        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            consumed = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            consumed = false;
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            consumed = true;
            break;
        default:
            consumed = false;
            break;
        }

        if (!consumed)
            if (super.onOptionsItemSelected(item))
                consumed = true;

        return consumed;
    }

    /**
     * Saves the list position and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Called on every showDialog. For the info dialog it fills each row from the info fields; for
     * the progress dialog it starts the fetch for pendingItem, picking the task by item kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_TRACK_INFO:
            if (trackInfoShowing && infoView != null) {
                TextView titleView = (TextView) infoView.findViewById(R.id.title_text);
                if (titleView != null)
                    titleView.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
                View artistHeading = infoView.findViewById(R.id.artist_heading);
                View artistLine = infoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) infoView.findViewById(R.id.artist_text);
                // Each row's heading, divider line and text are shown or hidden together,
                // depending on whether its field is non-empty; the title alone always shows,
                // falling back to the "no title" string.
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(infoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }
                View albumHeading = infoView.findViewById(R.id.album_heading);
                View albumLine = infoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) infoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(infoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumView != null)
                        albumView.setVisibility(View.GONE);
                }
                View yearHeading = infoView.findViewById(R.id.year_heading);
                View yearLine = infoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) infoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(infoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearView != null)
                        yearView.setVisibility(View.GONE);
                }
                View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(infoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                }
                View descriptionHeading = infoView.findViewById(R.id.description_heading);
                View descriptionLine = infoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) infoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(infoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // Posted so the scroll runs after the view's pending layout, restoring the
                        // offset saved in onSaveInstanceState; new content arrives with
                        // infoScrollY at 0.
                        final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);
                }
            }
            break;
        case DIALOG_GETTING_TRACK_INFO:
            final AudioItem requested = pendingItem;
            if (requested != null) {
                // Live items get stream metadata through MetadataFetchTask, except when their URL
                // equals lastFailedHtml, in which case empty info is shown straight away.
                if (requested.type.isLive()) {
                    if (!isNewContent(requested.url)) {
                        showTrackInfo(requested, ShoutcastInfo.empty());
                        return;
                    }

                    pendingItem = requested;
                    MetadataFetchTask metaTask = new MetadataFetchTask(new MetadataDownloadListener(this, requested));
                    pendingTask = metaTask;
                    metaTask.execute(new String[] { requested.url });
                    return;
                }

                // Other items have their tags read: assets through AssetInfoTask on an opened
                // asset descriptor, anything else through RemoteMetadataTask; the shared listener
                // fills the info fields on the main thread.
                pendingItem = requested;
                TrackInfoListener infoListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info)
                    {
                        pendingTask = null;
                        pendingItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    // An empty title from the file's tags, or unreadable tags (null),
                                    // fall back to the playlist title. A null album, artist or year
                                    // just hides its row in the dialog.
                                    infoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : requested.title;
                                    infoAlbum = info != null ? info.album : null;
                                    infoArtist = info != null ? info.artist : null;
                                    infoYear = info != null ? info.year : null;
                                    infoShoutcast = "";
                                    infoDescription = requested.description;
                                    infoScrollY = 0;
                                    trackInfoShowing = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                if (requested.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    pendingTask = assetTask;
                    try {
                        String from = requested.url;
                        String localDir = playlist != null ? playlist.folder : null;
                        // The playlist folder is prefixed when non-empty, so folder "music" and
                        // URL "a.mp3" open the asset "music/a.mp3"; without a folder the URL is
                        // the asset name.
                        String assetName = localDir != null && !"".equals(localDir) ? localDir + "/" + from : from;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteMetadataTask remoteTask = new RemoteMetadataTask(infoListener);
                pendingTask = remoteTask;
                remoteTask.execute(new String[] { requested.url });
                return;
            }
            // With no item to fetch the progress dialog is removed, posted so it runs after the
            // current show completes.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
            break;
        default:
            break;
        }
    }

    /**
     * Checks the shuffle and repeat sub-menu entries that match the stored modes every time the
     * menu is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu subMenu = shuffle.getSubMenu();
            if (subMenu != null) {
                ShuffleMode mode = getShuffleMode();
                int itemId = mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (mode) {
                case ONE_TRACK:
                    menuId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    menuId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem item = subMenu.findItem(menuId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code equals the REQUEST_SET_* type used in setRingtoneWithPermission; on a grant
     * the stored position is set as that sound type. The pending values are cleared whatever the
     * answer.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
        case REQUEST_SET_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case REQUEST_SET_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case REQUEST_SET_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back from the background with a manager-backed playlist, an EXPANDED status triggers
     * a new expansion and a SAVED status a reload limited to one day; other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus state = Audio369866_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (state == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_PLAYLIST_AGE_MS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fetch item, the info dialog's contents and its current scroll offset, the refresh
     * flags, the autoplay track and the title text for onCreate to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(SAVED_GETTING_INFO_ITEM, pendingItem);
        }
        outState.putString(SAVED_LAST_FAILED_HTML, lastFailedHtml);

        outState.putBoolean(SAVED_SHOWING_TRACK_INFO, trackInfoShowing);
        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise the stored infoScrollY is not written.
        if (trackInfoShowing && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt(SAVED_INFO_SCROLL_Y, infoScrollY);
            }
        }
        outState.putString(SAVED_INFO_TITLE, infoTitle);
        outState.putString(SAVED_INFO_ALBUM, infoAlbum);
        outState.putString(SAVED_INFO_ARTIST, infoArtist);
        outState.putString(SAVED_INFO_YEAR, infoYear);
        outState.putString(SAVED_INFO_SHOUTCAST, infoShoutcast);
        outState.putString(SAVED_INFO_DESCRIPTION, infoDescription);
        outState.putBoolean(SAVED_PROGRESS_ACTIVE, progressActive);
        outState.putBoolean(SAVED_REFRESH_NEEDED, refreshNeeded);
        outState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putInt(EXTRA_AUTO_PLAY_TRACK, autoPlayTrack);
        outState.putString(SAVED_STATUS_TEXT, statusText);
    }

    /**
     * Binds to AudioService with a START intent unless a bind is already pending or done,
     * registers the three local receivers that are not yet registered, and refreshes the playback
     * UI from whatever service reference is held.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev662530.app834156.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters and nulls it, so registration stays paired with onStart and onStop.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev662530.app834156.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev662530.app834156.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev662530.app834156.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev662530.app834156.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev662530.app834156.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcaster.registerReceiver(audioReceiver, audioFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev662530.app834156.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcaster.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev662530.app834156.Audio369866.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev662530.app834156.Audio369866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev662530.app834156.Audio369866.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev662530.app834156.Audio369866.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev662530.app834156.Audio369866.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcaster.registerReceiver(playlistReceiver, playlistFilter);
        }

        refreshPlaybackUi();
    }

    /**
     * Saves a manager-backed playlist unless a save is already running, cancels the metadata task,
     * unbinds, unregisters the receivers and drops the cached title and seek bar views so they are
     * looked up again after the next start.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio369866_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            localBroadcaster.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcaster.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcaster.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * A swatch color of -1 leaves the controls background alone; the second color goes to
     * applyColors, where -1 again means the theme's primary color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int aaSwatchColor)
    {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(aaSwatchColor);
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
            if (!"com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev662530.app834156.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's answers. A loaded or expanded playlist replaces the
     * activity's, takes the stored modes, is reconciled with the service and shown; NOT_LOADED
     * starts an expansion; an ERROR with ERROR_EXPANDING status hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev662530.app834156.Audio369866.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: the service counts as playing the
                // current playlist when it has none or its playlist matches the old one.
                boolean isPlayingCurrent = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio369866_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();

                    // A freshly loaded playlist is saved back at once through the manager.
                    savePlaylist();

                    // A service that was on the old playlist, or had none, is switched to the new
                    // instance.
                    if (isPlayingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // A service paused on this playlist is shown by the blinking time label.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == PlaybackState.Paused)
                        startBlinking();
                }
            }
            else if ("com.mivorio.dev662530.app834156.Audio369866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev662530.app834156.Audio369866.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingCurrent = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio369866_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();

                    if (isPlayingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Progress is hidden even when the manager returned no playlist.
                hideRefreshProgress();
            }
            else if (!"com.mivorio.dev662530.app834156.Audio369866.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev662530.app834156.Audio369866.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus; valueOf throws on a name that is not
                // one.
                String state = intent.getStringExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.STATUS");
                if (state != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(state);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors service broadcasts in the controls, but only while the service plays this activity's
     * playlist; broadcasts about other playlists are dropped at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            // State changes switch the title, buttons, seek bar and blinking, then redraw the list
            // so rows can show the new state.
            if ("com.mivorio.dev662530.app834156.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.STATE");
                PlaybackState state = PlaybackState.valueOf(stateStr);

                switch (state) {
                // Preparing shows the pause button, stops blinking and resets the time to zero
                // before playback starts.
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // On stop a real track title is blanked, while the "no track" text stays.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;
                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                // Paused shows the play button and starts blinking the current time.
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                default:
                    break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev662530.app834156.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when missing.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev662530.app834156.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev662530.app834156.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes "no track"; while the service is stopped any real title is
                // blanked instead of being replaced.
                String message = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.NOW_PLAYING_TEXT");
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        message = "";
                }
                setTrackTitle(message);
            }
            else if (!"com.mivorio.dev662530.app834156.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev662530.app834156.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch; a non-null message replaces the title.
                String message = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /* Brings the cache states of the playlist's tracks in line with the files on disk and the player state. */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before the task runs, since doInBackground and onPostExecute read everything
         * through it.
         */
        Audio369866 activity;

        /**
         * Runs off the main thread and returns whether any cache entry changed. Cache flags are
         * checked against the files on disk; when a service exists, queued items are downloaded,
         * playing or streaming entries that are no longer current are marked stopped, and the
         * current item gets its live state.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean updated = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {
                // connected gates whether an existing cached file counts as present; wifiConnected
                // gates starting queued downloads.
                boolean connected = NetworkState.isCacheAllowed();
                boolean wifiConnected = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean playingCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When this playlist is not playing, the empty item stands for the current
                    // track, so isSameAs matches no row.
                    AudioItem currentTrack = playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null) {
                            String from = ai.url;
                            boolean currentItem = ai.isSameAs(currentTrack);
                            if (activity.cacheService.isCached(from)) {
                                CacheItem ci = activity.cacheService.getCacheItem(from);
                                // A set file flag is cleared when downloads are not allowed or the
                                // file is gone; a DOWNLOADED entry without the flag gets it when
                                // its file is present and allowed, and otherwise drops back to
                                // NONE.
                                if (ci.fileFlag) {
                                    if (!(connected && activity.isCachedFilePresent(ci.path))) {
                                        activity.cacheService.setFileFlag(from, false);
                                        updated = true;
                                    }
                                }
                                else if (ci.state == CacheState.DOWNLOADED) {
                                    if (connected && activity.isCachedFilePresent(ci.path))
                                        activity.cacheService.setFileFlag(from, true);
                                    else
                                        activity.cacheService.setStatus(from, CacheState.NONE);
                                    updated = true;
                                }

                                CacheState cacheState = ci.state;
                                if (wifiConnected && cacheState == CacheState.QUEUED) {
                                    if (ai.isDownloadable() && !ai.type.isLive()) {
                                        activity.cacheService.downloadFile(ai.url);
                                    }
                                }
                                else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
                                        && (!playingCurrent || !currentItem)) {
                                    activity.cacheService.setStatus(from, CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current item gets STREAMING or PLAYING while the service plays
                            // and PAUSED while paused; in other states its cache state is left
                            // unchanged.
                            if (playingCurrent && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    CacheState state = activity.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING;
                                    activity.cacheService.setStatus(from, state);
                                    updated = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(from, CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file flags are reconciled: an entry is skipped
                    // when its flag already agrees with the disk, and any other change marks the
                    // result as updated.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null) {
                            String from = ai.url;
                            if (activity.cacheService.isCached(from)) {
                                CacheItem ci = activity.cacheService.getCacheItem(from);
                                if (ci.fileFlag) {
                                    if (connected && activity.isCachedFilePresent(ci.path))
                                        continue;
                                    activity.cacheService.setFileFlag(from, false);
                                }
                                else {
                                    if (ci.state != CacheState.DOWNLOADED)
                                        continue;
                                    if (connected && activity.isCachedFilePresent(ci.path))
                                        activity.cacheService.setFileFlag(from, true);
                                    else
                                        activity.cacheService.setStatus(from, CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(updated);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // A cancelled task, no change or a missing list leaves the list as it is; otherwise
            // the adapter is told its rows changed.
            Boolean updated = (Boolean) result;

            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
