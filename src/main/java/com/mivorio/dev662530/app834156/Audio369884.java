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
 * Implements View.OnClickListener for the player controls, and the two PlaylistAdapter listener
 * interfaces so the adapter built in refreshList can call back into onTrackClick and
 * onCreateTrackContextMenu with a row index.
 */
public class Audio369884 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Its adapter is created lazily by refreshList the first time a playlist is available, and
     * several methods cast it to PlaylistAdapter, so nothing else should be set as its adapter.
     */
    protected RecyclerView recyclerView;
    /**
     * Used both to restore the saved scroll position in refreshList and to read the first fully
     * visible row in savePosition.
     */
    protected LinearLayoutManager layoutManager;

    /** Services bound or connected */
    private boolean serviceBound = false;
    /**
     * Set when bindService has been called but onServiceConnected has not yet run. Together with
     * serviceBound it stops onStart from binding twice and tells onStop that unbindService is
     * needed.
     */
    private boolean serviceBinding = false;
    /**
     * Set and cleared only by cacheConnection.
     */
    private boolean cacheBound;

    /** Service objects */
    private AudioService audioService;
    /**
     * Looked up again on every syncWithService call and dropped in onStop, so it always refers to
     * the current view hierarchy.
     */
    private SeekBar seekBar;
    /**
     * Cached lazily by setTrackTitle. playTrack and onStop null it so the next call looks the view
     * up again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Each receiver is non-null only between onStart and onStop. The null checks in onStart
     * prevent a second registration.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Non-null only after cacheConnection connects. Most cache actions fall back to starting
     * AudioCacheService with an intent when it is null.
     */
    private AudioCacheService cacheService;

    /** Mode and Status */
    int stationId = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Gates the share entry in the track context menu and its handling in onContextItemSelected.
     */
    private boolean shareEnabled = false;

    /** Toast for messages */
    private Toast toast = null;

    /** Colors */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Both colors are replaced by applyColors in onCreate and again in onToolbarSwatchReady.
     * accentColor tints the main controls, while this one tints the shuffle and repeat indicators
     * when they are not highlighted.
     */
    private int defaultIconColor = 0xDFFFFFFF;

    /**
     * Current playlist.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest playlistLoader;
    /**
     * True when the track resource arrays pass Playlist.isExpandable. It decides whether onStop
     * saves the playlist and whether onRestart re-expands or reloads it, and it is kept across
     * recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection starts track 0 if the service is
     * stopped or paused on another playlist. onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Records that the refresh animation was asked for before refreshMenuItem existed.
     * onCreateOptionsMenu sees it and starts the animation once the item is built.
     */
    private boolean refreshProgress;

    /** Settings */
    private static boolean trackInfoEnabled = true;

    /**
     * Handler for UI tasks.
     */
    private final Handler handler = new Handler();

    /** Track info dialog view */
    private View trackInfoView;

    /**
     * Track info dialog data
     */

    String infoTitle;
    /**
     * These fields are the text shown in the track info dialog. showTrackInfo fills them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog writes
     * them into trackInfoView.
     */
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * The item whose info is being fetched while the progress dialog (id 3) is up. It is saved as
     * a parcelable, so a recreated activity still knows a fetch was in progress.
     */
    AudioItem trackBeingFetched;
    /**
     * The running background info task. It is cancelled in onDestroy and when the progress dialog
     * is cancelled, and cleared by showTrackInfo once results arrive.
     */
    TrackInfoTask infoTask;
    /**
     * True from showTrackInfo until the info dialog (id 2) is dismissed with OK or cancelled.
     * onSaveInstanceState reads the dialog's scroll offset only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * A URL compared by isNewHtml. When a live item's URL equals it, onPrepareDialog skips the
     * metadata fetch and shows the info at once. It is volatile because it may be read from the
     * info task's thread.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll offset of the info dialog's scroll view, restored after layout in
     * onPrepareDialog.
     */
    int trackInfoScrollY;

    /** Set while the activity is retained across a configuration change */
    private boolean retainedInstance;

    /** Whether the refresh action is shown in the options menu */
    private boolean needRefreshAction;

    /**
     * Null until onCreateOptionsMenu keeps the refresh action. showRefreshProgress and
     * hideRefreshProgress expand and collapse it.
     */
    private MenuItem refreshMenuItem;
    private LocalBroadcastManager broadcastManager;

    /**
     * The last text passed to setTrackTitle, kept even when the view is missing so it can be
     * saved. Several handlers compare it with the no_track string to decide whether to clear the
     * title.
     */
    private String statusText;

    private static NavigationHelper navigationHelper = new NavigationHelper();
    /**
     * Name of the preferences file that holds PLAYLIST_MODE and REPEAT_MODE. The list scroll
     * position goes to getPreferences instead, which is a separate per-activity file.
     */
    private static final String PREFS_NAME = "com.mivorio.dev662530.app834156.AudioActivity";

    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * A value of -1 in either field means no set-as-sound request is pending. The values survive
     * the rationale dialog, the write-settings screen and the permission callback, and each exit
     * path resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private int lastRotation = -1;
    /**
     * Track index to start automatically, or -1 for none. It comes from the launching intent or
     * the saved state and is reset to -1 once it has been used.
     */
    private int autoPlayTrack = -1;
    /**
     * These three flags gate both the context-menu entries and their handling in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * When true, onCreateOptionsMenu puts the share item on the toolbar. Otherwise it removes the
     * share item.
     */
    private boolean shareMenuShown;


    /**
     * Builds the text "title (artist, album, year)" followed by the URL, then wraps it in the
     * listening_to string. For example, title "Song", artist "A", no album, year "1999" and url
     * "u" give "Song (A, 1999) u". With an empty title only the URL is used. A null item, or one
     * with neither title nor URL, returns "" unwrapped so callers can fall back to the station
     * name.
     */
    private String describeItem(AudioItem item) {
        String trackMessage = "";
        String description = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                description = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parentheses are added only when at least one of the three fields is
                // non-empty, and the fields are comma-separated in the fixed order artist, album,
                // year.
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";

                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }

                    description += ")";
                }

                trackMessage = description;
                if (item.hasUrl()) {
                    String spacer = (trackMessage.length() > 0) ? " " : "";
                    trackMessage += spacer + item.url;
                }
            } else {
                // With no title, the URL alone becomes the message. If the URL is also empty the
                // result stays "".
                String url = item.url;
                if (url != null && url.length() > 0) {
                    trackMessage = item.url;
                }
            }
        }

        // The empty string is returned as is rather than as "listening to" with nothing, which is
        // what the share paths test for.
        description = trackMessage.length() == 0 ? "" : getString(R.string.listening_to, trackMessage);
        return description;
    }

    //********************
    //*
    //* Permissions
    //*
    //********************

    private void requestSetAsSound(int requestCode, int trackIndex) {
        // Stores the request before any dialog or permission prompt so the callbacks can resume
        // it. Codes 1, 2 and 3 stand for ringtone, notification and alarm, and the same codes are
        // used as permission request codes so onRequestPermissionsResult can map them back.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Make sure we have permission to write the file to external storage.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain to the user why we need the permission.
                String message = getString(R.string.file_save_permission_request);
                // The rationale dialog's OK button asks for the permission with the stored code,
                // and its Cancel button and back-press both clear the pending request.
                showConfirmDialog(message,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The default label falls through to the negative case, so any button
                            // other than OK drops the pending request.
                            switch (i) {
                                default:
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Nothing to do - pending action will be canceled.
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Return to requesting permission.
                                    ActivityCompat.requestPermissions(Audio369884.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                            }
                        }
                          },
                          new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // Nothing to do - pending action will be canceled.
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);

            }

        } else {
            // Now we can request to save content as the selected item.
            int type = RingtoneManager.TYPE_NOTIFICATION;
            // The permission is already held, so the request code is mapped straight to a
            // RingtoneManager type. An unknown code does nothing.
            switch (requestCode) {
                case 1:
                    type = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(trackIndex, type);
                    break;
                case 2:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(trackIndex, type);
                    break;
                case 3:
                    type = RingtoneManager.TYPE_ALARM;
                    setAsSound(trackIndex, type);
                    break;
                default:
                    // Invalid request code.
                    break;
            }
            // Cleared after the work is started, so a later onActivityResult cannot repeat it.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    //********************
    //*
    //* Playlist manager support
    //*
    //********************

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the playlist manager service to load the saved playlist file if it is no older than
        // maxAgeMillis. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
        // PlaylistManagerReceiver, and the second triggers expandPlaylist.
        Intent intent = new Intent(
                "com.mivorio.dev662530.app834156.Audio369884.PlaylistManager.action.LOAD",
                null, this, Audio369884_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME",
                "Audio369884_playlist.json");
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the playlist manager service.
     * The result arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and both stop the
     * refresh animation started at the end of this method.
     */
    private void expandPlaylist() {
        // Expand the saved playlist.
        Intent expandIntent = new Intent(
                "com.mivorio.dev662530.app834156.Audio369884.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio369884_PlaylistManager.class);

        // The expander carries the current shuffle and repeat modes from preferences, and uses the
        // class name as playlist id so later matches against the service's playlist can recognise
        // it.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Audio369884/playlist_834156_662530_369884";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();

        // The static current playlist must be set before the service starts, because the manager
        // expands that object.
        Audio369884_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio369884_track_files);
        expandIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio369884_track_titles);
        expandIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio369884_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio369884_track_types);
        expandIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME",
                "Audio369884_playlist.json");
        // Asks the manager to write the expanded playlist to the same JSON file that loadPlaylist
        // reads.
        expandIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        // If the options menu is not built yet, this only sets refreshProgress and the animation
        // starts later in onCreateOptionsMenu.
        showRefreshProgress();
    }

    /**
     * Receives fetched info for an item and opens the track info dialog. The fields are cleared at
     * once so a later save no longer records an unfinished fetch. The dialog work itself is posted
     * to handler, which belongs to the thread that created the activity, so the views and dialogs
     * are touched from there.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        trackBeingFetched = null;
        if (handler != null) {
            Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    // Dismisses the "getting track info" progress dialog before the info dialog is
                    // shown.
                    removeDialog(3);

                    String shoutcast = "";
                    // ShoutcastInfo.empty() is compared by identity, so only a real fetched result
                    // adds the status and listener lines.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String eolstr = System.getProperty("line.separator");
                        // When the stream has a name, the title becomes the item title, two line
                        // separators, then the name. Otherwise it is the item title alone.
                        infoTitle = (info.getName().length() > 0) ?
                                (item.title + eolstr + eolstr + info.getName()) : item.title;
                        // A non-zero online value picks the online text. The listener counts and
                        // bitrate follow, one per line.
                        String status = getString((info.online != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline));
                        shoutcast = status + eolstr
                                + getString(R.string.metadata_current_listeners,
                                    info.currentListeners, info.uniqueListeners) + eolstr
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + eolstr
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + eolstr
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        infoTitle = item.title;
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those sections,
                    // and the scroll offset starts at the top.
                    infoShoutcast = shoutcast;
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) reuses the dialog built in onCreateDialog, and onPrepareDialog
                    // copies the info fields into it.
                    showDialog(2);
                    isNewHtml(item.url);
                }
            };
            handler.post(runnable);
        }
    }

    /**
     * Returns false for a null URL and true for any URL that differs from lastBadHtml.
     */
    private boolean isNewHtml(String weburl) {
        if (weburl == null) {
            return false;
        }
        return !(weburl.equals(lastBadHtml));
    }

    //********************
    //*
    //* Preferences support
    //*
    //********************

    private SharedPreferences getPrefs() {
        // Private to this app and shared by getShuffleMode, setShuffleMode, getRepeatMode and
        // setRepeatMode.
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * The stored preference wins. Because getString is given a default, mode_string is null only
     * when prefs is null, and only then are the playlist's or the service's modes used. An unknown
     * stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        SharedPreferences prefs = getPrefs();
        String mode_string = (prefs != null) ? prefs.
                getString("PLAYLIST_MODE", mode.name()) : null;
        if (mode_string != null) {
            mode = Playlist.ShuffleMode.valueOf(mode_string);
        } else if (playlist != null) {
            mode = playlist.shuffleMode;
        } else if (audioService != null) {
            mode = audioService.getShuffleMode();
        }

        return mode;
    }

    /**
     * Applies the mode to the displayed playlist, the service's playlist, the icon and the stored
     * preference, then shows the message if there is one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's playlist is shuffled only when its order differs from the displayed
            // playlist, or when nothing is displayed. When both are the same object, as after
            // onServiceConnected adopts the service's copy, it is therefore not shuffled a second
            // time.
            if (mode == Playlist.ShuffleMode.SHUFFLE && ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor prefEditor = (prefs != null) ? prefs.edit() : null;
        if (prefEditor != null) {
            prefEditor.putString("PLAYLIST_MODE", mode.name());
            // commit writes synchronously, so an immediate getShuffleMode already sees the new
            // value.
            prefEditor.commit();
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same lookup as getShuffleMode, but for the REPEAT_MODE key, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
        SharedPreferences prefs = getPrefs();
        String mode_string = (prefs != null) ? prefs.
                getString("REPEAT_MODE", mode.name()) : null;
        if (mode_string != null) {
            mode = Playlist.RepeatMode.valueOf(mode_string);
        } else if (playlist != null) {
            mode = playlist.repeatMode;
        } else if (audioService != null) {
            mode = audioService.getRepeatMode();
        }

        return mode;
    }

    /**
     * Pushes the mode to the service first, then to the displayed playlist, the icon and the
     * preference.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor prefEditor = (prefs != null) ? prefs.edit() : null;
        if (prefEditor != null) {
            prefEditor.putString("REPEAT_MODE", mode.name());
            prefEditor.commit();
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    //********************
    //*
    //* Helper methods
    //*
    //********************

    private String getSoundTypeName(int type) {
        // Gives the user-facing name used in set-as-sound error toasts. Any type other than the
        // three RingtoneManager types throws IllegalArgumentException, so callers must pass only
        // those.
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        String eventName = "Audio".toLowerCase() + "_event";
        return eventName;
    }

    /**
     * The two analytics hooks report the fixed type "Audio" and the localized activity title.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio369884_activity_title);
    }

    /**
     * The parent activity class names come from a string-array resource, not from code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    /**
     * Reachability of the parent is decided by NavigationHelper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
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

    /**
     * Refuses ringtones only on devices whose phone type is PHONE_TYPE_NONE. A missing
     * TelephonyManager is treated as CDMA, so it is allowed.
     */
    private boolean canSetRingtone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // The CDMA fallback only has to be a value other than PHONE_TYPE_NONE.
        int phoneType = (tm != null) ? tm.getPhoneType() : TelephonyManager.PHONE_TYPE_CDMA;

        return (phoneType != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Shows the pause button and hides the play button only when playing is requested and this
     * activity's playlist is the one the service holds. In every other case the play button is
     * shown. Both buttons are looked up lazily and each is skipped if absent.
     */
    private void updatePlayPauseButtons(boolean bPlayPressed) {
        final boolean showPlay = bPlayPressed && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hands the displayed playlist to the manager through its static setter, then starts the save.
     * Completion comes back as PLAYLIST_SAVED, which the receiver ignores.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.mivorio.dev662530.app834156.Audio369884.PlaylistManager.action.SAVE",
                null, this, Audio369884_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME",
                "Audio369884_playlist.json");
        // Must be set before startService, because the manager saves whatever object is current at
        // that point.
        Audio369884_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with accentColor. SEQUENTIAL resets the
     * drawable and tints it with defaultIconColor. Any other mode resets it, tints it and returns
     * early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null) {
            int shuffleColor = defaultIconColor;
            switch (mode) {
                case SHUFFLE:
                    shuffleColor = accentColor;
                    break;
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the plain repeat drawable with defaultIconColor. ONE_TRACK switches to the
     * repeat-one drawable, and ALL_TRACKS keeps the plain drawable. Both of those end tinted with
     * accentColor by the final setColorFilter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {
            int repeatColor = defaultIconColor;
            int dimColor;
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatColor = defaultIconColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatColor = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    dimColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIcon.setColorFilter(dimColor);
                    repeatColor = accentColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reuses one Toast so that quick successive messages replace each other instead of queueing.
     * Null or empty messages are ignored.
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
     * Used when the app may not write system settings. It stores the request, explains why, and on
     * OK opens the system screen for this package with request code 50, which onActivityResult
     * uses to resume the request.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        // Remember what we were doing.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Explain to the user why we need the permission.
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Nothing to do - pending action will be canceled.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            // The settings screen is started for a result so that onActivityResult
                            // can check canWriteSettings and then retry requestSetAsSound with the
                            // stored values.
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent changeOsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                changeOsIntent.setData(Uri.parse("package:com.mivorio.dev662530.app834156"));
                                startActivityForResult(changeOsIntent, 50);
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Nothing to do - pending action will be canceled.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which value. A
     * back-press or tap outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
             DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * statusText is updated even when the view cannot be found, so onSaveInstanceState and the
     * stop handlers still see the latest title.
     */
    private void setTrackTitle(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) (findViewById(R.id.track_title));
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Like setTotalTime, it looks the label up once and caches it. A missing view is ignored.
     */
    private void setCurrentTime(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) (findViewById(R.id.time_current));
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    private void setTotalTime(String timeStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) (findViewById(R.id.time_total));
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    /**
     * True only when the service is connected, a playlist is displayed and Playlist.matches says
     * the service holds that same playlist. Nearly every control and broadcast path checks this
     * before touching the service.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * On API 23 and above, writing system settings needs a runtime grant. Before that it is
     * granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Maps the path through the cache service to a local file and checks that the file exists. It
     * returns false when the cache service is not bound or the path is null or empty.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachedPath(path)).exists();
    }

    /**
     * Starts SetRingtoneService for one playlist item after several checks: external storage must
     * be mounted, the index must be valid, the item must not be a live stream, and ringtones need
     * a phone-capable device. Each failed check shows a toast instead.
     */
    private void setAsSound(int index, int type) {
        // Make sure external storage is available for writing the file.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {

                // An out-of-range index gives null, which leads to the "could not get selected
                // item" toast.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {

                    // Live streams have no fixed file to save, so they are refused for every sound
                    // type.
                    if (item.type.isLive()) {
                        String format = getString(com.mivorio.dev662530.app834156.R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, format, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!canSetRingtone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                          com.mivorio.dev662530.app834156.R.string.unable_to_set_ringtone_on_wifi,
                          Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service gets the item, the playlist's asset folder and the
                    // RingtoneManager type. Its outcome is broadcast back to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);

                } else {

                    Toast.makeText(this, com.mivorio.dev662530.app834156.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

                }
            } else {

                Toast.makeText(this, com.mivorio.dev662530.app834156.R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            }
        } else {

            // Let's communicate that we can't save anything.
            String format = getString(com.mivorio.dev662530.app834156.R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, format, Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Starts the track at index through the service. The displayed playlist's current index is
     * updated first, and the item is looked up through the adapter, which shares that index space.
     * Nothing is sent when the adapter has no item there or the service is not connected.
     * recyclerView must already be set, which onCreate does.
     */
    private void playTrack(int index) {
        // Update the index for our playlist.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item;
        PlaylistAdapter adapter = (PlaylistAdapter) (recyclerView.getAdapter());
        item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {

            // The service is given the displayed playlist, so the index in the play intent refers
            // to it.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", index);
            startService(intent);

            // Reset the track display.
            trackTitleView = null;

            // If the service is not bound yet, it is bound with the same intent and the UI syncs
            // in onServiceConnected. Otherwise the UI syncs at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncWithService();
            }
        }
    }

    @Override
    protected void setContentView() {
        // Called by the base activity to inflate the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the controls and the list, restores saved state, and either starts the playlist
     * manager or builds the playlist directly from resources. The service binding and the
     * receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // We need a broadcast manager to talk to our service
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio369884_activity_title);

        // The music controls are inflated from a ViewStub. An inflated id of -1 (View.NO_ID) lets
        // the inflated root keep the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View root = stub.inflate();
            if (root == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // All player controls, including the shuffle and repeat indicators, route to onClick,
        // which dispatches on the view id.
        if (playButton == null) {
            playButton = (ImageButton) (findViewById(R.id.play));
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) (findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton skipPrev = (ImageButton) (findViewById(R.id.prev));
        if (skipPrev != null) {
            skipPrev.setOnClickListener(this);
        }
        ImageButton skipNext = (ImageButton) (findViewById(R.id.next));
        if (skipNext != null) {
            skipNext.setOnClickListener(this);
        }
        ImageButton shuffleToggle = (ImageButton) (findViewById(R.id.indicator_shuffle));
        if (shuffleToggle != null) {
            shuffleToggle.setOnClickListener(this);
        }
        ImageButton repeatToggle = (ImageButton) (findViewById(R.id.indicator_repeat));
        if (repeatToggle != null) {
            repeatToggle.setOnClickListener(this);
        }

        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter contents
        // change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when the track info dialog is shown or being fetched.
        boolean trackInfoPending = false;
        // The keys read here must match those written in onSaveInstanceState, including the odd
        // "LastBad7Html" and "GettingTrackInfo" names.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackBeingFetched = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running counts as pending track info, which later makes the
            // playlist load ignore the cached file's age.
            if (trackBeingFetched != null) {
                trackInfoPending = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Set starting status.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // After recreation the saved value wins over the intent extra. Once the track has been
            // auto-played, the saved -1 prevents starting it again.
            autoPlayTrack = savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Only user actions or later events can ask for an automatic start of track 0.
        refreshPending = false;

        // Runs only when the manager is neither loading nor expanding. Expandable resources go
        // through loadPlaylist. Otherwise the playlist is built synchronously from the resource
        // arrays and shown at once.
        if (!Audio369884_PlaylistManager.isLoadingOrExpanding(this)) {
            boolean resourcesValid = Playlist.isExpandable(this,
                    com.mivorio.dev662530.app834156.R.array.Audio369884_track_types,
                    com.mivorio.dev662530.app834156.R.array.Audio369884_track_files);
            playlistExpandable = resourcesValid;
            if (resourcesValid) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours, so a saved file up to a day old is accepted. While
                // track info is shown or pending, 0 is passed instead.
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
            } else {
                // The non-expandable path builds the same kind of playlist the manager would, with
                // the same path, source, modes and id, but without any service round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio369884/playlist_834156_662530_369884";
                expander = expander.withResources(this, com.mivorio.dev662530.app834156.R.array.Audio369884_track_files,
                    com.mivorio.dev662530.app834156.R.array.Audio369884_track_titles,
                    com.mivorio.dev662530.app834156.R.array.Audio369884_track_descriptions,
                    com.mivorio.dev662530.app834156.R.array.Audio369884_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();

                playlist = expander.build();
                refreshList();
            }
        } else {

            // When the manager is already busy, the flags are recomputed only on a fresh start,
            // because saved state has already restored them otherwise.
            if (savedInstanceState == null) {
                boolean resourcesValid = Playlist.isExpandable(this,
                        com.mivorio.dev662530.app834156.R.array.Audio369884_track_types,
                        com.mivorio.dev662530.app834156.R.array.Audio369884_track_files);
                needRefreshAction = resourcesValid;
                playlistExpandable = resourcesValid;
            }

            // Resumes the refresh animation when an expansion started earlier is still running.
            if (Audio369884_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Lets the hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is loaded into the layout here and again in onDelayedAdLoad.
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // The display rotation at creation is stored in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // 0xFFFFFFFF is the value applyColors treats as "take the color from the toolbar theme".
        applyColors(0xFFFFFFFF);
    }

    /**
     * Binds the audio service unless a bind is already done or in flight, registers the three
     * receivers, and syncs the controls with whatever the service reports.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before bindService so that a second onStart before the connection
        // arrives does not bind again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev662530.app834156.audio.action.START",
                    null, this, AudioService.class);
            // The bind intent carries the START action and player type 0.
            intent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The audio receiver listens for state, now-playing text, position, track and error
        // broadcasts. All of them are ignored unless this playlist is the one playing.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app834156.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev662530.app834156.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev662530.app834156.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev662530.app834156.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev662530.app834156.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev662530.app834156.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // The playlist manager's broadcasts use the activity-specific action prefix, matching the
        // intents built in loadPlaylist, expandPlaylist and savePlaylist.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app834156.Audio369884.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev662530.app834156.Audio369884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev662530.app834156.Audio369884.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev662530.app834156.Audio369884.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev662530.app834156.Audio369884.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Called before the service connects, so on a first start it puts the controls into their
        // idle "no track" state.
        syncWithService();
    }

    /**
     * Undoes onStart and adds cleanup: it saves an expandable playlist unless the manager is
     * already saving or expanding, cancels the cache sync task, unbinds, unregisters the
     * receivers, drops view references and stops the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio369884_PlaylistManager.isSavingOrExpanding(this)) {
            // Save our playlist unless the playlist manager is already saving it.
              savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Stop listening for content and control changes.
        if (serviceBound || serviceBinding) {
            // Unbinds even when only a bind is in flight, which also cancels a pending connection.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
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

        // Drop view references so they aren't kept across a configuration change.
        trackTitleView = null;
        // The seek bar reference is dropped so that syncWithService looks it up again after a
        // restart.
        seekBar = null;

        // Also clears refreshProgress, so a refresh animation is not carried into the next menu
        // build.
        hideRefreshProgress();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Writes every field onCreate reads back. trackBeingFetched is saved only when a fetch is
     * running.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackBeingFetched != null) {
            outState.putParcelable("GettingTrackInfo", trackBeingFetched);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog's scroll view only while the info dialog is
        // showing. Otherwise the key is absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putInt("AutoPlayTrack", autoPlayTrack);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * retainedInstance is set here when the activity is retained across a configuration change,
     * and onPause clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * savePosition runs on every pause, so the scroll position and playback state are stored
     * before the activity can be stopped or killed.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePosition();
        retainedInstance = false;
    }

    /**
     * Cancels any info fetch, stops the blink timer and drops the service reference before the
     * base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackBeingFetched = null;
        blinkTimer.stop();
        audioService = null;

        super.onDestroy();
    }

    /**
     * For expandable playlists, refreshes ads and acts on the manager's last status: EXPANDED
     * re-expands, SAVED reloads with the one-day age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // When we restart and have updates, go ahead and reexpand the playlist.

            PlaylistStatus status = Audio369884_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Puts the current playlist into the list, restores the saved scroll row, and handles a
     * pending automatic start. With autoPlayTrack 3 and the service stopped, or paused on another
     * playlist, track 3 starts. If the service is paused on this playlist, nothing starts. Either
     * way autoPlayTrack becomes -1.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as its context, click listener and
        // context-menu listener. Later calls only swap the playlist.
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(
            this, this, this,
                    playlist, com.mivorio.dev662530.app834156.R.layout.audio_list_row_audio369884);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) (recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved scroll position.
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        // listIndex is written by savePosition to the same getPreferences file. With no saved
        // value the list scrolls to row 0.
        if (prefs != null) {
            int newIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(newIndex);
            }
        }

        // Automatic start needs both a playlist and a connected service. Without them
        // autoPlayTrack and refreshPending are left untouched for onServiceConnected to handle.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaylistPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!refreshPending) {
                // With no autoplay index and no pending refresh there is nothing to start, and
                // refreshPending is already false.
                return;
            } else {
                // A pending refresh starts track 0 under the same condition as autoplay: the
                // service is stopped, or paused on a different playlist.
                boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaylistPlaying)) {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * Dispatches control clicks by view id. Play, pause and stop send service actions, prev and
     * next act on the service or on the displayed playlist, and the indicators cycle the shuffle
     * and repeat modes.
     */
    @Override
    public void onClick(View v) {
        Intent intent = null;
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands the displayed playlist to the service, and starts from the
                    // playlist's current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, the service moves to the previous
                // track. When another playlist plays, only the displayed current index moves and
                // the list is redrawn to mark it.
                if (isPlayingThisPlaylist()) {
                    // Playing the playlist we're showing. Go to the prev track.
                    intent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Another playlist is playing; just move the current track of the one on display.
                    playlist.previous();

                    // Update the list display to show which track is now active.
                    PlaylistAdapter adapter = (PlaylistAdapter) (recyclerView.getAdapter());
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev662530.app834156.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    // Playing the playlist we're showing. Go to the next track.
                    intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Another playlist is playing; just move the current track of the one on display.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    // Update the list display to show which track is now active.
                    PlaylistAdapter adapter = (PlaylistAdapter) (recyclerView.getAdapter());
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev662530.app834156.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes. Any mode other than SEQUENTIAL is treated as on
                // and switches to SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                } else {
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;
                    case ONE_TRACK:
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;
                    case ALL_TRACKS:
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                    default:
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Applies toolbar colors from the base activity. A background of 0xFFFFFFFF leaves the control
     * panel color unchanged. The title color always goes to applyColors, where 0xFFFFFFFF means
     * "use the toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        if (backgroundColor != 0xFFFFFFFF) {
            toolbarColor = backgroundColor;
            LinearLayout buttonPanel = (LinearLayout) this.findViewById(R.id.music_controls);
            if (buttonPanel != null) {
                buttonPanel.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(titleColor);
    }

    /**
     * The parameter shadows the field on purpose. It is the requested accent, and this.accentColor
     * is the one actually stored.
     */
    private void applyColors(int accentColor) {

        // For the 0xFFFFFFFF value, the accent is taken from the toolbar theme's primary color. If
        // the theme attribute does not resolve, the previous accentColor is kept.
        if (accentColor == 0xFFFFFFFF) {
            // Use the toolbar theme's color instead.
            int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                Resources.Theme toolbarTheme = ThemeUtils.getThemeStyle(this, resId);
                accentColor = ThemeUtils.getPrimaryColor(toolbarTheme);
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }

        // The icon color starts as the accent and is replaced by the toolbar theme's accent color
        // when the theme resolves, with the accent as fallback inside getAccentColor.
        defaultIconColor = this.accentColor;
        int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            Resources.Theme toolbarTheme = ThemeUtils.getThemeStyle(this, resId);
            defaultIconColor = ThemeUtils.getAccentColor(toolbarTheme, this.accentColor);
        }

        // Transport buttons and time labels get the accent, while shuffle and repeat get
        // defaultIconColor. updateShuffleIcon and updateRepeatIcon may later re-tint those two to
        // show the active mode.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.accentColor);
        }
    }

    /**
     * Reacts only to user drags. The service seeks only when it is playing this playlist, but the
     * current-time label follows the thumb either way.
     */
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
                if (isPlayingThisPlaylist()) {
                    audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormatter.format(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar arg0) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar arg0) {
        }

    };

    /**
     * Re-reads the seek bar and copies the service state into the controls when this playlist is
     * playing. Otherwise it resets everything to "no track" at 0:00 with the seek bar disabled.
     * Without a seek bar view, nothing is updated.
     */
    private void syncWithService() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only if it was never set, is null, or still shows
                    // no_track, so a title set by a broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String timeStr;
                    // A position of -1 means unknown and shows as 0:00. The total time uses the
                    // same rule for the duration.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeStr = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }
                    setCurrentTime(timeStr);

                    int duration = audioService.getDuration();
                    timeStr = (duration != -1) ? TimeFormatter.format(duration) :
                            "0:00";
                    setTotalTime(timeStr);

                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop only while playing. progressRunnable
                        // re-posts itself as long as the service keeps playing.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The seek listener is attached only in the playing branch.
                seekBar.setOnSeekBarChangeListener(seekListener);

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // The idle branch also stops the pause blink and redraws the list, so no row still
                // looks active.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(com.mivorio.dev662530.app834156.R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Polls the service once a second for the position. It stops re-posting itself once the
     * service is not playing, and does nothing without a service or seek bar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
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
     * Request code 50 comes from requestWriteSettings. If the write permission was granted on the
     * settings screen, the stored request is retried through requestSetAsSound, which may still
     * ask for storage permission. Otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Both values must be set. A recreated activity that lost them simply ignores
                    // the result.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        // Retry the pending request now that settings may be written.
                        requestSetAsSound(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    // Abort - we don't have permission to do that.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 come from requestSetAsSound and map to ringtone, notification and
     * alarm. A grant runs setAsSound with the stored track index, and a denial or empty result
     * does nothing.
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
        // The pending request is cleared on every path, including codes handed to the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Inflates the options menu, keeps or removes the share and refresh items depending on the
     * flags, and replays a refresh animation that was asked for before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //MenuInflater gets menu from XML file
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev662530.app834156.R.menu.audio_list_options_menu, menu);

        if (shareMenuShown) {
            // Promote the item up to the toolbar.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only when the refresh action is wanted, and showRefreshProgress
        // needs it to expand the item.
        if (this.needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class's three-argument variant with the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles menu actions. The share text comes first from the service's now-playing text plus
     * the current item's URL, then from describeItem on the displayed current item, and finally
     * falls back to the station name. The shuffle items leave handled false, so their return value
     * comes from the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String message;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                Intent intent = new Intent(Intent.ACTION_SEND);
                String message2 = "";
                // The now-playing text counts only when it is non-empty and not the no_track
                // placeholder. The URL is appended with a space only when there is text before it.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        message2 = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.hasUrl()) {
                            String spacer = (message2.length() > 0) ? " " : "";
                            message2 += spacer + item2.url;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // A current index of -1 means no current item, which skips describeItem and
                    // leads to the station-name fallback.
                    message2 = describeItem(playlist.getCurrentItem());
                }

                if (message2.length() == 0) {
                    message2 = getString(R.string.listening_to, AppNames.getName(this, stationId));
                }

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message2);
                startActivity(intent);
                handled = true;
                break;

            // The scroll position is saved first so the list can return to it after the expanded
            // playlist is shown.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                handled = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                message = getString(com.mivorio.dev662530.app834156.R.string.no_current_track);
                Toast.makeText(this,message, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }

        // Unhandled items go to the base class, and its answer is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens. Repeat defaults to the off entry for any mode other than ONE_TRACK or ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu submenu = shuffleMode.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int selectedModeId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subitem = submenu.findItem(selectedModeId);
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu submenu = repeatMode.getSubMenu();
            if (submenu != null) {
                int selectedModeId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        selectedModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedModeId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subitem = submenu.findItem(selectedModeId);
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Connection callbacks for AudioService, bound in onStart and playTrack.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference. The result may be null,
            // which the code below checks for.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            // Service is available
            serviceBound = true;

            syncWithService();

            // A service paused on this playlist gets the blinking time display at once.
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            // Makes the service and the display agree on one playlist. An empty or missing service
            // playlist receives the displayed one. A matching one is adopted here, so both share a
            // single object for shuffle order and current index.
            if (playlist != null && audioService != null) {
                // We are showing a playlist. Make sure the service has the same one.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // We are showing the service playlist; use the service's copy.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) (recyclerView.getAdapter());
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Autoplay takes priority over a pending refresh. Each runs at most once and is
                // cleared afterwards.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    // Don't redo this.
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // The icons are refreshed last, after the playlist may have changed.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here, and audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Binding to the cache service sets the shared cache file and merges in this activity's own
     * cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio369884_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Handle "blink" of time view when pause is active.
     */
    private boolean blinkState = false;
    /**
     * Each tick flips the current-time label between visible and invisible to show the paused
     * state. stopBlink ends it and leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * The timer is stopped only when the time label exists.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Brings the service's playlist in line with a newly loaded playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a newly loaded playlist to the service while keeping track of the playing item.
        // When the service holds neither the displayed nor the new playlist, it returns without
        // changing the service. With no service playlist, the new one is simply set.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();

                // When the service playlist is not the displayed one but matches the new one, the
                // playing track's index is carried over to the new playlist.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Find the corresponding item in the new playlist.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it still points at the service's
                    // current item. Otherwise the item is searched for in the new playlist, first
                    // by item and then by URL. For example, if the playing item sits at index 6 in
                    // the new list, the current index becomes 6.
                    if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            newIndex = newPlaylist.indexOf(item);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOf(item.url);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The playback state is copied so the list can show the right state for the
                // current row.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles responses from the AudioService to the activity.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Updates the controls from service broadcasts. Anything arriving while another playlist
         * plays is ignored. The STATE extra must hold a PlaybackState name, because valueOf throws
         * for null or unknown strings.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // We only care about events from our current playlist.
                return;
            }

            if ("com.mivorio.dev662530.app834156.broadcast.STATE_CHANGED".equals(action)) {

                String stateStr = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.STATE");
                intent.getIntExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {

                    // Paused shows the play button and starts the blink. Preparing shows the new
                    // title and pause button and resets the time to 0:00. Playing runs a full
                    // sync. Stopped resets the position and time.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Preparing:

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:

                        syncWithService();

                        updatePlayPauseButtons(true);

                        stopBlink();
                        break;

                    // The seek bar is looked up here if needed, because a stop can arrive before
                    // any sync has found it.
                    case Stopped:

                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        stopBlink();

                        // Clear the track title unless it already shows "no track".
                        if (statusText != null && !statusText.equals(getString(com.mivorio.dev662530.app834156.R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                // Need to update the adapter for the ordered list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The list is redrawn after every state change so the row markers follow the
                // playback state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev662530.app834156.broadcast.POSITION_CHANGED".equals(action)) {

                // POSITION_CHANGED moves the seek bar and time label to the broadcast position,
                // defaulting to 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev662530.app834156.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.mivorio.dev662530.app834156.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Empty text shows the no_track placeholder. Once the service is stopped,
                // non-empty text blanks the title instead, unless the title already shows the
                // placeholder.
                String status = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.NOW_PLAYING_TEXT");
                if (status != null && status.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        // Once stopped, clear the title unless it already shows "no track".
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            status = "";
                        }
                    }
                } else {
                    status = getString(R.string.no_track);
                }
                setTrackTitle(status);

            } else if ("com.mivorio.dev662530.app834156.broadcast.TRACK_CHANGED".equals(action)) {

                // Nothing to do.

            } else if ("com.mivorio.dev662530.app834156.broadcast.ERROR".equals(action)) {

                // An error message replaces the title, and a null message leaves it as it is.
                String message = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }

            }
        }
    }

    /**
     * Handles responses from the SetRingtoneService to the activity.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Both actions are received but neither causes any UI change.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_SET".equals(action)) {

                // Nothing to do.

            } else if ("com.mivorio.dev662530.app834156.SetRingtoneService.ERROR".equals(action)) {

                // Nothing to do.

            }
        }

    }

    /**
     * Handles responses from the Audio369884_PlaylistManager to the activity.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Reacts to playlist manager results. LOADED and EXPANDED both install the manager's
         * playlist with the preferred modes, bring the service in line and refresh the list.
         * NOT_LOADED triggers an expansion, and only the expansion paths stop the refresh
         * animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev662530.app834156.Audio369884.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Checked before the playlist is replaced: the service counts as playing ours when
                // it has no playlist or matches the one displayed until now.
                boolean isPlaylistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist tempPlaylist = Audio369884_PlaylistManager.getCurrentPlaylist();

                if (tempPlaylist != null) {

                    // The stored preference modes override whatever modes the loaded file carried.
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist is saved straight back, so the file now holds the
                    // current modes.
                    savePlaylist();

                    // The service gets the new object only if it was on our playlist before, so a
                    // different playing playlist is left alone.
                    if (isPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    syncWithService();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }

                }

            } else if ("com.mivorio.dev662530.app834156.Audio369884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources.
                expandPlaylist();

            } else if ("com.mivorio.dev662530.app834156.Audio369884.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as LOADED, but without saving, because the expand request already
                // asked the manager to save, and without a UI sync.
                boolean isPlaylistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist tempPlaylist = Audio369884_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {

                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Expanding is done - stop the refresh animation.
                hideRefreshProgress();

            } else if ("com.mivorio.dev662530.app834156.Audio369884.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev662530.app834156.Audio369884.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes anything, by stopping the refresh animation. Load
                // and save errors keep the current playlist.
                String statusStr = intent.getStringExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_LOADING:
                            // Nothing to do - just let us keep our previous playlist.
                            break;
                        case ERROR_SAVING:
                            // Nothing to do - just let us keep our playlist.
                            break;
                        case ERROR_EXPANDING:
                            // Stop the refresh animation so the user knows it's done.
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handles responses from the AudioCacheService to the activity.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Called when the user presses on a track in the list view. Start that track.
     * @param clickedIndex the track index
     */
    @Override
    public void onTrackClick(int clickedIndex) {
        // Negative indexes, such as a row with no adapter position, are ignored.
        if (clickedIndex < 0) {
            return;
        }
        playTrack(clickedIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds the context menu items
     * @param menu the menu to add the item to
     * @param menuIndex the index of the track
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int menuIndex) {
        // Builds the context menu for one row. The group id names the action and the item id
        // carries the track index, which is how onContextItemSelected finds both. Nothing is added
        // for an invalid index.
        if (playlist == null || !playlist.isValidIndex(menuIndex)) {
            return;
        }

        AudioItem item2 = playlist.getItem(menuIndex);
        if (item2 != null) {
            menu.setHeaderTitle(item2.title);
            // Track info (group 6) is offered only when the row has an item.
            menu.add(6, menuIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone needs both the flag and a phone-capable device. Notification, alarm and share
        // only need their flags.
        if (ringtoneEnabled && canSetRingtone()) {
            menu.add(1, menuIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, menuIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, menuIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, menuIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Ignore items without a track index.
        int menuIndex = item.getItemId();
        // Items whose id is -1 carry no track index and go to the base class unchanged.
        if (menuIndex == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        // The group id selects the action, as set in onCreateTrackContextMenu.
        int itemId = item.getGroupId();
        switch (itemId) {
            case 1:
                if (ringtoneEnabled) {
                    // Groups 1 to 3 check the system-settings permission first. Without it,
                    // requestWriteSettings shows the explanation, and onActivityResult resumes the
                    // same request.
                    if (canWriteSettings()) {
                        requestSetAsSound(1, menuIndex);
                    } else {
                        // Request permission to write the settings, then continue from onActivityResult.
                        requestWriteSettings(1, menuIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsSound(2, menuIndex);
                    } else {
                        // Request permission to write the settings, then continue from onActivityResult.
                        requestWriteSettings(2, menuIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsSound(3, menuIndex);
                    } else {
                        // Request permission to write the settings, then continue from onActivityResult.
                        requestWriteSettings(3, menuIndex);
                    }
                }
                break;
            case 4:
                // Share builds the row's text with describeItem and falls back to the station name
                // when that is empty.
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(menuIndex);
                        if (item2 != null) {
                            String trackMessage = describeItem(item2);

                            if (trackMessage.length() == 0) {
                                trackMessage = getString(R.string.listening_to, AppNames.getName(this, stationId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.mivorio.dev662530.app834156.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                // Fetch the track info and show it in a dialog.
                if (playlist != null) {
                    // Track info only records the item and shows the progress dialog, and
                    // onPrepareDialog for id 3 starts the actual fetch.
                    AudioItem trackItem = playlist.getItem(menuIndex);
                    if (trackItem != null) {
                        trackItem.type.isLive();
                        trackBeingFetched = trackItem;
                        // Show the progress dialog.
                        showDialog(3);
                    }
                }
                break;
            // Downloads the track and plays it when done. Live and non-downloadable items are
            // skipped. Both pending intents use fresh request codes from IdGenerator, so separate
            // downloads do not overwrite each other's intents.
            case 11:
                if (playlist != null) {
                    // Only download items that can be cached.
                    AudioItem trackItem = playlist.getItem(menuIndex);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLive()) {
                        int notificationId = IdGenerator.next();
                        Playlist autoPlayPlaylist = playlist;

                        // Build the intent that plays the track once the download completes.
                        String title = trackItem.title;
                        // The play intent names the playlist by id, manager prefix and title, and
                        // carries an intent to reload the playlist file, so the service can find
                        // the track again after the activity is gone.
                        Intent autoPlayIntent = new Intent("com.mivorio.dev662530.app834156.audio.action.PLAY",
                                null, Audio369884.this, AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", menuIndex);
                        autoPlayIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);

                        // Send the playlist ID along.
                        if (autoPlayPlaylist != null) {
                            autoPlayIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_ID", autoPlayPlaylist.id);
                        }

                        // Send the playlist manager prefix along.
                        autoPlayIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio369884_PlaylistManager.getActionPrefix());

                        // Send a title along in case the item is not found.
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.mivorio.dev662530.app834156.extra.TITLE", title);
                        }

                        // Build a PlaylistManager intent for our service to use to reload the playlist.
                        Intent loadIntent = Audio369884_PlaylistManager.createLoadIntent(this, "Audio369884_playlist.json");
                        PendingIntent reloadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);

                        autoPlayIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_LOAD_INTENT", reloadIntent);

                        // Build a playback intent for our service to use after the download completes.
                        PendingIntent playIntent = PendingIntent.getService(this,
                            notificationId, autoPlayIntent, 0);
                        // With the cache service bound, the download is queued directly. Otherwise
                        // a DOWNLOAD intent with the autoplay intent starts the service.
                        if (playIntent != null) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(trackItem.url, false, true, playIntent);
                            } else {
                                // Ask the cache service to start the download.
                                Intent downloadIntent = new Intent(
                                    "com.mivorio.dev662530.app834156.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", trackItem.url);
                                downloadIntent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            String message = getString(com.mivorio.dev662530.app834156.R.string.error_unable_to_start_audio_service);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Queue the download.
                if (playlist != null) {
                    // A plain download with no autoplay, under the same downloadable and not-live
                    // rule.
                    AudioItem trackItem = playlist.getItem(menuIndex);
                    // Only download items that can be cached.
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(trackItem.url);
                        } else {
                            // Ask the cache service to start the download.
                            Intent downloadIntent = new Intent(
                                "com.mivorio.dev662530.app834156.AudioCache.action.DOWNLOAD",
                                null, this.getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", trackItem.url);
                            downloadIntent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancel the download.
                if (playlist != null && cacheService != null) {
                    // Cancelling is done only through a bound cache service. Without one, nothing
                    // happens.
                    AudioItem trackItem = playlist.getItem(menuIndex);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.url);
                    }
                }
                break;
            // Both entries start the row's track, the same as a tap on it.
            case 14:
            case 15:
                // Start playing that track.
                playTrack(menuIndex);

                getEventName();
                getActivityTitleForAnalytics();

                break;
            // Pause and stop act only when that row is the current track of the playlist the
            // service is playing.
            case 16:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    // Restarts a track from 0. For the current track the service seeks to 0 as
                    // well as clearing the cached position. For any other row only the cached
                    // position is cleared, which needs the cache service.
                    boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex);
                    boolean wasTrackChanged = false;
                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUrl(menuIndex), 0);
                        }
                        wasTrackChanged = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUrl(menuIndex), 0);
                            wasTrackChanged = true;
                        }
                    }
                    if (wasTrackChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(menuIndex);
                    if (trackItem != null) {
                        // Deletes the cached file directly when the cache service is bound, or
                        // through a DELETE intent otherwise.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(trackItem.url);
                        } else {
                            // Ask the cache service to delete the file.
                            Intent downloadIntent = new Intent(
                                "com.mivorio.dev662530.app834156.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", trackItem.url);
                            startService(downloadIntent);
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
     * Sets the track details for the track info dialog.
     * @param dlgId
     * @param dialog
     */
    @Override
    protected void onPrepareDialog(final int dlgId, Dialog dialog) {
        // Id 2 fills the info dialog from the info fields. Id 3 starts the fetch for
        // trackBeingFetched, so each showing of the progress dialog starts a new fetch.
        super.onPrepareDialog(dlgId, dialog);
        if (dlgId == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView txt;
                    txt = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (txt != null) {
                        // An empty title falls back to the track_has_no_title string.
                        String title = infoTitle;
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        txt.setText(title);
                    }

                    View vHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View vLine = trackInfoView.findViewById(R.id.artist_line);
                    txt = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider line and text are shown only when its value
                    // is non-empty, and all three are hidden otherwise. Album, year, stream info
                    // and description follow the same pattern.
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (vHeading != null) {
                            vHeading.setVisibility(View.VISIBLE);
                        }
                        if (vLine != null) {
                            vLine.setVisibility(View.VISIBLE);
                        }
                        if (txt != null) {
                            txt.setText(infoArtist);
                            txt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (vHeading != null) {
                            vHeading.setVisibility(View.GONE);
                        }
                        if (vLine != null) {
                            vLine.setVisibility(View.GONE);
                        }
                        if (txt != null) {
                            txt.setVisibility(View.GONE);
                        }
                    }

                    vHeading = trackInfoView.findViewById(R.id.album_heading);
                    vLine = trackInfoView.findViewById(R.id.album_line);
                    txt = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (vHeading != null) {
                            vHeading.setVisibility(View.VISIBLE);
                        }
                        if (vLine != null) {
                            vLine.setVisibility(View.VISIBLE);
                        }
                        if (txt != null) {
                            txt.setText(infoAlbum);
                            txt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (vHeading != null) {
                            vHeading.setVisibility(View.GONE);
                        }
                        if (vLine != null) {
                            vLine.setVisibility(View.GONE);
                        }
                        if (txt != null) {
                            txt.setVisibility(View.GONE);
                        }
                    }

                    vHeading = trackInfoView.findViewById(R.id.year_heading);
                    vLine = trackInfoView.findViewById(R.id.year_line);
                    txt = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (vHeading != null) {
                            vHeading.setVisibility(View.VISIBLE);
                        }
                        if (vLine != null) {
                            vLine.setVisibility(View.VISIBLE);
                        }
                        if (txt != null) {
                            txt.setText(infoYear);
                            txt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (vHeading != null) {
                            vHeading.setVisibility(View.GONE);
                        }
                        if (vLine != null) {
                            vLine.setVisibility(View.GONE);
                        }
                        if (txt != null) {
                            txt.setVisibility(View.GONE);
                        }
                    }

                    vHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    vLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    txt = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (vHeading != null) {
                            vHeading.setVisibility(View.VISIBLE);
                        }
                        if (vLine != null) {
                            vLine.setVisibility(View.VISIBLE);
                        }
                        if (txt != null) {
                            txt.setText(infoShoutcast);
                            txt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (vHeading != null) {
                            vHeading.setVisibility(View.GONE);
                        }
                        if (vLine != null) {
                            vLine.setVisibility(View.GONE);
                        }
                        if (txt != null) {
                            txt.setVisibility(View.GONE);
                        }
                    }

                    vHeading = trackInfoView.findViewById(R.id.description_heading);
                    vLine = trackInfoView.findViewById(R.id.description_line);
                    txt = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (vHeading != null) {
                            vHeading.setVisibility(View.VISIBLE);
                        }
                        if (vLine != null) {
                            vLine.setVisibility(View.VISIBLE);
                        }
                        if (txt != null) {
                            txt.setText(infoDescription);
                            txt.setVisibility(View.VISIBLE);

                            // The scroll is restored in a posted runnable so it happens after
                            // layout, when the scroll view knows its content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Restore the saved scroll position once laid out.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (vHeading != null) {
                            vHeading.setVisibility(View.GONE);
                        }
                        if (vLine != null) {
                            vLine.setVisibility(View.GONE);
                        }
                        if (txt != null) {
                            txt.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (dlgId == 3) {
            // With nothing to fetch, an error runnable is posted instead.
            if (trackBeingFetched != null) {
                if (trackBeingFetched.type.isLive()) {
                    // Live items fetch stream metadata unless their URL equals lastBadHtml, in
                    // which case the dialog shows at once with empty ShoutcastInfo.
                    boolean fetchInfo = isNewHtml(trackBeingFetched.url);
                    final AudioItem trackItem = trackBeingFetched;
                    if (fetchInfo) {
                        trackBeingFetched = trackItem;
                        ItemLoadCallback callback = new ItemLoadCallback(this, trackItem);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                        infoTask = fetchTask;
                        fetchTask.execute(new String[]{trackItem.url});
                    } else {
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                    }
                } else {
                    final AudioItem trackItem = trackBeingFetched;
                    trackBeingFetched = trackItem;
                    InfoLoadCallback callback = new InfoLoadCallback(this, trackItem);
                    // Asset items are read from the app's assets, remote items by URL, and both
                    // report through InfoLoadCallback.
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            String name = trackItem.url;
                            // Tracks inside a playlist folder are opened as folder/url. With no
                            // folder or an empty one, the URL is used as the asset name.
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                name = folder + "/" + name;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(name)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // item is shown with what it already has.
                            e.printStackTrace();
                            infoTask = null;
                            trackBeingFetched = null;
                            if (handler != null) {
                                handler.post(new ShowItemRunnable(this, trackItem));
                            }
                        }
                    } else {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{trackItem.url});
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio369884_TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Creates dialogs to get the track info.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the two managed dialogs. Id 2 inflates trackInfoView, which onPrepareDialog fills
        // and onSaveInstanceState reads the scroll from. Id 3 is an indeterminate progress dialog.
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    // Both OK and cancel clear showingTrackInfo, so the dialog is not reopened and
                    // its scroll is no longer saved.
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // We're done -- don't reopen unless we have to.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface arg0) {
                        // We're done -- don't reopen unless we have to.
                        showingTrackInfo = false;
                    }
                })
                .create();
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task and removes dialog 3, so the next
                        // request builds it again. Without a task, the cancel does nothing
                        // further.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackBeingFetched = null;
                            removeDialog(3);
                        }
                    }
                });
                return pd;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Synchronizes the cache states of the playlist's tracks in the background.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Reconciles each track's cache record with the files on disk and with the service's
         * playback state, in the background. It reads the activity's fields directly, so the
         * activity field must be set before execution.
         */
        Audio369884 activity;

        @Override
        protected Object doInBackground(Object[] arg0) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            // Without a playlist or a cache service there is nothing to check, and the result is
            // false.
            if (playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            } else {
                // The playlist and cache service are ready.
                boolean allowCache = NetworkState.isCacheAllowed();
                boolean allowDownload = NetworkState.isDownloadAllowed();
                int size;

                if (activity.audioService != null) {
                    boolean playlistMatchesService = activity.playlist.matches(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when another playlist is playing, so no track
                    // counts as the service's current one.
                    AudioItem serviceItem = playlistMatchesService ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    // Cycle through the tracks and see if anything doesn't match.
                    size = activity.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem item2 = activity.playlist.getItem(i);
                        if (item2 == null) {
                            continue;
                        }
                        String uri = item2.url;
                        boolean trackMatchesService = item2.isSameAs(serviceItem);

                        if (activity.cacheService.isCached(uri)) {
                            CacheItem cache = activity.cacheService.getCacheItem(uri);
                            // A flagged file that is gone, or caching that is not allowed, clears
                            // the flag. An unflagged DOWNLOADED record is flagged if its file
                            // exists and otherwise reset to NONE. For example, DOWNLOADED,
                            // unflagged, with the file present and caching allowed becomes flagged
                            // and sets changed.
                            if (cache.fileFlag) {
                                // The cached file may have been deleted.
                                if (!(allowCache && activity.cachedFileExists(cache.path))) {
                                    activity.cacheService.setFileFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                if (allowCache && activity.cachedFileExists(cache.path)) {
                                    // Just mark this one as usable.
                                    activity.cacheService.setFileFlag(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // Start downloads for queued items if downloading is allowed.
                            CacheItem.CacheState state = cache.state;
                            // Queued items start downloading when downloads are allowed. A PLAYING
                            // or STREAMING record that is no longer the service's current track
                            // becomes STOPPED.
                            if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item2.isDownloadable() && !item2.type.isLive()) {
                                    activity.cacheService.downloadFile(item2.url);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!playlistMatchesService || !trackMatchesService)) {
                                // Marked as playing but not the service's current track.
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The service's current track gets STREAMING, PLAYING or PAUSED from the
                        // live service state. A stopped service leaves the record unchanged and
                        // does not set changed.
                        if (playlistMatchesService && trackMatchesService) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                } else {
                    // Nothing is playing; just check the cached files.
                    size = activity.playlist.size();
                    // Without a service only the file checks run: a flagged file that still exists
                    // is kept, a missing one loses its flag, and unflagged DOWNLOADED records are
                    // flagged or reset to NONE.
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem item2 = activity.playlist.getItem(i);
                        if (item2 == null) {
                            continue;
                        }
                        String uri = item2.url;
                        if (activity.cacheService.isCached(uri)) {
                            CacheItem cache = activity.cacheService.getCacheItem(uri);
                            if (cache.fileFlag) {
                                if (allowCache && activity.cachedFileExists(cache.path)) {
                                    continue;
                                }
                                activity.cacheService.setFileFlag(uri, false);
                            } else {
                                if (cache.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (allowCache && activity.cachedFileExists(cache.path)) {
                                    activity.cacheService.setFileFlag(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            // The flag is boxed because this untyped AsyncTask passes an Object to onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
            return;
        }

        @Override
        protected void onPostExecute(Object arg0) {
            Boolean changed = (Boolean) arg0;
            // A cancelled task never touches the list. Otherwise the adapter is redrawn only when
            // a record changed.
            if (this.isCancelled()) {
                return;
            }
            if (changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    // Refresh the playlist.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Saves the list scroll position and the playlist's playback state.
     */
    private void savePosition() {
        // Saves the first fully visible row to this activity's own preferences file, which
        // refreshList reads back. When no row is fully visible (-1), 0 is stored.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor = (prefs != null) ? prefs.edit() : null;
            if (editor != null) {
                editor.putInt("listIndex", index);
                // The playback state and current track are saved only when a playlist exists.
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Expands the refresh action, which shows its progress view. If the menu item does not exist
     * yet, refreshProgress stays true so onCreateOptionsMenu can start it later.
     */
    private void showRefreshProgress() {
        refreshProgress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgress = false;
        }
    }

    /**
     * Collapses the refresh action if present and always clears the pending flag.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgress = false;
    }

    /**
     * Reloads the content ad into the same layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }
}
