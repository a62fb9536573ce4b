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
 * Acts as its own button click listener and as the adapter's track click and context menu
 * listener; refreshPlaylistAdapter passes this activity for all three roles when it creates the
 * PlaylistAdapter.
 */
public class Audio369879 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean sDefaultEnabled = true;
    /**
     * One checker is shared by every instance of this activity; isParentReachable asks it whether
     * the parent screen can be reached.
     */
    private static NavigationHelper parentChecker = new NavigationHelper();

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog; showing
     * DIALOG_GETTING_TRACK_INFO is what starts the metadata fetch, because onPrepareDialog
     * launches it.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * These three codes are used both as permission request codes and as the keys that
     * handleSetSoundRequest and onRequestPermissionsResult map to a RingtoneManager sound type;
     * context menu groups 1, 2 and 3 select them.
     */
    private static final int REQUEST_WRITE_RINGTONE = 1;
    private static final int REQUEST_WRITE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_WRITE_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * a parked set-sound request.
     */
    private static final int REQUEST_CHANGE_SYSTEM_SETTINGS = 50;

    // Override for empty strings to substitute the app name
    int fallbackStringId = -1;

    /**
     * Last toolbar swatch color, used as the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTitleText, kept even when the title view is missing; it is compared
     * with the no_track string to decide whether a new now-playing text may replace it, and it
     * survives recreation through the saved state.
     */
    private String statusText;
    /**
     * Set when the binding connects and cleared only in onDestroy; almost every use checks it for
     * null first because the binding is asynchronous.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * When null, download and delete actions fall back to starting AudioCacheService with an
     * intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated anew each time onCreateDialog builds the track info dialog; onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text, saved across recreation and reapplied by
     * onPrepareDialog; showTrackInfo resets it to 0 for fresh info.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the contents of the track info dialog; they are written by
     * fillTrackInfo, shown by onPrepareDialog and carried through instance state so a reopened
     * dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched; non-null from the context menu choice until a
     * result or cancel arrives, and saved as a parcelable so a recreated activity knows a fetch
     * was pending.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask loadTask;
    /**
     * Url of the last stream whose metadata fetch failed with a connection or format error; it is
     * written from the fetch callback and read on the UI thread, and volatile makes the write
     * visible across threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager service; it decides whether onStop saves and onRestart reloads through the manager.
     */
    private boolean isPlaylistExpandable;
    /**
     * When true, track 0 is played as soon as both the playlist and the service are available; it
     * is cleared once that happens.
     */
    private boolean playFirstTrackPending;
    private boolean isConfigChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose expanded action view shows progress; null before the menu exists or
     * when the refresh item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Records that refresh progress was requested before the menu existed, so onCreateOptionsMenu
     * can start it; also kept in saved state.
     */
    private boolean isRefreshPending;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; onCreate treats it as a reason to reload the
     * playlist with no age limit.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist; when the service already holds a matching playlist, the connection
     * callback replaces this with the service's copy so both share one object.
     */
    private Playlist playlist;
    private CacheRequest cacheHandle;
    /**
     * These views are looked up lazily and cached; onStop drops titleView and progressBar so they
     * are found again after the next start.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means no pending request; the code and track index wait here while a confirmation dialog,
     * permission request or settings screen is open. pendingSoundType holds the track index, not a
     * sound type.
     */
    private int pendingPermissionCode = -1;
    private int pendingSoundType = -1;
    /**
     * Read from preferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused so a new message replaces the text of the visible one instead of
     * queueing another.
     */
    private Toast toast = null;
    /**
     * Placeholder colors until applyToolbarColors derives the real ones from the theme or the
     * toolbar swatch.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * serviceBound is set only once the connection callback runs, while bindRequested is set as
     * soon as bindService is called; together they keep onStart from binding twice and let onStop
     * unbind a bind that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * When one of these flags is false, onCreateTrackContextMenu omits the matching entry and
     * onContextItemSelected ignores it; optionsShareEnabled decides whether the options menu keeps
     * its share item.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean contextShareEnabled = false;
    private boolean optionsShareEnabled = false;
    /**
     * Visibility applied on the next blink tick, flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that created it; fetch
     * callbacks use it to change dialogs there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index to play once the playlist and service are both ready, or -1 for none; read from
     * the starting intent or from saved state.
     */
    private int autoPlayTrack = -1;

    // Make connection to the background audioService
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder gives only a reference to the service, whose get may yield null, which is
            // why the checks below test audioService again.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            // Refreshing first makes the seek bar and title match whatever the service is already
            // doing before any new playback is started.
            refreshPlaybackUi();
            // A service paused on this playlist shows a blinking time, the same as a Paused
            // broadcast would.
            if (audioService != null && isPlayingThisPlaylist()
                && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {startBlink();}

            if (playlist != null && audioService != null)
            {
                Playlist svcPlaylist = audioService.getPlaylist();
                // Three cases: the service holds a matching non-empty playlist, which is adopted;
                // it holds a different non-empty one, which is left alone so other playback is not
                // disturbed; or it holds none or an empty one, which is replaced with ours.
                if (svcPlaylist != null && svcPlaylist.size() != 0)
                {
                    // The service already has this playlist, so use its copy
                    if (playlist.matches(svcPlaylist))
                    {
                        // Adopting the service's copy keeps its current index and playback state
                        // visible in this list.
                        playlist = svcPlaylist;
                        // Each time this activity hands the service a playlist it sets startIndex
                        // to 0 and turns autoplay off.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {adapter.setPlaylist(svcPlaylist);}
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit autoplay track wins over the play-first request, and both are
                // cleared so playback starts at most once; if the playlist is not loaded yet,
                // refreshPlaylistAdapter performs the same check later.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrackPending = false;
                }
                else if (playFirstTrackPending)
                {
                    playTrack(0);
                    playFirstTrackPending = false;
                }
            }

            // The service now exists, so the indicators are recomputed, though preferences still
            // take priority in getShuffleMode and getRepeatMode.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Once connected, the cache service is pointed at audio_cache.dat and then asked to
            // load and merge this activity's own cache file.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio369879_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Dropping cacheHandle with the binding leaves no handle to a cache service that is
            // gone.
            cacheBound = false;
            cacheHandle = null;
        }
    };

    // Toggles the visibility of the current time view while paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // The first tick hides the time because blinkVisible starts false, the next shows it,
            // and so on; nothing happens until the time view has been looked up.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // A missing service or seek bar ends the loop without rescheduling; onStop clears
            // progressBar for this reason.
            if (audioService == null || progressBar == null)
                {return;}

            int position = audioService.getPosition();
            // -1 means the service has no position yet, so the label shows 0:00.
            if (position != -1)
            {
                progressBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            }
            else
            {
                progressBar.setProgress(position);
                setCurrentTime("0:00");
            }

            // The loop keeps going only while playing, so pausing or stopping ends it until
            // refreshPlaybackUi starts it again.
            if (audioService.isPlaying())
                {progressBar.postDelayed(progressUpdater, 1000L);}  // reschedule in 1 second
        }
    };

    /**
     * This builds the share text for a track: the title, any artist, album and year in
     * parentheses, then the URL if it is shareable. Title "Song", artist "A", year "1999" and no
     * album give "Song (A, 1999)". Without a title only the URL is used, and with neither the
     * inner text is empty. A non-empty result is wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parenthesised part is added only if at least one of artist, album and year
                // is present; with album "B", year "2001" and no artist the title becomes "Song
                // (B, 2001)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    String title2 = itemTitle + " (";
                    if (hasArtist)
                    {
                        title2 += artist;
                        if (hasAlbum)
                        {
                            title2 += ", " + album;
                        }
                        if (hasYear)
                        {
                            title2 += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title2 += album;
                        if (hasYear)
                        {
                            title2 += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title2 += year;
                    }

                    itemTitle = title2 + ")";
                }

                // The url follows the title after one space; an item with no url shares only the
                // title text.
                if (item.hasUrl())
                {
                    text = (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + item.url;
                }
                else {text = itemTitle;}
            }
            else if (item.url != null && item.url.length() > 0)
            {
                // With no title, the url alone is shared.
                text = item.url;
            }
        }

        // An empty result stays empty so callers can substitute their own fallback text.
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    /**
     * Parks the request code and track index first, because the rationale dialog and
     * onRequestPermissionsResult run later and read them from the fields. Without storage
     * permission it either explains and then requests, or requests directly, and returns; with
     * permission it maps the code to a RingtoneManager type and sets the sound at once.
     */
    private void handleSetSoundRequest(int requestCode, int trackIndex)
    {
        pendingPermissionCode = requestCode;
        pendingSoundType = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
            != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    ActivityCompat.requestPermissions(Audio369879.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingPermissionCode);
                                    break;
                                }

                                // showConfirmDialog wires the same listener to the Cancel button,
                                // so it lands here and drops the parked request.
                                default:
                                {
                                    pendingPermissionCode = -1;
                                    pendingSoundType = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                            {pendingPermissionCode = -1; pendingSoundType = -1;}
                    });
            }
            else
            {
                // Request the permission. The result will be received in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
            // The parked fields stay set on this path so the permission result can still find the
            // track index.
            return;
        }

        // Permission has been granted, proceed
        switch (requestCode)
        {
            // A code outside these three sets nothing; the pending fields are cleared either way.
            case REQUEST_WRITE_RINGTONE: {setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE); break;}
            case REQUEST_WRITE_NOTIFICATION_SOUND: {setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;}
            case REQUEST_WRITE_ALARM_SOUND: {setAsSound(trackIndex, RingtoneManager.TYPE_ALARM); break;}
        }
        pendingPermissionCode = -1;
        pendingSoundType = -1;
    }

    /**
     * Sends a LOAD request to the playlist manager service with the playlist file name and the
     * maximum acceptable age in milliseconds; the answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the latter triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev662530.app834156.Audio369879.PlaylistManager.action.LOAD", null,
            this, Audio369879_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", "Audio369879_playlist.json");
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track info fields for a stream; artist, album and year are blanked so
     * onPrepareDialog hides their rows, and the description always comes from the item.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        String infoString;
        // empty() is compared by reference, so only the shared empty instance counts as no
        // metadata; with metadata named "Radio X" the title becomes the item title, a blank line,
        // then "Radio X".
        if (info != null && info != ShoutcastInfo.empty())
        {
            String newline = System.getProperty("line.separator");
            if (info.getName().length() > 0) {trackInfoTitle = item.title + newline + newline + info.getName();}
            else {trackInfoTitle = item.title;}

            // Five lines joined by the platform line separator: online or offline status, current
            // and unique listeners, peak listeners, maximum listeners and bitrate.
            infoString =
                getString((info.online != 0) ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + newline +
                    getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners),
                    Integer.valueOf(info.uniqueListeners)) + newline +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) +
                    newline + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) +
                    newline + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        }
        else
        {
            trackInfoTitle = item.title;
            infoString = "";
        }

        trackInfoShoutcast = infoString;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called by fetch callbacks and by the error paths in onPrepareDialog. The task and pending
     * item are cleared at once on the calling thread, while the dialog swap is posted to the
     * handler so it runs on the activity's thread and after any prepare call in progress has
     * finished.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        loadTask = null;
        gettingTrackInfo = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed, not just dismissed, so the next fetch
                    // request creates and prepares it afresh.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and unknown modes show the shuffle icon in the accent color; SHUFFLE keeps the
     * current drawable and tints it with the primary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton indicator =
            (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE:
                {
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     Update playlist.shuffleMode (if playlist != null), the service's playlist (if audioService != null)
     and the shuffle icon.  Also saves the value in SharedPreferences.
     @param mode The new mode (SEQUENTIAL or SHUFFLE)
     @param message If non-null and non-empty this message will be shown in a toast
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            // The local playlist is reshuffled each time SHUFFLE is chosen.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {playlist.shuffle();}
        }
        Playlist svcPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (svcPlaylist != null)
        {
            svcPlaylist.shuffleMode = mode;
            // The service playlist is shuffled only when its order differs from the local
            // playlist's, so a copy already holding the newly shuffled order is left as is.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                && (playlist == null || !svcPlaylist.hasSameOrder(playlist)))
                {svcPlaylist.shuffle();}
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value right after
                // this returns.
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0)
            {showToast(message);}
    }

    /**
     * OFF shows the plain repeat icon in the accent color, ONE_TRACK the repeat-one icon in the
     * primary color, and ALL_TRACKS the plain icon in the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicatorImageView =
            (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorImageView != null)
        {
            switch (mode)
            {
                case OFF:
                {
                    indicatorImageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    indicatorImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    indicatorImageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                    indicatorImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    indicatorImageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    indicatorImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    indicatorImageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    indicatorImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     Update the service's repeat mode (if audioService != null), playlist.repeatMode (if playlist != null)
     and the repeat icon.  Also saves the value in SharedPreferences.
     @param mode The new mode
     @param message If non-null and non-empty this message will be shown in a toast
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null) {audioService.setRepeatMode(mode);}
        if (playlist != null) {playlist.repeatMode = mode;}
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0)
            {showToast(message);}
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back-press and outside-touch dismissal.
     */
    private void showConfirmDialog(String query, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(query).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only while playing and while the service's playlist matches this one,
     * so playback of another playlist leaves the play button visible here; exactly one of the two
     * buttons is visible after each call.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {playButton = (ImageButton)findViewById(R.id.play);}
        if (playButton != null)
        {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {pauseButton = (ImageButton)findViewById(R.id.pause);}
        if (pauseButton != null)
        {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False without a cache service or with a null or empty name, otherwise whether the resolved
     * cache path exists on disk; CacheSyncTask calls this from its background thread.
     */
    private boolean isCachedFileAvailable(String filename)
    {
        return cacheService != null && filename != null && filename.length() > 0
            && new File(cacheService.getCachedPath(filename)).exists();
    }

    /**
     * True for any non-null url except the last one whose fetch failed, so a broken stream status
     * page is not fetched twice in a row; a null url gives false.
     */
    private boolean isNewHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Parks the request and asks the user to open the system write-settings screen for this
     * package; the outcome arrives in onActivityResult under REQUEST_CHANGE_SYSTEM_SETTINGS, which
     * resumes the request through handleSetSoundRequest.
     */
    private void requestWriteSettingsThen(int code, int trackIndex)
    {
        pendingPermissionCode = code;
        pendingSoundType = trackIndex;

        DialogInterface.OnClickListener dialogListener =
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // ACTION_MANAGE_WRITE_SETTINGS takes the target app as a package: uri.
                            intent.setData(Uri.parse("package:com.mivorio.dev662530.app834156"));
                            startActivityForResult(intent, REQUEST_CHANGE_SYSTEM_SETTINGS);
                            break;
                        }

                        default:
                        {
                            pendingPermissionCode = -1;
                            pendingSoundType = -1;
                            break;
                        }
                    }
                }
            };

        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingPermissionCode = -1;
                    pendingSoundType = -1;
                }
            };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            dialogListener, cancelListener);
    }

    // Hands the service the loaded playlist, keeping the service's current track selected
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens until both a service and a new playlist exist.
        if (audioService == null || newPlaylist == null) {return;}

        Playlist svcPlaylist = audioService.getPlaylist();
        if (svcPlaylist != null)
        {
            Playlist.checkState();
            // Index carrying happens only when the service's playlist no longer matches the old
            // local playlist but does match the new one; when it matches neither, the service
            // keeps its own playlist and the method returns.
            if (!svcPlaylist.matches((Object) playlist))
            {
                if (!svcPlaylist.matches(newPlaylist)) {return;}

                int currentIndex = svcPlaylist.getCurrentIndex();
                // The service's index is reused only if it still points at the service's current
                // item; otherwise that item is looked up in the new playlist, first as an item and
                // then by url. Example: the service index is 3 but its current item now sits at 5
                // in the new playlist, so index 5 is selected.
                if (currentIndex == -1
                    || !AudioItem.areSame(svcPlaylist.getItem(currentIndex),
                        audioService.getCurrentItem()))
                {
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null)
                    {
                        currentIndex = newPlaylist.indexOf(audioItem);
                        if (currentIndex == -1)
                            {currentIndex = newPlaylist.indexOf(audioItem.url);}
                    }
                    else {currentIndex = -1;}
                }
                // An index of -1 or out of range leaves the new playlist's selection unchanged.
                if (newPlaylist.isValidIndex(currentIndex))
                    {newPlaylist.setCurrentIndex(currentIndex);}
            }

            // The new playlist takes the service's playback state so the list shows playing or
            // paused rows correctly; when the service had no playlist this copy is skipped.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    private void showToast(String message)
    {
        // Null or empty messages are dropped without a toast.
        if (message == null || message.length() == 0) {return;}
        if (toast == null) {toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);}
        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * A titleColor of -1 means no swatch color, so the primary color comes from the toolbar theme,
     * or stays as it was when no such theme exists. The accent starts equal to the primary color
     * and is replaced by the theme's accent when a toolbar theme exists. Transport buttons, title
     * and times take the primary color and the mode indicators the accent, though the indicator
     * updates may later retint the indicators per mode.
     */
    private void applyToolbarColors(int titleColor)
    {
        if (titleColor == -1)
        {
            int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (attr != 0)
            {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, attr));
            }
        }
        else {primaryColor = titleColor;}

        // Buttons can use the accent
        accentColor = primaryColor;

        // If there is a custom toolbar theme, use its accent
        int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (attr != 0)
        {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, attr), primaryColor);
        }

        ImageView forwardButton = (ImageView)findViewById(R.id.play);
        if (forwardButton != null)
        {
            forwardButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        forwardButton = (ImageView)findViewById(R.id.pause);
        if (forwardButton != null)
        {
            forwardButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {textView.setTextColor(primaryColor);
        }

        ImageView imageView;
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the shuffle and repeat mode colors
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {textView.setTextColor(primaryColor);}
    }

    /**
     * Guards run in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and telephony present when the target is the ringtone. The work itself goes to
     * SetRingtoneService with the item, the playlist folder and the sound type.
     */
    private void setAsSound(int trackIndex, int soundType)
    {
        // Only try to set the ringtone if the SD card is available for writing
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist == null)
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem selectedItem = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
            if (selectedItem == null)
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            if (selectedItem.type.isLive())
            {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                return;
            }

            // Only the ringtone needs a phone; notification and alarm sounds skip this check.
            if (!isPhoneAvailable() && soundType == RingtoneManager.TYPE_RINGTONE)
            {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            // Set the ringtone in the ringtone service
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.AUDIO_ITEM", selectedItem);
            intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null) {totalTimeView = (TextView)findViewById(R.id.time_total);}
        if (totalTimeView != null) {totalTimeView.setText(text);}
    }

    /**
     * Always moves the local selection; playback starts only when the adapter has an item at that
     * index and the service reference exists. Starting the service as well as binding keeps it
     * started apart from this activity's binding.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null) {playlist.setCurrentIndex(trackIndex);}
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing titleView makes refreshPlaybackUi treat the title as unset and replace it
            // with the service's now-playing text.
            titleView = null;
            // When not yet bound, the UI refresh is left to onServiceConnected after this bind
            // connects.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null) {currentTimeView = (TextView)findViewById(R.id.time_current);}
        if (currentTimeView != null) {currentTimeView.setText(text);}
    }

    /**
     * Returns "audio_event", the lower-cased type name with a suffix.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getSoundTypeName(int type)
    {
        int resid;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE: {resid = R.string.ringtone; break;}
            case RingtoneManager.TYPE_NOTIFICATION: {resid = R.string.notification_sound; break;}
            case RingtoneManager.TYPE_ALARM: {resid = R.string.alarm_sound; break;}
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(resid);
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved and
     * compared later.
     */
    private void setTitleText(String text)
    {
        statusText = text;
        if (titleView == null) {titleView = (TextView)findViewById(R.id.track_title);}
        if (titleView != null) {titleView.setText(text);}
    }

    /**
     * Builds an empty template playlist carrying the path, the automatic source, the current
     * shuffle and repeat modes and this class name as its id, stores it as the manager's current
     * playlist, then asks the manager to expand it from four resource arrays and save the result.
     * The answer is a PLAYLIST_EXPANDED or ERROR broadcast, and the refresh spinner starts right
     * away.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev662530.app834156.Audio369879.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio369879_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio369879/playlist_834156_662530_369879";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();

        Audio369879_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILES_RES_ID", R.array.Audio369879_track_files);
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio369879_track_titles);
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio369879_track_descriptions);
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio369879_track_types);

        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", "Audio369879_playlist.json");
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenu();
    }

    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null) {return;
        }

        // The adapter is created once with this activity as all three listeners; later calls only
        // swap its playlist.
        if (recyclerView.getAdapter() == null)
            {recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio369879));}
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {adapter.setPlaylist(playlist);}
        }

        // Scroll to the previous position
        SharedPreferences settings = getPreferences(0);
        if (settings != null)
        {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {layoutManager.scrollToPosition(listIndex);}
        }

        if (playlist != null && audioService != null)
        {
            // A pending autoplay starts only when the service is stopped, or paused on a different
            // playlist, so a paused session of this same playlist is not restarted; for example,
            // when paused here serviceBusy is true and nothing plays, yet the request is still
            // cleared.
            if (autoPlayTrack >= 0)
            {
                boolean serviceBusy = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceBusy)) {playTrack(autoPlayTrack);}
                autoPlayTrack = -1;
            }
            else
            {
                // With nothing pending, the method returns without touching the service.
                if (!playFirstTrackPending) {return;}
                boolean serviceBusy = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceBusy)) {playTrack(0);}
            }
            playFirstTrackPending = false;
        }
    }

    /**
     * Named preference file holding the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev662530.app834156.AudioActivity", 0);
    }

    /**
     * The stored name wins whenever the preference file exists, defaulting to OFF; valueOf throws
     * on an unknown name, so the fallbacks below run only when no preference file is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            {repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));}
        if (repeat == null)
        {
            if (playlist != null)
                {repeat = playlist.repeatMode;}
            else if (audioService != null)
                {repeat = audioService.getRepeatMode();}
            else
                {repeat = Playlist.RepeatMode.OFF;}
        }
        return repeat;
    }

    /**
     * Same order as getRepeatMode: the stored name defaulting to SEQUENTIAL, then the playlist,
     * then the service.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        if (mode == null)
        {
            if (playlist != null)
                {mode = playlist.shuffleMode;}
            else if (audioService != null)
                {mode = audioService.getShuffleMode();}
            else
                {mode = Playlist.ShuffleMode.SEQUENTIAL;}
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is, plus the playlist's playback state
     * name and current index, so refreshPlaylistAdapter can scroll back later.
     */
    private void savePlaybackState()
    {
        if (layoutManager == null) {return;}
        int scrollPos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (scrollPos == RecyclerView.NO_POSITION) {scrollPos = 0;}

        SharedPreferences settings = getPreferences(0);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", scrollPos);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Checks only that the service's playlist matches this one, so it is true while paused or
     * stopped as well.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist())));
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so writing is treated as allowed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {return Settings.System.canWrite(this);}
        return true;
    }

    /**
     * Treats a missing TelephonyManager as a phone; false only when the phone type is
     * PHONE_TYPE_NONE.
     */
    private boolean isPhoneAvailable()
    {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void updateRefreshMenu()
    {
        // Show the refresh progress on the menu item, or remember to do it once the menu exists
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            // Expanding the action view shows the spinner, so nothing remains pending.
            isRefreshPending = false;
        }
        else {isRefreshPending = true;}
    }

    private void resetProgress()
    {
        // The seek bar is looked up again if onStop dropped it.
        if (progressBar == null)
            {progressBar = (SeekBar)findViewById(R.id.seekbar);}
        if (progressBar != null) {progressBar.setProgress(0);}
        setCurrentTime("0:00");
    }

    private void stopRefreshProgress()
    {
        if (refreshItem != null) {MenuItemCompat.collapseActionView(refreshItem);}
        isRefreshPending = false;
    }

    /**
     * Looks the seek bar up on every call and returns without it. When the service is on this
     * playlist the bar is enabled, its range is the duration and the title, times and update loop
     * follow the service; otherwise everything is reset to a disabled, no-track state and blinking
     * stops.
     */
    private void refreshPlaybackUi()
    {
        progressBar = (SeekBar)findViewById(R.id.seekbar);
        if (progressBar == null) {return;}

        if (audioService != null && isPlayingThisPlaylist())
        {
            progressBar.setEnabled(true);
            if (audioService.hasTrack())
            {
                progressBar.setMax(audioService.getDuration());
                // The title is replaced only when it was never set, still reads no_track or the
                // view was dropped, so an error message shown by the receiver survives a refresh.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {setTitleText(audioService.getNowPlayingText());}

                int position = audioService.getPosition();
                String positionText;
                if (position != -1)
                {
                    progressBar.setProgress(position);
                    positionText = TimeFormatter.format(position);
                }
                else
                {
                    progressBar.setProgress(0);
                    positionText = "0:00";
                }
                setCurrentTime(positionText);

                int duration = audioService.getDuration();
                // A duration of -1 is shown as 0:00.
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                if (audioService.isPlaying())
                    {progressBar.postDelayed(progressUpdater, 1000L);}
            }
            else {progressBar.setProgress(0);}

            // A new seek listener is installed on each refresh; user drags seek the service only
            // while it still plays this playlist, though the time label follows the drag anyway.
            progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingThisPlaylist()) {audioService.seekTo(progress);}
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {}
            });
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }

        progressBar.setEnabled(false);
        progressBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTitleText(getString(R.string.no_track));
        resetBlink();
        // Redrawing the rows clears any playing marker shown in the list.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {adapter.notifyDataSetChanged();}
    }

    /**
     * The manager service saves the playlist it reads from its static current playlist, so that is
     * set before the SAVE intent is sent; completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        // Tell the playlist manager service to save it
        Intent intent = new Intent("com.mivorio.dev662530.app834156.Audio369879.PlaylistManager.action.SAVE", null,
            this, Audio369879_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", "Audio369879_playlist.json");
        Audio369879_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlink()
    {
        if (blinkTask != null) {blinkTask.start();}
    }

    private void resetBlink()
    {
        // Stopping needs the time view known, so the text is left visible, not caught mid-blink.
        if (blinkTask != null && currentTimeView != null)
        {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // When the item is clicked in the RecyclerView
    @Override
    public final void onTrackClick(int trackIndex)
    {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (trackIndex < 0) {return;}
        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    // Creates a context menu (when a track is long-pressed)
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int adapterIndex)
    {
        if (playlist == null || !playlist.isValidIndex(adapterIndex)) {return;}
        AudioItem selected = playlist.getItem(adapterIndex);
        if (selected != null)
        {
            menu.setHeaderTitle(selected.title);
            menu.add(6, adapterIndex, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && isPhoneAvailable())
        {
            menu.add(1, adapterIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled)
        {
            menu.add(2, adapterIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled)
        {
            menu.add(3, adapterIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (contextShareEnabled)
        {
            menu.add(4, adapterIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio369879_activity_title);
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
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability of the parent is checked with the "material" argument through the shared
        // checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {return true;}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write-settings screen resumes the parked request, which still has to
        // pass the storage permission check; if writing is still denied, the request is dropped.
        if (requestCode == REQUEST_CHANGE_SYSTEM_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionCode != -1 && pendingSoundType != -1)
                    {handleSetSoundRequest(pendingPermissionCode, pendingSoundType);}
            }
            else
            {
                pendingPermissionCode = -1;
                pendingSoundType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // Click listener when the play, pause, stop, prev, and next buttons are clicked
    @Override
    public void onClick(View view)
    {
        Intent intent;

        if (view == null) {return;
        }

        else if (view.getId() == R.id.play)
        {
            if (audioService == null) {return;}

            // Play hands over the playlist and starts the current track, or track 0 when there is
            // no playlist.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
            intent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
            startService(intent);

            getEventName();
            getActivityTitleForAnalytics();
        }

        else if (view.getId() == R.id.pause)
        {
            if (audioService == null) {return;}
            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
        }

        else if (view.getId() == R.id.stop)
        {
            if (audioService == null) {return;}
            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }

        else if (view.getId() == R.id.prev)
        {
            if (isPlayingThisPlaylist())
            {
                intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            // If not playing anything, just select the previous song
            else
            {
                if (playlist == null)
                    {Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();}
                else
                {
                    // Moving the local selection needs a redraw so the highlighted row follows it.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {adapter.notifyDataSetChanged();}
                }
            }
        }

        else if (view.getId() == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            // If not playing anything, just select the next song
            else
            {
                if (playlist == null)
                    {Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();}
                else
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {adapter.notifyDataSetChanged();}
                }
            }
        }

        else if (view.getId() == R.id.indicator_shuffle)
        {
            // Shuffle toggles between its two modes, each change announced by a toast.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }

        else if (view.getId() == R.id.indicator_repeat)
        {
            Playlist.RepeatMode mode = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, so three taps return to
            // the start.
            switch (mode)
            {
                case OFF: {setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;}
                case ONE_TRACK: {setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;}
                case ALL_TRACKS: {setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;}
            }
        }
    }

    // Handles the context menu item that was selected when a track is long-pressed
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index == -1) {return super.onContextItemSelected(item);}

        int groupId = item.getGroupId();
        if (groupId == 6)  // track info
        {
            if (playlist != null)
            {
                AudioItem selected = playlist.getItem(index);
                if (selected != null)
                {
                    selected.type.isLive();
                    // Only the item is recorded here; onPrepareDialog for the progress dialog
                    // starts the actual fetch.
                    gettingTrackInfo = selected;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        boolean eventSent = false;
        Intent intent;
        switch (groupId)
        {
            case 1:  // ringtone
            {
                if (ringtoneEnabled)
                {
                    // Without the system write-settings grant the user is sent to that screen
                    // first; otherwise the request goes straight to the storage permission check.
                    if (canWriteSettings()) {handleSetSoundRequest(REQUEST_WRITE_RINGTONE, index);}
                    else {requestWriteSettingsThen(REQUEST_WRITE_RINGTONE, index);}
                }
                break;
            }

            case 2:  // notification sound
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings()) {handleSetSoundRequest(REQUEST_WRITE_NOTIFICATION_SOUND, index);}
                    else {requestWriteSettingsThen(REQUEST_WRITE_NOTIFICATION_SOUND, index);}
                }
                break;
            }

            case 3:  // alarm sound
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings()) {handleSetSoundRequest(REQUEST_WRITE_ALARM_SOUND, index);}
                    else {requestWriteSettingsThen(REQUEST_WRITE_ALARM_SOUND, index);}
                }
                break;
            }

            case 4:  // share
            {
                if (contextShareEnabled)
                {
                    String shareText;
                    intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // The track's own share text is used when it has a title or url;
                            // otherwise the text names the app.
                            shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0)
                                {shareText = getString(R.string.listening_to, AppNames.getName(this, fallbackStringId));}

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                            {Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();}
                    }
                    else
                        {Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();}

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }

            case 11:  // download, then play
            {
                if (playlist == null) {break;}
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLive()) {break;}

                // Separate request codes keep the play and load PendingIntents distinct, since
                // PendingIntents with equal intents and equal request codes are treated as the
                // same one.
                int requestCode = IdGenerator.next();
                Playlist currentPlaylist = playlist;
                String title = audioItem.title;
                Intent playIntent = new Intent("com.mivorio.dev662530.app834156.audio.action.PLAY",
                    null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null)
                {
                    playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_MANAGER_PREFIX",
                    Audio369879_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty())
                {
                    playIntent.putExtra("com.mivorio.dev662530.app834156.extra.TITLE", title);
                }
                // The play intent carries a PendingIntent that reloads this activity's playlist
                // file through the manager, plus the playlist id and manager action prefix.
                Intent loadIntent = Audio369879_PlaylistManager.createLoadIntent(this, "Audio369879_playlist.json");
                playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (pendingPlay == null)
                {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }

                // A bound cache service queues the download directly with the play PendingIntent;
                // otherwise a DOWNLOAD intent with AUTOPLAY and the same PendingIntent is sent to
                // AudioCacheService.
                if (cacheService != null)
                {
                    cacheService.enqueueDownload(audioItem.url, false, true, pendingPlay);
                }
                else
                {
                    Intent downloadIntent = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", audioItem.url);
                    downloadIntent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY_INTENT", pendingPlay);
                    startService(downloadIntent);
                }
                eventSent = true;
                break;
            }

            case 12:  // download
            {
                if (playlist == null) {break;}
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
                {
                    if (cacheService != null)
                    {
                        // Group 12 downloads without autoplay, directly or through an intent,
                        // mirroring group 11.
                        cacheService.downloadFile(audioItem.url);
                        return true;
                    }
                    intent = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", audioItem.url);
                    intent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY", false);
                    startService(intent);
                    return true;
                }
                break;
            }

            case 13:  // cancel download
            {
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        // Cancelling needs a bound cache service; without one the choice is
                        // consumed with no effect.
                        cacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                break;
            }

            case 14:
            case 15:  // play
            {
                // Groups 14 and 15 both play the track and count as a playback event.
                playTrack(index);
                eventSent = true;
                break;
            }

            case 16:  // pause
            {
                // Pause and stop apply only when the chosen row is the service's current track of
                // this playlist.
                if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            }

            case 17:  // stop
            {
                if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            }

            case 18:  // back to the start of the track
            {
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    // For the service's current track, playback seeks to 0 and the cached position
                    // is reset; for other tracks only the cached position is reset, which needs
                    // the cache service.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {cacheService.setPlaybackPosition(playlist.getUrl(index), 0);}
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setPlaybackPosition(playlist.getUrl(index), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        // Rows are redrawn only if a position was actually reset.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {adapter.notifyDataSetChanged();}
                    }
                }
                break;
            }

            case 19:  // delete the cached file
            {
                if (playlist == null) {break;}
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null)
                {
                    if (cacheService != null)
                    {
                        cacheService.deleteCachedFile(audioItem.url);
                        return true;
                    }
                    intent = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", audioItem.url);
                    startService(intent);
                    return true;
                }
                break;
            }

            default:
                {return super.onContextItemSelected(item);}
        }

        // Send an analytics event if playback was started
        if (eventSent) {getEventName(); getActivityTitleForAnalytics();}

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Later steps look up views, so the base class is expected to have set the content view
        // during super.onCreate.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio369879_activity_title);

        // Inflate the layout containing the transport controls
        final ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id they have in their own layout.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {controlsStub.setVisibility(View.GONE);}
        }

        if (playButton == null) {playButton = (ImageButton)findViewById(R.id.play);}
        if (playButton != null) {playButton.setOnClickListener(this);}
        if (pauseButton == null) {pauseButton = (ImageButton)findViewById(R.id.pause);}
        if (pauseButton != null) {pauseButton.setOnClickListener(this);}

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {prevButton.setOnClickListener(this);}
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {nextButton.setOnClickListener(this);}

        ImageButton button;
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {button.setOnClickListener(this);}

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {button.setOnClickListener(this);}

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showProgress = false;
        if (savedInstanceState != null)
        {
            // An open info dialog or a pending fetch sets showProgress, which later forces a
            // reload of the playlist with no age limit.
            showProgress = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showProgress;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (gettingTrackInfo != null) {showProgress = true;}
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {setTitleText(statusText);}

            isRefreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            isPlaylistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // A specific track to autoplay once the service is connected
            autoPlayTrack = savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstTrackPending = false;

        // If the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist.
        if (!Audio369879_PlaylistManager.isLoadingOrExpanding(this))
        {
            isPlaylistExpandable = Playlist.isExpandable(this,
                R.array.Audio369879_track_types, R.array.Audio369879_track_files);

            if (isPlaylistExpandable)
            {
                needRefreshAction = true;

                // 86400000 ms is 24 * 60 * 60 * 1000, a one-day limit; 0 is used when dialog state
                // is being restored.
                long maxAge = (!showingTrackInfo && !showProgress) ? 86400000L : 0L;
                loadPlaylist(maxAge);  // 0 for maxAge means to just reload it no matter what
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio369879/playlist_834156_662530_369879";
                Playlist.PlaylistExpander resourceExpander = expander.
                    withResources(this,
                        R.array.Audio369879_track_files, R.array.Audio369879_track_titles,
                        R.array.Audio369879_track_descriptions, R.array.Audio369879_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = getClass().getName();
                playlist = resourceExpander.build();

                refreshPlaylistAdapter();
            }
        }
        else
        {
            // On a fresh start the flags are recomputed from the resources; after recreation the
            // restored values are kept.
            if (savedInstanceState == null)
            {
                needRefreshAction = isPlaylistExpandable
                    = Playlist.isExpandable(this,
                        R.array.Audio369879_track_types, R.array.Audio369879_track_files);
            }

            // An expansion already in progress shows the spinner once the menu exists.
            if (Audio369879_PlaylistManager.isExpanding(this)) {updateRefreshMenu();}
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Save the current rotation
        Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can return null, so the rotation is stored only when a display exists.
        if (d != null) {displayRotation = d.getRotation();}

        // Theme colors apply until onToolbarSwatchReady supplies swatch colors.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        switch (dialogId)
        {
            case DIALOG_TRACK_INFO:
            {
                // A fresh view is inflated for each new dialog, and onPrepareDialog fills it
                // before each showing.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Both OK and cancel clear showingTrackInfo so saved state does not reopen the
                // dialog.
                return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                        {showingTrackInfo = false;}
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                        {showingTrackInfo = false;}
                }).create();
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling acts only while a task exists; it stops the task, forgets the
                        // item and removes the dialog so the next request rebuilds it.
                        if (loadTask != null)
                        {
                            loadTask.cancel(true);
                            loadTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                {return super.onCreateDialog(dialogId);}
        }
    }

    /**
     * The share item is forced into the action bar when sharing is enabled and removed otherwise;
     * the refresh item is kept only when needRefreshAction is set, and a spinner requested earlier
     * starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (optionsShareEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);  // needed for progress icon spinner
            if (isRefreshPending) {updateRefreshMenu();}
        }
        else
        {
            refreshItem = null;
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

    @Override
    protected void onDestroy()
    {
        // Cancelling the fetch here stops its callbacks from touching a destroyed activity's
        // dialogs.
        if (loadTask != null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }
        gettingTrackInfo = null;
        // The blink timer is stopped so it stops toggling the time view once the activity is gone.
        blinkTask.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * handled decides whether the item also goes to the superclass; repeat choices fall through
     * when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // This entry only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.refresh:
            {
                // The scroll position is saved before expanding so the list returns to it once the
                // new playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else {handled = false;}
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else {handled = false;}
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else {handled = false;}
                break;
            }

            case R.id.share:
            {
                String shareText = "";

                // Add the playing track if there is one, or the currently selected item
                if ((audioService != null) && audioService.hasTrack())
                {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl())
                    {
                        if (shareText.length() > 0) {shareText += " ";}
                        shareText += audioItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0)
                    {shareText = getString(R.string.listening_to, AppNames.getName(this, fallbackStringId));}

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                // handled is cleared after setting the mode, so the selection is also passed to
                // the superclass.
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                    {startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));}
                break;
            }

            default:
            {
                handled = false;
            }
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
        // State is saved on every pause, so the scroll position and selection are stored even if
        // the process ends later.
        savePlaybackState();
        isConfigChanging = false;
    }

    /**
     * Each showing of the info dialog rewrites its fields, and artist, album, year, stream info
     * and description each hide their heading, divider and text when empty. Showing the progress
     * dialog starts the fetch that will replace it.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView;
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty title shows the track_has_no_title text.
                    String text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(text);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                boolean hasArtist = (trackInfoArtist != null && trackInfoArtist.length() > 0);
                if (hasArtist)
                {
                    if (artistHeading != null) {artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null)
                    {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null) {artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                boolean hasAlbum = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
                if (hasAlbum)
                {
                    if (albumHeading != null) {albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null)
                    {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null) {albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                boolean hasYear = (trackInfoYear != null && trackInfoYear.length() > 0);
                if (hasYear)
                {
                    if (yearHeading != null) {yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null)
                    {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null) {yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                boolean hasShoutcast = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
                if (hasShoutcast)
                {
                    if (shoutcastHeading != null) {shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null)
                    {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null) {shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                boolean hasDescription = (trackInfoDescription != null && trackInfoDescription.length() > 0);
                if (hasDescription)
                {
                    if (descriptionHeading != null) {descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null)
                    {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the freshly set text has been
                            // laid out.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                    {scrollView.scrollTo(0, trackInfoScrollY);}
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null) {descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }

        else if (dialogId == DIALOG_GETTING_TRACK_INFO)
        {
            final AudioItem selected = gettingTrackInfo;
            if (selected != null)
            {
                // Live streams get status metadata fetched from their url, unless that url failed
                // last time, in which case the dialog opens at once with empty metadata.
                if (selected.type.isLive())
                {
                    if (isNewHtml(selected.url))
                    {
                        gettingTrackInfo = selected;
                        MetadataFetchTask.DownloadListener2 onMetadataFetchComplete = new MetadataFetchTask.DownloadListener2()
                        {
                            @Override
                            public void onTrackLoaded(ShoutcastInfo metadata)
                                {showTrackInfo(selected, metadata);}

                            // A stream whose status page failed is not asked again.
                            @Override
                            public void onError(String url, int code)
                            {
                                // Only connection and format errors mark the url as bad.
                                if (code == MetadataFetchTask.ERROR_CONNECTION || code == MetadataFetchTask.ERROR_FORMAT)
                                    {lastBadHtml = url;}
                            }
                        };

                        MetadataFetchTask task = new MetadataFetchTask(onMetadataFetchComplete);
                        loadTask = task;
                        task.execute(new String[]{selected.url});
                    }
                    else
                    {
                        showTrackInfo(selected, ShoutcastInfo.empty());
                    }
                    return;
                }

                // Files, unlike streams, have their tags read either from a bundled asset or from
                // a remote url, and the listener receives the result.
                gettingTrackInfo = selected;
                // The tags of the file fill the dialog.
                TrackInfoListener onMetadataFetchComplete = new Audio369879$17(this, selected);
                if (selected.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(onMetadataFetchComplete);
                    loadTask = task;
                    try
                    {
                        String filename = selected.url;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // A non-empty playlist folder prefixes the asset path, so folder "music"
                        // and url "a.mp3" open "music/a.mp3".
                        if (folder != null && !"".equals(folder)) {filename = folder + "/" + filename;
                        }

                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                    }
                    catch (IOException ioe)
                    {
                        ioe.printStackTrace();
                        loadTask = null;
                        gettingTrackInfo = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                    {showTrackInfo(selected, ShoutcastInfo.empty());}
                            });
                        }
                    }
                }
                else  // remote file (but not a stream)
                {
                    RemoteMetadataTask task = new RemoteMetadataTask(onMetadataFetchComplete);
                    loadTask = task;
                    task.execute(new String[]{selected.url});
                }
            }
            else
            {
                // With no pending item the progress dialog is removed, posted because it cannot be
                // removed while it is being prepared.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                            {removeDialog(DIALOG_GETTING_TRACK_INFO);}
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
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
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {checkedItem.setChecked(true);}
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK: {itemId = R.id.repeat_mode_single; break;}
                    case ALL_TRACKS: {itemId = R.id.repeat_mode_all; break;}
                    default: {break;}
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {checkedItem.setChecked(true);}
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // For handling the permissions requests needed to set ringtones on Android 6+
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_RINGTONE:
            {
                // If request is canceled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);}
                break;
            }

            case REQUEST_WRITE_NOTIFICATION_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);}
                break;
            }

            case REQUEST_WRITE_ALARM_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);}
                break;
            }

            default: {super.onRequestPermissionsResult(requestCode, permissions, grantResults); break;}
        }

        pendingPermissionCode = -1;
        pendingSoundType = -1;
    }

    /**
     * Coming back from stopped: an expanded playlist is expanded again, and a saved one is
     * reloaded if under a day old, 24 * 60 * 60 * 1000 = 86,400,000 ms; other statuses change
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (isPlaylistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio369879_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                {expandPlaylist();}
            else if (status == PlaylistStatus.SAVED)
                {loadPlaylist(24L * 60L * 60L * 1000L);}  // Max age 1 day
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

    // Only called when the configuration changes
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set only when the activity is being recreated for a configuration change; onPause clears
        // it.
        isConfigChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate under the same name; the scroll offset is
     * taken live from the dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null)
            {outState.putParcelable("GettingTrackInfo", gettingTrackInfo);}
        outState.putString("LastBad7Html", lastBadHtml);

        // Save the state of the track info dialog if it's open
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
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

        outState.putBoolean("StartProgressWhenActionReady", isRefreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", isPlaylistExpandable);
        outState.putInt("AutoPlayTrack", autoPlayTrack);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Refreshed on each start so preference changes made elsewhere are picked up.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audioService
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev662530.app834156.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered once per start and nulled in onStop, so each start
        // registers fresh ones.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app834156.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev662530.app834156.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev662530.app834156.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev662530.app834156.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev662530.app834156.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {broadcastManager.registerReceiver(audioServiceReceiver, filter);}
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev662530.app834156.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {broadcastManager.registerReceiver(ringtoneReceiver, filter);}
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev662530.app834156.Audio369879.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev662530.app834156.Audio369879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev662530.app834156.Audio369879.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev662530.app834156.Audio369879.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev662530.app834156.Audio369879.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {broadcastManager.registerReceiver(playlistReceiver, filter);}
        }

        // The UI is refreshed right away, before the binding connects, then again from
        // onServiceConnected.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding.
        if (isPlaylistExpandable
            && !Audio369879_PlaylistManager.isSavingOrExpanding(this))
            {savePlaylist();}

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind that has not connected yet, since bindService was already
        // called.
        if (serviceBound || bindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister for broadcasts when we're no longer visible
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these views makes the next start look them up again, and the null seek bar ends
        // the progress loop.
        titleView = null;
        progressBar = null;  // Stop the progress updater

        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int titleColor)
    {
        // -1 means no swatch background; the text and icon colors are still updated.
        if (rgb != -1)
        {
            toolbarColor = rgb;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {musicControls.setBackgroundColor(toolbarColor);}
        }

        applyToolbarColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // The base activity calls this to install the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_SET".equals(action))
                {"com.mivorio.dev662530.app834156.SetRingtoneService.ERROR".equals(action);}
        }
    }

    /**
     * Loaded and expanded playlists are adopted from the manager's static current playlist with
     * the stored modes applied, reconciled with the service and shown; a playlist that could not
     * be loaded is expanded from resources instead, and expansion results or errors end the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev662530.app834156.Audio369879.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed against the previous playlist before it is replaced: true only when a
                // service exists and its playlist is absent or matches the old local one.
                boolean playlistMatches =
                    !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio369879_PlaylistManager.getCurrentPlaylist();
                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    // Saving right after a load writes back the loaded playlist with the current
                    // modes applied.
                    savePlaylist();

                    // The service is given the new playlist only when it was not playing some
                    // other playlist.
                    if (playlistMatches)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // A paused service on this playlist restores the blinking time after reload.
                    if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {startBlink();}
                }
            }

            else if ("com.mivorio.dev662530.app834156.Audio369879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }

            else if ("com.mivorio.dev662530.app834156.Audio369879.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playlistMatches =
                    !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio369879_PlaylistManager.getCurrentPlaylist();
                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    if (playlistMatches)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshProgress();
            }

            else if ("com.mivorio.dev662530.app834156.Audio369879.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // There's nothing that we need to do when the playlist is saved
            }

            else if ("com.mivorio.dev662530.app834156.Audio369879.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws on a status name outside the enum, so the manager must send a
                    // known status.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        {
                            break;
                        }

                        case ERROR_EXPANDING:
                        {
                            // Only expansion errors stop the spinner, since loading and saving
                            // never started it.
                            stopRefreshProgress();
                            break;
                        }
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
     * Service broadcasts about other playlists are ignored; state changes drive the buttons, blink
     * and title, position and text broadcasts update their views, and errors are shown in the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only react to this activity's playlist
            if (!isPlayingThisPlaylist()) {return;}

            if ("com.mivorio.dev662530.app834156.broadcast.STATE_CHANGED".equals(action))
            {
                String playStateString = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.STATE");
                intent.getIntExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);

                // The broadcast must carry a valid state name, because valueOf throws for a
                // missing or unknown one.
                AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(playStateString);
                switch (playState)
                {
                    case Preparing:
                    {
                        if (audioService != null) {setTitleText(audioService.getNowPlayingText());}

                        // Preparing already shows the pause button so it can be pressed before
                        // audio starts.
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (progressBar != null) {progressBar.setProgress(0);}
                        setCurrentTime("0:00");
                        break;
                    }

                    case Stopped:
                    {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // A stopped track blanks the title, but a title already reading no_track
                        // is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {setTitleText("");}
                        break;
                    }

                    case Playing:
                    {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    }

                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                // Rows are redrawn after every state change so the row marking the current state
                // updates.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {adapter.notifyDataSetChanged();}
            }

            else if ("com.mivorio.dev662530.app834156.broadcast.POSITION_CHANGED".equals(action))
            {
                if (progressBar != null)
                {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.mivorio.dev662530.app834156.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }

            else if ("com.mivorio.dev662530.app834156.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while stopped, a title that is not no_track is
                // cleared to match the Stopped handling.
                if (text == null || text.length() == 0)
                    {text = getString(R.string.no_track);}
                else if (audioService != null
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                    && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {text = "";}
                setTitleText(text);
            }

            else if ("com.mivorio.dev662530.app834156.broadcast.TRACK_CHANGED".equals(action))
                {}

            else if ("com.mivorio.dev662530.app834156.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.ERROR_MESSAGE");
                if (message != null) {setTitleText(message);}
            }
        }
    }

    /**
     * Walks the playlist in the background, reconciling each cached item's file flag and state
     * with the files on disk, and reports whether anything changed so onPostExecute can redraw the
     * list. With a service present it also resets stale PLAYING or STREAMING states and writes the
     * service's current track state.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        Audio369879 activity;

        // Go through the entire playlist and make sure that the CacheItem flags
        // reflect what's actually in the cache and the status is not stuck
        @Override
        protected final Boolean doInBackground(Object... params)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null)
            {
                // With stream caching disabled, every file flag is cleared, since the availability
                // test below requires caching to be enabled.
                boolean streamCacheIsEnabled = NetworkState.isCacheAllowed();
                boolean autoDownloadQueued = NetworkState.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    boolean currentTrackMatches = activity.playlist.matches(activity.audioService.getPlaylist());
                    // With a foreign playlist, currentTrackMatches is false, so every PLAYING or
                    // STREAMING state is reset and no track's status is synced.
                    AudioItem selected = currentTrackMatches
                        ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {continue;
                        }

                        String url = item.url;
                        boolean selection = item.isSameAs(selected);
                        if (activity.cacheService.isCached(url))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            // A set file flag whose file is missing is cleared; a DOWNLOADED item
                            // without the flag gets it if the file exists and is reset to NONE
                            // otherwise.
                            if (cacheItem.fileFlag)  // the track is cached
                            {
                                // Reset the cache attribute if the file is not there
                                if (!(streamCacheIsEnabled && activity.isCachedFileAvailable(cacheItem.path)))
                                {
                                    activity.cacheService.setFileFlag(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (streamCacheIsEnabled && activity.isCachedFileAvailable(cacheItem.path))
                                {
                                    activity.cacheService.setFileFlag(url, true);
                                }
                                else
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Start downloading queued items if auto-download is enabled
                            if (autoDownloadQueued
                                && state == CacheItem.CacheState.QUEUED)
                            {
                                // Skip live streams
                                if (item.isDownloadable() && !item.type.isLive())
                                {
                                    activity.cacheService.downloadFile(item.url);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING
                                || (state == CacheItem.CacheState.STREAMING))
                                && (!currentTrackMatches || !selection))
                            {
                                // Reset items stuck thinking they are playing or streaming
                                activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // Sync the status of the service's current track
                        if (currentTrackMatches && selection)
                        {
                            CacheItem.CacheState newStatus;
                            // The current track becomes STREAMING or PLAYING while playing and
                            // PAUSED while paused; a stopped service leaves its status untouched.
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    newStatus = CacheItem.CacheState.STREAMING;
                                }
                                else
                                {
                                    newStatus = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else if (activity.audioService.isPaused())
                            {
                                newStatus = CacheItem.CacheState.PAUSED;
                            }
                            else {continue;
                            }  // skip items that are not playing and not paused

                            activity.cacheService.setStatus(url, newStatus);
                            changed = true;
                        }
                    }
                }
                else
                {
                    // Without a service, only the file flag and DOWNLOADED reconciliation runs;
                    // items with a valid flag or in other states are skipped without counting as
                    // changes.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {continue;
                        }

                        String url = item.url;
                        if (activity.cacheService.isCached(url))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            if (cacheItem.fileFlag)  // the track is cached
                            {
                                if (streamCacheIsEnabled && activity.isCachedFileAvailable(cacheItem.path))
                                    {continue;}
                                activity.cacheService.setFileFlag(url, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {continue;}
                                if (streamCacheIsEnabled && activity.isCachedFileAvailable(cacheItem.path))
                                {
                                    activity.cacheService.setFileFlag(url, true);
                                }
                                else
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed)
        {
            // The list is redrawn only for a completed, not cancelled, run that changed something.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {adapter.notifyDataSetChanged();}
            }
        }
    }  // CacheSyncTask
}  // Audio369879
