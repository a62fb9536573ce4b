/*
 * Shows an audio playlist and controls playback through a bound AudioService. The playlist is
 * either built at once from resource arrays or loaded and expanded by the
 * Audio369881_PlaylistManager service, which hands the result back through a static and a local
 * broadcast. onStart binds the service and registers local receivers, and onStop unbinds and
 * unregisters them, so service-driven view updates happen only between those two calls. Whenever
 * the service connects or a new playlist arrives, the activity's playlist and the service's
 * playlist are reconciled with Playlist.matches. Buttons, menus and context menu items send
 * intents to the service, shuffle and repeat modes are kept in shared preferences, and track-info
 * dialogs are filled by background metadata tasks.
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
import android.graphics.Color;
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
 * Acts as the click listener for the transport buttons and as the playlist adapter's row-click and
 * context-menu listener, so row callbacks arrive in onTrackClick and onCreateTrackContextMenu
 * below.
 */
public class Audio369881 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * One helper is shared by every instance, and isParentReachable asks it whether the "material"
     * parent can be reached.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
    /**
     * Passed to AppNames.getName when share text has nothing better; nothing in this class moves
     * it from -1.
     */
    int lastTrackIndex = -1;
    /**
     * Scroll offset of the track-info dialog. It is saved in onSaveInstanceState, restored in
     * onCreate and reapplied by onPrepareDialog after the description is set, and showTrackInfo
     * resets it to 0 for each newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 is showing, and cleared by that dialog's OK and cancel listeners. A
     * restored true value makes onCreate ask for the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Text for the five sections of dialog 2, filled by fillTrackInfo and saved across recreation.
     * A null or empty value hides that section's heading, separator line and text in
     * onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) and cleared when the result
     * arrives, the asset cannot be opened, or the progress dialog is cancelled. It is saved across
     * recreation, and a restored value counts as a recreation in onCreate.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata task. The progress dialog's cancel listener and onDestroy cancel it,
     * and showTrackInfo drops it once a result comes in.
     */
    TrackInfoTask pendingTask;
    /**
     * isNewHtml compares a live item's URL with this value, and an equal URL skips the network
     * fetch. Being volatile, a read here always sees the latest write made from any thread.
     */
    volatile String lastBadHtml;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and playlist row kept while a permission
     * dialog or the system settings screen is open. A value of -1 in either field means nothing is
     * pending, and every outcome resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and reused, so repeated mode messages all go through one Toast
     * object.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause, previous and next buttons and for the title and time text, and the
     * colour of the shuffle and repeat icons when those modes are on. applyToolbarColors replaces
     * this starting value once a theme or swatch colour is known.
     */
    private int toolbarTextColor = -536870913;
    private int toolbarColor;
    /**
     * Tint for the shuffle and repeat icons in their off state. It is derived from
     * toolbarTextColor in applyToolbarColors.
     */
    private int iconColor = -536870913;
    /**
     * serviceBound turns true only in onServiceConnected. bindRequested marks a bindService call
     * already made, so onStart does not bind twice while a connection is pending, and onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * True when the resource arrays describe a playlist that the manager service must expand. The
     * list then arrives through PlaylistManagerReceiver instead of being built in onCreate, and it
     * is saved in onStop and checked again in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both a playlist and the service exist. onServiceConnected or
     * refreshPlaylistView uses it and clears it, and onCreate starts it at false.
     */
    private boolean startPlaybackPending;
    /**
     * These four flags gate the matching context menu entries and their handlers; this class never
     * sets any of them to true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    /**
     * The share action stays in the options menu only when this is true; otherwise
     * onCreateOptionsMenu removes it.
     */
    private boolean shareMenuShown = false;
    /**
     * Set when the activity hands over its non-configuration instance, and cleared again in
     * onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item. It is non-null only when needRefreshAction kept it in the menu, and
     * expanding its action view shows that a playlist expansion is running.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was asked for before the menu item existed, so
     * onCreateOptionsMenu starts it later. It is saved under StartProgressWhenActionReady.
     */
    private boolean progressRunning;
    /**
     * Keeps the refresh item in the options menu. onCreate sets it for expandable playlists.
     */
    private boolean needRefreshAction;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing and is
     * saved across recreation, and the code compares it with the no_track string to tell a real
     * title from the placeholder.
     */
    private String statusText;
    private View trackInfoView;
    private CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private boolean blinkState = false;
    /**
     * Created along with the activity, so runnables posted to it run on the main thread that
     * constructs activities.
     */
    private final Handler handler = new Handler();
    /**
     * Moves the seek bar and the current-time label to the service position. While the service is
     * playing it reposts itself through the seek bar every 1000 ms. It stops rescheduling once
     * playback stops or pauses, and refreshPlaybackViews starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            // A position of -1 means the service has none; the label then shows 0:00, while the
            // bar is given the raw value.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            boolean playing = audioService.isPlaying();
            if (playing) {
                long delay = 1000;
                seekBar.postDelayed(progressRunnable, delay);
            }
        }
    };
    private Playlist playlist;
    private CacheRequest cacheRequest;
    private boolean audioCacheBound;
    private AudioService audioService;
    /**
     * Used for every bind to AudioService, from onStart and from playTrack. The service object is
     * taken from the binder's serviceReference, and each step below checks it for null.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Views are refreshed first, so the seek bar and buttons match the newly bound service
            // before any playlist work.
            refreshPlaybackViews();
            // A paused track from this playlist makes the current-time label start blinking.
            if (audioService != null && isPlayingPlaylist()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // If the service already holds a non-empty playlist that matches ours, the activity
            // adopts the service's object, so both share one current index and order. A non-empty
            // playlist that does not match is left alone. If the service holds none, or an empty
            // one, ours is handed over with autoplay off.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A track index from the launching intent takes precedence over
                // startPlaybackPending. Both are cleared after one use, so a later reconnect does
                // not restart playback. Example: AutoPlayTrack 2 plays the third row once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            // Icons follow the modes stored in preferences, which setShuffleMode and setRepeatMode
            // write.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    /**
     * Connection for AudioCacheService. On connect it selects audio_cache.dat and merges in the
     * entries from this activity's own cache file. On disconnect, cacheRequest is dropped along
     * with the link.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            audioCacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio369881_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            cacheRequest = null;
        }
    };
    /**
     * Each tick flips the current-time label between visible and invisible. The timer is started
     * while paused, and showCurrentTimeLabel stops it and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView == null) {
                return;
            }
            if (blinkState) {
                currentTimeView.setVisibility(View.VISIBLE);
            } else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkState = !blinkState;
        }
    });
    /**
     * Display rotation read at the end of onCreate; it is -1 until then.
     */
    private int initialRotation = -1;
    /**
     * Row to start once the playlist and the service are both ready, taken from the intent's
     * AutoPlayTrack extra or from saved state. A value of -1 means none.
     */
    private int autoPlayTrack = -1;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Builds "audio_event" by lowercasing "Audio" and appending "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display string for toasts. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getRingtoneTypeName(int type) {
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
     * Both buttons share one listener, which tells them apart by its which argument. The cancel
     * listener covers the back key and touches outside the dialog, and each caller uses it to
     * clear pending state.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the pending request, then asks the user to allow writing system settings. On OK it
     * opens the system write-settings screen with request code 50, and onActivityResult continues
     * from there. Cancel, or dismissing the dialog, clears the pending state.
     */
    private void requestSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingPermissionIndex = index;
        DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: data limits the settings screen to this application's own
                        // entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev662530.app834156"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, dialogOnClickListener, cancelListener);
    }

    /**
     * Before Android M (API 23) there is no runtime write-settings check, so true is returned.
     * From M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * Second step of the sound-setting flow, reached once write-settings access is known. Without
     * WRITE_EXTERNAL_STORAGE it shows a rationale first when the platform advises one, and
     * otherwise asks at once; the answer arrives in onRequestPermissionsResult with the same
     * request code. With the permission already held it applies the sound right away (code 1
     * ringtone, 2 notification, 3 alarm, any other code nothing) and then clears the pending
     * state.
     */
    private void requestStoragePermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingPermissionIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field when OK is tapped; it
                                // was set to requestCode on entry.
                                ActivityCompat.requestPermissions(Audio369881.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, dialogOnClickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the row is
     * valid, that the item is not live, and, for the ringtone type only, that the device has a
     * phone radio. Each failure shows a long toast. When every check passes, the item, the
     * playlist folder and the type go to SetRingtoneService. Example: a live stream chosen as an
     * alarm gets the unable_to_set_live_stream text filled with the alarm sound name.
     */
    private void setRingtone(int index, int ringtoneType) {
        String mediaState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(mediaState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else {
                    if (item.type.isLive()) {
                        String format = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, format, Toast.LENGTH_LONG).show();
                    } else if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // Notification and alarm sounds reach this point on any device; only the
                        // ringtone type needed the phone check above.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String format = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, format, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Treats the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE. A missing
     * TelephonyManager also counts as a phone.
     */
    private boolean hasPhoneService() {
        boolean hr;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hr = true;
        } else {
            hr = false;
        }
        return hr;
    }

    /**
     * The playlist goes to the manager through its static before the SAVE intent starts, because
     * the intent carries only the file name. The receiver registered in onStart listens for the
     * PLAYLIST_SAVED and ERROR broadcasts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev662530.app834156.Audio369881.PlaylistManager.action.SAVE", null, this,
                Audio369881_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", "Audio369881_playlist.json");
        Audio369881_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Loads the content ad into contentAdLayout when the base class signals a delayed ad load.
     * onCreate also loads it directly.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated with retained state. onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds to AudioService unless it is already bound or a bind is pending, registers the three
     * local receivers that onStop removes, and refreshes the playback views. Each receiver is
     * created only while its field is null, so repeated onStart calls without an onStop do not
     * register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.mivorio.dev662530.app834156.audio.action.START", null, this,
                        AudioService.class);
                int type = 0;
                intent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", type);
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (audioServiceReceiver == null) {
            // Covers every action AudioServiceReceiver checks. TRACK_CHANGED is registered here,
            // but no branch there acts on it.
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app834156.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev662530.app834156.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev662530.app834156.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev662530.app834156.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev662530.app834156.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev662530.app834156.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app834156.Audio369881.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev662530.app834156.Audio369881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev662530.app834156.Audio369881.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev662530.app834156.Audio369881.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev662530.app834156.Audio369881.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackViews();
    }


    /**
     * Saves an expandable playlist unless the manager is busy, cancels any cache sync, unbinds,
     * and removes the receivers, undoing onStart. trackTitleView and seekBar are cleared, so the
     * next refresh looks them up again, and the refresh animation stops.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio369881_PlaylistManager.isBusy(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A pending bind alone also needs unbinding, because bindService was called even if
        // onServiceConnected never ran. Both flags are reset so that onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels a running metadata task, forgets the item it was fetching, stops the blink timer and
     * drops the service reference before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Every key written here must match the one onCreate reads back exactly, including
     * LastBad7Html. The dialog's scroll offset is read from the live view only while dialog 2 is
     * showing; otherwise no offset is written, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putInt("AutoPlayTrack", autoPlayTrack);
        outState.putString("StatusText", statusText);
    }

    /**
     * Saves the list position and playback state on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Stores the first fully visible row as listIndex, along with the playlist's state name and
     * current index, in this activity's private preferences. When no row is fully visible the
     * layout manager returns -1, and 0 is stored instead. Nothing is written without a layout
     * manager, and refreshPlaylistView scrolls back to listIndex.
     */
    private void savePlaybackState() {
        int firstVisiblePosition = 0;
        LinearLayoutManager mgr = layoutManager;
        if (mgr != null) {
            firstVisiblePosition = mgr.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Finishes the storage request made in requestStoragePermission. Codes 1 to 3 apply the sound
     * for the remembered row only when the first result is a grant; an empty result array counts
     * as a denial. The pending state is reset for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Code 50 returns from the write-settings screen. If access is now granted and a request is
     * still pending, the storage step follows; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingPermissionIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * When an expandable playlist's activity comes back to the front, the manager's stored status
     * picks the next step. EXPANDED starts expansion again, and SAVED reloads the saved copy if it
     * is at most 24 h old (24*60*60*1000 = 86,400,000 ms). Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio369881_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                int maxAgeMillisec = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMillisec);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio369881_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        boolean reachable = navigationHelper.isReachable(this, "material");
        return reachable;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    public String[] getParentClassNamesArray() {
        Resources r = getResources();
        String[] parentClassNames = r.getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    /**
     * Inflates the music controls, connects every transport button to onClick, prepares the list
     * and restores saved state. It then gets a playlist in one of three ways: asking the manager
     * to load an expandable one, building a fixed one from resource arrays, or, while the manager
     * is already loading, waiting for its broadcast. Colours are applied last with Color.WHITE,
     * which applyToolbarColors takes as a request to read them from the theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio369881_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout instead of taking an
            // id from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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
        // With a fixed size, the RecyclerView does not re-measure itself when its rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean createByConfig = false;
        // A restored track-info dialog or pending fetch sets createByConfig, which makes the load
        // below pass a maximum age of 0.
        if (savedInstanceState != null) {
            createByConfig = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = createByConfig;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                createByConfig = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved title is shown at once; without one, refreshPlaybackViews sets the title
            // later.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Saved state takes precedence over the intent. The index is reset to -1 after use and
            // saved that way, so a rotation does not replay the intent's track.
            autoPlayTrack = savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;
        // While an earlier load is still running, no second load starts here, and the result is
        // awaited through PlaylistManagerReceiver.
        if (!Audio369881_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio369881_track_types, R.array.Audio369881_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                int maxAgeMillisec;
                // Example: a fresh start passes 86,400,000 ms (24 h), while a recreation that was
                // showing or fetching track info passes 0.
                if (showingTrackInfo || createByConfig) {
                    maxAgeMillisec = 0;
                } else {
                    maxAgeMillisec = 24 * 60 * 60 * 1000;
                }
                loadPlaylist(maxAgeMillisec);
            } else {
                // A non-expandable playlist is built here from the four resource arrays, with the
                // saved modes and this class name as its id, and is shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio369881/playlist_834156_662530_369881";
                Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Audio369881_track_files, R.array.Audio369881_track_titles, R.array.Audio369881_track_descriptions, R.array.Audio369881_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getSavedShuffleMode();
                tracks.repeatMode = getSavedRepeatMode();
                tracks.playlistId = this.getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // Expandability is worked out again only on a fresh start; after recreation the saved
            // PlaylistIsExpandable value stands.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio369881_track_types, R.array.Audio369881_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio369881_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
        WindowManager mgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = mgr.getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
        applyToolbarColors(Color.WHITE);
    }
    
    /**
     * With the refresh item present, it expands the item's action view and clears progressRunning.
     * Without the item, progressRunning stays true, so onCreateOptionsMenu starts the animation
     * once the item exists.
     */
    private void startRefreshAnimation() {
        boolean started = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            started = false;
        }
        progressRunning = started;
    }
    
    /**
     * Collapses the action view if the item exists. Clearing progressRunning also stops a later
     * menu creation from starting the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }
    
    
    /**
     * Asks the manager to load the saved JSON playlist if it is no older than maxAgeMillisec.
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED then arrives in PlaylistManagerReceiver, and the
     * second of these leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisec) {
        Intent intent = new Intent("com.mivorio.dev662530.app834156.Audio369881.PlaylistManager.action.LOAD", null, this,
                Audio369881_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", "Audio369881_playlist.json");
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisec);
        startService(intent);
    }

    /**
     * Preferences file under a fixed name that holds the PLAYLIST_MODE and REPEAT_MODE values. It
     * is separate from the getPreferences file that savePlaybackState uses.
     */
    private SharedPreferences getActivityPreferences() {
        return getSharedPreferences("com.mivorio.dev662530.app834156.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Creates the adapter on the first call, or gives the existing one the current playlist,
     * restores the saved scroll row, and then starts any playback that was asked for. The play
     * test reads as "stopped, or paused on a different playlist", because && binds tighter than
     * ||. Example: with the service paused on this same playlist and autoPlayTrack 3, nothing
     * plays, but the index is still cleared.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio369881));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            int listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without both a playlist and the service, the pending requests stay set for
        // onServiceConnected to use.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!startPlaybackPending) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            startPlaybackPending = false;
        }
    }

    /**
     * Rebuilds the seek bar, times, title and buttons from the service. When the service plays
     * this playlist and has a track, the bar's maximum and progress come from its duration and
     * position (-1 shows 0:00), and the progress loop starts if it is playing; with no track the
     * bar sits at 0. In every other case the views reset to the no_track placeholder and the list
     * redraws. Nothing happens when the layout has no seek bar.
     */
    private void refreshPlaybackViews() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                boolean hasDuration = audioService.hasTrack();
                if (hasDuration) {
                    int maxDuration = audioService.getDuration();
                    seekBar.setMax(maxDuration);
                    // The title is replaced only when nothing real is shown: no title view yet, no
                    // saved text, or only the placeholder.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String nowPlaying = audioService.getNowPlayingText();
                        setTrackTitle(nowPlaying);
                    }
                    int position = audioService.getPosition();
                    String currentTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    String totalTime;
                    maxDuration = audioService.getDuration();
                    if (maxDuration != -1) {
                        totalTime = TimeFormatter.format(maxDuration);
                    } else {
                        totalTime = "0:00";
                    }
                    setTotalTime(totalTime);
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek; the timer's own setProgress calls arrive with
                // fromUser false and are ignored. The label follows a drag whenever the service
                // exists, but a seek is sent only while it plays this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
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
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                showCurrentTimeLabel();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Stops the blinker and forces the label visible, because stopping mid-blink could otherwise
     * leave it in its hidden phase.
     */
    private void showCurrentTimeLabel() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is playing this
     * playlist, so playback from another playlist still shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingPlaylist = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The view is looked up once and cached. A layout without time_current just drops the text.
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
     * The text is recorded in statusText even when the view is missing, so the title survives
     * recreation and is available for the placeholder checks.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * True when the service holds a playlist matching ours, whatever its play state. Most view
     * updates and receiver actions depend on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Sets the current index. When the adapter has an item at that row and the service is bound,
     * it hands our playlist to the service and starts the play action with the row. If
     * onServiceConnected has not run yet, it also binds with that play intent; otherwise the views
     * refresh at once. trackTitleView is cleared so that setTrackTitle looks it up again.
     */
    private void playTrack(int position) {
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
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackViews();
            }
        }
    }

    // Keeps the activity's playlist position in line with the track the service is playing.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Nothing is remapped while the service still plays our old playlist. If the
                // service plays neither the old playlist nor the new one, the service is left
                // untouched.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current index is used only if the item at that index is the
                    // item it is playing. Otherwise the playing item is looked up in the new list,
                    // first as an item and then by its URL. Example: if expansion moved the item
                    // from row 2 to row 5, indexOf returns 5 and the new list's cursor moves
                    // there.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's play state before it replaces the
                // service's playlist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True when the cache service is bound, the name is non-empty, and the path the service
     * resolves for it exists on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Negative positions are ignored; any other position starts that row through playTrack.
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
     * Each entry's item id is the row and its group id names the action that onContextItemSelected
     * handles: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. The ringtone entry also
     * needs a phone radio. An invalid row gives an empty menu, and a null item keeps the header
     * but leaves out track info.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled) {
                    if (hasPhoneService()) {
                        menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The item id is the row and the group id is the action. Groups 1 to 3 ensure write-settings
     * access first and then pass through the storage step to setRingtone, 4 shares the track's
     * text, 11 to 19 handle cache and transport actions, and 6 opens the track-info progress
     * dialog. An item id of -1 and any unknown inner group go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean resetDone = false;
                // The label lets the inner cases leave the outer switch directly. They then reach
                // the return true after the if-block, skipping the analytics calls that a plain
                // inner break reaches.
                menuGroups:
                switch (groupId) {
                    case 1:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(1, index);
                                return true;
                            }
                            requestSettingsPermission(1, index);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(2, index);
                                return true;
                            }
                            requestSettingsPermission(2, index);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(3, index);
                                return true;
                            }
                            requestSettingsPermission(3, index);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            if (playlist != null) {
                                AudioItem trackItem = playlist.getItem(index);
                                if (trackItem != null) {
                                    String nowPlayingText = buildNowPlayingText(trackItem);
                                    // An empty share text falls back to the listening_to string
                                    // filled with the name from AppNames.
                                    if (nowPlayingText.length() == 0) {
                                        nowPlayingText = getString(R.string.listening_to, AppNames.getName(this, lastTrackIndex));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default: {
                        switch (groupId) {
                            // Queues a download that plays when it finishes. A PendingIntent for
                            // AudioService's PLAY action carries the row, the playlist id, the
                            // manager's prefs name, the title, and a second PendingIntent that
                            // reloads the saved playlist. It goes to the bound cache service
                            // directly, or, when unbound, inside a DOWNLOAD intent with AUTOPLAY
                            // true. Each PendingIntent gets a new request code from IdGenerator,
                            // so it is not matched with an earlier one.
                            case 11:
                                if (playlist != null) {
                                    AudioItem trackItem = playlist.getItem(index);
                                    // Only downloadable, non-live tracks qualify; others fall out
                                    // through the labelled break without a toast.
                                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLive()) {
                                        int requestCode = IdGenerator.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String trackTitle = trackItem.title;
                                        Intent playIntent = new Intent("com.mivorio.dev662530.app834156.audio.action.PLAY", null, this,
                                                AudioService.class);
                                        playIntent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", index);
                                        playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio369881_PlaylistManager.getPrefsName());
                                        if (trackTitle != null && !trackTitle.isEmpty()) {
                                            playIntent.putExtra("com.mivorio.dev662530.app834156.extra.TITLE", trackTitle);
                                        }
                                        Intent loadIntent = Audio369881_PlaylistManager.createLoadIntent(this, "Audio369881_playlist.json");
                                        playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (pendingIntent != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.enqueueDownload(trackItem.url, false, true, pendingIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", trackItem.url);
                                            downloadIntent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY_INTENT", pendingIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break menuGroups;
                            // A plain download with no autoplay, sent to the bound cache service
                            // or in a DOWNLOAD intent with AUTOPLAY false.
                            case 12:
                                if (playlist != null) {
                                    AudioItem trackItem = playlist.getItem(index);
                                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLive()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.downloadFile(trackItem.url);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", trackItem.url);
                                        downloadIntent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            case 13:
                                // Cancelling needs the bound cache service; without it, nothing
                                // happens.
                                if (playlist != null && audioCacheService != null) {
                                    AudioItem trackItem = playlist.getItem(index);
                                    if (trackItem != null) {
                                        audioCacheService.cancelDownload(trackItem.url);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            // Both of these groups start the row through playTrack.
                            case 14:
                            case 15:
                                playTrack(index);
                                break;
                            case 16:
                                // Pause and stop act only on the row the service is currently
                                // playing from this playlist; any other row does nothing.
                                if (audioService != null && playlist != null
                                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;
                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;
                            case 18:
                                // Rewinds a track. The row now playing is also sought to 0 in the
                                // player, and with a bound cache service any row's stored position
                                // is set to 0. The list redraws only after a rewind took place.
                                if (audioService != null && playlist != null) {
                                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                        audioService.startIndex = 0;
                                        audioService.setAutoPlay(false);
                                        audioService.seekTo(0);
                                        if (audioCacheService != null) {
                                            audioCacheService.setPlaybackPosition(playlist.getUrl(index), 0);
                                        }
                                        resetDone = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setPlaybackPosition(playlist.getUrl(index), 0);
                                        resetDone = true;
                                    }
                                    if (resetDone) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuGroups;
                            case 19:
                                // Deletes the cached file through the bound service, or else
                                // through a DELETE intent to the cache service.
                                if (playlist != null) {
                                    AudioItem trackItem = playlist.getItem(index);
                                    if (trackItem != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteCachedFile(trackItem.url);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", trackItem.url);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (playlist != null) {
                // Group 6 keeps the item and opens progress dialog 3; onPrepareDialog then starts
                // the fetch for pendingTrack.
                AudioItem trackItem = playlist.getItem(index);
                if (trackItem != null) {
                    trackItem.type.isLive();
                    pendingTrack = trackItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Example: title "Song", artist "A", no album, label "L" gives "Song (A, L)". With a shareable
     * URL, that is followed by a space and the URL. An untitled item uses its URL alone, or an
     * empty string; a non-empty result is wrapped in the listening_to text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String playingTitle = item.title;
            if (playingTitle != null && playingTitle.length() > 0) {
                String artistsText = item.artist;
                String albumText = item.album;
                String labelText = item.title;
                boolean haveArtists = artistsText != null && artistsText.length() > 0;
                boolean haveAlbum = albumText != null && albumText.length() > 0;
                boolean haveLabel = labelText != null && labelText.length() > 0;
                if (haveArtists || haveAlbum || haveLabel) {
                    nowPlayingText = playingTitle + " (";
                    if (haveArtists) {
                        nowPlayingText += artistsText;
                        if (haveAlbum) {
                            nowPlayingText += ", " + albumText;
                        }
                        if (haveLabel) {
                            nowPlayingText += ", " + labelText;
                        }
                    } else if (haveAlbum) {
                        nowPlayingText += albumText;
                        if (haveLabel) {
                            nowPlayingText += ", " + labelText;
                        }
                    } else if (haveLabel) {
                        nowPlayingText += labelText;
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = playingTitle;
                }
                if (item.hasUrl()) {
                    String extraText = nowPlayingText.length() > 0 ? " " : "";
                    nowPlayingText += extraText + item.url;
                }
            } else {
                nowPlayingText = item.url;
                if (nowPlayingText == null || nowPlayingText.length() <= 0) {
                    nowPlayingText = "";
                } else {
                    nowPlayingText = item.url;
                }
            }
        }
        return nowPlayingText.length() == 0 ? "" : getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Handles the transport and mode buttons. Play hands our playlist to the service and plays the
     * current index (0 without a playlist), while pause and stop send the matching service
     * actions. Previous and next go through the service while it plays this playlist; otherwise
     * they only move the local cursor and redraw the list, and without a playlist they show a
     * toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    int playerType = 0;
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", playerType);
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
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE starting from the stored mode, and shows
                // the matching toast.
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for the
                // new mode.
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                switch (savedRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Stores in the manager's static a base playlist built without the resource arrays (path,
     * saved modes, this class name as id). It then passes the four resource array ids and asks for
     * a save after expanding. The refresh animation runs until PLAYLIST_EXPANDED or
     * ERROR_EXPANDING stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev662530.app834156.Audio369881.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio369881_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio369881/playlist_834156_662530_369881";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.playlistId = this.getClass().getName();
        Audio369881_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILES_RES_ID", R.array.Audio369881_track_files);
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio369881_track_titles);
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio369881_track_descriptions);
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio369881_track_types);
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", "Audio369881_playlist.json");
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The share item is pinned to the action bar with its icon only when shareMenuShown is set.
     * The refresh item stays when needRefreshAction is set and resumes a pending animation. Each
     * of them is otherwise removed, and refreshMenuItem is nulled with it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        int menuResId = R.menu.audio_list_options_menu;
        inflater.inflate(menuResId, menu);
        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                int iconResId = 0;
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    iconResId = R.drawable.ic_share_black_24dp;
                    shareItem.setIcon(iconResId);
                }
            }
        } else {
            int shareResId = R.id.share;
            menu.removeItem(shareResId);
        }
        if (needRefreshAction) {
            int refreshResId = R.id.refresh;
            refreshMenuItem = menu.findItem(refreshResId);
            if (progressRunning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            int refreshResId = R.id.refresh;
            menu.removeItem(refreshResId);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, checks the shuffle and repeat submenu entries that match the
     * stored modes. An unrecognised repeat mode checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int menuItemResId = R.id.shuffle_mode;
        MenuItem shuffleMenu = menu.findItem(menuItemResId);
        MenuItem item = null;
        if (shuffleMenu != null) {
            SubMenu shuffleMenuItems = shuffleMenu.getSubMenu();
            if (shuffleMenuItems != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                menuItemResId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = shuffleMenuItems.findItem(menuItemResId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        menuItemResId = R.id.repeat_mode;
        item = menu.findItem(menuItemResId);
        if (item != null) {
            SubMenu repeatMenuItems = item.getSubMenu();
            if (repeatMenuItems != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemResId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemResId = R.id.repeat_mode_off;
                        break;
                }
                item = repeatMenuItems.findItem(menuItemResId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies the mode to our playlist and to the service's, shuffling when it is SHUFFLE. It then
     * updates the icon, saves the mode under PLAYLIST_MODE and shows the message if there is one.
     * The service's list is shuffled only when hasSameOrder reports its order differs from ours,
     * or when we have no playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleServicePlaylist = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (shuffleServicePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets repeat on the service and on our playlist, updates the icon, saves REPEAT_MODE and
     * shows the optional message. Menu choices pass null, so no toast appears for them.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Null or empty messages are skipped; the shared Toast gets the new text and is shown again.
     */
    private void showToast(String message) {
        if (message != null && (message.length() > 0)) {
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
     * Redraws both mode icons from the stored preferences, after a new playlist arrives.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }

    /**
     * OFF uses the plain repeat icon in iconColor. ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the plain icon, both finally tinted with toolbarTextColor by the filter after the
     * switch. The default branch sets its own filter and returns early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int colorId;
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorId = iconColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorId = toolbarTextColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorId = toolbarTextColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is already set and only recolours it with toolbarTextColor.
     * SEQUENTIAL resets the icon and tints it with iconColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int colorId;
            switch (mode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorId = iconColor;
                    break;
                case SHUFFLE:
                    colorId = toolbarTextColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Items that are not handled here go to the base class, and its result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll row first, so the list returns to it once the expanded playlist
            // arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat radio items need a playlist; without one they fall through to the base
            // class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            // Uses the service's now-playing text first, skipping the placeholder, followed by its
            // current item's URL. Failing that it uses the current row's text from
            // buildNowPlayingText, and failing that the app name. Example: now-playing "Song" and
            // URL u give listening_to("Song") + " u".
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null) {
                        if (nowPlayingText.length() > 0) {
                            if (!nowPlayingText.equals(getString(R.string.no_track))) {
                                text = getString(R.string.listening_to, nowPlayingText);
                            }
                        }
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = AppNames.getName(this, lastTrackIndex);
                    text = getString(R.string.listening_to, text);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads REPEAT_MODE with OFF as the default; valueOf throws IllegalArgumentException if the
     * stored string names no constant. The playlist, service and OFF fallbacks apply only when the
     * preferences cannot be obtained.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences settings = getActivityPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (settings != null) {
            String modeName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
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

    /**
     * Same pattern for PLAYLIST_MODE with SEQUENTIAL as the default; a stored name that is not a
     * constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences settings = getActivityPreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (settings != null) {
            String modeName = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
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

    /**
     * Dialog 3 is the indeterminate fetch progress dialog. Cancelling it cancels the task, forgets
     * the item and removes the dialog. Dialog 2 holds the inflated track-info view, which is kept
     * in trackInfoView for onPrepareDialog and onSaveInstanceState; closing it either way clears
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 3:
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            boolean mayInterruptIfRunning = true;
                            pendingTask.cancel(mayInterruptIfRunning);
                            pendingTask = null;
                            pendingTrack = null;
                            // removeDialog drops the managed dialog, so the next showDialog(3)
                            // builds it again through onCreateDialog.
                            removeDialog(3);
                        }
                    }
                });
                dialog = pdialog;
                break;
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                dialog = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setOnCancelListener(cancelListener)
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each showing of a managed dialog. For dialog 3 it starts the fetch for
     * pendingTrack, and for dialog 2 it copies the trackInfo fields into the view.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3:
                AudioItem item = pendingTrack;
                if (item != null) {
                    // Live items get Shoutcast metadata from their URL, unless the URL equals
                    // lastBadHtml; in that case empty info is shown straight away.
                    if (item.type.isLive()) {
                        if (isNewHtml(item.url)) {
                            pendingTrack = item;
                            MetadataFetchTask.DownloadListener2 callback = new Audio369881$16(this, item);
                            MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                            pendingTask = fetchTask;
                            fetchTask.execute(item.url);
                            return;
                        }
                        showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    }
                    pendingTrack = item;
                    TrackInfoListener callback = new Audio369881$17(this, item);
                    // Asset items are read from the app's assets at the playlist folder joined
                    // with the item URL. Example: folder "music" and URL "a.mp3" give
                    // "music/a.mp3", while a null or empty folder uses the URL alone. If openFd
                    // throws, the pending state is cleared and Audio369881$18 is posted.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        pendingTask = assetInfoTask;
                        try {
                            String fileUrl = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            String fullPath = folder != null && !"".equals(folder) ? folder + "/" + fileUrl : fileUrl;
                            AssetFileDescriptor afd = getAssets().openFd(fullPath);
                            assetInfoTask.execute(afd);
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Audio369881$18(this, item));
                            }
                            return;
                        }
                    }
                    // Any other item is fetched from its URL by RemoteMetadataTask.
                    RemoteMetadataTask remoteInfoTask = new RemoteMetadataTask(callback);
                    pendingTask = remoteInfoTask;
                    remoteInfoTask.execute(item.url);
                    return;
                }
                // With no pending item, the progress dialog is dismissed through a posted
                // DismissProgressRunnable.
                if (handler != null) {
                    handler.post(new DismissProgressRunnable(this));
                }
                break;
            case 2:
                // Each of the five sections shows its heading, separator and text only when its
                // field is non-empty. A missing title is replaced by track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }
                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted, so the scroll runs after this preparation step; it
                                // restores trackInfoScrollY, which is 0 for a newly fetched track.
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
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    /**
     * With real Shoutcast info, the title becomes the item title, a blank line and the station
     * name (when that is non-empty). The Shoutcast section then lists the status, current and
     * unique listeners, peak, maximum and bitrate on five lines. ShoutcastInfo.empty() is
     * recognised by reference (!=). Artist, album and year are always cleared, and the description
     * comes from the item.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;
        if (info != null && info != ShoutcastInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = info.getName().length() > 0 ? item.title + newLine + newLine + info.getName() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(newLine)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(newLine)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(newLine)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(newLine)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called by the fetch callbacks. It clears the pending fields at once, then on the handler's
     * thread swaps the progress dialog for dialog 2 with fresh text and the scroll at the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Returns false for null; otherwise true unless the string equals lastBadHtml. While
     * lastBadHtml is null, every non-null URL counts as new.
     */
    private boolean isNewHtml(String html) {
        if (html == null) {
            return false;
        }
        return !html.equals(lastBadHtml);
    }

    /**
     * Color.WHITE means the text colour is taken as the primary colour of the theme's
     * toolbar_theme; if that attribute is missing, toolbarTextColor keeps its earlier value.
     * iconColor becomes ThemeUtils' accent for that text colour, or the text colour itself when
     * the theme is missing. The transport buttons and text then get toolbarTextColor, and the
     * shuffle and repeat icons get iconColor.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == Color.WHITE) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Resources.Theme toolbarSwatch = ThemeUtils.getThemeStyle(this, toolbarTheme);
                textColor = ThemeUtils.getPrimaryColor(toolbarSwatch);
                toolbarTextColor = textColor;
            }
        } else {
            toolbarTextColor = textColor;
        }
        iconColor = toolbarTextColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Resources.Theme toolbarSwatch = ThemeUtils.getThemeStyle(this, toolbarTheme);
            iconColor = ThemeUtils.getAccentColor(toolbarSwatch, toolbarTextColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
    }

    /**
     * A non-white swatch becomes the background of the music controls, while white leaves the
     * background as it is. The text colour is applied either way, and a white one goes through the
     * theme lookup in applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != Color.WHITE) {
            toolbarColor = swatchColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from AudioService broadcasts, but only while the service plays this
     * playlist; broadcasts about another playlist leave the views untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev662530.app834156.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.STATE");
                intent.getIntExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for a
                // null or unknown name.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateValue);
                switch (newState) {
                    // Shows the new title, the pause button and a visible 0:00 before the track
                    // starts.
                    case Preparing:
                        if (audioService != null) {
                            String nowPlaying = audioService.getNowPlayingText();
                            setTrackTitle(nowPlaying);
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTimeLabel();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Resets the bar and time. A real title is blanked, while the no_track
                    // placeholder stays.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        showCurrentTimeLabel();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // A full refresh sets the duration and restarts the progress loop.
                    case Playing:
                        refreshPlaybackViews();
                        updatePlayPauseButtons(true);
                        showCurrentTimeLabel();
                        break;
                    // Shows play and starts the blinking time label, which the next Preparing,
                    // Playing or Stopped state stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // The list redraws after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev662530.app834156.broadcast.POSITION_CHANGED".equals(action)) {
                // The bar and label jump to the SEEK_POSITION extra (0 if it is absent) only when
                // the seek bar is present.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev662530.app834156.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev662530.app834156.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the placeholder. A new text received while stopped, and
                // while a real title is shown, is blanked instead.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.mivorio.dev662530.app834156.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev662530.app834156.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch, and its message replaces the title;
                // TRACK_CHANGED is left out by the test above.
                String msg = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }
    
    /**
     * Takes in playlists the manager service has loaded or expanded, and handles its failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev662530.app834156.Audio369881.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isPlayerUpToDate is computed before playlist is replaced. It is true when the
                // service has no playlist or one matching the old list, and false without a
                // service; only then is the new list handed to the service below.
                boolean isPlayerUpToDate = false;
                if (audioService != null) {
                    isPlayerUpToDate = true;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        isPlayerUpToDate = servicePlaylist.matches(playlist);
                    }
                }
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                // The manager passes the playlist through its static rather than the intent, and
                // the saved modes override whatever it stored. After loading, the list is saved
                // back.
                Playlist currentPlaylist = Audio369881_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    savePlaylist();
                    if (isPlayerUpToDate) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackViews();
                    if (audioService != null && isPlayingPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev662530.app834156.Audio369881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved copy, the playlist is built again from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev662530.app834156.Audio369881.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded list, without saving, since expandPlaylist already
                // asked the manager to save after expanding.
                boolean isPlayerUpToDate = false;
                if (audioService != null) {
                    isPlayerUpToDate = true;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        isPlayerUpToDate = servicePlaylist.matches(playlist);
                    }
                }
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                Playlist currentPlaylist = Audio369881_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (isPlayerUpToDate) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even if the manager returned no playlist.
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev662530.app834156.Audio369881.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev662530.app834156.Audio369881.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // PlaylistStatus.valueOf throws on an unknown name. Only an expansion error
                    // has any effect here, and it stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev662530.app834156.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Brings the cache state of every playlist track in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services are read. It must be set before execute, since
         * doInBackground dereferences it unconditionally.
         */
        Audio369881 activity;

        /**
         * Runs off the main thread and returns whether any cache entry changed. Nothing is done
         * without a playlist and a bound cache service. Each loop checks isCancelled, so onStop's
         * cancel ends it early.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Both are read once at the start: storage readiness decides whether cached files
                // are trusted, and download permission decides whether queued downloads start.
                boolean storageReady = NetworkState.isCacheAllowed();
                boolean downloadEnabled = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service plays another playlist, currentItem is AudioItem.empty(),
                    // so no row counts as current.
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String url = trackItem.url;
                            boolean isCurrent = trackItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // Brings the file flag in line with the disk. A flagged entry
                                // whose file is gone, or whose storage is not ready, loses the
                                // flag. An unflagged DOWNLOADED entry gains the flag if its file
                                // exists, and otherwise falls back to NONE.
                                if (cacheItem.fileFlag) {
                                    if (!(storageReady && activity.isCachedFilePresent(cacheItem.path))) {
                                        activity.audioCacheService.setFileFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.isCachedFilePresent(cacheItem.path)) {
                                        activity.audioCacheService.setFileFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloadable, non-live tracks start downloading when
                                // downloads are allowed. PLAYING or STREAMING markers on any row
                                // that is not the current track become STOPPED.
                                if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLive()) {
                                        activity.audioCacheService.downloadFile(trackItem.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row becomes STREAMING or PLAYING while the service plays
                            // and PAUSED while it is paused. A stopped service skips the row
                            // through continue, leaving its status as it was.
                            if (samePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only file flags are reconciled. The continue statements
                    // skip entries that already agree with the disk, so changed is set only when a
                    // flag or status was written.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String url = trackItem.url;
                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.fileFlag) {
                                    if (storageReady && activity.isCachedFilePresent(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFileFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedFilePresent(cacheItem.path)) {
                                        activity.audioCacheService.setFileFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Back on the main thread, redraws the list when the background pass changed something and
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
