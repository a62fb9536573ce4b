/*
 * Shows a playlist of audio tracks in a RecyclerView with a player control panel, and drives
 * playback by sending intents to AudioService while reading state back through a bound service
 * reference and local broadcasts. When the track arrays are expandable, the playlist comes from
 * Audio369870_PlaylistManager, which is started with LOAD, EXPAND or SAVE intents and answers
 * through broadcasts handled by PlaylistManagerReceiver; otherwise onCreate builds it from
 * resource arrays. A per-track context menu leads to a track info dialog fed by background fetch
 * tasks, to sharing, to cache actions, and to setting a track as ringtone, notification or alarm
 * sound after a write-settings and storage permission flow. The playlist field and the
 * audioService reference are the shared state read throughout. onStart binds the service and
 * registers the receivers, and onStop saves, unbinds and unregisters them.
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
import android.media.MediaMetadataRetriever;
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

public class Audio369870 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * True when Playlist.isExpandable reports the track arrays as expandable; the playlist then
     * goes through Audio369870_PlaylistManager for loading, expanding and saving instead of being
     * built in onCreate. Saved across recreation as PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is requested once both the playlist and the service are available, in
     * onServiceConnected or in refreshList (there only when the service is stopped or paused on
     * another playlist), after which the flag is cleared.
     */
    private boolean autoPlayFirst;

    /**
     * The list the adapter shows; it is replaced by the service's own instance when the two match
     * on connect, and by the manager's playlist on LOADED or EXPANDED broadcasts.
     */
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Index to start playing once the service is available, or -1 for none. It comes from saved
     * state or from the launching intent's AutoPlayTrack extra, and is reset to -1 once consumed.
     */
    private int autoPlayTrack = -1;
    /**
     * Records that the refresh spinner was wanted while refreshItem did not exist yet, so
     * onCreateOptionsMenu starts it; saved as StartProgressWhenActionReady.
     */
    private boolean refreshAnimating;

    /**
     * The refresh menu item, kept only when needRefreshAction is true; when it is null the spinner
     * methods just update refreshAnimating.
     */
    private MenuItem refreshItem;
    /**
     * Whether the options menu keeps its refresh action; set for expandable playlists and saved as
     * NeedRefreshAction.
     */
    private boolean needRefreshAction;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set true when a non-configuration instance is retained and false again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private TextView trackTitleView;
    private View trackInfoView;
    /**
     * Request code (1 to 3) of a sound action waiting on a permission, or -1 for none. It is set
     * together with pendingRingtoneType and both are reset together when the flow ends.
     */
    private int pendingPermRequest = -1;
    /**
     * Playlist index of the track awaiting a permission, or -1; passed as the index to
     * startSetRingtone when the grant arrives.
     */
    private int pendingRingtoneType = -1;

    /**
     * Request codes for the storage permission; the same values select the sound kind in
     * setAsWithPermission and onRequestPermissionsResult.
     */
    private static final int RINGTONE_PERM_REQUEST = 1;
    private static final int NOTIFICATION_PERM_REQUEST = 2;
    private static final int ALARM_PERM_REQUEST = 3;

    /**
     * Context menu group ids. onContextItemSelected switches on the group id, while the item id
     * carries the playlist index of the track.
     */
    private static final int CONTEXT_PLAYLIST_TRACK_RINGTONE = 1;
    private static final int CONTEXT_PLAYLIST_TRACK_NOTIFICATION_RINGTONE = 2;
    private static final int CONTEXT_PLAYLIST_TRACK_ALARM_RINGTONE = 3;
    private static final int CONTEXT_PLAYLIST_TRACK_SHARE = 4;
    private static final int CONTEXT_PLAYLIST_TRACK_INFO = 6;
    private static final int CONTEXT_PLAYLIST_TRACK_STREAM = 11;
    private static final int CONTEXT_PLAYLIST_TRACK_CACHED = 12;
    private static final int CONTEXT_PLAYLIST_TRACK_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_PLAYLIST_TRACK_NOT_CACHED = 14;
    private static final int CONTEXT_PLAYLIST_TRACK_QUEUED = 15;
    private static final int CONTEXT_PLAYLIST_TRACK_PAUSE = 16;
    private static final int CONTEXT_PLAYLIST_TRACK_STOP = 17;
    private static final int CONTEXT_PLAYLIST_TRACK_DELETE_FROM_CACHE = 18;
    private static final int CONTEXT_PLAYLIST_TRACK_DELETE = 19;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent activity can be
     * reached.
     */
    private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Contents of the track info dialog, filled by showTrackInfo, read by onPrepareDialog and
     * carried across recreation in the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. A non-null value makes onPrepareDialog start the fetch
     * for PROGRESS_DIALOG; it is cleared when the fetch finishes, fails or is cancelled, and saved
     * as GettingTrackInfo.
     */
    AudioItem pendingItem;
    private static final int PROGRESS_DIALOG = 3;
    /**
     * The running info fetch, cancelled by the progress dialog's cancel listener and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * URL that isNewFailedUrl treats as known bad; a live item with this URL skips the metadata
     * fetch. Declared volatile so writes are visible across threads. Saved under LastBad7Html.
     */
    volatile String lastFailedUrl;
    /**
     * Vertical scroll of the info dialog's ScrollView, captured in onSaveInstanceState and
     * restored by a post in onPrepareDialog; showTrackInfo resets it to 0 for new content.
     */
    int trackInfoScrollY;
    /**
     * Passed to AppNames.getName for the fallback share text when no track description is
     * available.
     */
    int fallbackAppId = -1;
    /**
     * Single Toast reused by showToast.
     */
    private Toast toast = null;
    /**
     * Color for the player buttons and time texts, and for indicators in their active state;
     * recomputed by applyIconColors from the theme or the toolbar swatch.
     */
    private int iconColor = 0xdfffffff;
    /**
     * Color for the shuffle and repeat indicators in their off state; applyIconColors starts it
     * from iconColor and then tries the theme's accent color.
     */
    private int tintColor = 0xdfffffff;
    /**
     * True while the track info dialog is meant to be visible; cleared by its OK and cancel
     * handlers, and saved as ShowingTrackInfo so onPrepareDialog fills a restored dialog.
     */
    boolean showingTrackInfo;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set once bindService has been called and not yet undone, so onStart does not bind twice;
     * onStop unbinds when either this or serviceBound is set.
     */
    private boolean serviceBindRequested = false;
    /**
     * Tracks the cache service connection; set and cleared by cacheConnection.
     */
    private boolean cacheBound;
    /**
     * These flags gate the ringtone, notification, alarm and share entries of the track context
     * menu and the matching handlers in onContextItemSelected; all start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * Keeps the share item in the options menu when true; otherwise onCreateOptionsMenu removes
     * it.
     */
    private boolean shareEnabled = false;
    /**
     * Visibility the blinker applies to the current-time text on its next tick.
     */
    private boolean blinkVisible = false;
    private int swatchColor;
    /**
     * Created along with the activity, so runnables posted to it run on the main thread's looper.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int displayRotation = -1;
    private AudioService audioService;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists. It is compared
     * against the no_track string to decide whether to overwrite the title, and saved as
     * StatusText.
     */
    private String statusText;

    /**
     * Set by cacheConnection; while it is null, cache actions fall back to starting
     * AudioCacheService with intents.
     */
    private AudioCacheService cacheService;
    private CacheRequest cacheBinder;
    /**
     * Control panel views, looked up lazily; seekBar and the title view are dropped in onStop so
     * they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Connection to AudioService. On connect it reconciles the activity's playlist with the
     * service's, runs any pending auto-play and refreshes the controls.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries the service through its serviceReference; the result is
            // null-checked below before the playlist work.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            serviceBound = true;

            // Runs before the playlist reconciliation, so the controls first reflect the service's
            // current state.
            updateNowPlayingUi();
            if (audioService != null) {
                // Resumes the blinking time text when reconnecting to a paused service that is on
                // this playlist.
                if (isPlayingOurPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service playlist that matches ours replaces ours, so the list shows
                // the service's current index and state, while a missing or empty one receives
                // ours instead. A non-empty playlist that does not match is left as it is on both
                // sides.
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

                // Pending auto-play runs here when the service connects after the playlist exists;
                // unlike refreshList, it does not check whether the service is already playing. An
                // explicit autoPlayTrack wins over autoPlayFirst.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }

            }

            // The indicators reflect the stored preferences, not the service's modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // On connect the cache service is given audio_cache.dat as its current file, and then
            // loadAndMerge is called with this activity's own cache file name.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio369870_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheService itself keeps its reference here; only cacheBinder is cleared.
            cacheBound = false;
            cacheBinder = null;
        }
    };
    /**
     * Toggles the current-time text on each tick so it blinks while playback is paused;
     * stopBlinking stops it and forces the text visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds the share text for an item. With a title, any non-empty album, artist and year follow
     * in parentheses, comma-separated in that order, and the URL is appended after a space when
     * hasUrl() is true; without a title the bare URL is used. For title Song, no album, artist
     * Band and year 1999 the text is Song (Band, 1999). A non-empty result is wrapped in the
     * listening_to string, and an empty one returns an empty string so callers can substitute
     * their own fallback.
     */
    private String describeItem(AudioItem item) {
        String text;

        if (item != null && item.title != null && item.title.length() > 0) {
            boolean hasAlbum = item.album != null && item.album.length() > 0;
            boolean hasArtist = item.artist != null && item.artist.length() > 0;
            boolean hasYear = item.year != null && item.year.length() > 0;
            if (!hasAlbum && !hasArtist && !hasYear) {
                text = item.title;
            } else {
                text = item.title + " (";
                if (hasAlbum) {
                    text += item.album;
                    if (hasArtist) {
                        text += ", " + item.artist;
                    }
                    if (hasYear) {
                        text += ", " + item.year;
                    }
                } else if (hasArtist) {
                    text += item.artist;
                    if (hasYear) {
                        text += ", " + item.year;
                    }
                } else if (hasYear) {
                    text = text + item.year;
                }
                text = text + ")";
            }

            if (item.hasUrl()) {
                if (text.length() > 0) {
                    text = text + " ";
                }
                text = text + item.url;
            }
        } else if (item != null && item.url != null && item.url.length() > 0) {
            text = item.url;
        } else {
            text = "";
        }

        return text.length() == 0 ? "" : getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * Negative indexes are ignored; any other index goes straight to playTrack.
     */
    @Override
    public void onTrackClick(final int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu. Each entry uses a CONTEXT_PLAYLIST_TRACK_* value as its group id
     * and the track's playlist index as its item id, which onContextItemSelected reads back. Track
     * info appears only for a non-null item, the other entries only when their allowed flag is
     * set, and nothing is added for an invalid index.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(CONTEXT_PLAYLIST_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Only show "Ringtone" if we have phone service
            if (ringtoneAllowed && hasPhoneService()) {
                contextMenu.add(CONTEXT_PLAYLIST_TRACK_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu
                        .add(CONTEXT_PLAYLIST_TRACK_NOTIFICATION_RINGTONE, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(CONTEXT_PLAYLIST_TRACK_ALARM_RINGTONE, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(CONTEXT_PLAYLIST_TRACK_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index set in onCreateTrackContextMenu; an item id of -1 is
        // passed to the superclass unhandled.
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // Track info is handled before the switch. Storing pendingItem and showing PROGRESS_DIALOG
        // makes onPrepareDialog start the fetch, and showTrackInfo replaces the progress dialog
        // with the info dialog when it runs.
        if (item.getGroupId() == CONTEXT_PLAYLIST_TRACK_INFO) {
            if (this.playlist != null) {
                AudioItem selectedItem = this.playlist.getItem(index);
                if (selectedItem != null) {
                    selectedItem.type.isLive();
                    this.pendingItem = selectedItem;
                    showDialog(PROGRESS_DIALOG);
                }
            }
            return true;
        }

        switch (item.getGroupId()) {
            // The three sound kinds share one flow. With write-settings access they go on to the
            // storage permission check in setAsWithPermission; without it the user is asked first
            // through requestWriteSettingsPermission, which resumes in onActivityResult.
            case CONTEXT_PLAYLIST_TRACK_RINGTONE:
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setAsWithPermission(RINGTONE_PERM_REQUEST, index);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_PERM_REQUEST, index);
                    }
                }
                return true;
            case CONTEXT_PLAYLIST_TRACK_NOTIFICATION_RINGTONE:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        setAsWithPermission(NOTIFICATION_PERM_REQUEST, index);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_PERM_REQUEST, index);
                    }
                }
                return true;
            case CONTEXT_PLAYLIST_TRACK_ALARM_RINGTONE:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        setAsWithPermission(ALARM_PERM_REQUEST, index);
                    } else {
                        requestWriteSettingsPermission(ALARM_PERM_REQUEST, index);
                    }
                }
                return true;
            // Shares a text description of the selected track through an ACTION_SEND text intent;
            // when describeItem yields nothing, the text names the app from fallbackAppId instead.
            // A missing playlist or item shows a toast and sends nothing.
            case CONTEXT_PLAYLIST_TRACK_SHARE:
                if (this.shareAllowed) {
                    Intent intent = null;
                    String s;

                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(index);
                        if (selectedItem != null) {
                            s = describeItem(selectedItem);
                            if (s.length() == 0) {
                                s = getString(R.string.listening_to, new Object[]{AppNames.getName(this, fallbackAppId)});
                            }

                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", s);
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
                return true;
            // These groups just play the track, then break to the analytics calls after the
            // switch.
            case CONTEXT_PLAYLIST_TRACK_NOT_CACHED:
            case CONTEXT_PLAYLIST_TRACK_QUEUED:
                playTrack(index);
                break;
            // Cancels the track's download only through a connected cache service; with none,
            // nothing happens.
            case CONTEXT_PLAYLIST_TRACK_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = this.playlist.getItem(index);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.url);
                        return true;
                    }
                }
                return true;
            // Streams the track while it downloads. A play intent for this track and playlist is
            // wrapped in a PendingIntent and given to the cache side as the autoplay action, along
            // with a second PendingIntent that loads the saved playlist file. Live and
            // non-downloadable items are ignored.
            case CONTEXT_PLAYLIST_TRACK_STREAM:
                if (playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
                        // A fresh request code for each PendingIntent keeps Android from handing
                        // back an earlier one, because PendingIntents with equal intents and
                        // request codes are matched regardless of extras.
                        int requestId = IdGenerator.next();

                        Playlist itemPlaylist = this.playlist;
                        String trackTitle = selectedItem.title;

                        Intent playAction = new Intent("com.mivorio.dev662530.app834156.audio.action.PLAY", null, this, AudioService.class);
                        playAction.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", index);
                        playAction.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
                        if (itemPlaylist != null) {
                            playAction.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_ID", itemPlaylist.id);
                        }
                        playAction.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio369870_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playAction.putExtra("com.mivorio.dev662530.app834156.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent = Audio369870_PlaylistManager.createLoadIntent(this, "Audio369870_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        playAction.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playAction, 0);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(selectedItem.url, false, true, pendingIntent);
                            } else {
                                Intent downloadAction = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadAction.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", selectedItem.url);
                                downloadAction.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY", true);
                                downloadAction.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadAction);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        break;
                    }
                }
                return true;
            // Downloads the track for later with no autoplay, either directly or, when the cache
            // service is not connected, by a DOWNLOAD intent with AUTOPLAY false.
            case CONTEXT_PLAYLIST_TRACK_CACHED:
                if (playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(selectedItem.url);
                            return true;
                        } else {
                            Intent downloadAction = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadAction.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", selectedItem.url);
                            downloadAction.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY", false);
                            startService(downloadAction);
                            return true;
                        }
                    }
                }
                return true;
            // Pause and stop act only when the selected row is the current track of the playlist
            // the service is playing; otherwise they do nothing.
            case CONTEXT_PLAYLIST_TRACK_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean selectedInCurrentPlaylist = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (selectedInCurrentPlaylist) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent pauseAction = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                        startService(pauseAction);
                        return true;
                    }
                }
                return true;
            case CONTEXT_PLAYLIST_TRACK_STOP:
                if (audioService != null && playlist != null) {
                    boolean selectedInCurrentPlaylist = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (selectedInCurrentPlaylist) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent stopAction = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                        startService(stopAction);
                        return true;
                    }
                }
                return true;
            // Resets the track's saved playback position to 0 and, when it is the service's
            // current track, seeks the player to 0 as well; the list is redrawn only when
            // something was reset. Without a service nothing changes.
            case CONTEXT_PLAYLIST_TRACK_DELETE_FROM_CACHE:
                boolean didRefresh = false;
                if (audioService != null && playlist != null) {
                    boolean selectedInCurrentPlaylist = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (selectedInCurrentPlaylist) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUrl(index), 0);
                        }

                        didRefresh = true;
                    } else if (cacheService != null) {
                        cacheService.setPlaybackPosition(this.playlist.getUrl(index), 0);
                        didRefresh = true;
                    }

                    if (didRefresh) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            // Deletes the track's cached file, directly or through a DELETE intent to
            // AudioCacheService when the cache service is not connected.
            case CONTEXT_PLAYLIST_TRACK_DELETE:
                if (playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(index);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(selectedItem.url);
                            return true;
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", selectedItem.url);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        // Reached only from the cases that break out of the switch; every other path has already
        // returned.
        getEventName();
        getActivityTitleForAnalytics();

        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability of the parent is decided by the shared NavigationHelper for the material style.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the result of the system write-settings screen, opened with request code 50 by
     * requestWriteSettingsPermission. If access is now granted and a sound action is pending, it
     * continues to the storage permission step; otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) { //MANAGE_WRITE_SETTINGS
            if (canWriteSettings()) {
                if (this.pendingPermRequest != -1 && this.pendingRingtoneType != -1) {
                    setAsWithPermission(this.pendingPermRequest, this.pendingRingtoneType);
                }
            } else {
                this.pendingPermRequest = -1;
                this.pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reloads the content ad into contentAdLayout after the superclass's delayed ad handling.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the controls and the list, restores saved state and obtains the playlist. When the
     * track arrays are not expandable the playlist is built here from resource arrays; otherwise
     * it is requested from Audio369870_PlaylistManager and arrives through
     * PlaylistManagerReceiver. Binding to the service waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio369870_activity_title);

        // Inflates the music_controls layout into its stub. An inflated id of -1 (View.NO_ID) lets
        // the inflated root keep the id from its layout, and a failed inflate hides the stub.
        ViewStub panelStub = (ViewStub) findViewById(R.id.music_controls);
        if (panelStub != null) {
            panelStub.setLayoutResource(R.layout.music_controls);
            panelStub.setInflatedId(-1);
            if (panelStub.inflate() == null) {
                panelStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already cached, and every control sends its clicks
        // to onClick.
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // which saves layout passes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending;

        // trackInfoPending is true when the info dialog was showing or an info fetch was running
        // at save time; it makes the playlist load below pass a max age of 0 instead of one day.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A saved title is shown right away, before any service state arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Saved state takes precedence over the intent extra: once the auto-play index has
            // been consumed it is saved as -1, so recreating the activity from the same intent
            // does not start the track again.
            this.autoPlayTrack = savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;

        // A load starts only when the manager is not already loading or expanding; otherwise the
        // running job's broadcast delivers the playlist.
        if (!Audio369870_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio369870_track_types, R.array.Audio369870_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours, passed as the maximum age of the saved playlist file; 0
                // is passed instead while track info is showing or pending.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the file, title,
                // description and type arrays, with the modes from the preferences and the class
                // name as its id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio369870/playlist_834156_662530_369870";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                    R.array.Audio369870_track_files, R.array.Audio369870_track_titles,
                    R.array.Audio369870_track_descriptions, R.array.Audio369870_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = getClass().getName();
                playlist = resourceExpander.build();

                refreshList();
            }
        } else {
            // On a fresh start while the manager is busy, expandability is worked out here because
            // no saved value exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio369870_track_types, R.array.Audio369870_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio369870_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyIconColors take its colors from the toolbar theme.
        applyIconColors(-1);
    }

    /**
     * Creates the two managed dialogs. Closing the info dialog by OK or cancel clears
     * showingTrackInfo so it is not restored; cancelling the progress dialog cancels the running
     * fetch and removes the dialog so it is created fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case TRACK_INFO_DIALOG:
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
                // fields and scroll view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this).setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int i) {
                            Audio369870.this.showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            Audio369870.this.showingTrackInfo = false;
                        }
                    }).create();
            case PROGRESS_DIALOG:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio369870.this.infoTask != null) {
                            Audio369870.this.infoTask.cancel(true);
                            Audio369870.this.infoTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    /**
     * Removes the share item unless shareEnabled is set and the refresh item unless
     * needRefreshAction is set; a spinner requested earlier is started now that refreshItem
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem shareItem;

        if (shareEnabled) {
            shareItem = menu.findItem(R.id.share);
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

        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                startRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any info fetch and the blinker and drops the service reference; the unbinding itself
     * happens in onStop.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        blinker.stop();
        audioService = null;

        super.onDestroy();
    }

    /**
     * Repeat entries count as handled only when a playlist exists. Shuffle entries change the mode
     * but leave handled false, so the superclass still sees them and its answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The list position is saved first so refreshList can scroll back to it when the
            // expanded playlist arrives.
            case R.id.refresh:
                handled = true;

                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Share prefers what the service reports: its now-playing text, unless that is empty
            // or the no_track placeholder, plus the current item's URL. Without a loaded track it
            // describes the playlist's current item, and with nothing at all it names the app.
            case R.id.share:
                handled = true;

                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, new Object[]{title});
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.url;
                    }
                } else {
                    if (playlist != null && this.playlist.getCurrentIndex() != -1) {
                        text = describeItem(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, new Object[]{AppNames.getName(this, fallbackAppId)});
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);

                startActivity(intent);
                break;
            // Stop is always reported as handled, even without a service.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopAction = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(stopAction);
                }
                handled = true;
                break;
        }
        if (!handled) {
            boolean superHandled = super.onOptionsItemSelected(item);
            if (superHandled) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * Saves the list position each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row, falling back to 0 when none is fully visible (-1), along
     * with the playlist's playback state name and current index, in this activity's private
     * preferences; refreshList reads listIndex back. commit writes synchronously.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int currentTopItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentTopItem == -1) {
                currentTopItem = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentTopItem);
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
     * Fills the managed dialogs each time they are shown. In the info dialog the title falls back
     * to track_has_no_title, and each optional section (artist, album, year, stream status,
     * description) shows its heading, divider and text only when its value is non-empty. For the
     * progress dialog it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case TRACK_INFO_DIALOG:
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView textView;
                    View heading;
                    View line;

                    textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ?
                            this.trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }

                    heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    line = this.trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Posted so the saved scroll is restored after the text has been laid
                            // out.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Audio369870.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case PROGRESS_DIALOG:
                // Live items get a stream metadata fetch unless their URL is the last one that
                // failed. Other items go through AssetInfoTask when they are assets and through
                // RemoteMetadataTask otherwise.
                if (this.pendingItem != null) {
                    if (this.pendingItem.type.isLive()) {
                        if (isNewFailedUrl(this.pendingItem.url)) {
                            final AudioItem activeItem = this.pendingItem;
                            MetadataFetchTask.DownloadListener2 receiver = new MetadataListener(this, activeItem);
                            this.pendingItem = activeItem;
                            infoTask = new MetadataFetchTask(receiver);
                            infoTask.execute(new String[]{activeItem.url});
                        } else {
                            // Known bad URL: show the track info without listener information.
                            showTrackInfo(this.pendingItem, ShoutcastInfo.empty());
                        }
                    } else {
                        final AudioItem activeItem = this.pendingItem;
                        this.pendingItem = activeItem;
                        final TrackInfoListener receiver = new Audio369870_TrackInfoCallback(this, activeItem);

                        if (activeItem.isAsset()) {
                            infoTask = new AssetInfoTask(receiver);
                            try {
                                // Asset paths are relative to the playlist's folder when one is
                                // set; with folder music and URL a.mp3, the asset opened is
                                // music/a.mp3.
                                String itemName = activeItem.url;

                                String rootDir = playlist != null ? playlist.folder : null;
                                if (rootDir != null && !"".equals(rootDir)) {
                                    itemName = rootDir + "/" + itemName;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(itemName);

                                infoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();

                                infoTask = null;
                                pendingItem = null;

                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(activeItem, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            infoTask = new RemoteMetadataTask(receiver);
                            infoTask.execute(new String[]{activeItem.url});
                        }
                    }
                } else {
                    // With nothing to fetch, the progress dialog is removed in a post, after this
                    // prepare call has returned.
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(PROGRESS_DIALOG);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Before the menu is shown, checks the shuffle and repeat submenu entries that match the
     * stored modes; the repeat entry defaults to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * True only for a non-null URL that differs from lastFailedUrl; when lastFailedUrl equals the
     * item's URL it returns false and the caller skips the fetch.
     */
    private boolean isNewFailedUrl(final String url) {
        return (url != null && !url.equals(this.lastFailedUrl));
    }

    /**
     * Clears the pending fetch first, then does the dialog work in a post on the handler created
     * with the activity, so it runs on the main thread. A null info or ShoutcastInfo.empty() shows
     * only the item's title and description. Real info adds the current song under the title after
     * a blank line and fills the stream section with listener statistics. Artist, album and year
     * are always blank here.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.infoTask = null;
        this.pendingItem = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog rather than a dismiss, so the next showDialog(PROGRESS_DIALOG)
                    // builds the dialog anew through onCreateDialog.
                    removeDialog(PROGRESS_DIALOG);

                    String shoutcastStatus = "";
                    String newLine = System.getProperty("line.separator");
                    if (info != null && info != ShoutcastInfo.empty()) {
                        if (info.getName().length() > 0) {
                            Audio369870.this.trackInfoTitle = item.title + newLine + newLine + info.getName();
                        } else {
                            Audio369870.this.trackInfoTitle = item.title;
                        }
                        shoutcastStatus = getString(info.online != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline)
                            + newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                            + newLine + getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + newLine + getString(R.string.metadata_max_listeners, info.maxListeners)
                            + newLine + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        Audio369870.this.trackInfoTitle = item.title;
                    }
                    Audio369870.this.trackInfoShoutcast = shoutcastStatus;
                    Audio369870.this.trackInfoArtist = "";
                    Audio369870.this.trackInfoAlbum = "";
                    Audio369870.this.trackInfoYear = "";
                    Audio369870.this.trackInfoDescription = item.description;
                    Audio369870.this.trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewFailedUrl(item.url);
                }
            });
        }
    }

    /**
     * Updates the control panel from local broadcasts about playback, dropping every one unless
     * the service is playing this activity's playlist. STATE_CHANGED updates the buttons,
     * blinking, seek bar and list; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED
     * sets the title; ERROR shows its message as the title; TRACK_CHANGED changes nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingOurPlaylist()) {
                return;
            }

            // The checks are inverted: each action that does not match falls to the next test, and
            // a matching one skips to its handler further down.
            if (!"com.mivorio.dev662530.app834156.broadcast.STATE_CHANGED".equals(action)) {
                if (!"com.mivorio.dev662530.app834156.broadcast.POSITION_CHANGED".equals(action)) {
                    if (!"com.mivorio.dev662530.app834156.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        if (!"com.mivorio.dev662530.app834156.broadcast.TRACK_CHANGED".equals(action)) {
                            if ("com.mivorio.dev662530.app834156.broadcast.ERROR".equals(action)) {
                                String errorText = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.ERROR_MESSAGE");
                                if (errorText != null) {
                                    setTrackTitle(errorText);
                                }
                            }
                        }

                        return;
                    }

                    String trackTitle = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.NOW_PLAYING_TEXT");

                    // An empty or missing text shows the no_track placeholder.
                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = getString(R.string.no_track);
                    } else {
                        // While stopped, a leftover title is cleared.
                        if (audioService != null) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                    trackTitle = "";
                                }
                            }
                        }
                    }

                    setTrackTitle(trackTitle);
                    return;
                }

                // The position arrives in the SEEK_POSITION extra, defaulting to 0, and drives
                // both the bar and the time text.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev662530.app834156.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);

                    setCurrentTimeText(TimeFormatter.format(pos));
                }

                return;
            }

            // PlaybackState.valueOf throws if the STATE extra is missing or is not a constant
            // name.
            String statusString = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.STATE");
            intent.getIntExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);

            switch (AudioService.PlaybackState.valueOf(statusString)) {
                // Stopped resets the bar and the time, shows the play button, stops blinking and
                // clears any title other than the placeholder.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");

                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                // Preparing shows the pause button early and resets the position.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                // Paused shows the play button and starts the blinking time text.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                // Playing re-reads everything from the service, which also restarts the one-second
                // progress updates.
                case Playing:
                    updateNowPlayingUi();

                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                default:
                    break;
            }

            // Every state change redraws the list.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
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
            String action = intent.getAction();

            if (!"com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.mivorio.dev662530.app834156.SetRingtoneService.ERROR".equals(action)) {
                    // Errors are ignored.
                }
            }
        }
    }

    /**
     * Applies playlists produced by Audio369870_PlaylistManager. LOADED and EXPANDED swap in the
     * manager's current playlist with the stored modes, reconcile it with the service and refresh
     * the list; LOADED also saves it and refreshes the controls, while EXPANDED stops the spinner.
     * NOT_LOADED starts an expansion instead. SAVED is ignored, and ERROR stops the spinner only
     * for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev662530.app834156.Audio369870.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean resetPlayer;
                Playlist refreshedPlaylist;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist refreshedPlaylist2;

                // Computed before this.playlist is replaced: the service is repointed only if it
                // had no playlist or was on the old one.
                resetPlayer = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(Audio369870.this.playlist));

                // A null from the manager leaves the current playlist untouched.
                refreshedPlaylist2 = Audio369870_PlaylistManager.getCurrentPlaylist();
                if (refreshedPlaylist2 != null) {
                    Audio369870.this.playlist = refreshedPlaylist2;

                    refreshedPlaylist = Audio369870.this.playlist;
                    // The modes stored in the preferences override whatever the loaded playlist
                    // carried.
                    refreshedPlaylist.repeatMode = repeatMode;
                    refreshedPlaylist.shuffleMode = shuffleMode;

                    mergeWithServicePlaylist(refreshedPlaylist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saving hands the merged playlist back to the manager and writes it again.
                    savePlaylist();

                    if (resetPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateNowPlayingUi();

                    if (Audio369870.this.audioService != null && isPlayingOurPlaylist()) {
                        if (Audio369870.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev662530.app834156.Audio369870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to building the playlist by expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev662530.app834156.Audio369870.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean resetPlayer;
                Playlist refreshedPlaylist;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist refreshedPlaylist2;

                resetPlayer = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(Audio369870.this.playlist));

                refreshedPlaylist2 = Audio369870_PlaylistManager.getCurrentPlaylist();
                if (refreshedPlaylist2 != null) {
                    Audio369870.this.playlist = refreshedPlaylist2;

                    refreshedPlaylist = Audio369870.this.playlist;
                    refreshedPlaylist.repeatMode = repeatMode;
                    refreshedPlaylist.shuffleMode = shuffleMode;

                    mergeWithServicePlaylist(refreshedPlaylist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (resetPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops whether or not a playlist was available.
                stopRefreshSpinner();
            } else if (!"com.mivorio.dev662530.app834156.Audio369870.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev662530.app834156.Audio369870.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts reach this point, because the condition above excludes
                // SAVED.
                String statusString = intent.getStringExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Hands a newly loaded playlist to the service while keeping playback coherent. If the
     * service's playlist matches neither the activity's playlist nor the new one, the service
     * keeps its own and nothing else happens. If it matches the new one but not the activity's,
     * the service's current track is located in the new playlist and made current. Whenever the
     * service had a playlist, its playback state is copied over, and the new playlist is then set
     * on the service.
     */
    private void mergeWithServicePlaylist(Playlist refreshedPlaylist) {
        if (this.audioService != null && refreshedPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();

                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.matches(refreshedPlaylist)) {
                        return;
                    }

                    // Keep the service's current track selected in the new playlist.
                    int correspondingIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted when it points at the item the service
                    // reports as current. Otherwise that item is searched for in the new playlist,
                    // first as an item and then by URL; an item found only by URL at position 4
                    // gives 4, and a null current item gives -1.
                    if (correspondingIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(correspondingIndex), this.audioService.getCurrentItem())) {
                        AudioItem servicePlaylistItem = this.audioService.getCurrentItem();
                        if (servicePlaylistItem != null) {
                            correspondingIndex = refreshedPlaylist.indexOf(servicePlaylistItem);
                            if (correspondingIndex == -1) {
                                correspondingIndex = refreshedPlaylist.indexOf(servicePlaylistItem.url);
                            }
                        } else {
                            correspondingIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (refreshedPlaylist.isValidIndex(correspondingIndex)) {
                        refreshedPlaylist.setCurrentIndex(correspondingIndex);
                    }
                }

                refreshedPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(refreshedPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Points the list at the current playlist, creating the adapter on first use, scrolls to the
     * saved listIndex, and then runs any pending auto-play. Auto-play starts only when the service
     * is stopped, or paused on another playlist, so a track already running here is not restarted;
     * both auto-play flags are cleared whether or not it starts. Without a service or playlist the
     * flags are left for onServiceConnected.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(
                new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio369870));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int currentTopItem = sharedPreferences.getInt("listIndex", 0);

            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(currentTopItem);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean usingOurPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !usingOurPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean usingOurPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !usingOurPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Makes the index current in the playlist, then asks the service to play it. The item is read
     * through the adapter, so nothing is sent when the adapter is missing or returns null for that
     * index, and with no service reference only the current index changes. If the connection is
     * down while the reference remains, as after onStop, it binds again with the play intent;
     * otherwise the controls refresh at once.
     */
    private void playTrack(int playlistIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(playlistIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item;

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(playlistIndex);
        } else {
            item = null;
        }
        if (item == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(),
            null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", playlistIndex);

        startService(intent);

        // Dropping the cached title view makes the next setTrackTitle look it up again.
        this.trackTitleView = null;

        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateNowPlayingUi();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Finishes a storage permission request started by setAsWithPermission: on a grant, the
     * request code picks the sound kind and the pending index is used. The pending state is
     * cleared afterwards in every case, including a denial and codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERM_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERM_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERM_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingPermRequest = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * For expandable playlists, coming back to the activity re-syncs with the manager: an EXPANDED
     * status triggers a new expansion, a SAVED status reloads the file with a 24-hour maximum age,
     * and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio369870_PlaylistManager.getStatus(this);
            if (PlaylistStatus.EXPANDED == status) {
                expandPlaylist();
            } else if (PlaylistStatus.SAVED == status) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that a non-configuration instance is being retained; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here mirror those read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Present only while a fetch is pending, and its presence alone makes onCreate treat track
        // info as pending.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastFailedUrl);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise
        // TrackInfoScrollY is not written and onCreate defaults it to 0.
        if (this.showingTrackInfo) {
            if (this.trackInfoView != null) {
                View container = this.trackInfoView.findViewById(R.id.scrollview);
                if (container != null) {
                    this.trackInfoScrollY = container.getScrollY();
                    outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putInt("AutoPlayTrack", this.autoPlayTrack);

        outState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type, binds AudioService once with a START intent, registers the three
     * receivers if they are not registered yet, and refreshes the controls. The receivers sit on
     * LocalBroadcastManager, so they see only broadcasts sent through it inside this process;
     * onStop unregisters them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested prevents a second bindService before the first has connected.
        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                Intent intent = new Intent("com.mivorio.dev662530.app834156.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app834156.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev662530.app834156.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev662530.app834156.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev662530.app834156.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev662530.app834156.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioReceiver = new AudioServiceReceiver();

            if (this.audioReceiver != null) {
                broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev662530.app834156.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();

            if (this.ringtoneReceiver != null) {
                broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app834156.Audio369870.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev662530.app834156.Audio369870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev662530.app834156.Audio369870.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev662530.app834156.Audio369870.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev662530.app834156.Audio369870.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();

            if (this.playlistReceiver != null) {
                broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        updateNowPlayingUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds if a bind was requested or completed, unregisters
     * the receivers, drops cached views and stops the spinner. audioService is not cleared here,
     * which is why playTrack can find a reference while serviceBound is false.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio369870_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding on either flag also covers a bind that has not connected yet, so the
        // connection is not leaked.
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if (this.audioReceiver != null) {
            broadcastManager.unregisterReceiver(this.audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        this.trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records
     * refreshAnimating so onCreateOptionsMenu starts it later.
     */
    private void startRefreshSpinner() {
        boolean needStart = true;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            needStart = false;
        }
        this.refreshAnimating = needStart;
    }

    /**
     * Clears refreshAnimating even without a menu item, which also cancels a deferred start.
     */
    private void stopRefreshSpinner() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshAnimating = false;
    }

    /**
     * Blinking can leave the text invisible, so it is forced visible once the blinker stops.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The pause button shows only when playing is true and the service is on this playlist; in
     * every other case the play button shows and pause is hidden.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingOurPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Re-reads the player state into the control panel, looking the seek bar up anew and doing
     * nothing without one. When the service is on this playlist the bar is enabled with the
     * track's duration and position, and a user drag seeks; otherwise the panel returns to its
     * idle look with the no_track title and 0:00 times.
     */
    private void updateNowPlayingUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingOurPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when no view is cached or the shown text is absent or
                // the placeholder, so a title already set by broadcasts is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                String timeStr;
                int time = audioService.getPosition();
                // A position of -1 is shown as 0 and 0:00.
                if (time != -1) {
                    seekBar.setProgress(time);
                    timeStr = TimeFormatter.format(time);
                } else {
                    seekBar.setProgress(0);
                    timeStr = "0:00";
                }
                setCurrentTimeText(timeStr);

                int total = audioService.getDuration();
                if (total != -1) {
                    timeStr = TimeFormatter.format(total);
                } else {
                    timeStr = "0:00";
                }
                setTotalTimeText(timeStr);

                if (audioService.isPlaying()) {
                    // While playing, progressUpdater is scheduled one second ahead and keeps
                    // rescheduling itself.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only when the service is on this playlist; the
                    // time text follows the drag either way.
                    if (fromUser && audioService != null) {
                        if (isPlayingOurPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * True only when a service reference exists, a playlist is loaded and Playlist.matches reports
     * the service's playlist as this one.
     */
    private boolean isPlayingOurPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Runs every second while the service is playing, moving the bar and the time text; it stops
     * rescheduling once the service stops playing, the reference is dropped or the seek bar is
     * cleared in onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * statusText is updated even when the view cannot be found, so later comparisons and the saved
     * state still see the latest title.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Below API 23 the app has write-settings access without a runtime check, so this returns true
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Devices with no phone radio report PHONE_TYPE_NONE; a missing TelephonyManager is treated as
     * having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when the cache service is connected and a file exists at the path it gives for the
     * name; a null or empty name gives false.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Second step of setting a sound: remembers the request and the index, then checks
     * WRITE_EXTERNAL_STORAGE. Without it, a rationale dialog or a direct request follows, and
     * onRequestPermissionsResult finishes the job under the same request code. With it, the sound
     * is set straight away and the pending state is cleared.
     */
    private void setAsWithPermission(int requestCode, int index) {
        this.pendingPermRequest = requestCode;
        this.pendingRingtoneType = index;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermRequest still holds the request code stored
                                        // above unless the flow was reset in between.
                                        ActivityCompat.requestPermissions(Audio369870.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio369870.this.pendingPermRequest);

                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Audio369870.this.pendingPermRequest = -1;
                                        Audio369870.this.pendingRingtoneType = -1;
                                        break;
                                    default:
                                        Audio369870.this.pendingPermRequest = -1;
                                        Audio369870.this.pendingRingtoneType = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio369870.this.pendingPermRequest = -1;
                                Audio369870.this.pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

            return;
        }

        switch (requestCode) {
            case RINGTONE_PERM_REQUEST:
                startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_PERM_REQUEST:
                startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_PERM_REQUEST:
                startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        this.pendingPermRequest = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * First step of setting a sound when write-settings access is missing. The OK button opens the
     * system screen for this package with request code 50 and onActivityResult continues; Cancel,
     * back or any other button drops the pending action.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        this.pendingPermRequest = requestCode;
        this.pendingRingtoneType = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev662530.app834156"));

                            startActivityForResult(intent, 50);

                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            Audio369870.this.pendingPermRequest = -1;
                            Audio369870.this.pendingRingtoneType = -1;
                            break;
                        default:
                            Audio369870.this.pendingPermRequest = -1;
                            Audio369870.this.pendingRingtoneType = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    Audio369870.this.pendingPermRequest = -1;
                    Audio369870.this.pendingRingtoneType = -1;
                }
            });

    }

    /**
     * One click listener serves both buttons and tells them apart by its which argument; backing
     * out of the dialog goes to the cancel listener.
     */
    private void showPermissionDialog(final String dialogMessage,
            final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(dialogMessage)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();

    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index names an
     * item, the item is not live, and, for the ringtone kind only, that the device has phone
     * service; each failure shows a toast and stops. Otherwise SetRingtoneService is started with
     * the item, the playlist folder and the RingtoneManager type.
     */
    private void startSetRingtone(final int index, final int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent callMethod = new Intent(this, SetRingtoneService.class);

        callMethod.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.AUDIO_ITEM", item);
        callMethod.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        callMethod.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(callMethod);
    }

    /**
     * Maps a RingtoneManager type to its label for the error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(final int ringtoneType) {
        int resId;

        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio369870_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Works out the panel colors and applies them. With -1, iconColor comes from the toolbar
     * theme's primary color when that attribute resolves and otherwise keeps its previous value;
     * any other value is used as given. tintColor starts as iconColor and is replaced by the
     * theme's accent color when the attribute resolves. The buttons and times use iconColor, the
     * shuffle and repeat indicators tintColor.
     */
    private void applyIconColors(int iconColorCandidate) {
        int toolbarTheme;
        if (iconColorCandidate == -1) {
            toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
            }
        } else {
            iconColor = iconColorCandidate;
        }

        tintColor = iconColor;
        toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarTheme), iconColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
    }

    /**
     * A swatch of -1 leaves the panel background unchanged; the title text color is handed to
     * applyIconColors as it is, so a -1 there means a theme lookup.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor,
            final int titleTextColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout panel = (LinearLayout) findViewById(R.id.music_controls);
            if (panel != null) {
                panel.setBackgroundColor(this.swatchColor);
            }
        }
        applyIconColors(titleTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles the control panel. Play hands the playlist to the service and plays its current
     * index, or index 0 with no playlist. Previous and next go through the service when it is on
     * this playlist, and otherwise only move the selection in the local playlist. Shuffle toggles,
     * and repeat cycles from off to one track to all tracks and back to off, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int i = view.getId();

        if (i == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent startAction = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startAction.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX",
                    this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                startAction.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
                startService(startAction);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (i == R.id.pause) {
            if (audioService != null) {
                Intent pauseAction = new Intent(audioService.getPauseAction(), null, this,
                    audioService.getClass());
                startService(pauseAction);
            }
        } else if (i == R.id.stop) {
            if (audioService != null) {
                Intent stopAction = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());
                startService(stopAction);
            }
        } else if (i == R.id.prev) {
            if (isPlayingOurPlaylist()) {
                Intent prevAction = new Intent(audioService.getPrevAction(), null, this,
                    audioService.getClass());
                startService(prevAction);
            } else if (this.playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (i == R.id.next) {
            if (isPlayingOurPlaylist()) {
                Intent nextAction = new Intent(audioService.getNextAction(), null, this,
                    audioService.getClass());
                startService(nextAction);
            } else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (i == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                    Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(
                    Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (i == R.id.indicator_repeat) {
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
            }
        }
    }

    /**
     * Asks Audio369870_PlaylistManager to rebuild the playlist from the track arrays, whose
     * resource ids travel in the intent, and to save the result to Audio369870_playlist.json. A
     * playlist built from only the path, modes and id is set as the manager's current playlist
     * first. PlaylistManagerReceiver handles the outcome: PLAYLIST_EXPANDED swaps in the result
     * and ERROR_EXPANDING stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev662530.app834156.Audio369870.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio369870_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio369870/playlist_834156_662530_369870";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio369870_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio369870_track_files);
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio369870_track_titles);
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio369870_track_descriptions);
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio369870_track_types);
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME",
                "Audio369870_playlist.json");
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age in milliseconds;
     * PlaylistManagerReceiver handles PLAYLIST_LOADED and PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev662530.app834156.Audio369870.PlaylistManager.action.LOAD", null,
                this, Audio369870_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME",
            "Audio369870_playlist.json");
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * The playlist is passed through setCurrentPlaylist rather than the intent, so it is set
     * before the SAVE intent starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev662530.app834156.Audio369870.PlaylistManager.action.SAVE", null,
                this, Audio369870_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME",
            "Audio369870_playlist.json");
        Audio369870_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The stored PLAYLIST_MODE preference wins, defaulting to SEQUENTIAL; the playlist and then
     * the service are consulted only when no preferences object is available. valueOf throws for a
     * stored name that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Same lookup as getShuffleMode, using the REPEAT_MODE preference with OFF as its default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    /**
     * Player preferences live in a file shared by name, separate from the getPreferences store
     * this activity uses for the list position.
     */
    private SharedPreferences getPlayerPrefs() {
        SharedPreferences prefs =
            getSharedPreferences("com.mivorio.dev662530.app834156.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's, reshuffling each for
     * SHUFFLE; the service's reshuffle is skipped when hasSameOrder says it already matches ours.
     * The mode is stored under PLAYLIST_MODE and the icon updated, and a non-empty message shows
     * as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Sets the mode on the service and the playlist, updates the icon, stores the mode under
     * REPEAT_MODE and toasts a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Reusing one Toast makes quick repeated taps replace the shown text instead of queuing more
     * toasts.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    /**
     * SHUFFLE is drawn in iconColor; SEQUENTIAL and any other value use the plain shuffle drawable
     * in tintColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the repeat drawable in tintColor; ONE_TRACK uses the repeat-one drawable and
     * ALL_TRACKS the repeat drawable, both ending in iconColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(
            R.id.indicator_repeat);
        if (imageView != null) {
            int color;

            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = iconColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    int attribColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(attribColor);
                    color = iconColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Background pass that reconciles the cache records of the playlist's tracks with the files on
     * disk and with what the service is playing. The activity field must be set before execute,
     * since every step dereferences it. The result says whether any record changed, and
     * onPostExecute then redraws the list unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio369870 activity;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needUpdateList = (Boolean) result;

            if (!isCancelled() && needUpdateList && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean hasDataConnection;
            boolean hasWiFiConnection;
            boolean wasChanged = false;
            AudioItem currentItem;
            CacheItem cache;
            CacheItem.CacheState newCacheState;

            // Nothing is checked unless both a playlist and a cache service are present.
            Playlist taskPlaylist = activity.playlist;
            if (taskPlaylist != null && activity.cacheService != null) {
                // isCacheAllowed decides whether a cached file still counts, and isDownloadAllowed
                // whether queued downloads may start.
                hasDataConnection = NetworkState.isCacheAllowed();
                hasWiFiConnection = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean onCurrentPlaylist = activity.playlist
                        .matches(activity.audioService.getPlaylist());

                    // Off this playlist, AudioItem.empty() is used as the current item so no row
                    // is taken as the service's track.
                    if (onCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int itemCount = activity.playlist.size();

                    for (int index = 0; index < itemCount; index++) {
                        // Checked for each item so a cancel from onStop ends the loop early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.url;
                        boolean onAudioService = item.isSameAs(currentItem);

                        if (activity.cacheService.isCached(uri)) {
                            cache = activity.cacheService.getCacheItem(uri);
                            // A file flag is dropped when caching is not allowed or the file is
                            // gone, and an unflagged DOWNLOADED record gets its flag back if the
                            // file exists or is reset to NONE otherwise; a DOWNLOADED record whose
                            // file was deleted becomes NONE.
                            if (cache.fileFlag) {
                                if (!(hasDataConnection && activity.cacheFileExists(cache.path))) {
                                    activity.cacheService.setFileFlag(uri, false);
                                    wasChanged = true;
                                }
                            } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                if (hasDataConnection && activity.cacheFileExists(cache.path)) {
                                    activity.cacheService.setFileFlag(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }

                                wasChanged = true;
                            }

                            // Uses the state read before the updates above: QUEUED downloads start
                            // when downloads are allowed, and PLAYING or STREAMING records that
                            // are not the service's current track become STOPPED.
                            CacheItem.CacheState cacheState = cache.state;
                            if (hasWiFiConnection && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLive()) {
                                    activity.cacheService.downloadFile(item.url);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!onCurrentPlaylist || !onAudioService) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    wasChanged = true;
                                }
                            }
                        }

                        // The service's current track gets STREAMING, PLAYING or PAUSED from the
                        // player; a stopped player leaves its record as it is.
                        if (onCurrentPlaylist && onAudioService) {
                            if (activity.audioService.isPlaying()) {
                                newCacheState = activity.audioService.isStreaming() ?
                                    CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else if (activity.audioService.isPaused()) {
                                newCacheState = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }

                            activity.cacheService.setStatus(uri, newCacheState);
                            wasChanged = true;
                        }
                    }
                } else {
                    // Without a service only the file flags are reconciled, and no playback states
                    // change.
                    int itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount; index++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.url;
                        if (activity.cacheService.isCached(uri)) {
                            cache = activity.cacheService.getCacheItem(uri);
                            if (cache.fileFlag) {
                                if (hasDataConnection && activity.cacheFileExists(cache.path)) {
                                    continue;
                                }
                                activity.cacheService.setFileFlag(uri, false);
                            } else {
                                if (cache.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (hasDataConnection && activity.cacheFileExists(cache.path)) {
                                    activity.cacheService.setFileFlag(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }

                            wasChanged = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(wasChanged);
        }
    }
}
