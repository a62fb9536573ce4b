/*
 * Runs a player screen for one fixed list of audio tracks. The playlist is either built straight
 * from resource arrays or, when those arrays describe expandable tracks, loaded, expanded and
 * saved as a JSON file by the playlist manager service, whose results come back as local
 * broadcasts. Playback runs in the bound audio service: the activity sends it play, pause, stop,
 * previous and next requests as service intents and follows its state, position and title
 * broadcasts to drive the seek bar, time labels, play and pause buttons and title line. Most of
 * these updates apply only while the service's playlist matches this one
 * (isPlayingCurrentPlaylist). Per-track context menu actions cover ringtone, notification and
 * alarm sounds behind settings and storage permission steps, sharing, track info fetched in
 * background tasks, and cache downloads. onStart binds the service and registers the receivers,
 * onServiceConnected reconciles the two playlists, and onStop undoes the binding and registration.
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

import com.mivorio.dev662530.app834156.AudioService.PlaybackState;
import com.mivorio.dev662530.app834156.CacheItem.CacheState;
import com.mivorio.dev662530.app834156.Playlist.AdvanceReason;
import com.mivorio.dev662530.app834156.Playlist.PlaylistSource;
import com.mivorio.dev662530.app834156.Playlist.RepeatMode;
import com.mivorio.dev662530.app834156.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons and as the adapter's track-click and
 * context-menu callback, so every user action on the screen comes through one of this class's
 * methods.
 */
