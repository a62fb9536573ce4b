/*
 * Runs an audio playlist screen: it shows the track list and transport controls, and passes user
 * actions to a bound playback service and, through intents, to cache, ringtone and
 * playlist-manager services. The manager loads, expands and saves the playlist and answers with
 * local broadcasts that replace the activity's list and, in some cases, hand it to the player.
 * Playback changes come back as broadcasts and by polling the service, and most UI updates first
 * check that the service is playing this activity's list. Binding and receiver registration start
 * in onStart and end in onStop. Ringtone actions park their request in two fields while
 * permissions are asked.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

import java.io.File;
import java.io.IOException;

public class Audio369896 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance of this screen; isParentReachable delegates to it with this
     * activity and the key "material".
     */
    private static MivorioActivity.NavigationHelper activityHelper = new MivorioActivity.NavigationHelper();
    private static boolean defaultEnabled = true;
    /**
     * Last toolbar swatch received in onToolbarSwatchReady, used as the background of the music
     * controls bar; it is only set when the swatch is not -1.
     */
    private int toolbarSwatch;
    /**
     * Text last passed to setTrackTitleText. It survives recreation under the StatusText key, and
     * refreshPlaybackUi and the playback receiver compare it with the no_track string to decide
     * whether the title may be overwritten.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache connection's connect and disconnect callbacks.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Running cache reconciliation task, if any; onStop cancels it and clears the field.
     */
    private CacheRefreshTask cacheTask;
    /**
     * Content view inflated for dialog 2; onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, saved in onSaveInstanceState and reapplied after
     * the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog's sections; a section is hidden when its text is null or
     * empty. All are saved and restored across recreation under the TrackInfo keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. A value restored from the
     * bundle makes onCreate reload the playlist with a max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * Background metadata task for the info dialog; the progress dialog's cancel listener and
     * onDestroy cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * URL compared by isDifferentFromLastBad: a live item whose URL equals it skips the metadata
     * fetch and shows empty stream info. Saved under the LastBad7Html key; being volatile, a write
     * made on another thread is visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track resource arrays need the manager service to expand them; it steers loading
     * in onCreate, reloading in onRestart and saving in onStop, and is saved as
     * PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * Request to start row 0 once both playlist and service exist; onServiceConnected or
     * refreshTrackList consumes it.
     */
    private boolean autoPlayPending;
    /**
     * Set while a non-configuration instance is being retained; every onPause clears it.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action of the options menu; null until the menu is created, or when refreshing is
     * not offered.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before refreshItem exists, so onCreateOptionsMenu can
     * replay it; saved as StartProgressWhenActionReady.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps the refresh item; saved as NeedRefreshAction.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog (id 2) should be shown; its OK button and cancel clear it,
     * and onCreate restores it from the bundle.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen displays and edits. Load and expand broadcasts replace it with the
     * manager's current playlist, and onServiceConnected may swap in the very object the service
     * holds.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest fetchTask;
    /**
     * These views are looked up lazily. onStop nulls progressBar and titleView so they are found
     * again after the next start, and playTrackAt nulls titleView to force a title refresh.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to AppNames.getName when a share text has no track description to use.
     */
    int fallbackThemeId = -1;
    /**
     * Ringtone request waiting on a permission: 1, 2 or 3 for ringtone, notification or alarm,
     * while pendingResultCode holds the playlist row. Both are -1 when nothing waits, and each
     * outcome resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingResultCode = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so quick toggles replace its text instead of queueing several
     * toasts.
     */
    private Toast toast = null;
    /**
     * Tints for the controls, replaced by applyThemeColors. defaultColor marks active shuffle and
     * repeat states; accentColor marks the inactive ones.
     */
    private int defaultColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound turns true in onServiceConnected; bindRequested records a bindService call
     * whose connection may not have arrived yet, so onStart does not bind twice and onStop unbinds
     * in either case.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the context menu entries; each entry is added and handled only while its switch
     * is true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    /**
     * Puts the share action on the toolbar; when false, onCreateOptionsMenu removes it.
     */
    private boolean showShareAction = false;
    /**
     * Visibility the next blink tick applies to the current-time label; flipped on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so its posts run on the thread that constructed the activity, the
     * UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Row to start once playlist and service are ready, from the AutoPlayTrack intent extra or
     * saved state; -1 means none, and it is reset to -1 once acted on.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * Connection for the playback service, bound in onStart or playTrackAt and unbound in onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Takes the service from the binder, redraws, and blinks the time if this list is paused.
        // A service holding no list or an empty one receives this activity's list; if its list
        // matches ours, the activity adopts the service's object so both use one instance. A
        // pending row, or else row 0, then starts.
        @Override
        public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder) {
            audioService = (AudioService) ((ServiceBinder) paramAnonymousIBinder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist localPlaylist = audioService.getPlaylist();
                if (localPlaylist != null && localPlaylist.size() != 0) {
                    if (playlist.matches(localPlaylist)) {
                        playlist = localPlaylist;
                        // Both handover branches reset startIndex and turn auto play off, the same
                        // steps playTrackAt takes before sending its play intent.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // The adapter is pointed at the adopted object, so the rows reflect the
                        // service's list.
                        PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (localPlaylistAdapter != null) {
                            localPlaylistAdapter.setPlaylist(localPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A specific row wins over the generic request for row 0; both requests are
                // cleared so refreshTrackList does not start the track again.
                if (pendingAutoPlayTrack >= 0) {
                    playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Icons are drawn from the modes stored in preferences.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName paramAnonymousComponentName) {
            // Only the flag drops; audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder) {
            // Once connected, the cache service is given audio_cache.dat as its current file and
            // asked to load and merge Audio369896_cache.dat.
            audioCacheService = ((AudioCacheService) ((ServiceBinder) paramAnonymousIBinder).serviceReference.get());
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio369896_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName paramAnonymousComponentName) {
            // fetchTask is dropped together with the flag.
            cacheBound = false;
            fetchTask = null;
        }
    };
    // Blinks the elapsed time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the label between visible and invisible; stopBlinking makes it
            // visible again.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = (!blinkVisible);
            }
        }
    });
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Polls the service once a second while it plays. A position of -1 shows 0:00, any
            // other value moves the bar and label, and the runnable reposts itself only while
            // isPlaying is true, so a pause or stop ends the loop.
            if (audioService != null) {
                if (progressBar != null) {
                    int i = audioService.getPosition();
                    if (i != -1) {
                        progressBar.setProgress(i);
                        setCurrentTimeText(formatTime(i));
                    } else {
                        progressBar.setProgress(i);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for an item: the title, then the non-empty artist, album and year in
     * parentheses joined by commas, then the URL for downloadable items. Example: title "Song",
     * artist "Ann", no album, year "1999" gives "Song (Ann, 1999)". With no title only the URL is
     * used. A non-empty result is wrapped in listening_to; otherwise "" is returned, which callers
     * replace with a text naming the app.
     */
    private String buildNowPlayingText(AudioItem item) {
        String str1 = "";
        if (item != null) {
            String str2 = item.title;
            if ((str2 != null) && (str2.length() > 0)) {
                String str3 = item.artist;
                String str4 = item.album;
                String str5 = item.year;
                boolean hasArtist = str3 != null && str3.length() > 0;
                boolean hasAlbum = str4 != null && str4.length() > 0;
                boolean hasYear = str5 != null && str5.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String newValue = str2 + " (";
                    if (hasArtist) {
                        newValue = newValue + str3;
                        if (hasAlbum) {
                            newValue = newValue + ", " + str4;
                        }
                        if (hasYear) {
                            newValue = newValue + ", " + str5;
                        }
                    } else if (hasAlbum) {
                        newValue = newValue + str4;
                        if (hasYear) {
                            newValue = newValue + ", " + str5;
                        }
                    } else if (hasYear) {
                        newValue = newValue + str5;
                    }
                    str2 = newValue + ")";
                }
                if (item.isDownloadable()) {
                    str1 = (str2.length() > 0 ? str2 + " " : str2) + item.url;
                } else {
                    str1 = str2;
                }
            } else {
                String url = item.url;
                if ((url != null) && (url.length() > 0)) {
                    str1 = item.url;
                }
            }
        }
        return str1.length() == 0 ? "" : getString(R.string.listening_to, new Object[]{str1});
    }

    /**
     * The first argument is a request code 1, 2 or 3 (ringtone, notification, alarm), the second a
     * playlist row. Both are parked in the pending fields. Without write-storage permission it
     * asks for it, through a rationale dialog when the system suggests one, and
     * onRequestPermissionsResult continues; with permission it sets the sound at once and clears
     * the pending fields.
     */
    private void setRingtoneWithPermission(int paramInt1, int paramInt2) {
        pendingRequestCode = paramInt1;
        pendingResultCode = paramInt2;
        // 0 is PackageManager.PERMISSION_GRANTED, so any other result means the permission is
        // missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                        // -1 is the positive button and -2 the negative one. Only OK goes on to
                        // the system prompt, reusing the parked request code; cancel and any other
                        // button clear the parked request.
                        switch (paramAnonymousInt) {
                            default:
                                Audio369896.this.pendingRequestCode = -1;
                                Audio369896.this.pendingResultCode = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Audio369896.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            case -2:
                        }
                        Audio369896.this.pendingRequestCode = -1;
                        Audio369896.this.pendingResultCode = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
                        pendingRequestCode = -1;
                        pendingResultCode = -1;
                    }
                });
                return;
            }
            // No rationale needed: ask directly with the code passed in, so
            // onRequestPermissionsResult can tell which sound type was meant.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, paramInt1);
            return;
        }
        // Permission held: the request code maps to a RingtoneManager type; an unknown code sets
        // nothing but still clears the parked request.
        switch (paramInt1) {
            case 1:
                setRingtoneForItem(paramInt2, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneForItem(paramInt2, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneForItem(paramInt2, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingResultCode = -1;
    }

    /**
     * Asks the manager service to load Audio369896_playlist.json, passing maxAgeMillis as the
     * MAX_AGE_MILLISECS extra. The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter leads to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent localIntent = new Intent("com.mivorio.dev662530.app834156.Audio369896.PlaylistManager.action.LOAD", null, this,
                Audio369896_PlaylistManager.class);
        localIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", "Audio369896_playlist.json");
        localIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(localIntent);
    }

    /**
     * Called when metadata for the pending item is ready. It clears the fetch state at once, then
     * on the UI thread removes progress dialog 3, fills the dialog fields and opens dialog 2. A
     * stream with a non-empty name gets a title of item title, two line separators and the name;
     * the stream block lists status, current and unique listeners, peak, max and bitrate, one per
     * line. Artist, album and year are blanked.
     */
    void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        infoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String str2;
                    // The comparison with ShoutcastInfo.empty() is by reference, so null or that
                    // exact object skips the stream block.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String str1 = System.getProperty("line.separator");
                        if (shoutcastInfo.getName().length() > 0) {
                            trackInfoTitle = (item.title + str1 + str1 + shoutcastInfo.getName());
                        } else {
                            trackInfoTitle = item.title;
                        }
                        str2 = getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        str2 = str2 + str1;
                        str2 = str2 + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(shoutcastInfo.currentListeners),
                                Integer.valueOf(shoutcastInfo.uniqueListeners)});
                        str2 = str2 + str1;
                        str2 = str2 + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(shoutcastInfo.peakListeners)});
                        str2 = str2 + str1;
                        str2 = str2 + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(shoutcastInfo.maxListeners)});
                        str2 = str2 + str1;
                        str2 = str2 + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(shoutcastInfo.bitrate)});
                    } else {
                        trackInfoTitle = item.title;
                        str2 = "";
                    }
                    trackInfoShoutcast = str2;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.url);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, redraws the shuffle icon
     * and stores the mode name under PLAYLIST_MODE in the shared preferences file that
     * getSavedShuffleMode reads. The message is toasted when non-empty; menu callers pass null to
     * stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode paramShuffleMode, String paramString) {
        if (playlist != null) {
            playlist.shuffleMode = paramShuffleMode;
            // The activity's list is shuffled here. The service's list is shuffled separately only
            // when hasSameOrder does not report it as the activity's list, so the same list is not
            // shuffled twice.
            if (paramShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist localPlaylist = null;
        if (audioService != null) {
            localPlaylist = audioService.getPlaylist();
        }
        if (localPlaylist != null) {
            localPlaylist.shuffleMode = paramShuffleMode;
            if ((paramShuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || (!localPlaylist.matches(playlist)))) {
                localPlaylist.shuffle();
            }
        }
        updateShuffleIcon(paramShuffleMode);
        SharedPreferences localSharedPreferences = getPrefs();
        if (localSharedPreferences != null) {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null) {
                localEditor.putString("PLAYLIST_MODE", paramShuffleMode.name());
                localEditor.commit();
            }
        }
        if ((paramString != null) && (paramString.length() > 0)) {
            showToast(paramString);
        }
    }

    /**
     * Shuffle on is tinted with defaultColor; sequential and any other mode get the plain shuffle
     * drawable in accentColor. The shuffle branch keeps whatever drawable the button already
     * shows.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode paramShuffleMode) {
        ImageButton localImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (localImageButton != null){
            switch (paramShuffleMode){
                case SEQUENTIAL:
                    localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    localImageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    localImageButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    localImageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }

        }
    }

    /**
     * Same pattern as setShuffleMode for repeat: service first, then the activity's list if
     * loaded, the icon, REPEAT_MODE in preferences and an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String paramString) {
        if (audioService != null) {
            audioService.setRepeatMode(paramRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = paramRepeatMode;
        }
        updateRepeatIcon(paramRepeatMode);
        SharedPreferences localSharedPreferences = getPrefs();
        if (localSharedPreferences != null) {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null) {
                localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
                localEditor.commit();
            }
        }
        if ((paramString != null) && (paramString.length() > 0)) {
            showToast(paramString);
        }
    }

    /**
     * Off shows the repeat drawable in accentColor; one-track switches to the repeat-one drawable
     * and all-tracks to the repeat drawable, both ending in defaultColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode paramRepeatMode) {
        ImageView localImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (localImageView != null) {
            switch (paramRepeatMode) {
                default:
                    localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    localImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    localImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    localImageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    localImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    localImageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
            }

        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button code; dismissing
     * with back goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause appears only when the caller reports playing and the service is playing this
        // activity's list; otherwise play shows.
        if ((isPlaying) && (isPlayingThisPlaylist())) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }

        // Each button is looked up on first use and left alone if the layout lacks it.
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean cachedFileExists(String path) {
        // False without a bound cache service or for a null or empty path; otherwise checks
        // whether the cache's resolved path exists on disk.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    private boolean isDifferentFromLastBad(String url) {
        // True when url is non-null and differs from lastBadHtml; a null url yields false.
        // Example: with lastBadHtml "u1", the URL "u2" gives true and "u1" gives false.
        boolean i = false;
        if (url != null) {
            if (!url.equals(lastBadHtml)) {
                i = true;
            }
        }
        return i;
    }

    private static String formatTime(int paramInt) {
        // Delegates to TimeFormatter; used for the position label, the total time and seek
        // feedback.
        return TimeFormatter.format(paramInt);
    }

    /**
     * Used when the write-settings right is missing. OK opens the system screen that grants it to
     * this package, with request code 50; onActivityResult checks the right again and, if granted,
     * resumes through setRingtoneWithPermission with the parked codes. Cancel or back clears them.
     */
    private void requestWriteSettingsForRingtone(int paramInt1, int paramInt2) {
        pendingRequestCode = paramInt1;
        pendingResultCode = paramInt2;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                // Same button codes as the storage dialog: -1 is OK, -2 is cancel.
                switch (paramAnonymousInt) {
                    default:
                        Audio369896.this.pendingRequestCode = -1;
                        Audio369896.this.pendingResultCode = -1;
                        return;
                    case -1:
                        Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        localIntent.setData(Uri.parse("package:com.mivorio.dev662530.app834156"));
                        Audio369896.this.startActivityForResult(localIntent, 50);
                        return;
                    case -2:
                }
                Audio369896.this.pendingRequestCode = -1;
                Audio369896.this.pendingResultCode = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
                Audio369896.this.pendingRequestCode = -1;
                Audio369896.this.pendingResultCode = -1;
            }
        });
    }

    // Carries the playback position of the service's playlist over to a newly loaded playlist
    private void mergeServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // A service list matching the activity's previous list skips the index carry-over
                // but still passes its playback state on; a service list matching neither list is
                // left untouched and the method returns.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if the item there is the item the
                    // service reports playing; otherwise that item is looked up in the new list,
                    // first as an item, then by URL. Example: index -1 while playing "b.mp3",
                    // found at row 5 of the new list, gives row 5.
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
                    // An index still -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // With a service list present this is reached only if it matched one of the two lists;
            // with none, the new list is handed over directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String paramString) {
        // Null or empty text shows nothing.
        if ((paramString != null) && (paramString.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(paramString);
                toast.show();
            }
        }
    }

    /**
     * -1 means derive defaultColor from the primary colour of the toolbar theme attribute, kept
     * unchanged if that attribute is unset; any other value is used directly. accentColor starts
     * as defaultColor and takes the theme's accent when the attribute resolves. Transport buttons
     * and the title and time texts get defaultColor; shuffle and repeat indicators get accentColor
     * until their update methods retint them.
     */
    private void applyThemeColors(int paramInt) {
        if (paramInt == -1) {
            int i = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (i != 0) {
                defaultColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, i));
            }
        } else {
            defaultColor = paramInt;
        }
        accentColor = defaultColor;
        int j = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (j != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, j), defaultColor);
        }
        ImageView localImageView = (ImageView) findViewById(R.id.play);
        if (localImageView != null) {
            localImageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        localImageView = (ImageView) findViewById(R.id.pause);
        if (localImageView != null) {
            localImageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        TextView localTextView = (TextView) findViewById(R.id.track_title);
        if (localTextView != null) {
            localTextView.setTextColor(defaultColor);
        }
        localTextView = (TextView) findViewById(R.id.time_current);
        if (localTextView != null) {
            localTextView.setTextColor(defaultColor);
        }
        localImageView = (ImageView) findViewById(R.id.prev);
        if (localImageView != null) {
            localImageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        localImageView = (ImageView) findViewById(R.id.next);
        if (localImageView != null) {
            localImageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        localImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (localImageView != null) {
            localImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        localImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (localImageView != null) {
            localImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        localTextView = (TextView) findViewById(R.id.time_total);
        if (localTextView != null) {
            localTextView.setTextColor(defaultColor);
        }
    }

    /**
     * index is a playlist row and paramInt a RingtoneManager type. A toast refuses the request
     * when external storage is not mounted, there is no playlist, the row holds no item, the item
     * is a live stream, or a ringtone is asked for without telephony. Otherwise SetRingtoneService
     * receives the item, the playlist folder and the type.
     */
    private void setRingtoneForItem(int index, int paramInt) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem localAudioItem = null;
                if (playlist.isValidIndex(index)) {
                    localAudioItem = playlist.getItem(index);
                }
                if (localAudioItem != null) {
                    if (localAudioItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(paramInt)}), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    if ((!hasTelephony()) && (paramInt == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent localIntent = new Intent(this, SetRingtoneService.class);
                    localIntent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.AUDIO_ITEM", localAudioItem);
                    localIntent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    localIntent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_TYPE", paramInt);
                    startService(localIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(paramInt)}), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        // Finds the total-time view once and ignores the call when the layout lacks it.
        if (totalTimeView == null) {
            totalTimeView = ((TextView) findViewById(R.id.time_total));
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the activity's cursor to index, reads the item through the adapter and, when both item
     * and service exist, hands the list to the service and sends its play action with TRACK_INDEX.
     * Nulling titleView makes refreshPlaybackUi rewrite the title from the service's now-playing
     * text. An unbound service is bound with the same intent and onServiceConnected refreshes the
     * UI; a bound one is refreshed now.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent localIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            localIntent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", index);
            startService(localIntent);
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(localIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = ((TextView) findViewById(R.id.time_current));
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Names a RingtoneManager type for toasts: 1 ringtone, 2 notification, 4 alarm, the values of
     * TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any other value throws
     * IllegalArgumentException, so callers must pass one of these three.
     */
    private String getRingtoneTypeName(int paramInt) {
        switch (paramInt) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + paramInt);
        }
    }

    private void setTrackTitleText(String paramString) {
        // statusText is stored even when the view is missing, so saved state and later comparisons
        // still see the text.
        statusText = paramString;
        if (titleView == null) {
            titleView = ((TextView) findViewById(R.id.track_title));
        }
        if (titleView != null) {
            titleView.setText(paramString);
        }
    }

    /**
     * Starts a full rebuild of the playlist from the resource arrays. A fresh playlist carrying
     * the saved shuffle and repeat modes, with the class name as id, goes into the manager's
     * static slot; the EXPAND action then names the four arrays and the JSON file and asks for a
     * save afterwards. The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING stops it.
     */
    private void expandPlaylist() {
        Intent localIntent = new Intent("com.mivorio.dev662530.app834156.Audio369896.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio369896_PlaylistManager.class);
        Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
        localPlaylistExpander.path = "Audio369896/playlist_834156_662530_369896";
        localPlaylistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        localPlaylistExpander.shuffleMode = getSavedShuffleMode();
        localPlaylistExpander.repeatMode = getSavedRepeatMode();
        localPlaylistExpander.playlistId = getClass().getName();
        Audio369896_PlaylistManager.setCurrentPlaylist(localPlaylistExpander.build());
        localIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILES_RES_ID", R.array.Audio369896_track_files);
        localIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio369896_track_titles);
        localIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio369896_track_descriptions);
        localIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio369896_track_types);
        localIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", "Audio369896_playlist.json");
        localIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(localIntent);
        startRefreshSpinner();
    }

    /**
     * Shows the current playlist, creating the adapter on first use and swapping its list later,
     * then scrolls to the listIndex row saved by savePlaybackState. A pending autoplay request
     * runs only when the service is stopped, or paused on a different list, so a service that is
     * playing, or paused on this list, is not interrupted. The request is cleared either way.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio369896));
        } else {
            PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (localPlaylistAdapter != null) {
                localPlaylistAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences localSharedPreferences = getPreferences(0);
        if (localSharedPreferences != null) {
            int i = localSharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(i);
            }
        }
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean matches = playlist.matches(audioService.getPlaylist());
                // Precedence is isStopped() || (isPaused() && !matches). Example: paused on this
                // list gives false, and nothing starts.
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrackAt(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Named preferences holding the shuffle and repeat settings; getPreferences(0), private to
     * this activity class, holds the list position and playback state instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev662530.app834156.AudioActivity", 0);
    }

    /**
     * Reads REPEAT_MODE, with OFF when the key is absent. The fallbacks to the playlist, the
     * service and OFF apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences localSharedPreferences = getPrefs();
        Playlist.RepeatMode localRepeatMode = null;
        if (localSharedPreferences != null) {
            localRepeatMode = Playlist.RepeatMode.valueOf(localSharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (localRepeatMode == null) {
            if (playlist != null) {
                localRepeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                localRepeatMode = audioService.getRepeatMode();
            } else {
                localRepeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return localRepeatMode;
    }

    /**
     * Same lookup for PLAYLIST_MODE, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences localSharedPreferences = getPrefs();
        Playlist.ShuffleMode localShuffleMode = null;
        if (localSharedPreferences != null) {
            localShuffleMode = Playlist.ShuffleMode.valueOf(localSharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (localShuffleMode == null) {
            if (playlist != null) {
                localShuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                localShuffleMode = audioService.getShuffleMode();
            } else {
                localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return localShuffleMode;
    }

    /**
     * Records the first fully visible row (0 when none is) as listIndex, plus the playlist's
     * playback state name and current index, in this activity's private preferences. Nothing is
     * saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1) {
                i = 0;
            }
            SharedPreferences localSharedPreferences = getPreferences(0);
            if (localSharedPreferences != null) {
                SharedPreferences.Editor localEditor = localSharedPreferences.edit();
                if (localEditor != null) {
                    localEditor.putInt("listIndex", i);
                    if (playlist != null) {
                        localEditor.putString("playerState", playlist.playbackState.name());
                        localEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    localEditor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected, a playlist is loaded and it matches the service's
     * list; most control and broadcast paths depend on this.
     */
    private boolean isPlayingThisPlaylist() {
        boolean matches = false;
        if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
            matches = true;
        }

        return matches;
    }

    /**
     * From API level M the write-settings right must be granted by the user through Settings; on
     * earlier levels true is returned.
     */
    private boolean canWriteSystemSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A phone type of 0 means no telephony radio; when no TelephonyManager is available the device
     * is treated as having one.
     */
    private boolean hasTelephony() {
        TelephonyManager localTelephonyManager = (TelephonyManager) getSystemService("phone");
        return localTelephonyManager == null || localTelephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh item's action view; before the menu exists it only sets refreshPending,
     * which onCreateOptionsMenu acts on.
     */
    private void startRefreshSpinner() {
        refreshPending = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        }
    }

    private void resetProgress() {
        // Zeroes the bar and shows 0:00, as used when the player stops.
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Collapses the action view if present and drops any deferred request.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Synchronises the controls with the service; the seek bar is found again on each call because
     * onStop clears it. When the service plays this list, the bar is enabled with the duration as
     * max, position and times are shown (-1 shows 0:00) and the poll starts while playing.
     * Otherwise everything resets to 0:00, the title shows no_track, blinking stops and the list
     * is redrawn.
     */
    private void refreshPlaybackUi() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null) {
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                progressBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    progressBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title view is cached,
                    // nothing has been set or the placeholder is showing, so a title already set
                    // by a broadcast is kept.
                    if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int i = audioService.getPosition();
                    if (i != -1) {
                        progressBar.setProgress(i);
                        setCurrentTimeText(formatTime(i));
                    } else {
                        progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    i = audioService.getDuration();
                    if (i != -1) {
                        setTotalTimeText(formatTime(i));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    progressBar.setProgress(0);
                }
                // Only user drags seek; setProgress calls from polling report fromUser false and
                // are ignored. The label follows a drag whenever the service exists, but the
                // service seeks only for this list.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar paramAnonymousSeekBar, int paramAnonymousInt, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(paramAnonymousInt);
                                }
                                setCurrentTimeText(formatTime(paramAnonymousInt));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar paramAnonymousSeekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar paramAnonymousSeekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Puts the activity's list into the manager's static slot and asks the manager to write it to
     * Audio369896_playlist.json.
     */
    private void savePlaylist() {
        Intent localIntent = new Intent("com.mivorio.dev662530.app834156.Audio369896.PlaylistManager.action.SAVE", null, this,
                Audio369896_PlaylistManager.class);
        localIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", "Audio369896_playlist.json");
        Audio369896_PlaylistManager.setCurrentPlaylist(playlist);
        startService(localIntent);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {

        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((ringtoneEnabled) && (hasTelephony())) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio369896_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the write-settings screen opened by requestWriteSettingsForRingtone.
     * If the right is now granted and a request is parked, the flow continues with the storage
     * check; otherwise the parked request is dropped. The superclass sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int paramInt2, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if ((pendingRequestCode != -1) && (pendingResultCode != -1)) {
                    setRingtoneWithPermission(pendingRequestCode, pendingResultCode);
                }
            } else {
                pendingRequestCode = -1;
                pendingResultCode = -1;
            }
        }
        super.onActivityResult(requestCode, paramInt2, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View paramView) {
        if (paramView != null) {
            int i = paramView.getId();
            if (i == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent localIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int j = 0;
                    if (playlist != null) {
                        j = playlist.getCurrentIndex();
                    }
                    localIntent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", j);
                    localIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
                    startService(localIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (i == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (i == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (i == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
                    if (localAdapter != null) {
                        localAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (i == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
                    if (localAdapter != null) {
                        localAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (i != R.id.indicator_shuffle) {
                if (i == R.id.indicator_repeat) {
                    // The next mode is derived from the stored mode, which the icon also shows.
                    // Example: stored ONE_TRACK becomes ALL_TRACKS with the repeating_all_songs
                    // toast.
                    Playlist.RepeatMode localRepeatMode = getSavedRepeatMode();
                    switch (localRepeatMode) {
                        default:
                            break;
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
            } else {
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int type = item.getGroupId();
            if (type != 6) {
                AudioItem trackItem;
                switch (type) {
                    case 1:
                        if (ringtoneEnabled) {
                            // Setting a sound needs both the write-settings right and storage
                            // permission; the settings right is checked first, and its grant
                            // screen leads back through onActivityResult.
                            if (canWriteSystemSettings()) {
                                setRingtoneWithPermission(1, position);
                            } else {
                                requestWriteSettingsForRingtone(1, position);
                            }
                        }
                        return true;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSystemSettings()) {
                                setRingtoneWithPermission(2, position);
                            } else {
                                requestWriteSettingsForRingtone(2, position);
                            }
                        }
                        return true;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSystemSettings()) {
                                setRingtoneWithPermission(3, position);
                            } else {
                                requestWriteSettingsForRingtone(3, position);
                            }
                        }
                        return true;
                    case 4:
                        if (shareEnabled) {
                            Intent shareIntent = null;
                            if (playlist != null) {
                                trackItem = playlist.getItem(position);
                                if (trackItem != null) {
                                    String text = buildNowPlayingText(trackItem);
                                    if (text.length() == 0) {
                                        // No describable track: the share text names the app
                                        // instead.
                                        text = getString(R.string.listening_to, AppNames.getName(this, fallbackThemeId));
                                    }
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", text);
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
                    case 11:
                        if (this.playlist != null) {
                            trackItem = this.playlist.getItem(position);
                            // Only downloadable, non-live tracks are cached; other rows fall
                            // through without action.
                            if ((trackItem != null) && (trackItem.isDownloadable()) && (!trackItem.type.isLive())) {
                                // Fresh request codes keep these PendingIntents apart, since
                                // PendingIntents with equal intents and request codes are shared.
                                // The play intent carries row, player type, playlist id, manager
                                // prefix and title, plus a PendingIntent for the manager's load
                                // intent, and is handed to the cache as the autoplay intent.
                                int requestId = IdGenerator.next();
                                Playlist currentPlaylist = this.playlist;
                                String title = trackItem.title;
                                Intent playIntent = new Intent("com.mivorio.dev662530.app834156.audio.action.PLAY", null, this,
                                        AudioService.class);
                                playIntent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_MANAGER_PREFIX", Audio369896_PlaylistManager.getPrefix());
                                if ((title != null) && (!title.isEmpty())) {
                                    playIntent.putExtra("com.mivorio.dev662530.app834156.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio369896_PlaylistManager.createLoadIntent(this, "Audio369896_playlist.json");
                                playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent pendingPlay = PendingIntent.getService(this, requestId, playIntent, 0);
                                if (pendingPlay != null) {
                                    // A bound cache service is called directly; otherwise the same
                                    // request goes as a DOWNLOAD intent with AUTOPLAY true.
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.enqueueDownload(trackItem.url, false, true, pendingPlay);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DOWNLOAD", null,
                                                this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", trackItem.url);
                                        downloadIntent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY_INTENT", pendingPlay);
                                        this.startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    return true;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        return true;
                    case 12:
                        if (this.playlist != null) {
                            trackItem = this.playlist.getItem(position);
                            if ((trackItem != null) && (trackItem.isDownloadable()) && (!trackItem.type.isLive())) {
                                // Plain download: same routing as above, without autoplay or a
                                // play intent.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.downloadFile(trackItem.url);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", trackItem.url);
                                    intent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY", false);
                                    this.startService(intent);
                                }
                            }
                        }
                        return true;
                    case 13:
                        // Cancelling needs the bound cache service; without it nothing happens.
                        if ((this.playlist != null) && (this.audioCacheService != null)) {
                            trackItem = this.playlist.getItem(position);
                            if (trackItem != null) {
                                this.audioCacheService.cancelDownload(trackItem.url);
                            }
                        }
                        return true;
                    case 14:
                    case 15:
                        playTrackAt(position);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    case 16:
                        // Pause applies only when the row is the current track of this list in the
                        // service; other rows are left alone.
                        if ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())) &&
                                (playlist.isCurrentIndex(position))) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        return true;
                    case 17:
                        if ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())) &&
                                (playlist.isCurrentIndex(position))) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        return true;
                    case 18:
                        // Rewind: the current track is sought to 0 in the service and its stored
                        // cache position reset; another row only has its cache position reset,
                        // which needs the cache service. The list is redrawn when either happened.
                        if ((audioService != null) && (playlist != null)) {
                            boolean handled = false;
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setPlaybackPosition(playlist.getUrl(position), 0);
                                }
                                handled = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getUrl(position), 0);
                                handled = true;
                            }
                            if (handled) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        return true;
                    case 19:
                        if (this.playlist != null) {
                            trackItem = this.playlist.getItem(position);
                            if (trackItem != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.deleteFile(trackItem.url);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DELETE", null, this.getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", trackItem.url);
                                    this.startService(intent);
                                }
                            }
                        }
                        return true;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (this.playlist != null) {
                AudioItem trackItem = this.playlist.getItem(position);
                if (trackItem != null) {
                    trackItem.type.isLive();
                    this.trackInfoItem = trackItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio369896_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null){
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton localImageButton = (ImageButton) findViewById(R.id.prev);
        if (localImageButton != null) {
            localImageButton.setOnClickListener(this);
        }
        localImageButton = (ImageButton) findViewById(R.id.next);
        if (localImageButton != null) {
            localImageButton.setOnClickListener(this);
        }
        localImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (localImageButton != null) {
            localImageButton.setOnClickListener(this);
        }
        localImageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (localImageButton != null) {
            localImageButton.setOnClickListener(this);
        }
        this.recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean bool = false;
        // On recreation, a visible info dialog or a pending info fetch sets bool, which later
        // forces a reload with max age 0.
        if (paramBundle != null) {
            showingTrackInfo = paramBundle.getBoolean("ShowingTrackInfo");
            bool = showingTrackInfo;
            lastBadHtml = paramBundle.getString("LastBad7Html");
            trackInfoItem = ((AudioItem) paramBundle.getParcelable("GettingTrackInfo"));
            if (trackInfoItem != null) {
                bool = true;
            }
            trackInfoTitle = paramBundle.getString("TrackInfoTitle");
            trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
            trackInfoArtist = paramBundle.getString("TrackInfoArtist");
            trackInfoYear = paramBundle.getString("TrackInfoYear");
            trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
            trackInfoDescription = paramBundle.getString("TrackInfoDescription");
            trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
            statusText = paramBundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            refreshPending = paramBundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = paramBundle.getBoolean("NeedRefreshAction");
            playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
        }
        Intent localIntent = getIntent();
        if (localIntent != null) {
            // A recreated activity takes the row from saved state, where it is -1 once acted on,
            // so the intent extra is not replayed; a fresh start reads the intent extra.
            pendingAutoPlayTrack = paramBundle != null ? paramBundle.getInt("AutoPlayTrack", -1)
                    : localIntent.getIntExtra("AutoPlayTrack", -1);
            localIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        if (!Audio369896_PlaylistManager.isLoadingOrExpanding(this)) {
            // isExpandable decides from the types and files arrays whether the manager must expand
            // the list.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio369896_track_types, R.array.Audio369896_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                if ((!showingTrackInfo) && (!bool)) {
                    startPlaylistLoad(24 * (60 * (60 * 1000)));
                } else {
                    startPlaylistLoad(0L);
                }
            } else {
                Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
                localPlaylistExpander.path = "Audio369896/playlist_834156_662530_369896";
                localPlaylistExpander = localPlaylistExpander.withResources(this, R.array.Audio369896_track_files, R.array.Audio369896_track_titles, R.array.Audio369896_track_descriptions, R.array.Audio369896_track_types);
                localPlaylistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                localPlaylistExpander.shuffleMode = getSavedShuffleMode();
                localPlaylistExpander.repeatMode = getSavedRepeatMode();
                localPlaylistExpander.playlistId = getClass().getName();
                playlist = localPlaylistExpander.build();
                refreshTrackList();
            }
        } else {
            if (paramBundle == null) {
                // Recomputed only on a fresh start; after recreation these flags come from the
                // bundle.
                needRefresh = Playlist.isExpandable(this, R.array.Audio369896_track_types, R.array.Audio369896_track_files);
                playlistExpandable = needRefresh;
            }
            if (Audio369896_PlaylistManager.isLoadingOrExpanding(this)) {
                startRefreshSpinner();
            }
        }
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors take colours from the toolbar theme until onToolbarSwatchReady
        // supplies one.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int paramInt) {
        switch (paramInt) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog localProgressDialog = new ProgressDialog(this);
                localProgressDialog.setMessage(getString(R.string.getting_track_info));
                localProgressDialog.setIndeterminate(true);
                localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog(3) builds a fresh one; nothing happens when no task is
                        // running.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            Audio369896.this.removeDialog(3);
                        }
                    }
                });
                return localProgressDialog;
            default:
                return super.onCreateDialog(paramInt);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater localMenuInflater = getMenuInflater();
        localMenuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(localMenuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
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
    public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
        boolean i = false;
        switch (paramMenuItem.getItemId()) {
            default:
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    i = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    i = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    i = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.share:
                String listeningTo = "";
                // Share prefers the service's now-playing text plus, for a downloadable current
                // item, its URL; without a service track it describes the activity's current row;
                // failing both it names the app.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        listeningTo = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if ((item != null) && (item.isDownloadable())) {
                        if (listeningTo.length() > 0) {
                            listeningTo = listeningTo + " ";
                        }
                        listeningTo = listeningTo + item.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    listeningTo = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppNames.getName(this, fallbackThemeId));
                }
                Intent localIntent = new Intent("android.intent.action.SEND");
                localIntent.setType("text/plain");
                localIntent.putExtra("android.intent.extra.TEXT", listeningTo);
                startActivity(localIntent);
                i = true;
                break;
            case R.id.goto_current_track:
                // This action only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                i = true;
                break;
            case R.id.refresh:
            {
                // Scroll position and playback state are saved before the rebuild replaces the
                // list, so refreshTrackList can scroll back.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                i = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                i = true;
                break;
        }

        if (!i) {
            if (super.onOptionsItemSelected(paramMenuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int paramInt, Dialog paramDialog) {
        super.onPrepareDialog(paramInt, paramDialog);
        if (paramInt == 2) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View labelArtist = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0){
                    if (labelArtist != null){
                        labelArtist.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null){
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null){
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }else {
                    if (labelArtist != null){
                        labelArtist.setVisibility(View.GONE);
                    }
                    if (artistLine != null){
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null){
                        artistView.setVisibility(View.GONE);
                    }
                }
                View labelAlbum = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0){
                    if (labelAlbum != null){
                        labelAlbum.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null){
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null){
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }else {
                    if (labelAlbum != null){
                        labelAlbum.setVisibility(View.GONE);
                    }
                    if (albumLine != null){
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null){
                        albumView.setVisibility(View.GONE);
                    }
                }
                View labelYear = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0){
                    if (labelYear != null){
                        labelYear.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null){
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null){
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }else {
                    if (labelYear != null){
                        labelYear.setVisibility(View.GONE);
                    }
                    if (yearLine != null){
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null){
                        yearView.setVisibility(View.GONE);
                    }
                }
                View labelShoutcast = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (labelShoutcast != null) {
                        labelShoutcast.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelShoutcast != null) {
                        labelShoutcast.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View labelDescription = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0){
                    if (labelDescription != null){
                        labelDescription.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null){
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null){
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll is applied in a post, after the new text is laid
                            // out, since scrolling earlier could be clamped to the old content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }else {
                    if (labelDescription != null){
                        labelDescription.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null){
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null){
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (paramInt == 3) {
            AudioItem localAudioItem = trackInfoItem;
            if (localAudioItem != null) {
                if (localAudioItem.type.isLive()) {
                    // A URL equal to lastBadHtml skips the fetch and shows the dialog with empty
                    // stream info.
                    if (isDifferentFromLastBad(localAudioItem.url)) {
                        trackInfoItem = localAudioItem;
                        MetadataFetchTask.DownloadListener2 shoutcastCallback = new Audio369896$16(this, localAudioItem);
                        MetadataFetchTask localMetadataFetchTask = new MetadataFetchTask(shoutcastCallback);
                        // Kept in infoTask so cancelling dialog 3 or destroying the activity can
                        // cancel the fetch.
                        infoTask = localMetadataFetchTask;
                        localMetadataFetchTask.execute(new String[]{localAudioItem.url});
                        return;
                    }
                    showTrackInfoDialog(localAudioItem, ShoutcastInfo.empty());
                    return;
                }
                trackInfoItem = localAudioItem;
                TrackInfoListener metadataCallback = new Audio369896$17(this, localAudioItem);
                if (localAudioItem.isAsset()) {
                    AssetInfoTask localAudioMetadataTask = new AssetInfoTask(metadataCallback);
                    infoTask = localAudioMetadataTask;
                    try {
                        String url = localAudioItem.url;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets sit under the playlist's folder when one is set: folder "music"
                        // and url "a.mp3" open "music/a.mp3"; without a playlist the url is used
                        // alone.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        localAudioMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException localIOException) {
                        // If the asset cannot be opened, fetch state is cleared and a callback for
                        // the item is posted to the UI thread.
                        localIOException.printStackTrace();
                        infoTask = null;
                        trackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Audio369896$18(this, localAudioItem));
                        }
                        return;
                    }
                }
                RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(metadataCallback);
                infoTask = remoteMetadataTask;
                remoteMetadataTask.execute(new String[]{localAudioItem.url});
                return;
            }
            // No pending item: a callback is posted to the UI thread.
            if (uiHandler != null) {
                uiHandler.post(new Audio369896$19(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu localSubMenu;
        MenuItem localMenuItem = menu.findItem(R.id.shuffle_mode);
        if (localMenuItem != null) {
            localSubMenu = localMenuItem.getSubMenu();
            if (localSubMenu != null) {
                localMenuItem = localSubMenu.findItem(Playlist.ShuffleMode.SEQUENTIAL == getSavedShuffleMode() ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (localMenuItem != null) {
                    localMenuItem.setChecked(true);
                }
            }
        }
        localMenuItem = menu.findItem(R.id.repeat_mode);
        if (localMenuItem != null) {
            localSubMenu = localMenuItem.getSubMenu();
            if (localSubMenu != null) {
                Playlist.RepeatMode localRepeatMode = getSavedRepeatMode();
                int i = R.id.repeat_mode_off;
                switch (localRepeatMode) {
                    default:
                        break;
                    case ONE_TRACK:
                        i = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        i = R.id.repeat_mode_all;
                        break;
                }

                MenuItem localMenuItem1 = localSubMenu.findItem(i);
                if (localMenuItem1 != null) {
                    localMenuItem1.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int i = 1;
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case 1:
                if ((grantResults.length <= 0) || (grantResults[0] != 0)) {
                    i = 0;
                }
                if (i != 0) {
                    setRingtoneForItem(pendingResultCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length <= 0) || (grantResults[0] != 0)) {
                    i = 0;
                }
                if (i != 0) {
                    setRingtoneForItem(pendingResultCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length <= 0) || (grantResults[0] != 0)) {
                    i = 0;
                }
                if (i != 0) {
                    setRingtoneForItem(pendingResultCode, RingtoneManager.TYPE_ALARM);
                }
                break;
        }

        pendingRequestCode = -1;
        pendingResultCode = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus localPlaylistStatus = Audio369896_PlaylistManager.getStatus(this);
            if (localPlaylistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (localPlaylistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * (60 * (60 * 1000)));
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle paramBundle) {
        super.onRestoreInstanceState(paramBundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle paramBundle) {
        super.onSaveInstanceState(paramBundle);
        if (trackInfoItem != null) {
            paramBundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        paramBundle.putString("LastBad7Html", lastBadHtml);
        paramBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View localView = trackInfoView.findViewById(R.id.scrollview);
            if (localView != null) {
                trackInfoScrollY = localView.getScrollY();
                paramBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        paramBundle.putString("TrackInfoTitle", trackInfoTitle);
        paramBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        paramBundle.putString("TrackInfoArtist", trackInfoArtist);
        paramBundle.putString("TrackInfoYear", trackInfoYear);
        paramBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        paramBundle.putString("TrackInfoDescription", trackInfoDescription);
        paramBundle.putBoolean("StartProgressWhenActionReady", refreshPending);
        paramBundle.putBoolean("NeedRefreshAction", needRefresh);
        paramBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        paramBundle.putInt("AutoPlayTrack", pendingAutoPlayTrack);
        paramBundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if ((!serviceBound) && (!bindRequested)) {
            bindRequested = true;
            Intent localIntent = new Intent("com.mivorio.dev662530.app834156.audio.action.START", null, this, AudioService.class);
            localIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
            bindService(localIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        IntentFilter localFilter;
        if (audioServiceReceiver == null) {
            localFilter = new IntentFilter("com.mivorio.dev662530.app834156.broadcast.STATE_CHANGED");
            localFilter.addAction("com.mivorio.dev662530.app834156.broadcast.NOW_PLAYING_TEXT_CHANGED");
            localFilter.addAction("com.mivorio.dev662530.app834156.broadcast.POSITION_CHANGED");
            localFilter.addAction("com.mivorio.dev662530.app834156.broadcast.TRACK_CHANGED");
            localFilter.addAction("com.mivorio.dev662530.app834156.broadcast.ERROR");
            localFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, localFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            localFilter = new IntentFilter("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_SET");
            localFilter.addAction("com.mivorio.dev662530.app834156.SetRingtoneService.ERROR");
            localFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, localFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            localFilter = new IntentFilter("com.mivorio.dev662530.app834156.Audio369896.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localFilter.addAction("com.mivorio.dev662530.app834156.Audio369896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localFilter.addAction("com.mivorio.dev662530.app834156.Audio369896.PlaylistManager.broadcast.PLAYLIST_SAVED");
            localFilter.addAction("com.mivorio.dev662530.app834156.Audio369896.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localFilter.addAction("com.mivorio.dev662530.app834156.Audio369896.PlaylistManager.broadcast.ERROR");
            localFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, localFilter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if ((playlistExpandable) && (!Audio369896_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind that is still pending is undone as well, so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropped views are looked up again by refreshPlaybackUi and setTrackTitleText after the
        // next start.
        titleView = null;
        progressBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int paramInt1, int paramInt2) {
        if (paramInt1 != -1) {
            toolbarSwatch = paramInt1;
            LinearLayout localLinearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (localLinearLayout != null) {
                localLinearLayout.setBackgroundColor(toolbarSwatch);
            }
        }
        applyThemeColors(paramInt2);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Reconciles cached-file states of the playlist items with the cache service and the player
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Activity whose playlist and services are read; it must be set before execute, since
         * doInBackground dereferences it first.
         */
        Audio369896 host;

        @Override
        protected final Object doInBackground(Object[] paramArrayOfObject) {
            boolean bool2 = false;
            if ((host.playlist != null) && (host.audioCacheService != null)) {
                boolean wifiOnly = NetworkState.isCacheAllowed();
                boolean autoDownload = NetworkState.isDownloadAllowed();
                if (host.audioService != null) {
                    boolean samePlaylist = host.playlist.matches(host.audioService.getPlaylist());
                    AudioItem localAudioItem1;

                    if (samePlaylist) {
                        localAudioItem1 = host.audioService.getCurrentItem();
                    } else {
                        // When the service plays another list, samePlaylist is false, so the
                        // current-track branch below does not run and AudioItem.empty() is only
                        // the comparison target.
                        localAudioItem1 = AudioItem.empty();
                    }
                    int itemCount = host.playlist.size();
                    bool2 = false;
                    for (int i = 0; (i < itemCount) && (!isCancelled()); i++) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean sameAsItem = item.isSameAs(localAudioItem1);
                            if (host.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(url);
                                if (cacheItem.fileFlag) {
                                    // Example: flag set, caching allowed and file present leaves
                                    // the entry as is; with the file missing the flag is cleared
                                    // and the result becomes true.
                                    if (!(wifiOnly && host.cachedFileExists(cacheItem.path))) {
                                        host.audioCacheService.setFileFlag(url, false);
                                        bool2 = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiOnly && host.cachedFileExists(cacheItem.path)) {
                                        host.audioCacheService.setFileFlag(url, true);
                                    } else {
                                        host.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    bool2 = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if ((autoDownload) && (state == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isDownloadable()) && (!item.type.isLive())) {
                                        host.audioCacheService.downloadFile(item.url);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) &&
                                        ((!samePlaylist) || (!sameAsItem))) {
                                    host.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    bool2 = true;
                                }
                            }
                            if ((samePlaylist) && (sameAsItem)) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        host.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    bool2 = true;
                                } else if (host.audioService.isPaused()) {
                                    host.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    bool2 = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; playing states are left as they
                    // are.
                    int itemCount = host.playlist.size();
                    bool2 = false;
                    for (int i = 0; (i < itemCount) && (!isCancelled()); i++) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (host.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(url);
                                if (cacheItem.fileFlag) {
                                    if (!(wifiOnly && host.cachedFileExists(cacheItem.path))) {
                                        host.audioCacheService.setFileFlag(url, false);
                                        bool2 = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiOnly && host.cachedFileExists(cacheItem.path)) {
                                        host.audioCacheService.setFileFlag(url, true);
                                    } else {
                                        host.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    bool2 = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(bool2);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object paramObject) {
            Boolean result = (Boolean) paramObject;
            if ((!isCancelled()) && result && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null){
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies manager results. LOADED and EXPANDED take the manager's current playlist, reapply
     * the saved modes, carry over the service's position, show list and icons, and give the list
     * to the service when it had none or held the activity's previous list. LOADED also saves the
     * list and refreshes the controls; NOT_LOADED starts an expansion; EXPANDED and
     * ERROR_EXPANDING stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String str = intent.getAction();
            Object localObject;
            if ("com.mivorio.dev662530.app834156.Audio369896.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(str)){
                boolean bool = true;
                // Evaluated before playlist is replaced, so it compares with the old list. A null
                // service gives false; a service with no list gives true; otherwise the result is
                // whether its list matches.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)){
                    bool = false;
                }
                Playlist.RepeatMode savedMode = Audio369896.this.getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = Audio369896.this.getSavedShuffleMode();
                localObject = Audio369896_PlaylistManager.getCurrentPlaylist();
                if (localObject != null){
                    Audio369896.this.playlist = ((Playlist)localObject);
                    Audio369896.this.playlist.repeatMode = savedMode;
                    Audio369896.this.playlist.shuffleMode = savedShuffleMode;
                    Audio369896.this.mergeServicePlaylist(Audio369896.this.playlist);
                    Audio369896.this.refreshTrackList();
                    Audio369896.this.updateShuffleIcon(getSavedShuffleMode());
                    Audio369896.this.updateRepeatIcon(getSavedRepeatMode());
                    Audio369896.this.savePlaylist();
                    if (bool){
                        Audio369896.this.audioService.setPlaylist(Audio369896.this.playlist);
                        Audio369896.this.audioService.startIndex = 0;
                    }
                    Audio369896.this.refreshPlaybackUi();
                    if (Audio369896.this.audioService != null && Audio369896.this.isPlayingThisPlaylist()
                            && Audio369896.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused){
                        Audio369896.this.startBlinking();
                    }
                }
            }else if ("com.mivorio.dev662530.app834156.Audio369896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(str)){
                Audio369896.this.expandPlaylist();
            }else if ("com.mivorio.dev662530.app834156.Audio369896.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(str)){
                boolean bool = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(Audio369896.this.playlist)){
                    bool = false;
                }
                Playlist.RepeatMode savedMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                localObject = Audio369896_PlaylistManager.getCurrentPlaylist();
                if (localObject != null){
                    Audio369896.this.playlist = ((Playlist)localObject);
                    Audio369896.this.playlist.repeatMode = savedMode;
                    Audio369896.this.playlist.shuffleMode = savedShuffleMode;
                    Audio369896.this.mergeServicePlaylist(Audio369896.this.playlist);
                    Audio369896.this.refreshTrackList();
                    Audio369896.this.updateShuffleIcon(getSavedShuffleMode());
                    Audio369896.this.updateRepeatIcon(getSavedRepeatMode());
                    if (bool){
                        Audio369896.this.audioService.setPlaylist(Audio369896.this.playlist);
                        Audio369896.this.audioService.startIndex = 0;
                    }
                }
                Audio369896.this.stopRefreshSpinner();
            }else if ("com.mivorio.dev662530.app834156.Audio369896.PlaylistManager.broadcast.ERROR".equals(str)){
                str = intent.getStringExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.STATUS");
                if (str != null){
                    // Saving and loading errors are ignored here; only expansion errors end the
                    // spinner.
                    switch (PlaylistStatus.valueOf(str)){
                        default:
                            return;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            Audio369896.this.stopRefreshSpinner();
                            return;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String str = intent.getAction();
            if (!"com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_SET".equals(str)) {
                "com.mivorio.dev662530.app834156.SetRingtoneService.ERROR".equals(str);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Handles playback broadcasts only while the service is playing this activity's list;
     * broadcasts arriving otherwise are dropped first.
     */
    public class AudioServiceReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String str = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            Object localObject;
            if ("com.mivorio.dev662530.app834156.broadcast.STATE_CHANGED".equals(str)){
                String state = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.STATE");
                intent.getIntExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
                // Playing redraws and stops blinking; Stopped zeroes progress and blanks the title
                // unless it shows no_track; Paused starts blinking; Preparing shows the service's
                // now-playing text and the pause button with progress at 0. Every state change
                // then redraws the rows.
                switch (AudioService.PlaybackState.valueOf(state)){
                    default:
                        break;
                    case Playing:
                        Audio369896.this.refreshPlaybackUi();
                        Audio369896.this.updatePlayPauseButtons(true);
                        Audio369896.this.stopBlinking();
                        break;
                    case Stopped:
                        Audio369896.this.resetProgress();
                        Audio369896.this.updatePlayPauseButtons(false);
                        Audio369896.this.stopBlinking();
                        if (Audio369896.this.statusText != null && !Audio369896.this.statusText.equals(Audio369896.this.getString(R.string.no_track))){
                            Audio369896.this.setTrackTitleText("");
                        }
                        break;
                    case Paused:
                        Audio369896.this.updatePlayPauseButtons(false);
                        Audio369896.this.startBlinking();
                        break;
                    case Preparing:
                        if (audioService != null){
                            Audio369896.this.setTrackTitleText(audioService.getNowPlayingText());
                        }
                        Audio369896.this.updatePlayPauseButtons(true);
                        Audio369896.this.stopBlinking();

                        if (progressBar != null){
                            progressBar.setProgress(0);
                        }
                        Audio369896.this.setCurrentTimeText("0:00");
                        break;
                }

                if (recyclerView != null){
                    localObject = recyclerView.getAdapter();
                    if (localObject != null){
                        ((RecyclerView.Adapter) localObject).notifyDataSetChanged();
                    }
                }
                return;
            }
            if ("com.mivorio.dev662530.app834156.broadcast.POSITION_CHANGED".equals(str)){
                if (progressBar != null){
                    // SEEK_POSITION is 0 when the extra is missing.
                    int i = intent.getIntExtra("com.mivorio.dev662530.app834156.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(i);
                    setCurrentTimeText(formatTime(i));
                }
                return;
            }
            if ("com.mivorio.dev662530.app834156.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(str)){
                // An empty or missing text shows no_track. A non-empty text becomes an empty title
                // while the service is stopped and the title is not the placeholder, matching the
                // Stopped handling above.
                str = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.NOW_PLAYING_TEXT");
                localObject = str;
                if (str != null && str.length() != 0){
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio369896.this.statusText != null
                            && !statusText.equals(Audio369896.this.getString(R.string.no_track))){
                        localObject = "";
                    }
                }else {
                    localObject = Audio369896.this.getString(R.string.no_track);
                }
                Audio369896.this.setTrackTitleText((String) localObject);
                return;
            }
            // TRACK_CHANGED matches no branch and does nothing; an ERROR broadcast shows its
            // message, if any, as the title.
            if (!"com.mivorio.dev662530.app834156.broadcast.TRACK_CHANGED".equals(str)
                    && "com.mivorio.dev662530.app834156.broadcast.ERROR".equals(str)){
                str = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.ERROR_MESSAGE");
                if (str != null){
                    setTrackTitleText(str);
                }
            }
        }
    }
}
