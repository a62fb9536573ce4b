/*
 * Runs a playlist screen that lists audio tracks in a RecyclerView above a bar of player controls,
 * and drives playback through a bound AudioService. Playback, playlist-manager and ringtone
 * results arrive as local broadcasts on receivers that exist only between onStart and onStop. The
 * playlist is either built directly from resource arrays in onCreate, or loaded or expanded by the
 * Audio369891_PlaylistManager service, which hands it back through a static slot plus a broadcast.
 * Shuffle and repeat choices are kept in SharedPreferences and pushed into both the local playlist
 * and the service's playlist. Track details appear through a progress dialog (id 3) that starts an
 * async metadata task, followed by a details dialog (id 2).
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

import java.io.File;
import java.io.IOException;

/**
 * One activity instance is its own click listener and also both PlaylistAdapter callbacks, which
 * is why refreshPlaylistView passes `this` three times to the adapter constructor. Most state
 * below is touched only on the UI thread. The exceptions are the CacheSyncTask background loop and
 * the metadata task callbacks, which hop back through `handler`.
 */
public class Audio369891 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean debugMode = true;
    /**
     * Static, so every instance of this screen shares one helper. isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static NavigationHelper activityHelper = new NavigationHelper();

    /**
     * Holds the last non -1 primaryDark color from onToolbarSwatchReady. It is painted behind the
     * music controls bar.
     */
    private int toolbarColor;
    /**
     * Mirrors whatever setTrackTitle last displayed. It is saved under "StatusText" and compared
     * against the no_track string to decide whether a broadcast may overwrite or blank the title.
     */
    private String statusText;

    /**
     * Sets activeColor and inactiveColor, then tints the controls. Play, pause, prev, next, title
     * and both time labels get the active color. The shuffle and repeat indicators get the
     * inactive color until updateShuffleIcon or updateRepeatIcon apply mode-specific tints. A
     * value of -1 means "use the toolbar theme's primary color". If the toolbar_theme attribute
     * does not resolve (id 0), activeColor keeps its previous value. Every view lookup is
     * null-checked, so calling this before the controls stub is inflated only changes the fields.
     */
    private void applyToolbarTheme(int activeColor)
    {
        int toolbarThemeId;

        // -1 means: take the color from the toolbar theme
        if(activeColor == -1) {
            toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if(toolbarThemeId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarThemeId));
                // The field is written only when a theme was found. Otherwise it keeps its prior
                // value, starting from the initial constant on the field.
                this.activeColor = activeColor;
            }
        }
        else {
            this.activeColor = activeColor;
        }

        // The inactive color defaults to the active one. With a toolbar theme it is replaced by
        // that theme's accent color, with activeColor passed as the fallback argument.
        inactiveColor = this.activeColor;

        toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if(toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarThemeId), this.activeColor);
        }

        ImageView iv;

        iv = (ImageView) findViewById(R.id.play);
        if(iv != null) {
            iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if(iv != null) {
            iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv;

        tv = (TextView) findViewById(R.id.track_title);

        if(tv != null) {
            tv.setTextColor(this.activeColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if(tv != null)
            tv.setTextColor(this.activeColor);

        iv = (ImageView) findViewById(R.id.prev);
        if(iv != null)
            iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.next);
        if(iv != null)
            iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if(iv != null)
            iv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if(iv != null)
            iv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView) findViewById(R.id.time_total);
        if(tv != null)
            tv.setTextColor(this.activeColor);
    }

    /**
     * Receives AudioService broadcasts after onStart registers it with the LocalBroadcastManager.
     * It handles STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR. The
     * TRACK_CHANGED branch has an empty body.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // All broadcasts are dropped unless the service's playlist matches this screen's
            // playlist. Otherwise playback started from another playlist would repaint this
            // screen's seek bar and title.
            if(!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev662530.app834156.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.STATE");
                intent.getIntExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant. Enum.valueOf
                // throws IllegalArgumentException for any other string and NullPointerException
                // when the extra is absent.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);

                switch(state) {
                    // When a new track is preparing, the service's now-playing text becomes the
                    // title. Passing true makes the pause button visible, and the position is
                    // reset to 0 and "0:00" before the first POSITION_CHANGED arrives.
                    case Preparing:
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // refreshPlayerUi re-reads duration and position from the service and, while
                    // playing, schedules progressUpdater for one-second polling.
                    case Playing:
                        refreshPlayerUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // While paused, the current-time label blinks until a later Preparing, Playing
                    // or Stopped state calls stopBlinking.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if(blinker != null)
                            blinker.start();
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again here. Otherwise a Stopped
                        // broadcast arriving after a restart could not reset it.
                        if(seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The title is blanked unless it currently shows the no_track text. That
                        // keeps the "no track" message while clearing a stale track name.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }

                // Rows redraw after every state change so each row's play indicator follows the
                // service. recyclerView is assigned in onCreate, so it is non-null by the time any
                // receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev662530.app834156.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // The position is in the same units as the seek bar maximum
                    // (audioService.getDuration()) and as TimeFormatter's input.
                    int pos = intent.getIntExtra("com.mivorio.dev662530.app834156.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev662530.app834156.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.NOW_PLAYING_TEXT");

                // An empty or missing text falls back to no_track. When the service is Stopped and
                // the title shows anything other than no_track, the title is blanked instead,
                // matching the Stopped branch above.
                if(nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev662530.app834156.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev662530.app834156.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.ERROR_MESSAGE");

                // Error text reuses the title slot. A missing message leaves the title untouched.
                if (errorMsg != null)
                    setTrackTitle(errorMsg);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.mivorio.dev662530.app834156.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles Audio369891_PlaylistManager results. LOADED and EXPANDED both adopt the manager's
     * current playlist, reapply the stored shuffle and repeat modes, hand it to the service and
     * rebuild the list. LOADED additionally saves it back; EXPANDED stops the refresh spinner.
     * NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.dev662530.app834156.Audio369891.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean restartPlayback = true;

                // Evaluated against the old playlist, before it is replaced. The flag stays true
                // only when the service is bound and either holds no playlist or holds one
                // matching this screen's. For example, if the service is playing another screen's
                // list, the flag is false and that list is not replaced in the block below.
                if((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().matches(playlist))))
                    restartPlayback = false;

                // Modes are read from preferences (through the getters) before the new playlist is
                // adopted. The user's current choices therefore override whatever the loaded file
                // carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // This static slot is filled by the manager, or by savePlaylist and
                // expandPlaylist. A null here means nothing was produced, and the screen is left
                // as it was.
                Playlist pl = Audio369891_PlaylistManager.getCurrentPlaylist();

                if(pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the playlist back through the manager, with the re-applied shuffle
                    // and repeat modes now stored in it.
                    savePlaylist();

                    if(restartPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();

                    if(audioService != null) {
                        // Resumes the time-label blink when the reloaded playlist is the one the
                        // service holds and it is paused.
                        if (isPlayingThisPlaylist())
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                                if (blinker != null)
                                    blinker.start();
                    }
                }
            } else if("com.mivorio.dev662530.app834156.Audio369891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too-old saved playlist is rebuilt by expansion, which also shows
                // the refresh spinner until PLAYLIST_EXPANDED or an ERROR_EXPANDING arrives.
                expandPlaylist();
            } else if("com.mivorio.dev662530.app834156.Audio369891.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean restartPlayback = true;

                if((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().matches(playlist))))
                    restartPlayback = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Audio369891_PlaylistManager.getCurrentPlaylist();

                if(pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if(restartPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs even when the manager produced no playlist, so the spinner started by
                // expandPlaylist always stops on this broadcast.
                hideRefreshProgress();
            } else if("com.mivorio.dev662530.app834156.Audio369891.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.mivorio.dev662530.app834156.Audio369891.PlaylistManager.broadcast.ERROR".equals(action)) {
                String sStatus = intent.getStringExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.STATUS");

                if(sStatus != null) {
                    // The STATUS extra must name a PlaylistStatus constant exactly, or valueOf
                    // throws. Only ERROR_EXPANDING stops the spinner, because only expansion
                    // starts it.
                    PlaylistStatus status = PlaylistStatus.valueOf(sStatus);

                    switch(status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Passed to AppNames.getName to build the fallback share text when a track yields no
     * now-playing text.
     */
    int shareTitleId = -1;

    /**
     * Set by cacheConnection. Every use is null-checked, and several menu actions fall back to
     * starting AudioCacheService with an intent when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Assigned in playerConnection.onServiceConnected and nulled in onDestroy. It is not cleared
     * on unbind in onStop, so code after onStop can still see the old reference.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop. Its background loop checks isCancelled() per track.
     */
    private Audio369891.CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog(2) and filled on every onPrepareDialog(2). onSaveInstanceState
     * reads the scroll position from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the details ScrollView. It is saved on rotation and reapplied after layout
     * in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are set by fillTrackInfo and the metadata callbacks, and all are
     * written to the saved state. Dialog 2 can therefore be redrawn after recreation without
     * refetching.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is non-null from the menu choice until a result
     * arrives, and is saved as "GettingTrackInfo" so onCreate knows a fetch was interrupted.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * URL of the last live stream whose metadata fetch failed with a format or connection error.
     * isNewHtml compares against it so that stream is not queried again. volatile makes a write
     * from any thread visible to later reads.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource track types need the manager to expand them. It gates saved-playlist
     * loading, saving in onStop and the refresh menu item.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistView or service connection starts track 0 if the service
     * is idle. It is cleared whenever that path runs.
     */
    private boolean autoPlayFirst;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Menu item whose action view acts as the refresh spinner. It is null before the menu is
     * created or when refresh was removed from the menu.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that the spinner should show once refreshItem exists. It is saved as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    private boolean needRefreshAction;
    /**
     * True while the details dialog is meant to be visible. The OK button and cancel both clear
     * it, so a saved true means the dialog was open at rotation.
     */
    boolean showingTrackInfo;

    private Playlist playlist;

    private CacheRequest cacheState;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * pendingType is the sound kind (1 ringtone, 2 notification, 3 alarm) and pendingIndex the
     * playlist position. Both are held across the permission dialogs and the settings screen, and
     * -1 means nothing is pending. pendingType is also used as the runtime-permission request
     * code.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new shuffle or repeat message replaces the text of
     * the one on screen.
     */
    private Toast toast = null;

    /**
     * Both colors start at the same constant until applyToolbarTheme assigns real theme colors.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceBound becomes true in onServiceConnected. bindRequested is true from bindService
     * until onStop. Together they stop onStart from binding twice and let onStop unbind a
     * connection that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * These flags decide which context-menu entries are added and whether the share action is
     * shown. Each starts false.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = false;
    private boolean showShareMenu = false;
    /**
     * Toggled on every blinker tick. It decides whether the next tick shows or hides the time
     * label.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity. Metadata callbacks post through it so
     * dialog changes run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Builds the details text from an item plus optional live-stream info. With info, the title
     * gains two line breaks and the station name, for example "Jazz Hour" plus "Station 1" gives
     * "Jazz Hour", a blank line, then "Station 1". The status becomes five lines: online state,
     * current/unique listeners, peak, max and bitrate. Without info the status is empty, which
     * hides that section. Artist, album and year are always cleared here, so callers set tags
     * after this call.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String status;

        // This is reference inequality, so an info object counts as empty only when it is the very
        // instance empty() returns.
        if((info != null) && (info != ShoutcastInfo.empty())) {
            String lineSeparator = System.getProperty("line.separator");

            trackInfoTitle = info.getName().length() > 0 ? (item.title + lineSeparator + lineSeparator + info.getName()) : item.title;

            status = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + lineSeparator
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + lineSeparator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        }
        else {
            trackInfoTitle = item.title;
            status = "";
        }

        trackInfoShoutcast = status;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Callable from a task callback on any thread. Pending fields are cleared at once, and the
     * dialog work is posted to the UI thread, where the progress dialog is removed and the details
     * dialog shown with its scroll position reset.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;

        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog drops the cached dialog, so the next showDialog(3) creates a
                    // fresh progress dialog through onCreateDialog instead of reusing this one.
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
     * Hands pl to the service, first copying the service's playback state into it. When the
     * service already has a playlist that matches neither pl nor the current field, the method
     * returns and leaves the service alone. The index-restoring block runs only when the live list
     * matches pl but not the field. In that case it keeps the service's current track selected in
     * pl.
     */
    private void syncServicePlaylist(Playlist pl) {
        if (audioService != null && pl != null) {
            Playlist livePl = audioService.getPlaylist();

            if (livePl != null) {
                Playlist.checkState();

                if(!livePl.matches((Object) playlist)) {
                    if (!livePl.matches(pl))
                        return;

                    int index = livePl.getCurrentIndex();

                    // The service's own index is trusted only when it points at the item the
                    // service reports as current. Otherwise that item is looked up in pl by item
                    // and then by URL. For example, live index 4 holding a different item gives a
                    // lookup, and a miss on both gives -1.
                    if((index == -1) || (!AudioItem.areSame(livePl.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = pl.indexOf(currentItem);
                            if (index == -1)
                                index = pl.indexOf(currentItem.url);
                        }
                        else
                            index = -1;
                    }

                    // An invalid index, -1 included, leaves pl at its own current index.
                    if(pl.isValidIndex(index))
                        pl.setCurrentIndex(index);
                }

                // Copies Playing, Paused or Stopped into pl so the rows drawn from it show the
                // service's state.
                pl.playbackState = audioService.getPlaybackState();
            }

            // Reached after a successful match and also when the service had no playlist. Every
            // hand-over in this class resets startIndex to 0.
            audioService.setPlaylist(pl);
            audioService.startIndex = 0;
        }
    }

    /**
     * False when the cache service is unbound or the path is null or empty. Otherwise
     * getCachedPath maps the path to a file, and the disk is checked.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachedPath(path)).exists();
    }

    @Override
    public void onTrackClick(int index) {
        // Negative positions, such as a click delivered while the adapter has no position, are
        // ignored.
        if(index < 0)
            return;

        playTrack(index);

        String eventType = getEventName();
        String eventGroup = getActivityTitleForAnalytics();
    }

    /**
     * Each entry encodes the action in its group id and the playlist position in its item id.
     * onContextItemSelected decodes both: 6 details, 1 ringtone, 2 notification, 3 alarm, 4 share.
     * The ringtone entry also needs a telephony radio, and an invalid position adds nothing.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if(playlist == null)
            return;

        if(!playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);

        if(item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(6, position,0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if(canSetRingtone && hasCellularRadio())
            menu.add(1, position,0, R.string.audio_context_menu_ringtone);

        if(canSetNotification)
            menu.add(2, position,0, R.string.audio_context_menu_notification_sound);

        if(canSetAlarm)
            menu.add(3, position,0, R.string.audio_context_menu_alarm_sound);

        if(canShare)
            menu.add(4, position,0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio369891_activity_title);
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
        // Delegates to the shared static helper with the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 comes from canWriteSettingsResponse opening the system write-settings screen. The
     * grant is re-checked with canWriteSystemSettings rather than taken from resultCode. When
     * granted with a request pending, the flow continues to the storage-permission step. Otherwise
     * the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50:
                if(canWriteSystemSettings()) {
                    if((pendingType != -1) && (pendingIndex != -1))
                        checkStorageAndSetSound(pendingType, pendingIndex);
                }
                else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play gives this playlist to the service and starts the current
     * index, or 0 when there is no playlist. Prev and next go to the service only while it holds
     * this playlist. Otherwise they move the local selection and redraw, without starting
     * playback. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View v) {
        if(v == null)
            return;

        int id = v.getId();

        if(id == R.id.play) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                // The intent uses the service's own action string and class, so it is delivered to
                // that service's onStartCommand. startService also keeps it running after this
                // screen unbinds.
                Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The current index is the track to start. A -1 current index is passed through
                // unchanged.
                svc.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                svc.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);

                startService(svc);
            }
            else
                return;

            String eventType = getEventName();
            String eventGroup = getActivityTitleForAnalytics();
        }
        else if(id == R.id.pause){
            if(audioService != null) {
                Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                startService(svc);
            }
        }
        else if(id == R.id.stop){
            if(audioService != null) {
                Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(svc);
            }
        }
        else if(id == R.id.prev) {
            if(isPlayingThisPlaylist()) {
                Intent svc = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());

                startService(svc);
            }
            else if(playlist != null) {
                // Without the service on this playlist, only the highlighted row moves. The next
                // Play press starts from that row.
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if(id == R.id.next) {
            if(isPlayingThisPlaylist()) {
                Intent svc = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                startService(svc);
            }
            else if(playlist != null) {
                // MANUAL tells the playlist the move came from the user rather than from a track
                // ending.
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if(id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if(id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Each press advances one step, for example OFF becomes ONE_TRACK with the "repeating
            // current song" toast.
            switch(repeatMode) {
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
     * Item ids are playlist positions set by onCreateTrackContextMenu, and group ids select the
     * action. Handled groups return true even when a capability flag or null check made them do
     * nothing. Unknown groups and id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if(itemId == -1)
            return super.onContextItemSelected(item);

        Intent intent;

        switch(item.getGroupId()) {
            case 1: // ringtone
                // Setting a system sound needs the write-settings grant first. Without it, a
                // dialog leads to the settings screen, and onActivityResult resumes the request
                // from pendingType and pendingIndex.
                if(canSetRingtone) {
                    if(canWriteSystemSettings())
                        checkStorageAndSetSound(1, itemId);
                    else
                        requestWriteSettingsPermission(1, itemId);
                }
                break;
            case 2: // notification sound
                if(canSetNotification) {
                    if(canWriteSystemSettings())
                        checkStorageAndSetSound(2, itemId);
                    else
                        requestWriteSettingsPermission(2, itemId);
                }
                break;
            case 3: // alarm sound
                if(canSetAlarm) {
                    if(canWriteSystemSettings())
                        checkStorageAndSetSound(3, itemId);
                    else
                        requestWriteSettingsPermission(3, itemId);
                }
                break;
            case 4: // share
                if(canShare) {
                    intent = null;

                    String text;

                    if(playlist != null) {
                        AudioItem pi = playlist.getItem(itemId);

                        if(pi != null) {
                            text = buildNowPlayingText(pi);

                            // buildNowPlayingText returns "" for an item with no title and no URL.
                            // The share then falls back to naming the app.
                            if(text.length() == 0)
                                text = getString(R.string.listening_to, AppNames.getName(this, shareTitleId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
                break;
            case 6: // track info
                if(playlist != null) {
                    AudioItem pi = playlist.getItem(itemId);

                    if (pi != null) {
                        boolean isStream = pi.type.isLive();

                        // onPrepareDialog(3) reads pendingItem to start the fetch, so it must be
                        // set before showDialog.
                        pendingItem = pi;

                        showDialog(3);
                    }
                }
                break;

            // Downloads the track and plays it once cached. The play intent carries the index,
            // playlist id, the manager's action prefix, the title, and a PendingIntent that
            // reloads the saved playlist file. It is wrapped in a PendingIntent the cache service
            // fires when the download finishes. Live or non-downloadable items are skipped.
            case 11: // cache and play
                if(playlist != null) {
                    AudioItem pi = playlist.getItem(itemId);

                    if (pi != null) {
                        if(pi.isDownloadable()) {
                            if(!pi.type.isLive()) {
                                // Each PendingIntent gets a fresh request code from IdGenerator.
                                // Without that, two cache-and-play requests with the same action
                                // and class would match, and flags 0 would return the earlier
                                // PendingIntent with the first track's extras.
                                int playIntentId = IdGenerator.next();
                                Playlist pl = playlist;
                                Intent playIntent;
                                Intent loadIntent;
                                PendingIntent pendingIntent;
                                String trackTitle = pi.title;

                                playIntent = new Intent("com.mivorio.dev662530.app834156.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);

                                if(pl != null)
                                    playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_ID", pl.id);

                                playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_MANAGER_PREFIX", Audio369891_PlaylistManager.getActionPrefix());

                                if (trackTitle != null && !trackTitle.isEmpty())
                                    playIntent.putExtra("com.mivorio.dev662530.app834156.extra.TITLE", trackTitle);

                                loadIntent = Audio369891_PlaylistManager.createLoadIntent(this, "Audio369891_playlist.json");
                                playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                pendingIntent = PendingIntent.getService(this, playIntentId, playIntent, 0);

                                if(pendingIntent != null) {
                                    // A bound cache service is called directly. Otherwise the same
                                    // request travels as a DOWNLOAD intent whose AUTOPLAY extras
                                    // carry the wrapped play request.
                                    if(cacheService != null)
                                        cacheService.enqueueDownload(pi.url, false, true, pendingIntent);
                                    else
                                    {
                                        Intent svcIntent = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                        svcIntent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", pi.url);
                                        svcIntent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY", true);
                                        svcIntent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY_INTENT", pendingIntent);

                                        startService(svcIntent);
                                    }

                                    String eventType = getEventName();
                                    String eventGroup = getActivityTitleForAnalytics();
                                }
                                else
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            case 12: // cache
                if(playlist != null) {
                    AudioItem pi = playlist.getItem(itemId);

                    if(pi != null) {
                        // Only downloadable, non-live items are cached. AUTOPLAY false means
                        // nothing plays when the file arrives.
                        if(pi.isDownloadable()) {
                            if(!pi.type.isLive()) {
                                if(cacheService != null)
                                    cacheService.downloadFile(pi.url);
                                else
                                {
                                    intent = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", pi.url);
                                    intent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY", false);

                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                break;

            case 13: // cancel caching
                // Cancelling needs the bound cache service. There is no intent fallback here.
                if((playlist != null) && (cacheService != null)) {
                    AudioItem pi = playlist.getItem(itemId);

                    if (pi != null)
                        cacheService.cancelDownload(pi.url);
                }
                break;

            case 14:
            case 15: // play
                playTrack(itemId);

                String eventType = getEventName();
                String eventGroup = getActivityTitleForAnalytics();
                break;

            case 16: // pause
                if(audioService != null && playlist != null) {
                    // Pause if this track is currently playing.
                    boolean ok = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);

                    if(ok) {
                        Intent i;

                        // Each time this screen takes control of the service, startIndex is reset
                        // to 0.
                        audioService.startIndex = 0;
                        // Whenever this screen takes control, startIndex is reset and
                        // auto-play is turned off.
                        audioService.setAutoPlay(false);

                        i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(i);
                    }
                }
                break;
            case 17: // stop
                if(audioService != null && playlist != null) {
                    // Stop if this track is currently playing.
                    boolean ok = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);

                    if(ok) {
                        Intent i;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(i);
                    }
                }
                break;
            case 18: // restart
                if(audioService != null && playlist != null) {
                    boolean changed = false;

                    // Only restart playback if this track is currently playing.
                    if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if(cacheService != null)
                            cacheService.setPlaybackPosition(playlist.getUrl(itemId), 0);

                        changed = true;
                    }
                    else if(cacheService != null) {
                        cacheService.setPlaybackPosition(playlist.getUrl(itemId), 0);
                        changed = true;
                    }

                    if(changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19: // remove from cache
                if(playlist != null) {
                    AudioItem pi = playlist.getItem(itemId);

                    if (pi != null) {
                        // A bound cache service deletes directly. Otherwise a DELETE intent starts
                        // the service to do it.
                        if(cacheService != null)
                            cacheService.deleteCachedFile(pi.url);
                        else
                        {
                            intent = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", pi.url);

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

    /**
     * Runs in a fixed order: inflate the controls stub and wire click listeners, set up the
     * RecyclerView, restore saved fields, read the auto-play index, then obtain the playlist. With
     * the manager idle, an expandable playlist is requested from the manager while a plain one is
     * built immediately from resource arrays. With the manager already busy, only flags and the
     * spinner are restored, and the playlist arrives later through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio369891_activity_title);

        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if(vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id its own root view declares.
            vs.setInflatedId(-1);

            if(vs.inflate() == null)
                vs.setVisibility(View.GONE);
        }

        if(playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if(playButton != null)
            playButton.setOnClickListener(this);

        if(pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if(pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton ib;

        ib = (ImageButton) findViewById(R.id.prev);
        if(ib != null)
            ib.setOnClickListener(this);

        ib = (ImageButton) findViewById(R.id.next);
        if(ib != null)
            ib.setOnClickListener(this);

        ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(ib != null)
            ib.setOnClickListener(this);

        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if(ib != null)
            ib.setOnClickListener(this);

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        boolean showPlayingTrack = false;

        if(savedInstanceState != null) {
            // Every key read here is written under the same spelling in onSaveInstanceState,
            // including "LastBad7Html". Renaming one side loses that value on rotation.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved pendingItem means a details fetch was cut off by recreation. Below, this
            // switches the saved-playlist age limit from 24 hours to 0.
            if(pendingItem != null)
                showPlayingTrack = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if(statusText != null)
                setTrackTitle(statusText);

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent;

        intent = getIntent();

        if(intent != null) {
            // Saved state takes priority over the launch intent. Once an index has been played it
            // is reset to -1, and -1 is what gets saved, so a rotation does not replay the launch
            // track.
            autoPlayIndex = savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        if(!Audio369891_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio369891_track_types, R.array.Audio369891_track_files);

            if(playlistExpandable) {
                needRefreshAction = true;

                // Accept a saved playlist up to 24 hours old, unless a track info dialog is being restored.
                loadPlaylist(!showingTrackInfo && !showPlayingTrack ? (long)(24 * 60 * 60 * 1000) : 0);
            }
            else {
                // Non-expandable playlists are built synchronously from the four resource arrays.
                // The playlist id is this class's name, the same id expandPlaylist gives, so lists
                // built either way carry one id.
                Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);

                pb.path = "Audio369891/playlist_834156_662530_369891";

                Playlist.PlaylistExpander tracks = pb.withResources(this, R.array.Audio369891_track_files, R.array.Audio369891_track_titles,
                        R.array.Audio369891_track_descriptions, R.array.Audio369891_track_types);

                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.playlistId = getClass().getName();

                playlist = tracks.build();

                refreshPlaylistView();
            }
        }
        else {
            if(savedInstanceState == null) {
                // Only on a fresh start. After recreation both flags were already restored from
                // the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio369891_track_types, R.array.Audio369891_track_files);
            }

            if(Audio369891_PlaylistManager.isExpanding(this)) {
                // Shows the spinner, or, before the menu exists, marks it to be shown when
                // onCreateOptionsMenu runs.
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();

        if(d != null) {
            // Records the rotation at creation time.
            displayRotation = d.getRotation();
        }

        // -1 takes colors from the toolbar theme. onToolbarSwatchReady may later call this again
        // with a swatch accent.
        applyToolbarTheme(-1);
    }

    /**
     * Receives a stream URL despite the name. It returns false for null or for the URL whose last
     * metadata fetch failed, and true otherwise.
     */
    boolean isNewHtml(String html) {
        // Ignore HTML that appears to be the same.
        if((html == null) || (html.equals(lastBadHtml)))
            return false;

        return true;
    }

    /**
     * Dialog 2 shows the details view. Its OK button and cancel both clear showingTrackInfo, so a
     * later save does not reopen it. Dialog 3 is an indeterminate progress dialog, and cancelling
     * it while a task runs cancels the task and removes the dialog. Contents are filled in
     * onPrepareDialog, which runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id){
            case 2:
                trackInfoView =  LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

                return dialog;

            case 3: {
                ProgressDialog progress_dialog = new ProgressDialog(this);

                progress_dialog.setMessage(getString(R.string.getting_track_info));
                progress_dialog.setIndeterminate(true);
                progress_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        // With no task running, cancelling only closes the dialog and leaves
                        // pendingItem set.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;

                            pendingItem = null;

                            Audio369891.this.removeDialog(3);
                        }
                    }
                });

                return progress_dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * The share action is pinned to the bar when showShareMenu is set and removed otherwise. The
     * refresh item stays only when needRefreshAction is set. If a refresh started before the menu
     * existed, its spinner starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();

        mi.inflate(R.menu.audio_list_options_menu, menu);

        if(showShareMenu){
            MenuItem share = menu.findItem(R.id.share);

            if(share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }

            }
        }
        else
            menu.removeItem(R.id.share);

        if(needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if(refreshInProgress)
                showRefreshProgress();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // This calls the base class's own three-argument overload, not the framework method.
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any metadata fetch and the blink timer, and drops the service reference before the
     * activity is torn down.
     */
    @Override
    protected void onDestroy() {
        if(pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        blinker.stop();
        audioService = null;

        super.onDestroy();
    }

    /**
     * The share text comes from the service when it has a track: "listening to" plus the
     * now-playing text, then a space and the item URL. If the service has no track, the text is
     * built from the local playlist's current item. An empty result falls back to the app name.
     * The shuffle cases leave handled false, so their return value comes from the superclass even
     * though the mode already changed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                String text = "";

                if((audioService != null) && audioService.hasTrack()) {
                    String stitle = audioService.getNowPlayingText();

                    if (stitle != null && stitle.length() > 0 && !stitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, stitle);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null) {
                        if (item1.hasUrl()) {
                            if (text.length() > 0)
                                text += ' ';
                            // For example, now-playing text "Song A" and a URL give the
                            // listening_to string for "Song A", then a space and the URL. With no
                            // usable title, the URL alone.
                            text += item1.url;
                        }
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if(text.length() == 0)
                    text = getString(R.string.listening_to, AppNames.getName(this, shareTitleId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);

                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if(audioService != null){
                    Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svc);
                }

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll row and playback state are saved before expanding, so
                // refreshPlaylistView can scroll back to the same row once the new list arrives.
                savePlaybackState();
                expandPlaylist();

                String eventType = getEventName();
                String eventGroup = getActivityTitleForAnalytics();

                handled = true;
                break;
        }

        if(!handled) {
            if (!super.onOptionsItemSelected(item))
                return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The first fully visible row, the playback state and the current index are stored so they
        // survive leaving the screen.
        savePlaybackState();

        configChanging = false;
    }

    /**
     * Dialog 2: the title, or a "no title" string, is always shown. Artist, album, year, stream
     * status and description each hide their heading, divider and text when empty. The
     * do/while(false) lets a missing view or a cleared flag exit early. Dialog 3: starts the
     * metadata fetch for pendingItem, or removes itself when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id){
            case 2:
                do {
                    if(!showingTrackInfo) break;

                    if(trackInfoView == null) break;

                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if(tv != null)
                        tv.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);

                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
                        if(heading != null)
                            heading.setVisibility(View.GONE);

                        if(line != null)
                            line.setVisibility(View.GONE);

                        if(tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    else
                    {
                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if(line != null)
                            line.setVisibility(View.VISIBLE);

                        if(tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);

                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
                        if(heading != null)
                            heading.setVisibility(View.GONE);

                        if(line != null)
                            line.setVisibility(View.GONE);

                        if(tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    else {
                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if(line != null)
                            line.setVisibility(View.VISIBLE);

                        if(tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);

                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
                        if(heading != null)
                            heading.setVisibility(View.GONE);

                        if(line != null)
                            line.setVisibility(View.GONE);

                        if(tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    else {
                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if(line != null)
                            line.setVisibility(View.VISIBLE);

                        if(tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);

                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
                        if(heading != null)
                            heading.setVisibility(View.GONE);

                        if(line != null)
                            line.setVisibility(View.GONE);

                        if(tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    else {
                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if(line != null)
                            line.setVisibility(View.VISIBLE);

                        if(tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);

                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
                        if(heading != null)
                            heading.setVisibility(View.GONE);

                        if(line != null)
                            line.setVisibility(View.GONE);

                        if(tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    else {
                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if(line != null)
                            line.setVisibility(View.VISIBLE);

                        if(tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position of the description.
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // Posting defers the scroll until after layout. Scrolling before the
                            // text is measured would have no effect.
                            if(sv != null) {
                                sv.post(new Runnable() {
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }

                    }
                } while(false);
                break;

            case 3:
            {
                final AudioItem pi = pendingItem;

                if(pi != null) {
                    // Live streams go to MetadataFetchTask unless their URL recently failed. In
                    // that case the dialog opens at once with empty info, so only the title and
                    // description show.
                    if (pi.type.isLive()) {
                        if(isNewHtml(pi.url)) {
                            // pendingItem stays set while the fetch runs, so a rotation saves it
                            // and onCreate can detect the interrupted fetch.
                            pendingItem = pi;

                            MetadataFetchTask.DownloadListener2 task_cb = new MetadataFetchTask.DownloadListener2() {
                                @Override
                                public void onTrackLoaded(ShoutcastInfo si) {
                                    showTrackInfo(pi, si);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only format and connection errors mark the URL as bad. Other
                                    // error codes allow a retry next time.
                                    if (code == MetadataFetchTask.ERROR_FORMAT || code == MetadataFetchTask.ERROR_CONNECTION)
                                        lastBadHtml = url;
                                }
                            };

                            MetadataFetchTask task = new MetadataFetchTask(task_cb);

                            pendingTask = task;

                            task.execute(new String[]{pi.url});
                        }
                        else
                            showTrackInfo(pi, ShoutcastInfo.empty());
                    } else {
                        pendingItem = pi;

                        // The callback may run off the UI thread. It clears pending state at once
                        // and posts the dialog work. Tags, when present, fill album, artist and
                        // year after fillTrackInfo has blanked them.
                        TrackInfoListener task_cb = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo tags) {
                                pendingTask = null;
                                pendingItem = null;

                                if(handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);

                                            fillTrackInfo(pi, ShoutcastInfo.empty());

                                            if(tags != null) {
                                                trackInfoAlbum = tags.album;
                                                trackInfoArtist = tags.artist;
                                                trackInfoYear = tags.year;
                                            }

                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };

                        if(pi.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(task_cb);

                            pendingTask = task;

                            try {
                                String fn = pi.url;

                                String folder = playlist != null ? playlist.folder : null;

                                // The asset path is prefixed with the playlist folder when one is
                                // set. For example, folder "tracks" and URL "a.mp3" open
                                // "tracks/a.mp3".
                                if((folder != null) && (folder.equals("") == false))
                                    fn = folder + "/" + fn;

                                AssetFileDescriptor afd = getAssets().openFd(fn);

                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(pi, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            RemoteMetadataTask task = new RemoteMetadataTask(task_cb);

                            pendingTask = task;
                            task.execute(new String[]{pi.url});
                        }
                    }
                }
                else {
                    // The removal is posted rather than done directly because this runs inside the
                    // dialog's own prepare call.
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
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Checks the submenu entry that matches the mode stored in preferences. The menu therefore
     * follows changes made from the control-bar buttons as well.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem mi;
        SubMenu sm;
        int item;

        item = -1;

        mi = menu.findItem(R.id.shuffle_mode);

        if(mi != null) {
            sm = mi.getSubMenu();

            if(sm != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    item = R.id.shuffle_mode_off;
                else
                    item = R.id.shuffle_mode_on;

                mi = sm.findItem(item);

                if(mi != null)
                    mi.setChecked(true);
            }
        }

        mi = menu.findItem(R.id.repeat_mode);

        if(mi != null) {
            sm = mi.getSubMenu();

            if(sm != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                item = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case OFF: item = R.id.repeat_mode_off; break;
                    case ONE_TRACK: item = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: item = R.id.repeat_mode_all; break;
                }

                mi = sm.findItem(item);

                if(mi != null)
                    mi.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from pendingType or type in checkStorageAndSetSound and map to
     * ringtone, notification and alarm. A grant uses pendingIndex as the track. The pending pair
     * is cleared afterwards in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * On returning to a stopped screen with an expandable playlist, the manager's status decides
     * the next step. EXPANDED re-expands, and SAVED reloads the saved file under the 24-hour
     * limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if(playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio369891_PlaylistManager.getStatus(this);

            if(status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if(status == PlaylistStatus.SAVED) {
                loadPlaylist((long)(24 * 60 * 60 * 1000));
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

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change. onPause clears
        // the mark.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key onCreate reads back. The details scroll offset is taken from the live view
     * at save time, and only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if(showingTrackInfo && (trackInfoView != null)) {
            View v = trackInfoView.findViewById(R.id.scrollview);

            if(v != null) {
                trackInfoScrollY = v.getScrollY();

                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);

        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);

        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putInt("AutoPlayTrack", autoPlayIndex);

        outState.putString("StatusText", statusText);
    }

    /**
     * Reconciles the cache records for each playlist track with the disk and with live playback.
     * The activity field must be set before execute, because doInBackground dereferences it at
     * once. The result is a Boolean telling whether any record changed, and onPostExecute redraws
     * the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio369891 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] parms) {
            Boolean hasChanged = false;

            do {
                if (activity.playlist == null) break;

                if (activity.cacheService == null) break;

                // The result of isCacheAllowed decides whether cached files count. When it is
                // false, every cached flag is cleared as if the files were missing.
                boolean isNetworkFullyAccessible = NetworkState.isCacheAllowed();
                boolean isNetworkWiFi = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isServicePlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem serviceTrackInfo = isServicePlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int numTracks = activity.playlist.size();

                    for (int i = 0; (i < numTracks) && (!isCancelled()); i++) {
                        AudioItem pi = activity.playlist.getItem(i);

                        if (pi == null) continue;

                        String trackURI = pi.url;
                        boolean isThisTheServiceTrack = pi.isSameAs(serviceTrackInfo);

                        if (activity.cacheService.isCached(trackURI)) {
                            CacheItem cacheInfo = activity.cacheService.getCacheItem(trackURI);

                            // A record flagged as having a file loses the flag when caching is not
                            // allowed or the file is gone. A DOWNLOADED record without the flag is
                            // reset to NONE in that case, or gains the flag when the file exists.
                            if (cacheInfo.fileFlag) {
                                if (!isNetworkFullyAccessible || !activity.cachedFileExists(cacheInfo.path)) {
                                    activity.cacheService.setFileFlag(trackURI, false);
                                    hasChanged = true;
                                }
                            } else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                if (!isNetworkFullyAccessible || !activity.cachedFileExists(cacheInfo.path)) {
                                    activity.cacheService.setStatus(trackURI, CacheItem.CacheState.NONE);
                                    hasChanged = true;
                                } else {
                                    activity.cacheService.setFileFlag(trackURI, true);
                                    hasChanged = true;
                                }
                            }

                            CacheItem.CacheState state = cacheInfo.state;

                            // Queued downloads start only when isDownloadAllowed is true, and only
                            // for downloadable, non-live items.
                            if (isNetworkWiFi && state == CacheItem.CacheState.QUEUED) {
                                if (pi.isDownloadable() && !pi.type.isLive())
                                    activity.cacheService.downloadFile(pi.url);
                            } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                // PLAYING or STREAMING records left on any track other than the
                                // service's current one are turned into STOPPED.
                                if (!isServicePlaying || !isThisTheServiceTrack) {
                                    activity.cacheService.setStatus(trackURI, CacheItem.CacheState.STOPPED);
                                    hasChanged = true;
                                }
                            }
                        }

                        // Only the service's current track on this playlist gets its record set
                        // from live state: STREAMING or PLAYING while playing, PAUSED while
                        // paused.
                        if(!isServicePlaying)
                            continue;

                        if(!isThisTheServiceTrack) continue;

                        if(activity.audioService.isPlaying()) {
                            if(activity.audioService.isStreaming())
                                activity.cacheService.setStatus(trackURI, CacheItem.CacheState.STREAMING);
                            else
                                activity.cacheService.setStatus(trackURI, CacheItem.CacheState.PLAYING);

                            hasChanged = true;
                        }
                        else if(activity.audioService.isPaused()) {
                            activity.cacheService.setStatus(trackURI, CacheItem.CacheState.PAUSED);
                            hasChanged = true;
                        }
                    }
                } else {
                    // Without a service only file reconciliation runs. Playback-state records are
                    // left unchanged.
                    int numTracks = activity.playlist.size();

                    for (int i = 0; (i < numTracks) && (!isCancelled()); i++) {
                        AudioItem pi = activity.playlist.getItem(i);

                        if (pi == null) continue;

                        String trackURI = pi.url;

                        if (activity.cacheService.isCached(trackURI)) {
                            CacheItem cacheInfo = activity.cacheService.getCacheItem(trackURI);

                            if(cacheInfo.fileFlag) {
                                if(!isNetworkFullyAccessible || !activity.cachedFileExists(cacheInfo.path)) {
                                    activity.cacheService.setFileFlag(trackURI, false);
                                    hasChanged = true;
                                }
                            }
                            else if(cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                if(!isNetworkFullyAccessible || !activity.cachedFileExists(cacheInfo.path)) {
                                    activity.cacheService.setStatus(trackURI, CacheItem.CacheState.NONE);
                                    hasChanged = true;
                                }
                                else {
                                    activity.cacheService.setFileFlag(trackURI, true);
                                    hasChanged = true;
                                }
                            }
                        }
                    }
                }
            } while(false);

            return new Boolean(hasChanged);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean hasChanged = (Boolean)result;

            // A cancelled task or an unchanged cache skips the redraw.
            if(isCancelled() || !hasChanged) return;

            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * primaryDark -1 leaves the controls background alone. The accent goes to applyToolbarTheme,
     * where -1 means "take colors from the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int primaryDark, int accent) {
        if(primaryDark != -1) {
            toolbarColor = primaryDark;

            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if(ll != null)
                ll.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(accent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        Intent service;

        // Binds only once per start. BIND_AUTO_CREATE creates the service if it is not running,
        // and playerConnection then receives it.
        if(!serviceBound && !bindRequested) {
            bindRequested = true;

            service = new Intent("com.mivorio.dev662530.app834156.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
            bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when absent. onStop unregisters and nulls them, so
        // start/stop cycles never double-register.
        if(audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app834156.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev662530.app834156.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev662530.app834156.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev662530.app834156.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev662530.app834156.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new Audio369891.AudioServiceReceiver();

            if(audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev662530.app834156.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Audio369891.SetRingtoneReceiver();

            if(ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app834156.Audio369891.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev662530.app834156.Audio369891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev662530.app834156.Audio369891.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev662530.app834156.Audio369891.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev662530.app834156.Audio369891.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new Audio369891.PlaylistManagerReceiver();

            if(playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the service connects, so with audioService still null it shows the idle
        // state until onServiceConnected refreshes again.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on the way out unless the manager is busy saving or
        // expanding, which avoids starting a second save over a running one.
        if(playlistExpandable) {
            if(!Audio369891_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if(cacheSyncTask != null){
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when the connection never completed, since bindRequested alone shows
        // bindService was called.
        if(serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views cached in fields are dropped, so the next use looks them up again.
        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Returns "" when there is no item or it has neither title nor URL. An untitled item gives its
     * URL alone. Otherwise the text is the title plus, in parentheses, album, artist and year in
     * that order, separated by commas and skipping empty parts, then a space and the URL when the
     * item has one. The result is wrapped in listening_to. For example, title "Song", album "LP",
     * no artist, year "1999" gives "Song (LP, 1999)".
     */
    private String buildNowPlayingText(AudioItem item) {

        String now = "";

        do {
            if (item == null) break;

            if ((item.title == null) || (item.title.length() == 0)) {
                if ((item.url == null) || (item.url.length() == 0))
                    break;

                now = item.url;

                break;
            }

            boolean hasAlbum = (item.album != null) && (item.album.length() > 0);
            boolean hasArtist = (item.artist != null) && (item.artist.length() > 0);
            boolean hasYear = (item.year != null) && (item.year.length() > 0);

            now = item.title;

            if (hasAlbum || hasArtist || hasYear) {
                now += " (";

                if (hasAlbum) {
                    now += item.album;

                    if (hasArtist)
                        now += ", " + item.artist;

                    if (hasYear)
                        now += ", " + item.year;
                } else if (hasArtist) {
                    now += item.artist;

                    if (hasYear)
                        now += ", " + item.year;
                } else if (hasYear)
                    now += item.year;

                now += ")";
            }

            if (item.hasUrl())
                now += " " + item.url;
        } while(false);

        return now.length() == 0 ? "" : getString(R.string.listening_to, now);
    }

    /**
     * Records the request, then checks external-storage write permission. When granted, the
     * request is applied and cleared. Otherwise a rationale dialog or a direct request asks for
     * it, with the type as request code, and onRequestPermissionsResult finishes the job. A type
     * outside 1 to 3 does nothing when permission is granted.
     */
    private void checkStorageAndSetSound(int type, int index) {
        int permissionCheck = PackageManager.PERMISSION_GRANTED;

        pendingType = type;
        pendingIndex = index;

        permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if(permissionCheck == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case 1:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
        else {

            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case Dialog.BUTTON_POSITIVE: {
                                        String[] perms = new String[1];

                                        perms[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;

                                        // pendingType equals the type stored above, so the request
                                        // code still selects the right sound in
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio369891.this, perms, pendingType);
                                        break;
                                    }
                                    default: {
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            }
            else {
                String[] perms = new String[1];

                perms[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;

                ActivityCompat.requestPermissions(this, perms, type);
            }
        }
    }

    /**
     * OK opens the system page that grants this package permission to modify system settings, and
     * the answer returns to onActivityResult under request 50. Any other button, or a cancel
     * routed here, drops the pending request.
     */
    private void canWriteSettingsResponse(int which, int type, int index) {
        switch (which) {
            case Dialog.BUTTON_POSITIVE: {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                // ACTION_MANAGE_WRITE_SETTINGS expects a "package:" URI naming the app the page is
                // for.
                intent.setData(Uri.parse("package:com.mivorio.dev662530.app834156"));
                startActivityForResult(intent, 50);
                break;
            }
            default: {
                pendingType = -1;
                pendingIndex = -1;
                break;
            }
        }
    }

    /**
     * Stores the request before asking, because the answer arrives in a later callback. Cancelling
     * the dialog is treated like pressing Cancel.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        canWriteSettingsResponse(which, type, index);
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        canWriteSettingsResponse(Dialog.BUTTON_NEGATIVE, type, index);
                    }
                });
    }

    /**
     * Both buttons share one click listener, which tells them apart by the `which` argument.
     * Cancel handles back-press or an outside touch.
     */
    private void showPermissionDialog(String message,
                                      final DialogInterface.OnClickListener clickListener,
                                      final DialogInterface.OnCancelListener listener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(listener)
                .create()
                .show();
    }

    /**
     * Records the text in statusText even when the view is missing, so onSaveInstanceState keeps
     * it and a restored screen shows the same text.
     */
    private void setTrackTitle(String title) {

        statusText = title;

        if(titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);

        if(titleView != null)
            titleView.setText(title);
    }

    private void setCurrentTime(String time) {

        if(currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if(currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * The argument means "is playing". The pause button shows only when it is true and the service
     * holds this playlist. Otherwise play shows, so exactly one of the two is visible whenever
     * both views exist.
     */
    private void updatePlayPauseButtons(boolean play_or_pause) {
        boolean playIsVisible;

        playIsVisible = play_or_pause && isPlayingThisPlaylist();

        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if(playButton != null) {
            if(playIsVisible)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            if(playIsVisible)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive color. ONE_TRACK shows the repeat-one icon
     * in the active color. ALL_TRACKS shows the plain icon in the active color, so the icon and
     * tint together tell the three modes apart.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator;

        indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if(indicator != null) {
            int resource;
            int color;

            switch(repeatMode) {
                case OFF:
                    resource = R.drawable.ic_repeat_black_24dp;
                    indicator.setImageDrawable(getResources().getDrawable(resource));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    resource = R.drawable.ic_repeat_one_black_24dp;
                    indicator.setImageDrawable(getResources().getDrawable(resource));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    resource = R.drawable.ic_repeat_black_24dp;
                    indicator.setImageDrawable(getResources().getDrawable(resource));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    resource = R.drawable.ic_repeat_black_24dp;
                    indicator.setImageDrawable(getResources().getDrawable(resource));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL resets the drawable and tints it inactive. SHUFFLE keeps the current drawable and
     * only tints it active.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if(indicator != null) {
            int resource = R.drawable.ic_shuffle_black_24dp;
            int color;

            switch(mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(resource));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(resource));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service, the local playlist, the icon and preferences. commit()
     * writes synchronously, so getRepeatMode, which reads preferences first, sees the new value at
     * once.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if(audioService != null)
            audioService.setRepeatMode(repeatMode);

        if(playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor ed;

        if((prefs != null) && ((ed = prefs.edit()) != null)) {
            ed.putString("REPEAT_MODE", repeatMode.name());
            ed.commit();
        }

        if((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Shuffling the local playlist happens first. The service's playlist is shuffled only if its
     * order now differs from the local one. For example, after onServiceConnected both references
     * point to one object, so it is shuffled once, not twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if(playlist != null) {
            playlist.shuffleMode = mode;

            if(mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist pl = null;

        if(audioService != null)
            pl = audioService.getPlaylist();

        if(pl != null) {
            pl.shuffleMode = mode;

            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean remap = true;

                if(playlist != null)
                    remap = !pl.hasSameOrder(playlist);

                if(remap)
                    pl.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor ed;

        // Stored under "PLAYLIST_MODE", the key getShuffleMode reads.
        if((prefs != null) && ((ed = prefs.edit()) != null)) {
            ed.putString("PLAYLIST_MODE", mode.name());
            ed.commit();
        }

        if((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist no older than the given milliseconds. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long mas) {
        Intent intent;

        intent = new Intent("com.mivorio.dev662530.app834156.Audio369891.PlaylistManager.action.LOAD", null,
                this, Audio369891_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", "Audio369891_playlist.json");
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.MAX_AGE_MILLISECS", mas);

        startService(intent);
    }

    private void savePlaylist() {

        Intent intent = new Intent("com.mivorio.dev662530.app834156.Audio369891.PlaylistManager.action.SAVE", null,
                this, Audio369891_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", "Audio369891_playlist.json");
        // The manager takes the playlist from this static slot, so the slot must be filled before
        // the SAVE intent is started.
        Audio369891_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Seeds the manager's static slot with a playlist carrying this screen's path, modes and id,
     * then passes the four resource arrays to expand. SAVE_AFTER_EXPANDING has the manager save
     * the result. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev662530.app834156.Audio369891.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio369891_PlaylistManager.class);

        Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);

        pb.path = "Audio369891/playlist_834156_662530_369891";
        pb.source = Playlist.PlaylistSource.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = getRepeatMode();
        pb.playlistId = getClass().getName();

        Audio369891_PlaylistManager.setCurrentPlaylist(pb.build());

        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILES_RES_ID", R.array.Audio369891_track_files);
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio369891_track_titles);
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio369891_track_descriptions);
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio369891_track_types);

        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", "Audio369891_playlist.json");

        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    private void showToast(String message) {
        if((message == null) || (message.length() == 0))
            return;

        // Created lazily with empty text, then reused. Later messages replace the shown text
        // instead of queuing new toasts.
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Each tick flips the time label's visibility. blinkVisible starts false, so the first tick
     * hides the label. stopBlinking makes it visible again without resetting the flag.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                if(blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, rescheduling itself through the seek bar. It
     * stops when the service stops playing, when the service is gone, or when onStop has nulled
     * seekBar. A -1 position shows "0:00", and SeekBar clamps the -1 progress to 0.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (audioService != null) {
                if(seekBar != null) {
                    int pos = audioService.getPosition();

                    String now;

                    if(pos != -1) {
                        seekBar.setProgress(pos);
                        now = TimeFormatter.format(pos);
                    }
                    else {
                        seekBar.setProgress(pos);
                        now = "0:00";
                    }

                    setCurrentTime(now);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private static String getEventName() {
        // Always "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name, and throws IllegalArgumentException for any
     * other value.
     */
    private String getSoundTypeName(int type) {
        int resource;

        switch(type) {
            case RingtoneManager.TYPE_ALARM: resource = R.string.alarm_sound; break;

            case RingtoneManager.TYPE_NOTIFICATION: resource = R.string.notification_sound; break;

            case RingtoneManager.TYPE_RINGTONE: resource = R.string.ringtone; break;

            default: throw (new IllegalArgumentException("Invalid type: " + type));
        }

        return getString(resource);
    }

    /**
     * External storage must be mounted; "mounted" is the Environment.MEDIA_MOUNTED value. Live
     * streams are refused, and so are ringtones on devices without telephony. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type, and reports back
     * with the actions SetRingtoneReceiver listens for.
     */
    private void setRingtoneOrSound(int contextMenuItem, int type) {
        if("mounted".equals(Environment.getExternalStorageState())) {
            if(playlist != null) {
                AudioItem pi = playlist.isValidIndex(contextMenuItem) ? playlist.getItem(contextMenuItem) : null;

                if(pi != null) {
                    if(pi.type.isLive())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    else if(!hasCellularRadio() && (type == RingtoneManager.TYPE_RINGTONE))
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else {
                        Intent intent;

                        intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.AUDIO_ITEM", pi);
                        intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * The first fully visible row, or 0 when none is, goes into this activity's own preferences
     * under "listIndex", which refreshPlaylistView scrolls back to. The playback state name and
     * current index are written too when a playlist exists.
     */
    private void savePlaybackState() {
        if(layoutManager != null) {
            int active = layoutManager.findFirstCompletelyVisibleItemPosition();

            if(active == -1)
                active = 0;

            SharedPreferences prefs = getPreferences(0);

            if(prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();

                if(ed != null) {
                    ed.putInt("listIndex", active);

                    if(playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    private void setTotalTime(String time) {

        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if(totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void stopBlinking() {

        if((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Compares playlists only. It is true even when the service is stopped, as long as it holds a
     * matching playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Preferences come first. Because getString returns the OFF default when the key is absent,
     * the playlist and service fallbacks run only when no preferences object is available. A
     * stored string that is not a RepeatMode name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode _ret = null;

        do {
            SharedPreferences prefs;

            prefs = getPrefs();

            if(prefs != null)
                _ret = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
            else
                _ret = null;

            if(_ret != null) break;

            if(playlist != null) {
                _ret = playlist.repeatMode;
                break;
            }

            if(audioService != null) {
                _ret = audioService.getRepeatMode();
                break;
            }

            _ret = Playlist.RepeatMode.OFF;
        } while(false);

        return _ret;
    }

    /**
     * Follows the same order as getRepeatMode, defaulting to SEQUENTIAL. A stored value that is
     * not a ShuffleMode name throws.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode _ret = null;

        do {
            SharedPreferences prefs;

            prefs = getPrefs();

            if(prefs != null)
                _ret = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
            else
                _ret = null;

            if(_ret != null) break;

            if(playlist != null) {
                _ret = playlist.shuffleMode;
                break;
            }

            if(audioService != null) {
                _ret = audioService.getShuffleMode();
                break;
            }

            _ret = Playlist.ShuffleMode.SEQUENTIAL;
        } while(false);

        return _ret;
    }

    /**
     * Named, private preferences that hold the shuffle and repeat modes. The list scroll position
     * and playback state go instead to getPreferences(0), which is specific to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev662530.app834156.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Below API 23 the write-settings permission is granted at install, so the answer is true
     * without asking.
     */
    private boolean canWriteSystemSettings() {
        boolean _ret = true;

        if(Build.VERSION.SDK_INT >= 23) {
            _ret = Settings.System.canWrite(this);
        }

        return _ret;
    }

    /**
     * True unless the telephony service reports PHONE_TYPE_NONE. A missing TelephonyManager counts
     * as having a radio.
     */
    private boolean hasCellularRadio() {
        boolean _ret = true;
        TelephonyManager tm;

        tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if(tm != null)
            _ret = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return _ret;
    }

    private void showRefreshProgress() {
        // Without a refresh item yet, remember to show the progress once the menu is created.
        refreshInProgress = refreshItem == null;

        if(refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }

    private void hideRefreshProgress() {
        if(refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

        refreshInProgress = false;
    }

    /**
     * Looks the seek bar up again each time, since onStop clears it. With the service on this
     * playlist and a track loaded, it sets max to the duration, fills position, current and total
     * times, sets the title only when none is shown, starts polling while playing, and installs
     * the drag listener. Otherwise the bar is disabled and zeroed, the title shows no_track, and
     * the rows redraw.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if(seekBar == null) return;

        if((audioService != null) && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);

            if(audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                String now;

                // Keeps a title set by a recent broadcast and replaces it only when the title view
                // is missing or shows nothing or no_track.
                if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();

                if(pos != -1) {
                    seekBar.setProgress(pos);
                    now = TimeFormatter.format(pos);
                }
                else {
                    seekBar.setProgress(0);
                    now = "0:00";
                }

                setCurrentTime(now);

                int total = audioService.getDuration();

                // A -1 duration shows "0:00" rather than a formatted negative time.
                now = total != -1 ? TimeFormatter.format(total) : "0:00";

                setTotalTime(now);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
                seekBar.setProgress(0);

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek. Programmatic setProgress calls from polling also fire
                    // this callback, and without the check they would seek back into the stream.
                    if (fromUser) {
                        if (audioService != null) {

                            if(isPlayingThisPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
        else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTime("0:00");

            setTotalTime("0:00");

            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Creates the adapter the first time and afterwards swaps in the new playlist, then scrolls to
     * the saved row. A pending autoPlayIndex is used once: it plays only when the service is
     * stopped, or paused on another playlist, so active playback is never interrupted. Either way
     * the index is cleared. With no index, autoPlayFirst starts track 0 under the same condition.
     */
    private void refreshPlaylistView() {
        int firstVisibleTrack;
        SharedPreferences prefs;

        if(recyclerView == null) return;

        if(recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio369891));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if(adapter != null)
                adapter.setPlaylist(playlist);
        }

        prefs = getPreferences(0);

        if(prefs != null) {
            firstVisibleTrack = prefs.getInt("listIndex", 0);

            if(layoutManager != null)
                layoutManager.scrollToPosition(firstVisibleTrack);
        }

        if((playlist != null) && (audioService != null)) {
            if(autoPlayIndex >= 0) {
                boolean servicePlayingThisPlaylist = playlist.matches(audioService.getPlaylist());

                if(audioService.isStopped() || (audioService.isPaused() && (!servicePlayingThisPlaylist)))
                    playTrack(autoPlayIndex);

                autoPlayIndex = -1;
            }
            else {
                if(!autoPlayFirst)
                    return;

                boolean servicePlayingThisPlaylist = playlist.matches(audioService.getPlaylist());

                if(audioService.isStopped() || (audioService.isPaused() && (!servicePlayingThisPlaylist))) {
                    playTrack(0);
                }
            }

            autoPlayFirst = false;
        }
    }

    /**
     * Selects the row, hands this playlist to the service and starts the track at that position.
     * titleView is dropped so the next title update finds the view again. If not yet bound, the
     * same intent is used to bind, and onServiceConnected refreshes the UI. Nothing plays when the
     * adapter has no item there or the service is null.
     */
    private void playTrack(int position) {
        if(playlist != null)
            playlist.setCurrentIndex(position);

        AudioItem pi = null;

        PlaylistAdapter _adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if(_adapter != null)
            pi = (AudioItem) _adapter.getItem(position);

        if(pi != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                svc.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", position);

                startService(svc);

                titleView = null;

                if (!serviceBound) {
                    bindRequested = true;
                    bindService(svc, playerConnection, BIND_AUTO_CREATE);
                } else
                    refreshPlayerUi();
            }
        }
    }

    /**
     * On connection, stores the service, refreshes the UI and resumes blinking when this playlist
     * is paused. When the service holds a non-empty matching playlist, that object is adopted so
     * both sides share one instance with the same order and state. When the service's playlist is
     * empty or null, the service gets this screen's list. A non-empty, non-matching one is left
     * untouched. Pending auto-play runs afterwards, then the icons are redrawn.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            refreshPlayerUi();

            if(audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if(blinker != null)
                    blinker.start();
            }

            if((playlist != null) && (audioService != null)) {
                Playlist pl = audioService.getPlaylist();

                if(pl != null && pl.size() != 0) {
                    // After this assignment, shuffling or index changes made through the playlist
                    // field act on the service's own playlist object.
                    if(playlist.matches(pl)) {
                        playlist = pl;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(pl);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared, and audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * On connection, points the cache service at its main data file and merges this screen's cache
     * data file into it. On disconnect, clears the bound flag and cacheState, while cacheService
     * keeps its last reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio369891_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheState = null;
        }
    };

    /**
     * -1 means no track is waiting to auto-play. Otherwise it holds a playlist position from the
     * launch intent or the saved state.
     */
    private int autoPlayIndex = -1;

    /**
     * Display rotation captured in onCreate, or -1 if no display was returned.
     */
    private int displayRotation = -1;
}