public class Audio369893 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    // Brings the cache states of the playlist's tracks in line with the cached files and the player.
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * doInBackground and onPostExecute dereference owner with no null check, so it has to be
         * assigned before execute is called.
         */
        Audio369893 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Void... unusedParams) {
            Playlist playlist = this.owner.playlist;
            boolean changed = false;
            if (playlist != null && this.owner.audioCacheService != null) {
                // Both network decisions are read once before the loop, so every track in one pass
                // is judged against the same setting.
                boolean autoCache = NetworkState.isCacheAllowed();
                boolean canPlayOffline = NetworkState.isDownloadAllowed();
                AudioItem currentItem;
                if (this.owner.audioService != null) {
                    // Tracks count as current only when the service holds this same playlist;
                    // otherwise currentItem is the empty item, which no track matches, so no row
                    // gets a playing state.
                    boolean samePlaylist = this.owner.playlist.matches(this.owner.audioService.getPlaylist());
                    if (samePlaylist) {
                        currentItem = this.owner.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int size = this.owner.playlist.size();
                    int i = 0;
                    // isCancelled is checked on every index, so the cancel(true) from onStop ends
                    // the pass after the current track instead of finishing the list.
                    while (i < size && !isCancelled()) {
                        AudioItem currentList = this.owner.playlist.getItem(i);
                        if (currentList != null) {
                            String currentUrl = currentList.url;
                            boolean currentTrack = currentList.isSameAs(currentItem);
                            if (this.owner.audioCacheService.isCached(currentUrl)) {
                                boolean retainCache;
                                CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(currentUrl);
                                // A file-flagged entry keeps its flag only while caching is
                                // allowed and the file under getCachedPath exists. For example,
                                // with caching turned off the flag is cleared even though the file
                                // is still there, and an empty path clears it too.
                                if (cacheItem.fileFlag) {
                                    retainCache = autoCache;
                                    if (this.owner.audioCacheService == null || cacheItem.path == null || cacheItem.path.length() <= 0 || !new File(this.owner.audioCacheService.getCachedPath(cacheItem.path)).exists()) {
                                        retainCache = false;
                                    }
                                    if (!retainCache) {
                                        this.owner.audioCacheService.setFileFlag(currentUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    retainCache = autoCache;
                                    if (this.owner.audioCacheService == null || cacheItem.path == null || cacheItem.path.length() <= 0 || !new File(this.owner.audioCacheService.getCachedPath(cacheItem.path)).exists()) {
                                        retainCache = false;
                                    }
                                    if (retainCache) {
                                        this.owner.audioCacheService.setFileFlag(currentUrl, true);
                                    } else {
                                        this.owner.audioCacheService.setStatus(currentUrl, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheState currentState = cacheItem.state;
                                // A queued track starts downloading here only when downloads are
                                // allowed, the item is downloadable and it is not a live stream;
                                // otherwise it stays queued.
                                if (canPlayOffline && currentState == CacheState.QUEUED) {
                                    if (currentList.isDownloadable()) {
                                        if (!currentList.type.isLive()) {
                                            this.owner.audioCacheService.downloadFile(currentList.url);
                                        }
                                    }
                                } else if ((currentState == CacheState.PLAYING || currentState == CacheState.STREAMING) && (!samePlaylist || !currentTrack)) {
                                    this.owner.audioCacheService.setStatus(currentUrl, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track mirrors the service: playing and streaming gives
                            // STREAMING, playing gives PLAYING, paused gives PAUSED, and any other
                            // service state leaves the row's status unchanged.
                            if (samePlaylist && currentTrack) {
                                CacheState newState;
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        newState = CacheState.STREAMING;
                                    } else {
                                        newState = CacheState.PLAYING;
                                    }
                                } else if (this.owner.audioService.isPaused()) {
                                    newState = CacheState.PAUSED;
                                } else {
                                    // continue skips the increment at the end of the loop body, so
                                    // the index has to advance here or the loop would revisit the
                                    // same track forever.
                                    i++;
                                    continue;
                                }
                                this.owner.audioCacheService.setStatus(currentUrl, newState);
                                changed = true;
                            }
                        }
                        i++;
                    }
                } else {
                    int size = this.owner.playlist.size();
                    int i = 0;
                    while (i < size && !isCancelled()) {
                        AudioItem currentList = this.owner.playlist.getItem(i);
                        if (currentList != null) {
                            String currentUrl = currentList.url;
                            if (this.owner.audioCacheService.isCached(currentUrl)) {
                                boolean retainCache;
                                CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(currentUrl);
                                if (cacheItem.fileFlag) {
                                    retainCache = autoCache;
                                    if (this.owner.audioCacheService == null || cacheItem.path == null || cacheItem.path.length() <= 0 || !new File(this.owner.audioCacheService.getCachedPath(cacheItem.path)).exists()) {
                                        retainCache = false;
                                    }
                                    if (!retainCache) {
                                        this.owner.audioCacheService.setFileFlag(currentUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    retainCache = autoCache;
                                    if (this.owner.audioCacheService == null || cacheItem.path == null || cacheItem.path.length() <= 0 || !new File(this.owner.audioCacheService.getCachedPath(cacheItem.path)).exists()) {
                                        retainCache = false;
                                    }
                                    if (retainCache) {
                                        this.owner.audioCacheService.setFileFlag(currentUrl, true);
                                    } else {
                                        this.owner.audioCacheService.setStatus(currentUrl, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                        i++;
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Boolean changedResult) {
            if (!isCancelled() && changedResult.booleanValue()) {
                if (this.owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so events from another player screen's list never touch these controls.
            String action = intent.getAction();
            if (Audio369893.this.isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev662530.app834156.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
                    // The state extra has to hold an exact PlaybackState name; valueOf throws on a
                    // null or unknown string.
                    switch (PlaybackState.valueOf(state)) {
                        // Before playback starts the title is taken from the service and the
                        // position is reset to zero, so the previous track's time does not linger.
                        case Preparing:
                            if (Audio369893.this.audioService != null) {
                                Audio369893.this.setTrackTitle(Audio369893.this.audioService.getNowPlayingText());
                            }
                            Audio369893.this.updatePlayPauseButtons(true);
                            Audio369893.this.stopBlinking();
                            if (Audio369893.this.seekBar != null) {
                                Audio369893.this.seekBar.setProgress(0);
                            }
                            Audio369893.this.setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            // updatePlaybackUi also sets the seek bar maximum and starts the
                            // one-second progress chain.
                            Audio369893.this.updatePlaybackUi();
                            Audio369893.this.updatePlayPauseButtons(true);
                            Audio369893.this.stopBlinking();
                            break;
                        case Paused:
                            Audio369893.this.updatePlayPauseButtons(false);
                            // The blink timer toggles the current-time label while paused;
                            // stopBlinking in the other states shows it again.
                            if (Audio369893.this.blinkTimer != null) {
                                Audio369893.this.blinkTimer.start();
                                break;
                            }
                            break;
                        case Stopped:
                            // onStop clears the seekBar field, so a Stopped event after a restart
                            // has to find the view again before resetting it.
                            if (Audio369893.this.seekBar == null) {
                                Audio369893.this.seekBar = (SeekBar) Audio369893.this.findViewById(R.id.seekbar);
                            }
                            if (Audio369893.this.seekBar != null) {
                                Audio369893.this.seekBar.setProgress(0);
                            }
                            Audio369893.this.setCurrentTimeText("0:00");
                            Audio369893.this.updatePlayPauseButtons(false);
                            Audio369893.this.stopBlinking();
                            // The title is blanked unless it already reads the no-track text,
                            // which keeps that text in place.
                            if (Audio369893.this.statusText != null && !Audio369893.this.statusText.equals(Audio369893.this.getString(R.string.no_track))) {
                                Audio369893.this.setTrackTitle("");
                                break;
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list so the row of the current track shows
                    // the new state; recyclerView comes from onCreate and is not checked for null
                    // here.
                    RecyclerView.Adapter adapter = Audio369893.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev662530.app834156.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio369893.this.seekBar != null) {
                        // A missing position extra counts as 0, so the bar and label fall back to
                        // the start.
                        int position = intent.getIntExtra("com.mivorio.dev662530.app834156.extra.SEEK_POSITION", 0);
                        Audio369893.this.seekBar.setProgress(position);
                        Audio369893.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev662530.app834156.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text turns into the no-track string. A non-empty text is
                    // replaced by an empty one while the service is Stopped and the title shows
                    // something other than the no-track text.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (!(Audio369893.this.audioService == null || Audio369893.this.audioService.getPlaybackState() != PlaybackState.Stopped || Audio369893.this.statusText == null || Audio369893.this.statusText.equals(Audio369893.this.getString(R.string.no_track)))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = Audio369893.this.getString(R.string.no_track);
                    }
                    Audio369893.this.setTrackTitle(nowPlayingText);
                } else if (!"com.mivorio.dev662530.app834156.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev662530.app834156.broadcast.ERROR".equals(action)) {
                    String errorMsg = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.ERROR_MESSAGE");
                    if (errorMsg != null) {
                        Audio369893.this.setTrackTitle(errorMsg);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String statusString;
            // A load finished: the new playlist is adopted with the saved modes, handed to the
            // service, shown and saved back.
            if ("com.mivorio.dev662530.app834156.Audio369893.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playing is worked out before the playlist field is replaced, so it compares the
                // service's list with the old one; a service with no playlist also counts.
                boolean playing = false;
                if (Audio369893.this.audioService != null) {
                    Playlist servicePlaylist = Audio369893.this.audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.matches(Audio369893.this.playlist)) {
                        playing = true;
                    }
                }
                // The saved modes override whatever the loaded file carried, so the user's last
                // choice survives a reload.
                RepeatMode repeatMode = Audio369893.this.getSavedRepeatMode();
                ShuffleMode shuffleMode = Audio369893.this.getSavedShuffleMode();
                Playlist loaded = Audio369893_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio369893.this.playlist = loaded;
                    Audio369893.this.playlist.repeatMode = repeatMode;
                    Audio369893.this.playlist.shuffleMode = shuffleMode;
                    Audio369893.this.syncServicePlaylist(Audio369893.this.playlist);
                    Audio369893.this.updatePlaylistAdapter();
                    Audio369893.this.updateShuffleIndicator(Audio369893.this.getSavedShuffleMode());
                    Audio369893.this.updateRepeatIndicator(Audio369893.this.getSavedRepeatMode());
                    // Saving writes the playlist back with the modes just applied.
                    Audio369893.this.savePlaylist();
                    if (playing && Audio369893.this.audioService != null) {
                        Audio369893.this.audioService.setPlaylist(Audio369893.this.playlist);
                        // When the service already had this list or none at all, it gets the
                        // loaded instance so both work on the same object.
                        Audio369893.this.audioService.startIndex = 0;
                    }
                    Audio369893.this.updatePlaybackUi();
                    // A paused service shows the blinking time label again after the reload.
                    if (Audio369893.this.audioService != null && Audio369893.this.isPlayingCurrentPlaylist()) {
                        if (Audio369893.this.audioService.getPlaybackState() == PlaybackState.Paused) {
                            if (Audio369893.this.blinkTimer != null) {
                                Audio369893.this.blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev662530.app834156.Audio369893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a stored playlist the list is rebuilt from the resource arrays instead.
                Audio369893.this.expandPlaylist();
            } else if ("com.mivorio.dev662530.app834156.Audio369893.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a finished load, except the playlist is not saved here, since the
                // expand request already asked the manager to save after expanding.
                boolean playing = false;
                if (Audio369893.this.audioService != null) {
                    Playlist audioServicePlaylist = Audio369893.this.audioService.getPlaylist();
                    if (audioServicePlaylist == null || audioServicePlaylist.matches(Audio369893.this.playlist)) {
                        playing = true;
                    }
                }
                RepeatMode repeatMode = Audio369893.this.getSavedRepeatMode();
                ShuffleMode shuffleMode = Audio369893.this.getSavedShuffleMode();
                Playlist currentPlaylist = Audio369893_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio369893.this.playlist = currentPlaylist;
                    Audio369893.this.playlist.repeatMode = repeatMode;
                    Audio369893.this.playlist.shuffleMode = shuffleMode;
                    Audio369893.this.syncServicePlaylist(Audio369893.this.playlist);
                    Audio369893.this.updatePlaylistAdapter();
                    Audio369893.this.updateShuffleIndicator(Audio369893.this.getSavedShuffleMode());
                    Audio369893.this.updateRepeatIndicator(Audio369893.this.getSavedRepeatMode());
                    if (playing && Audio369893.this.audioService != null) {
                        Audio369893.this.audioService.setPlaylist(Audio369893.this.playlist);
                        Audio369893.this.audioService.startIndex = 0;
                    }
                }
                // The refresh progress ends whether or not a playlist came back.
                Audio369893.this.hideRefreshProgress();
                return;
            } else if (!"com.mivorio.dev662530.app834156.Audio369893.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev662530.app834156.Audio369893.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expanding failure hides the refresh progress; load and save failures
                // change nothing on screen. valueOf throws if the status string is not an exact
                // PlaylistStatus name.
                statusString = intent.getStringExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_EXPANDING:
                            Audio369893.this.hideRefreshProgress();
                            return;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            return;
                        default:
                            return;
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

    private static boolean enabled = true;
    /**
     * Static, so a single helper is shared by every instance of this screen; isParentReachable
     * asks it.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

    /**
     * The track info fields hold the text of the info dialog (id 2): showTrackInfo fills them,
     * onPrepareDialog shows them, and onSaveInstanceState and onCreate carry them across
     * recreation.
     */
    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoDescription;

    /**
     * Scroll offset of the info dialog, captured when state is saved and reapplied when the dialog
     * is prepared again.
     */
    int trackInfoScrollY;

    String trackInfoShoutcast;

    String trackInfoTitle;

    String trackInfoYear;

    /**
     * Its first completely visible row is saved as listIndex on pause, and updatePlaylistAdapter
     * scrolls back to it.
     */
    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;

    /**
     * differsFromLastBadHtml compares track URLs with this value; a live track whose URL equals it
     * gets an empty info dialog with no metadata fetch. It is saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * After onServiceConnected or a playlist broadcast this can be the very same object the
     * service holds, so index changes made by either side are seen by both.
     */
    private Playlist playlist;

    /**
     * Each cached view is looked up lazily on first use; onStop clears the seek bar and title
     * references so they are found again after a restart.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    private CacheRequest cacheBinding;

    private boolean cacheBound;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    private ImageButton pauseButton;

    /**
     * Track index and request code of a ringtone action that waits on a permission step; -1 in
     * either means nothing waits. Both are reset after the step succeeds, is refused or is
     * cancelled.
     */
    private int pendingTrackIndex = -1;

    private ImageButton playButton;

    /**
     * True when the resource arrays describe tracks that need expanding, in which case the
     * playlist goes through the manager service instead of being built at once.
     */
    private boolean playlistExpandable;

    private View trackInfoView;

    private AudioServiceReceiver audioServiceReceiver;

    private AudioService audioService;

    private ServiceConnection cacheConnection;

    /**
     * serviceBound is set in onServiceConnected; serviceBinding is set as soon as bindService is
     * called, so onStart does not bind a second time while a connection is still pending.
     */
    private boolean serviceBound;

    private boolean serviceBinding;

    private ServiceConnection playbackConnection;

    private int rotation;

    private AudioCacheService audioCacheService;

    /**
     * Last text given to setTrackTitle, kept even when the view is missing; several checks compare
     * it with the no-track string, and it is restored in onCreate.
     */
    private String statusText;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Null until the options menu exists or whenever the refresh item was removed from it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a progress request made before the menu existed; onCreateOptionsMenu applies it.
     */
    private boolean startProgressWhenReady;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item.
     */
    private boolean needRefreshAction;

    /**
     * True while the info dialog is open; both of its dismiss paths clear it.
     */
    boolean showingTrackInfo;

    private int toolbarColor;

    /**
     * While false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareEnabled;

    /**
     * The four allowed flags gate both the context menu entries and the handlers of the matching
     * groups.
     */
    private boolean ringtoneAllowed;

    private boolean notificationAllowed;

    private boolean alarmAllowed;

    private boolean shareAllowed;

    /**
     * When set, track 0 is played once both the service and the playlist are ready; it is cleared
     * after use.
     */
    private boolean autoPlayPending;

    private int pendingRequestCode = -1;

    private boolean blinkVisible;

    /**
     * Built in the constructor; started while paused and stopped in every other state and in
     * onDestroy.
     */
    private BlinkTimer blinkTimer;

    /**
     * Reposts itself every 1000 ms while the service plays.
     */
    private Runnable progressUpdater;

    /**
     * Start with the constructor default and are replaced by applyThemeColors; primary tints the
     * transport controls and labels, secondary the shuffle and repeat indicators.
     */
    private int primaryTint;

    private int secondaryTint;

    /**
     * Passed to AppNames.getName for the share text when no track text can be built.
     */
    int fallbackSourceId;

    /**
     * Index requested by the starting intent or restored from saved state; -1 means none. It is
     * consumed once, whether or not it ends up playing.
     */
    private int autoPlayTrack;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedForConfig;

    /**
     * Track whose info the progress dialog (id 3) is fetching; it is saved as GettingTrackInfo so
     * a recreated activity restarts the fetch.
     */
    AudioItem pendingTrack;

    /**
     * Running info fetch, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask<?, ?> pendingTask;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private PlayerType streamType;

    /**
     * A single Toast is reused, so quick repeated toggles replace its text instead of queueing
     * several messages.
     */
    private Toast toast;

    /**
     * Created in the constructor, so it posts to the thread that built the activity; showTrackInfo
     * and the fetch error path use it to reach the UI from task callbacks.
     */
    private final Handler handler;

    /**
     * Builds a shareable line from the item's tags and wraps it in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            // Without a title the URL alone, if it has one, becomes the text; artist, album and
            // year are ignored.
            if (title == null || title.length() <= 0) {
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    nowPlayingText = audioItem.url;
                }
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // For example, title "Song" with artist "A" and year "1999" but no album gives
                // "Song (A, 1999)"; a title with no tags stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = title + " (";
                    if (hasArtist) {
                        nowPlayingText = nowPlayingText + artist;
                        if (hasAlbum) {
                            nowPlayingText = nowPlayingText + ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText = nowPlayingText + album;
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText = nowPlayingText + year;
                    }
                    nowPlayingText = nowPlayingText + ")";
                } else {
                    nowPlayingText = title;
                }
                // The URL follows the tag text after a space, so a track with both gives "Song (A,
                // 1999) " plus its URL.
                if (audioItem.hasUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + audioItem.url;
                }
            }
        }
        // An empty text, as for a null item, stays empty.
        return nowPlayingText.length() == 0 ? "" : getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * From API 23 the system write-settings grant has to be checked at run time; older releases
     * grant it with installation, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Records the request first so the permission callbacks can resume it later. If storage
     * writing is granted (0 is PERMISSION_GRANTED) the sound is set right away; if a rationale is
     * due, a dialog explains before asking; otherwise the system request is made at once and its
     * answer arrives in onRequestPermissionsResult with the same code.
     */
    private void ensureStoragePermissionAndSet(final int requestCode, final int index) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = index;
        if (ActivityCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        // showConfirmDialog hands this listener to both buttons: -1 is the
                        // positive button and asks for the permission, -2 the negative one and
                        // drops the pending request.
                        switch (button) {
                            case -2:
                                Audio369893.this.pendingRequestCode = -1;
                                Audio369893.this.pendingTrackIndex = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Audio369893.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio369893.this.pendingRequestCode);
                                return;
                            default:
                                Audio369893.this.pendingRequestCode = -1;
                                Audio369893.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio369893.this.pendingRequestCode = -1;
                        Audio369893.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Request codes map to sound types as 1 to 1, 2 to 2 and 3 to 4, the values
        // getRingtoneTypeLabel knows. Any other code sets nothing but still clears the pending
        // values.
        switch (requestCode) {
            case 1:
                setRingtoneForTrack(index, 1);
                break;
            case 2:
                setRingtoneForTrack(index, 2);
                break;
            case 3:
                setRingtoneForTrack(index, 4);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Creates the adapter on first call and otherwise swaps its playlist, then restores the saved
     * scroll row and handles any pending auto-play.
     */
    private void updatePlaylistAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio369893));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }
            // Without a service nothing is consumed here; onServiceConnected deals with auto-play
            // once the binding is up.
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean isSame = this.playlist.matches(this.audioService.getPlaylist());
                    // Auto-play starts only when the service is stopped, or paused on a different
                    // playlist. For example, with autoPlayTrack 3 and the service paused on this
                    // same list, nothing plays, yet autoPlayTrack is still reset to -1.
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSame)) {
                        playTrackAt(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (!this.autoPlayPending) {
                    return;
                } else {
                    boolean isSame = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSame)) {
                        playTrackAt(0);
                    }
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * A named preferences file that holds the repeat and shuffle modes; the list position lives
     * apart in getPreferences(0).
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev662530.app834156.AudioActivity", 0);
    }

    /**
     * The stored name is parsed with valueOf, defaulting to OFF. valueOf throws rather than
     * returning null, so the fallback chain below runs only when no preferences object exists.
     */
    private RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        RepeatMode mode = null;
        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Works like getSavedRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as the default.
     */
    private ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        ShuffleMode mode = null;
        if (prefs != null) {
            mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a phone type of 0
     * (PHONE_TYPE_NONE) means none. The result hides the ringtone entry and blocks the ringtone
     * type.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        return tm == null || tm.getPhoneType() != 0;
    }

    /**
     * Asks the manager service to load the saved JSON playlist no older than maxAgeMS; the answer
     * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMS) {
        Intent intent = new Intent("com.mivorio.dev662530.app834156.Audio369893.PlaylistManager.action.LOAD", null, this, Audio369893_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", "Audio369893_playlist.json");
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(intent);
    }

    /**
     * Expanding the refresh item's action view shows its progress; without the menu item the
     * request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean needWait = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            needWait = false;
        }
        this.startProgressWhenReady = needWait;
    }

    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Callers pass only 1, 2 or 4; any other value throws.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * True only when the service is bound and holds a playlist that matches this one. Most UI
     * updates and seek handling depend on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (this.audioService == null || this.playlist == null || !this.playlist.matches(this.audioService.getPlaylist())) ? false : true;
    }

    /**
     * These setters find their view on first use and skip the update quietly when the layout lacks
     * it.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Clears the pending fetch first, so a state save after this point does not restart it, then
     * builds the dialog text on the handler's thread.
     */
    void showTrackInfo(final AudioItem track, final ShoutcastInfo info) {
        this.pendingTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    String shoutcastInfo;
                    // Closes the progress dialog before the info dialog opens.
                    Audio369893.this.removeDialog(3);
                    // Without stream info only the track title is shown; with it, a non-empty
                    // station name follows the title after two line breaks.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        Audio369893.this.trackInfoTitle = track.title;
                        shoutcastInfo = "";
                    } else {
                        String property = System.getProperty("line.separator");
                        if (info.getName().length() > 0) {
                            Audio369893.this.trackInfoTitle = track.title + property + property + info.getName();
                        } else {
                            Audio369893.this.trackInfoTitle = track.title;
                        }
                        // Five lines: online or offline status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        shoutcastInfo = new StringBuilder().append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(property).append(getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)})).append(property).append(getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)})).append(property).append(getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)})).append(property).append(getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)})).toString();
                    }
                    Audio369893.this.trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are always emptied here, so onPrepareDialog hides
                    // those sections.
                    Audio369893.this.trackInfoArtist = "";
                    Audio369893.this.trackInfoAlbum = "";
                    Audio369893.this.trackInfoYear = "";
                    Audio369893.this.trackInfoDescription = track.description;
                    Audio369893.this.trackInfoScrollY = 0;
                    Audio369893.this.showingTrackInfo = true;
                    Audio369893.this.showDialog(2);
                    Audio369893.this.differsFromLastBadHtml(track.url);
                }
            });
        }
    }

    /**
     * Turning shuffle on reorders this playlist at once. The service's list is shuffled separately
     * only when hasSameOrder says it is not already in this playlist's order, so one shared order
     * is not shuffled twice.
     */
    private void setShuffleMode(ShuffleMode newMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = newMode;
            if (newMode == ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (this.audioService != null) {
            audioServicePlaylist = this.audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = newMode;
            if (newMode == ShuffleMode.SHUFFLE && (this.playlist == null || !audioServicePlaylist.hasSameOrder(this.playlist))) {
                audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(newMode);
        // commit writes synchronously, so the mode is stored before the toast appears. The menu
        // paths pass a null message and get no toast.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to the service and to this playlist, then tints the indicator and stores it
     * under REPEAT_MODE.
     */
    private void setRepeatMode(RepeatMode newMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(newMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Starts SetRingtoneService only for a valid, non-live track with external storage mounted;
     * the ringtone type 1 also needs telephony. Each refused case shows its own toast instead.
     */
    private void setRingtoneForTrack(int trackIndex, int ringtoneType) {
        String sdStatus = Environment.getExternalStorageState();
        if (!"mounted".equals(sdStatus)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist != null) {
            AudioItem audioItem;
            if (this.playlist.isValidIndex(trackIndex)) {
                audioItem = this.playlist.getItem(trackIndex);
            } else {
                audioItem = null;
            }
            if (audioItem != null) {
                if (audioItem.type.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
                } else if (hasTelephony() || ringtoneType != 1) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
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

    /**
     * The same listener goes to both buttons, so callers switch on the button value they receive.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener).setOnCancelListener(cancelListener).create().show();
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it with the primary colour; SEQUENTIAL
     * restores the shuffle icon in the secondary colour.
     */
    private void updateShuffleIndicator(ShuffleMode currentMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int newTintColor;
            switch (currentMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    newTintColor = this.secondaryTint;
                    break;
                case SHUFFLE:
                    newTintColor = this.primaryTint;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(newTintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the
     * primary tint; OFF shows the plain icon in the secondary tint.
     */
    private void updateRepeatIndicator(RepeatMode currentMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int newTintColor;
            switch (currentMode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    newTintColor = this.primaryTint;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    newTintColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(newTintColor);
                    newTintColor = this.primaryTint;
                    break;
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    newTintColor = this.secondaryTint;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(newTintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing and while the service
     * holds this playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        if (playing && isPlayingCurrentPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton == null) {
            return;
        }
        if (showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
        } else {
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the seek bar again on every call. When the service is missing or plays another
     * list, every control is reset and disabled; otherwise bar, labels, title and buttons follow
     * the service.
     */
    private void updatePlaybackUi() {

        boolean showPause = true;
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                String durationText;
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is replaced only when the view is not cached yet, or the text is
                // missing or reads no-track, so a title set by a broadcast is kept.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int seekPosition = this.audioService.getPosition();
                // A position or duration of -1 is shown as 0:00.
                if (seekPosition != -1) {
                    this.seekBar.setProgress(seekPosition);
                    durationText = TimeFormatter.format(seekPosition);
                } else {
                    this.seekBar.setProgress(0);
                    durationText = "0:00";
                }
                setCurrentTimeText(durationText);
                seekPosition = this.audioService.getDuration();
                durationText = seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00";
                setTotalTimeText(durationText);
                if (this.audioService.isPlaying()) {
                    // Starts the one-second refresh; progressUpdater keeps reposting itself while
                    // playback goes on.
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                    // setProgress calls made by code also fire this callback with fromUser false,
                    // so only real drags seek and the refreshes don't feed back into the service.
                    if (fromUser && Audio369893.this.audioService != null) {
                        // When another playlist is playing, the label follows the drag but the
                        // service is not sought.
                        if (Audio369893.this.isPlayingCurrentPlaylist()) {
                            Audio369893.this.audioService.seekTo(position);
                        }
                        Audio369893.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            if (!this.audioService.isPlaying()) {
                showPause = false;
            }
            updatePlayPauseButtons(showPause);
        }
    }

    /**
     * -1 means no colour was given, so the primary tint comes from the toolbar theme; with no such
     * theme the previous tint stays. The secondary tint is the theme's accent colour, or equals
     * the primary one when there is no toolbar theme.
     */
    private void applyThemeColors(int primaryColor) {
        int toolbarTheme;
        if (primaryColor == -1) {
            toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.primaryTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
            }
        } else {
            this.primaryTint = primaryColor;
        }
        this.secondaryTint = this.primaryTint;
        toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryTint = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarTheme), this.primaryTint);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryTint);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryTint);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Track entries carry the track index as item id and the action as group id (see
        // onCreateTrackContextMenu); an id of -1 belongs to some other menu and goes to super.
        int trackNumber = menuItem.getItemId();
        if (trackNumber == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1:
                // The sound actions first need the write-settings grant and then storage
                // permission; when the grant is missing the request is parked and resumed from
                // onActivityResult.
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionAndSet(1, trackNumber);
                    } else {
                        requestWriteSettingsPermission(1, trackNumber);
                    }
                }
                return true;
            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionAndSet(2, trackNumber);
                    } else {
                        requestWriteSettingsPermission(2, trackNumber);
                    }
                }
                return true;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionAndSet(3, trackNumber);
                    } else {
                        requestWriteSettingsPermission(3, trackNumber);
                    }
                }
                return true;
            default:
                switch (menuItem.getGroupId()) {
                    case 4:
                        if (this.shareAllowed) {
                            Intent shareIntent = null;
                            if (this.playlist != null) {
                                AudioItem item = this.playlist.getItem(trackNumber);
                                if (item != null) {
                                    String nowPlayingText = buildNowPlayingText(item);
                                    if (nowPlayingText.length() == 0) {
                                        // An item with neither title nor URL shares a line naming
                                        // the app instead.
                                        nowPlayingText = getString(R.string.listening_to, new Object[]{AppNames.getName(this, this.fallbackSourceId)});
                                    }
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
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
                    case 6:
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(trackNumber);
                            if (item != null) {
                                item.type.isLive();
                                // onPrepareDialog for id 3 reads pendingTrack to choose and start
                                // the fetch.
                                this.pendingTrack = item;
                                showDialog(3);
                            }
                        }
                        return true;
                    case 11:
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(trackNumber);
                            if (item != null && item.isDownloadable() && !item.type.isLive()) {
                                Intent playIntent;
                                // Builds a play request for the track together with a
                                // reload-playlist request, both as PendingIntents that the cache
                                // service fires after the download. Separate codes from
                                // IdGenerator keep the two PendingIntents from matching, and so
                                // replacing, each other.
                                int requestCode = IdGenerator.next();
                                Playlist plist = this.playlist;
                                String title = item.title;
                                Intent updateIntent = new Intent("com.mivorio.dev662530.app834156.audio.action.PLAY", null, this, AudioService.class);
                                updateIntent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", trackNumber);
                                updateIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
                                if (plist != null) {
                                    updateIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_ID", plist.id);
                                }
                                updateIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_MANAGER_PREFIX", Audio369893_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    updateIntent.putExtra("com.mivorio.dev662530.app834156.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio369893_PlaylistManager.createLoadIntent(this, "Audio369893_playlist.json");
                                int loadRequestCode = IdGenerator.next();
                                updateIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, loadRequestCode, loadIntent, 0));
                                PendingIntent updatePendingIntent = PendingIntent.getService(this, requestCode, updateIntent, 0);
                                if (updatePendingIntent != null) {
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.enqueueDownload(item.url, false, true, updatePendingIntent);
                                    } else {
                                        playIntent = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        playIntent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", item.url);
                                        playIntent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY", true);
                                        playIntent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY_INTENT", updatePendingIntent);
                                        startService(playIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                        }
                        return true;
                    case 12:
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(trackNumber);
                            if (item != null && item.isDownloadable() && !item.type.isLive()) {
                                // Downloads without auto-play, through the bound service or else
                                // by intent.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.downloadFile(item.url);
                                    return true;
                                }
                                Intent playIntent = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                playIntent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", item.url);
                                playIntent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY", false);
                                startService(playIntent);
                                return true;
                            }
                        }
                        return true;
                    case 13:
                        if (!(this.playlist == null || this.audioCacheService == null)) {
                            AudioItem item = this.playlist.getItem(trackNumber);
                            if (item != null) {
                                this.audioCacheService.cancelDownload(item.url);
                            }
                        }
                        return true;
                    case 14:
                    case 15:
                        playTrackAt(trackNumber);
                        getEventName();
                        getActivityTitleForAnalytics();
                        // Play and resume both restart the track through playTrackAt; break leads
                        // to the shared return true.
                        break;
                    case 16:
                        if (this.audioService != null && this.playlist != null) {
                            boolean sameList = this.playlist.matches(this.audioService.getPlaylist());
                            // Pause only applies when this list is the service's and the chosen
                            // track is its current one; startIndex and auto-play are reset before
                            // the pause request.
                            if (sameList && this.playlist.isCurrentIndex(trackNumber)) {
                                sameList = true;
                            } else {
                                sameList = false;
                            }
                            if (sameList) {
                                this.audioService.startIndex = 0;
                                this.audioService.setAutoPlay(false);
                                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                return true;
                            }
                        }
                        return true;
                    case 17:
                        if (this.audioService != null && this.playlist != null) {
                            boolean sameList = this.playlist.matches(this.audioService.getPlaylist());
                            if (sameList && this.playlist.isCurrentIndex(trackNumber)) {
                                sameList = true;
                            } else {
                                sameList = false;
                            }
                            if (sameList) {
                                this.audioService.startIndex = 0;
                                this.audioService.setAutoPlay(false);
                                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                return true;
                            }
                        }
                        return true;
                    case 18:
                        if (this.audioService != null && this.playlist != null) {
                            boolean sameList = false;
                            // The current track is sought to 0 and its stored position cleared;
                            // any other track only has its stored position cleared, which needs
                            // the cache service. The list redraws whenever something was reset.
                            if (this.playlist.matches(this.audioService.getPlaylist())) {
                                if (this.playlist.isCurrentIndex(trackNumber)) {
                                    sameList = true;
                                } else {
                                    sameList = false;
                                }
                            }
                            if (sameList) {
                                this.audioService.startIndex = 0;
                                this.audioService.setAutoPlay(false);
                                this.audioService.seekTo(0);
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setPlaybackPosition(this.playlist.getUrl(trackNumber), 0);
                                }
                                sameList = true;
                            } else if (this.audioCacheService != null) {
                                this.audioCacheService.setPlaybackPosition(this.playlist.getUrl(trackNumber), 0);
                                sameList = true;
                            }
                            if (sameList) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        return true;
                    case 19:
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(trackNumber);
                            if (item != null) {
                                if (this.audioCacheService != null) {
                                    // Deletes the cached file through the bound service, or else
                                    // by intent.
                                    this.audioCacheService.deleteFile(item.url);
                                    return true;
                                }
                                Intent playIntent = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                playIntent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", item.url);
                                startService(playIntent);
                                return true;
                            }
                        }
                        return true;
                    default:
                        return super.onContextItemSelected(menuItem);
                }
                return true;
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onTrackClick(int index) {
        // A negative index, such as a row with no adapter position, is ignored.
        if (index >= 0) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio369893_activity_title);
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
        // Asks the shared helper whether the parent screen can be reached.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code requestWriteSettingsPermission uses. The grant is checked again here
        // because the settings screen returns no usable result; if it was given, the parked
        // request moves on to the storage step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingRequestCode == -1 || this.pendingTrackIndex == -1)) {
                    ensureStoragePermissionAndSet(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View button) {
        if (button != null) {
            int id = button.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    Intent intent;
                    // Play hands this playlist to the service and starts at the playlist's current
                    // index, or 0 without a playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (id == R.id.next) {
                if (this.playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else {
                    this.playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes, going by the stored value rather than the
                // playlist's.
                ShuffleMode currentMode = getSavedShuffleMode();
                if (currentMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode currentRepeatMode = getSavedRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each
                // step.
                switch (currentRepeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio369893_activity_title);
        ViewStub innerStub = (ViewStub) findViewById(R.id.music_controls);
        if (innerStub != null) {
            innerStub.setLayoutResource(R.layout.music_controls);
            // NO_ID, so the inflated layout keeps the id of its own root rather than a
            // replacement.
            innerStub.setInflatedId(-1);
            if (innerStub.inflate() == null) {
                innerStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The recycler view is assumed present; several methods call its getAdapter without a null
        // check.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean retrievedManager = false;
        // Restores what onSaveInstanceState wrote; a restored pendingTrack marks a fetch that must
        // run again.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrack != null) {
                retrievedManager = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Saved state takes precedence over the intent, so an auto-play consumed before
            // rotation (saved as -1) is not repeated.
            this.autoPlayTrack = savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is already loading, no new request is made; its result comes through
        // the receiver registered in onStart. Expandability is worked out only on a fresh start,
        // since saved state already holds it.
        if (Audio369893_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio369893_track_types, R.array.Audio369893_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio369893_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio369893_track_types, R.array.Audio369893_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is one day. It becomes 0 when an info dialog or fetch is being
                // restored.
                long maxAgeMS = 86400000;
                if (this.showingTrackInfo || retrievedManager) {
                    maxAgeMS = 0;
                }
                loadPlaylist(maxAgeMS);
            } else {
                // A plain playlist is built straight from the resource arrays with the saved modes
                // and the class name as id, so no broadcast is needed.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio369893/playlist_834156_662530_369893";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio369893_track_files, R.array.Audio369893_track_titles, R.array.Audio369893_track_descriptions, R.array.Audio369893_track_types);
                resourceBuilder.source = PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                this.playlist = resourceBuilder.build();
                updatePlaylistAdapter();
            }
        }
        // 3 is STREAM_MUSIC, so the volume keys control media volume on this screen.
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 applies the theme colours until onToolbarSwatchReady delivers the toolbar's.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info; its view is kept in trackInfoView so onPrepareDialog and
        // onSaveInstanceState can reach it. Dialog 3 is the progress shown while info is fetched;
        // cancelling it stops the fetch.
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        Audio369893.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio369893.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (Audio369893.this.pendingTask != null) {
                            Audio369893.this.pendingTask.cancel(true);
                            Audio369893.this.pendingTask = null;
                            Audio369893.this.pendingTrack = null;
                            Audio369893.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem menuItem;
        if (this.shareEnabled) {
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                // 2 is SHOW_AS_ACTION_ALWAYS, keeping share on the toolbar.
                menuItem.setShowAsAction(2);
                if (menuItem != null) {
                    menuItem.setShowAsAction(2);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // A progress request made before the menu existed is applied now that the refresh item can
        // be found.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Stops the fetch and the blink timer and drops the service reference; unbinding already
        // happened in onStop.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingTrack = null;
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                handled = true;
                // The list position is saved before the playlist is rebuilt.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    handled = true;
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    handled = true;
                    setRepeatMode(RepeatMode.OFF, null);
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    handled = true;
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    break;
                }
                break;
            case R.id.share:
                handled = true;
                String nowPlayingText = "";
                // With a service track, the service's title is wrapped in listening_to and its URL
                // is appended after a space; otherwise the text comes from the playlist's current
                // item.
                if (this.audioService == null || !this.audioService.hasTrack()) {
                    if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                        nowPlayingText = buildNowPlayingText(this.playlist.getCurrentItem());
                    }
                } else {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, new Object[]{title});
                    }
                    AudioItem item2 = this.audioService.getCurrentItem();
                    if (item2 != null && item2.hasUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + item2.url;
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, new Object[]{AppNames.getName(this, this.fallbackSourceId)});
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                // handled stays false for both shuffle items, so super.onOptionsItemSelected also
                // receives them.
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                handled = true;
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
        }
        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainedForConfig = false;
    }

    /**
     * Saves the first fully visible row; -1, when no row is fully visible, becomes 0. The
     * playlist's playback state and current index are saved as well, and commit writes
     * synchronously.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(0);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        View trackInfoHeading;
        View trackInfoLine;
        TextView trackInfoText;
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Only filled while the dialog is meant to be open, which leaves a dialog being torn
            // down untouched.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
                }
                trackInfoHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                trackInfoLine = this.trackInfoView.findViewById(R.id.artist_line);
                trackInfoText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // The same rule holds for every section: heading, divider and text are hidden
                // together when the value is null or empty.
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                } else {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(this.trackInfoArtist);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                }
                trackInfoHeading = this.trackInfoView.findViewById(R.id.album_heading);
                trackInfoLine = this.trackInfoView.findViewById(R.id.album_line);
                trackInfoText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                } else {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(this.trackInfoAlbum);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                }
                trackInfoHeading = this.trackInfoView.findViewById(R.id.year_heading);
                trackInfoLine = this.trackInfoView.findViewById(R.id.year_line);
                trackInfoText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                } else {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(this.trackInfoYear);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                }
                trackInfoHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                trackInfoLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                trackInfoText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                } else {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(this.trackInfoShoutcast);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                }
                trackInfoHeading = this.trackInfoView.findViewById(R.id.description_heading);
                trackInfoLine = this.trackInfoView.findViewById(R.id.description_line);
                trackInfoText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                } else {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(this.trackInfoDescription);
                        trackInfoText.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView scrollView2 = scrollView;
                            // Posted so the scroll runs after the pending layout, when the new
                            // text's height is known.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView2.scrollTo(0, Audio369893.this.trackInfoScrollY);
                                }
                            });
                            return;
                        }
                        return;
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem track = this.pendingTrack;
            if (track != null) {
                // Live tracks fetch stream metadata unless their URL equals lastBadHtml, in which
                // case the dialog opens with empty info.
                if (track.type.isLive()) {
                    if (differsFromLastBadHtml(track.url)) {
                        MetadataFetchTask.DownloadListener2 listener = new Audio369893$16(this, track);
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(listener);
                        // Stored as pendingTask so cancelling the progress dialog or destroying
                        // the activity can stop it.
                        this.pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{track.url});
                        return;
                    }
                    showTrackInfo(track, ShoutcastInfo.empty());
                    return;
                }
                TrackInfoListener listener = new Audio369893$17(this, track);
                String url;
                if (track.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.pendingTask = assetTask;
                    try {
                        AssetFileDescriptor assetFd = null;
                        url = track.url;
                        // For example, folder "music" and url "a.mp3" open "music/a.mp3". Without
                        // a playlist, the url is used as it is.
                        if (!(this.playlist == null || this.playlist.folder == null || "".equals(this.playlist.folder))) {
                            url = this.playlist.folder + "/" + url;
                        }
                        assetFd = getAssets().openFd(url);
                        assetTask.execute(new AssetFileDescriptor[]{assetFd});
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingTrack = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(Audio369893.this, Audio369893.this.getString(R.string.error_could_not_open_track, new Object[]{track.title}), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                    return;
                }
                RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                this.pendingTask = remoteTask;
                remoteTask.execute(new String[]{track.url});
                return;
            }
            // With no pending track the progress dialog is removed on a later turn of the loop
            // instead of inside its own prepare call.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio369893.this.removeDialog(3);
                        Audio369893.this.pendingTrack = null;
                        Audio369893.this.pendingTask = null;
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                MenuItem subItem = sub.findItem(getSavedShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                int id;
                RepeatMode currentRepeatMode = getSavedRepeatMode();
                switch (currentRepeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem = sub.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneForTrack(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneForTrack(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneForTrack(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react: an EXPANDED status rebuilds the list and a SAVED one
        // reloads it with a one-day age; any other status does nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio369893_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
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
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putInt("AutoPlayTrack", this.autoPlayTrack);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The stored player type is read again on every start.
        this.streamType = PodcastPreferences.getPlayerType(this);
        // Binds unless bound or already binding; BIND_AUTO_CREATE creates the service if it is not
        // running.
        if (!this.serviceBound) {
            if (!this.serviceBinding) {
                this.serviceBinding = true;
                Intent intent = new Intent("com.mivorio.dev662530.app834156.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
                bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Each receiver is registered only when its field is null, and onStop clears the fields,
        // so every start registers exactly once.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app834156.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev662530.app834156.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev662530.app834156.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev662530.app834156.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev662530.app834156.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev662530.app834156.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app834156.Audio369893.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev662530.app834156.Audio369893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev662530.app834156.Audio369893.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev662530.app834156.Audio369893.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev662530.app834156.Audio369893.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // Shows the disabled state until onServiceConnected fills in the real one.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A save already running in the manager is not started again.
        if (this.playlistExpandable && !Audio369893_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinds when bound, or when a bind is still pending or was disconnected.
        if (this.serviceBound || this.serviceBinding) {
            // Flags are reset right after unbinding so the next onStart binds anew.
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cleared view references are found again on the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int palette, int text) {
        // -1 leaves the control bar background as it is; the text colour goes to applyThemeColors,
        // where -1 means the theme colours.
        if (palette != -1) {
            this.toolbarColor = palette;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(text);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public Audio369893() {
        this.fallbackSourceId = -1;
        this.primaryTint = -536870913;
        this.secondaryTint = -536870913;
        this.handler = new Handler();
        this.rotation = -1;
        this.autoPlayTrack = -1;
        this.streamType = PlayerType.STREAM;
        this.toast = null;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.playbackConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Takes the service from the binder's serviceReference, then refreshes the
                // controls and resumes the blink if the service is paused on this list.
                Audio369893.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                Audio369893.this.serviceBound = true;
                Audio369893.this.updatePlaybackUi();
                if (!(Audio369893.this.audioService == null || !Audio369893.this.isPlayingCurrentPlaylist() || Audio369893.this.audioService.getPlaybackState() != PlaybackState.Paused || Audio369893.this.blinkTimer == null)) {
                    Audio369893.this.blinkTimer.start();
                }
                if (!(Audio369893.this.playlist == null || Audio369893.this.audioService == null)) {
                    Playlist p = Audio369893.this.audioService.getPlaylist();
                    // An empty service gets this playlist. A service whose list matches this one
                    // has its instance adopted, so both sides share one current index and the
                    // adapter shows it.
                    if (p == null || p.size() == 0) {
                        Audio369893.this.audioService.setPlaylist(Audio369893.this.playlist);
                        Audio369893.this.audioService.startIndex = 0;
                        Audio369893.this.audioService.setAutoPlay(false);
                    } else if (Audio369893.this.playlist.matches(p)) {
                        Audio369893.this.playlist = p;
                        Audio369893.this.audioService.startIndex = 0;
                        Audio369893.this.audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio369893.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(p);
                        }
                    }
                    // Auto-play runs here when updatePlaylistAdapter ran before the service was
                    // bound; the track index wins over the play-from-start request, and both are
                    // cleared.
                    if (Audio369893.this.autoPlayTrack >= 0) {
                        Audio369893.this.playTrackAt(Audio369893.this.autoPlayTrack);
                        Audio369893.this.autoPlayTrack = -1;
                        Audio369893.this.autoPlayPending = false;
                    } else if (Audio369893.this.autoPlayPending) {
                        Audio369893.this.playTrackAt(0);
                        Audio369893.this.autoPlayPending = false;
                    }
                }
                Audio369893.this.updateShuffleIndicator(Audio369893.this.getSavedShuffleMode());
                Audio369893.this.updateRepeatIndicator(Audio369893.this.getSavedRepeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // audioService keeps its value; onStop still unbinds because serviceBinding stays
                // set.
                Audio369893.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Selects the shared cache file, then merges in the entries of this screen's own
                // cache file.
                Audio369893.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                Audio369893.this.cacheBound = true;
                Audio369893.this.audioCacheService.setCurrentFile("audio_cache.dat");
                Audio369893.this.audioCacheService.loadAndMerge("Audio369893_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Audio369893.this.cacheBound = false;
                Audio369893.this.cacheBinding = null;
            }
        };
        // Toggles the current time label while playback is paused.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (Audio369893.this.currentTimeView != null) {
                    int visibility;
                    // 0 is VISIBLE and 4 is INVISIBLE, which keeps the label's space so the
                    // controls do not shift while it blinks.
                    if (Audio369893.this.blinkVisible) {
                        visibility = 0;
                    } else {
                        visibility = 4;
                    }
                    Audio369893.this.currentTimeView.setVisibility(visibility);
                    Audio369893.this.blinkVisible = !Audio369893.this.blinkVisible;
                }
            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public void run() {
                // The chain ends when the service stops playing or the seek bar reference is gone,
                // as after onStop.
                if (Audio369893.this.audioService != null && Audio369893.this.seekBar != null) {
                    int seekPosition = Audio369893.this.audioService.getPosition();
                    String durationText;
                    if (seekPosition != -1) {
                        Audio369893.this.seekBar.setProgress(seekPosition);
                        durationText = TimeFormatter.format(seekPosition);
                    } else {
                        Audio369893.this.seekBar.setProgress(seekPosition);
                        durationText = "0:00";
                    }
                    Audio369893.this.setCurrentTimeText(durationText);
                    if (Audio369893.this.audioService.isPlaying()) {
                        Audio369893.this.seekBar.postDelayed(Audio369893.this.progressUpdater, 1000);
                    }
                }
            }
        };
    }

    /**
     * Sets the local current index, takes the item from the adapter, and needs both that item and
     * the service before the play request is sent.
     */
    private void playTrackAt(int index) {
        Intent intent;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", index);
            startService(intent);
            // Forgetting the title view makes the next title update find it again.
            this.trackTitleView = null;
            // When not bound, the play intent is also used to bind, and the UI refresh waits for
            // onServiceConnected.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Seeds the manager with an empty playlist that carries the saved modes and id, passes the
     * resource array ids, and asks for a save after expanding; the result comes back as
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev662530.app834156.Audio369893.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio369893_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio369893/playlist_834156_662530_369893";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.playlistId = getClass().getName();
        Audio369893_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILES_RES_ID", R.array.Audio369893_track_files);
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio369893_track_titles);
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio369893_track_descriptions);
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio369893_track_types);
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", "Audio369893_playlist.json");
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev662530.app834156.Audio369893.PlaylistManager.action.SAVE", null, this, Audio369893_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", "Audio369893_playlist.json");
        // The manager reads the playlist from this static slot, so it has to be set before the
        // save is started.
        Audio369893_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    // Hands the loaded playlist to the audio service, carrying over the service's current track and state.
    private void syncServicePlaylist(Playlist loaded) {
        if (this.audioService != null && loaded != null) {
            Playlist audioServicePlaylist = this.audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.checkState();
                // When the service's list matches this.playlist, it already shares the current
                // index and state and only needs the handover below; a list matching neither is
                // left alone.
                if (!audioServicePlaylist.matches((Object) this.playlist)) {
                    if (!audioServicePlaylist.matches(loaded)) {
                        return;
                    }
                    int index = audioServicePlaylist.getCurrentIndex();
                    // When the service's index does not point at its current item, that item is
                    // searched in the loaded list, first by item and then by URL. For example, a
                    // track at index 5 in the old list that sits at index 2 in the loaded one
                    // makes 2 current.
                    if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = this.audioService.getCurrentItem();
                        index = -1;
                        if (currentAudioItem != null) {
                            index = loaded.indexOf(currentAudioItem);
                            if (index == -1) {
                                index = loaded.indexOf(currentAudioItem.url);
                            }
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded list takes the service's state so its rows show playing or paused
                // correctly.
                loaded.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(loaded);
            this.audioService.startIndex = 0;
        }
    }

    private void stopBlinking() {
        // The label is made visible again because stopping may leave it in the hidden half of a
        // blink.
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean differsFromLastBadHtml(String url) {
        // False for a null URL or one equal to lastBadHtml.
        return (url == null || url.equals(this.lastBadHtml)) ? false : true;
    }

    /**
     * Parks the request, explains it, and on the positive button opens the system write-settings
     * screen for this app's package; the answer comes back in onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case -2:
                        Audio369893.this.pendingRequestCode = -1;
                        Audio369893.this.pendingTrackIndex = -1;
                        return;
                    case -1:
                        Intent manageIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        manageIntent.setData(Uri.parse("package:com.mivorio.dev662530.app834156"));
                        Audio369893.this.startActivityForResult(manageIntent, 50);
                        return;
                    default:
                        Audio369893.this.pendingRequestCode = -1;
                        Audio369893.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio369893.this.pendingRequestCode = -1;
                Audio369893.this.pendingTrackIndex = -1;
            }
        });
    }
}
