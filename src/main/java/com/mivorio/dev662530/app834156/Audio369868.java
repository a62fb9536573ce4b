/*
 * Drives an audio playlist screen: it builds or requests a playlist, shows it in a RecyclerView,
 * and mirrors the state of a bound AudioService in the seek bar, time labels, title text and
 * play/pause buttons. Playlists come either straight from resource arrays or from a playlist
 * manager service that loads, expands and saves a JSON file and reports back through local
 * broadcasts. Playback commands go out as intents to the service, and its state comes back through
 * AudioServiceReceiver and the service connection. The `playlist` field is shared by all of these
 * paths, so each of them compares it with the service's playlist through `matches` before acting.
 * Setting a sound follows a fixed order: write-settings permission, then storage permission, then
 * SetRingtoneService.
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
 * The activity is its own click listener for the transport buttons and also the adapter's
 * track-click and context-menu listener, which is why refreshPlaylistView passes `this` three
 * times to the PlaylistAdapter constructor.
 */
public class Audio369868 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Title colour from onToolbarSwatchReady, used as the background of the music controls bar.
     */
    private int toolbarColor;

    /**
     * Last text written by setTrackTitle, kept even when the view is missing. Several branches
     * compare it with the no_track string to decide whether an error or status message should
     * survive. It is saved in and restored from the instance state.
     */
    private String statusText;
    /**
     * Stays null until onServiceConnected runs and is set back to null in onDestroy, so each use
     * checks it first; onServiceDisconnected only clears serviceBound and leaves this reference in
     * place.
     */
    private AudioService audioService = null;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Both are set only by cacheServiceConnection; every use of cacheService checks for null and
     * falls back to starting AudioCacheService with an intent.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private static boolean defaultFlag = true;

    private Playlist playlist;
    private TrackInfoTask trackInfoLoader;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Index handed to AppNames.getName when a share message would otherwise be empty.
     */
    int fallbackStringIndex = -1;
    /**
     * Menu group (1 ringtone, 2 notification, 3 alarm) and track position saved while a permission
     * dialog or the system settings screen is open. -1 in either means nothing is pending; every
     * completion, refusal and cancel path sets both back to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Tint colours, recomputed by setToolbarColor: normalColor goes on buttons and time/title
     * text, activeColor on the shuffle and repeat indicators and on their "off" states.
     */
    private int normalColor = 0xdfffffff;
    private int activeColor = 0xdfffffff;

    /**
     * serviceBound turns true in onServiceConnected; serviceBinding turns true as soon as
     * bindService is called. onStart binds only when both are false, and onStop unbinds when
     * either is true and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Gates for the context menu: onCreateTrackContextMenu adds an entry only when its flag is
     * set, and onContextItemSelected checks the same flag again before acting.
     */
    private boolean ringtoneAllowed = false;

    private boolean notificationAllowed = false;

    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareOnActionBar = false;

    /**
     * One helper shared by all instances, used by isParentReachable.
     */
    private static MivorioActivity.NavigationHelper parentChecker
            = new MivorioActivity.NavigationHelper();

    /**
     * Visibility to apply on the next blink tick; flipped after each tick.
     */
    private boolean titleVisible = false;
    /**
     * Each tick toggles the elapsed-time view between visible and invisible, so the time flashes.
     * It is started for the paused state and stopped again by startTitleBlinking.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // currentTimeView is looked up lazily by setCurrentTime, so it can still be null when
            // the first tick fires.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Created while the activity is constructed, so the Runnables it receives run on the main
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Builds a share/status line as "title (artist, album, year) url" and wraps it in the
     * listening_to string. For example title "Song", artist "A", no album, year "1999" and url "u"
     * gives "Song (A, 1999) u". With no title only the url is used, and with neither the result is
     * "".
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String title = "";
        if (audioItem != null) {
            String itemTitle = audioItem.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                // Empty strings count as missing, the same as null.
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                title = itemTitle;
                // The parentheses appear only when at least one of the three parts is present, and
                // commas go only between parts that are present, so missing fields leave no stray
                // ", ".
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The url follows the bracketed details after one space.
                if (audioItem.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.url;
                }
            } else {
                // Fallback when the item has no title: the bare url becomes the text.
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    title = audioItem.url;
                }
            }
        }
        // Returning "" instead of formatting an empty title lets callers test length() == 0 and
        // fall back to the app name.
        return title.length() == 0 ? "" : getString(R.string.listening_to, title);
    }

    /**
     * Always gives "audio_event": the literal is lower-cased and the suffix appended.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Registered with LocalBroadcastManager in onStart and unregistered in onStop, so it only
     * reacts while the activity is visible.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are dropped, so another screen's playback never
            // moves this screen's seek bar or title.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev662530.app834156.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.STATE");
                intent.getIntExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws NullPointerException for a missing extra and
                // IllegalArgumentException for an unknown name, so the service must send one of
                // the PlaybackState names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // A new track is starting: show the pause button, make the time steady and
                    // reset the seek bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        startTitleBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Paused shows the play button and starts the blinker so the elapsed time
                    // flashes while playback is held.
                    case Paused:
                        updateControls(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    // updatePlaybackUi re-reads duration and position and schedules
                    // progressUpdater; startTitleBlinking then stops any flashing left over from a
                    // pause.
                    case Playing:
                        updatePlaybackUi();
                        updateControls(true);
                        startTitleBlinking();
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again before it is
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updateControls(false);
                        startTitleBlinking();
                        // Clears the title only when it shows something other than the no_track
                        // text; updatePlaybackUi writes the service's text again later.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Every state change redraws all rows so the list reflects the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev662530.app834156.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position defaults to 0 when the extra is missing; the same value drives the
                    // bar and the elapsed-time label.
                    int position = intent.getIntExtra("com.mivorio.dev662530.app834156.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev662530.app834156.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.NOW_PLAYING_TEXT");
                // Empty text from the service becomes no_track. Non-empty text is blanked while
                // the service is stopped and the title already shows some other message, so a
                // stopped player does not bring back an old title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev662530.app834156.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev662530.app834156.broadcast.ERROR".equals(action)) {
                // The error text replaces the title, and because it is not the no_track string,
                // updatePlaybackUi keeps it rather than overwriting it.
                String error = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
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
            String action = intent.getAction();
            if ("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev662530.app834156.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the results of load, expand, save and error requests sent to
     * Audio369868_PlaylistManager by loadPlaylist, expandPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev662530.app834156.Audio369868.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before `playlist` is replaced, so it compares the service with the
                // old list; a service with no playlist counts as the same.
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The saved preference modes win over whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The playlist itself is read from the manager's static slot, not from the intent
                // extras.
                Playlist loaded = Audio369868_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Hands the new list to the service (keeping the service's current track if it
                    // is found), then rebinds the adapter and restores the scroll position.
                    inlineSetPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded playlist back with the preference modes applied.
                    savePlaylist();
                    // If the service was on the old version of this playlist, it is switched to
                    // the freshly loaded instance.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    // updatePlaybackUi does not start the blinker, so a paused service needs it
                    // restarted here.
                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev662530.app834156.Audio369868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to building the list from resource arrays, whose result
                // arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev662530.app834156.Audio369868.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED without an explicit save, because the expand
                // request already asked the manager to save afterwards.
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // When the manager has no playlist, the current list stays in place but the
                // refresh spinner below is still hidden.
                Playlist expanded = Audio369868_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    inlineSetPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs whether or not expansion produced a playlist, so the spinner never stays up
                // after an expand result.
                hideRefreshProgress();
            } else if ("com.mivorio.dev662530.app834156.Audio369868.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev662530.app834156.Audio369868.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant. Of
                    // the three statuses only ERROR_EXPANDING changes the UI, by hiding the
                    // refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, because other methods compare
     * against it. playTrack and onStop set trackTitleView to null so that the next call looks it
     * up again.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        // Lazy lookup, the same pattern as setCurrentTime and setTotalTime: find once, then reuse
        // until the field is set back to null.
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Starts playback of one row. It sets the local current index, pushes the playlist to the
     * service and sends the service's play action with TRACK_INDEX. The adapter item only confirms
     * the row exists. Nothing is sent while audioService is null, so a click before the first
     * connection only moves the local index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // recyclerView is dereferenced without a check, so this must run after onCreate has
        // assigned it.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ?
                (AudioItem)((PlaylistAdapter)adapter).getItem(position) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                // The service class and action come from the live service object, so the intent
                // reaches the same service this activity binds to.
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", position);
                startService(intent);
                // Forces setTrackTitle to look the view up again on its next call.
                trackTitleView = null;
                // When a bind is needed, onServiceConnected refreshes the UI later; when already
                // bound, it is refreshed now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared NavigationHelper whether the parent screen can be reached, passing the
     * "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Recomputes normalColor and activeColor and tints every control. Passing 0xffffffff means
     * "read the primary colour from the toolbar theme"; any other value is used as given.
     * activeColor starts as normalColor and is replaced by the theme accent whenever a toolbar
     * theme resolves.
     */
    private void setToolbarColor(int color) {
        // If no toolbar theme resolves, normalColor keeps its previous value.
        if (color == 0xffffffff) {
            // Read the toolbar theme color
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                normalColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeResId));
            }
        } else {
            normalColor = color;
        }
        // Shuffle and repeat use activeColor; all other controls and texts below use normalColor.
        activeColor = normalColor;
        int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            activeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeResId), normalColor);
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(normalColor);
        }
        TextView currentTimeTitle = (TextView)findViewById(R.id.time_current);
        if (currentTimeTitle != null) {
            currentTimeTitle.setTextColor(normalColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(normalColor);
        }
    }

    /**
     * Receives the swatch colours for the toolbar and tints the controls to match.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int buttonColor) {
        // -1 means no title colour was found, and the background is left as it is.
        if (titleColor != -1) {
            toolbarColor = titleColor;
            LinearLayout musicControls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // As an int, -1 is the same value as 0xffffffff, so a buttonColor of -1 makes
        // setToolbarColor fall back to the theme colour.
        setToolbarColor(buttonColor);
    }

    /**
     * Second step of setting a sound, after write-settings access. `item` is the menu group (1, 2
     * or 3) and doubles as the permission request code, so onRequestPermissionsResult can tell
     * which sound was asked for. With storage access already granted it acts at once; otherwise
     * the pending fields carry the request through a rationale dialog or the system prompt.
     */
    private void setSoundWithPermissionCheck(int item, int position) {
        pendingPermissionRequest = item;
        pendingPermissionTrack = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The platform asks for an explanation first: a confirm dialog is shown, and only OK
            // goes on to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pending request rather than `item`, so
                                        // the request code is whatever the pending field holds
                                        // when OK is pressed.
                                        ActivityCompat.requestPermissions(Audio369868.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {

                // No explanation needed: go straight to the system prompt, with the menu group as
                // the request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        item);

            }
        } else {
            // Maps menu groups to sound types: groups 1 and 2 keep their number, and group 3
            // (alarm) becomes type 4, the value getRingtoneTypeName and SetRingtoneService expect
            // for alarms.
            switch (item) {
                case 1:
                    setRingtoneItem(position, 1);
                    break;
                case 2:
                    setRingtoneItem(position, 2);
                    break;
                case 3:
                    setRingtoneItem(position, 4);
                    break;
            }
            // Handled at once, so nothing stays pending.
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Maps the sound types 1, 2 and 4 to display strings used in error toasts; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Checks the preconditions and then asks SetRingtoneService to make one track a ringtone (1),
     * notification (2) or alarm (4) sound. External storage must be mounted, a playlist must
     * exist, the position must be valid and the track must not be a live stream. Each failed check
     * shows a toast and returns.
     */
    private void setRingtoneItem(int position, int type) {
        String mediaState = Environment.getExternalStorageState();
        // Checked first, so the no-storage message appears even when the playlist or the item is
        // missing.
        if (Environment.MEDIA_MOUNTED.equals(mediaState)) {
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    // A live stream has no fixed file that could be used as a sound.
                    if (item.type.isLive()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            boolean allow;
            // Only the phone ringtone type needs telephony; notification and alarm sounds are
            // allowed on any device.
            if (!hasPhoneService() && type == 1) {
                allow = false;
            } else {
                allow = true;
            }
            if (allow) {
                // The work happens in SetRingtoneService; its RINGTONE_SET or ERROR broadcast
                // comes back to setRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true when the device reports a phone type other than PHONE_TYPE_NONE.
     */
    private boolean hasPhoneService() {
        // Check if we have a phone with service
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager also counts as having phone service, so the ringtone option
        // stays available in that case.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio369868_activity_title);
    }

    /**
     * Gets the activity type for analytics purposes.
     * @return The returned String becomes part of a category name for analytics dimensions.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Bridges the service binding into the UI: stores the service, brings the screen up to date,
     * reconciles the playlists on both sides and runs any auto-play that was waiting for the
     * connection.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, final IBinder binder) {
            // The binder is expected to be a ServiceBinder whose serviceReference yields the
            // AudioService; any other binder makes this cast throw ClassCastException.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // First refresh with a live service, which also shows the right play/pause button.
            updatePlaybackUi();
            if (audioService != null &&
                    isPlayingThisPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            // Reconciliation between the two playlists. If the service already holds a non-empty
            // playlist that matches ours, its instance is adopted so its current index and state
            // win. A non-matching service playlist is left alone. An empty or missing one is
            // replaced by ours.
            if (playlist != null && audioService != null) {
                // See if the service already had a playlist.
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist counts as no playlist, so ours is pushed in its place.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Doesn't already have a playlist, so put this one in it.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // autoPlayTrack comes from the launching intent or the saved state. It is played
                // once and then set back to -1 so that a later connection does not replay it.
                // autoPlayPending falls back to track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps pointing at the old object until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service is given its working file name and merges entries from a
     * second file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, final IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // setCurrentFile is called before loadAndMerge, so the merge works against the file
            // just set.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio369868_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Polls the service once a second and moves the seek bar and elapsed time. It reschedules
     * itself only while the service is playing, so after a pause or stop it stops until
     * updatePlaybackUi posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // -1 means the service has no position; the label then shows "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // seekBar.postDelayed runs on the view's thread, and a missing seekBar (after
                // onStop) ends the loop at the next tick.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Redraws all playback controls from the service. When the service is playing this playlist,
     * the bar is enabled, sized to the track duration and wired for user seeks. Otherwise
     * everything is reset to zero and the no_track title is shown.
     */
    private void updatePlaybackUi() {
        // Always looked up again, because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // A service that is busy with another playlist is treated like no service here.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // A title that already holds some message other than no_track (an error, for
                    // example) is kept; otherwise the service's now-playing text is shown.
                    if (trackTitleView != null && statusText != null && !statusText.equals(
                            getString(R.string.no_track))) {
                        // We have some sort of status text.
                    } else {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Same -1 convention as progressUpdater: no position shows as zero.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // The duration is read again for the label, and -1 shows as "0:00".
                    duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-a-second progress loop only while audio is actually playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every refresh. Only drags by the user seek, and only
                // when the service plays this playlist, so programmatic setProgress calls never
                // echo back as seeks.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // The label follows the drag even when no seek is sent.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updateControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updateControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTitleBlinking();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only when both sides exist and the service's playlist matches ours; every service-only
     * command in this class checks this first.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Used for the preparing, playing and stopped states: stops the blinker (it runs while paused)
     * and shows the time. Does nothing until currentTimeView has been found.
     */
    private void startTitleBlinking() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions (no adapter position) are ignored.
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
     * Builds the per-track context menu. The row position is stored as each item's id and the
     * action as its group (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share);
     * onContextItemSelected reads both back.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    // Track info is offered only when the row has an item; the header falls back
                    // to a generic title otherwise.
                    menu.add(6, position, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Ringtone also needs telephony, which matches the check setRingtoneItem makes
                // later.
                if (ringtoneAllowed && hasPhoneService()) {
                    menu.add(1, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(2, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, position, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Dispatches a context item by its group id and uses the item id as the track position. An id
     * of -1 goes to the superclass. Every group that falls through to the final return reports
     * true, even when its condition was not met.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // Items added by onCreateTrackContextMenu always carry a valid position, so -1 marks an
        // item from somewhere else.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // Groups 11 to 19 are handled here too, although onCreateTrackContextMenu never adds them;
        // any group not listed goes to the superclass.
        int groupId = item.getGroupId();
        switch (groupId) {
            // Sounds 1 to 3 all follow the same order: write-settings access first
            // (requestSettingsPermission, continued in onActivityResult), then the storage check
            // in setSoundWithPermissionCheck.
            case 1: // Ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermissionCheck(1, position);
                    } else {
                        requestSettingsPermission(1, position);
                    }
                }
                break;
            case 2: // Notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermissionCheck(2, position);
                    } else {
                        requestSettingsPermission(2, position);
                    }
                }
                break;
            case 3: // Alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermissionCheck(3, position);
                    } else {
                        requestSettingsPermission(3, position);
                    }
                }
                break;
            // Shares a text line for the chosen track, or the app-name fallback when the track
            // yields no text.
            case 4: // Share
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = getNowPlayingText(audioItem);
                            // An empty text (no title and no url) becomes "listening to <app
                            // name>".
                            if (shareText.length() == 0) {
                                final String appName = AppNames.getName(this, fallbackStringIndex);
                                shareText = getString(R.string.listening_to, appName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Only records the item and opens the progress dialog; onPrepareDialog for that dialog
            // starts the metadata task.
            case 6: // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        // Saved in onSaveInstanceState, so a fetch in progress is restarted after
                        // rotation.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Download actions are limited to downloadable items that are not live streams. Group
            // 11 also attaches a PendingIntent that plays the track once the download finishes,
            // and group 12 only downloads.
            case 11: // Download and play
            case 12: // Download only
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        // Group 11 continues here and group 12 goes to the else branch below.
                        if (groupId == 11) {
                            // Flag the track so it will start playing
                            // when it has finished downloading.
                            int requestCode = IdGenerator.next();
                            // Fresh request codes from IdGenerator keep each PendingIntent
                            // distinct; PendingIntents with equal intents and the same request
                            // code would otherwise be treated as one and its extras reused.
                            Playlist forPlaylist = playlist;
                            String trackTitle = audioItem.title;
                            // Built by hand because the bound service may be gone by the time the
                            // download completes. It carries the track index, the playlist id, the
                            // manager's action prefix and the optional title.
                            Intent playIntent = new Intent("com.mivorio.dev662530.app834156.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX",
                                    position);
                            playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
                            if (forPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_ID",
                                        forPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio369868_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev662530.app834156.extra.TITLE", trackTitle);
                            }
                            // The playlist-load intent is wrapped in its own PendingIntent and
                            // attached as an extra of the play intent.
                            Intent loadPlaylistIntent = Audio369868_PlaylistManager.createLoadIntent
                                    (this, "Audio369868_playlist.json");
                            playIntent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(),
                                            loadPlaylistIntent, 0));
                            // With flags 0 an existing PendingIntent of the same identity would be
                            // reused, which the unique request code avoids.
                            PendingIntent notifIntent = PendingIntent.getService(this,
                                    requestCode, playIntent, 0);
                            if (notifIntent != null) {
                                // The bound cache service is used directly when there is one;
                                // otherwise the DOWNLOAD action starts AudioCacheService with the
                                // same url and the play PendingIntent.
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(audioItem.url, false, true,
                                            notifIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY_INTENT", notifIntent);
                                    startService(intent);
                                }
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                // The menu event is consumed even on this failure path.
                                return true;
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            // Plain download, again through the bound service or through a
                            // DOWNLOAD intent with AUTOPLAY false.
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                        return true;
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback here.
            case 13: // Cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                break;
            case 14: // Continue
            case 15: // Play
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the row that is the current track of the playlist the
            // service is playing; other rows do nothing but still consume the event.
            case 16: // Pause
                // The same three-part check as isPlayingThisPlaylist plus a check that this row is
                // the current index.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            // For the current track, playback seeks to 0 and the cached position is set to 0 as
            // well. Any other track only has its cached position reset, which needs the cache
            // service.
            case 18: // Reset position
                if (audioService != null && playlist != null) {
                    boolean resetPosition = false;
                    // With neither case true (another track and no cache service), nothing changes
                    // and the adapter is not refreshed.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUrl(position), 0);
                        }
                        resetPosition = true;
                    } else if (cacheService != null) {
                        cacheService.setPlaybackPosition(playlist.getUrl(position), 0);
                        resetPosition = true;
                    }
                    if (resetPosition) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached file for the track, through the bound cache service or a DELETE
            // intent.
            case 19: // Delete cached sound file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.url);
                            return true;
                        } else {
                            Intent intent = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", audioItem.url);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Shared exit for the groups that break out of the switch.
        return true;
    }

    /**
     * Before Android M there is no separate write-settings permission to check, so it counts as
     * granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * First step of setting a sound: asks for system write-settings access. The request and
     * position are stored so that onActivityResult (request code 50) can pick up the chain after
     * the user returns from the settings screen.
     */
    private void requestSettingsPermission(final int request, final int position) {
        pendingPermissionRequest = request;
        pendingPermissionTrack = position;
        String message = getString(R.string.write_settings_permission_request);
        // Only OK leaves the pending fields set; cancel and dismiss clear them.
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the write-settings page for this exact package name.
                                intent.setData(Uri.parse("package:com.mivorio.dev662530.app834156"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Contents of the track-info dialog. They are filled by showTrackInfo, shown by
     * onPrepareDialog and saved in the instance state so the dialog looks the same after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;

    /**
     * Shows the track information for a file.
     * @param audioItem Metadata about the track.
     * @param shoutcastInfo Online metadata for streams that respond to the shoutcast protocol.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        // Cleared before posting so that onSaveInstanceState no longer records a fetch as pending.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        // handler is final and always set, so the post always happens.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3); // Remove the progress dialog.
                    // The title starts as the item title and may gain the station name below,
                    // separated by a blank line.
                    String trackInfo = audioItem.title;
                    String line = System.getProperty("line.separator");
                    // A reference comparison with the shared empty instance; a null or empty
                    // result leaves the stream section blank, and onPrepareDialog then hides it.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        trackInfoShoutcast = "";
                    } else {
                        // The station name is added only when non-empty.
                        if (shoutcastInfo.getName().length() > 0) {
                            trackInfo = trackInfo + line + line + shoutcastInfo.getName();
                        }
                        // The online flag picks the status line (0 means offline), followed by
                        // current/unique, peak and maximum listener counts and the bitrate, one
                        // per line.
                        trackInfoShoutcast = getString(shoutcastInfo.online == 0
                                ? R.string.metadata_status_offline
                                : R.string.metadata_status_online)
                                + line
                                + getString(R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners,
                                shoutcastInfo.uniqueListeners)
                                + line
                                + getString(R.string.metadata_peak_listeners,
                                shoutcastInfo.peakListeners)
                                + line
                                + getString(R.string.metadata_max_listeners,
                                shoutcastInfo.maxListeners)
                                + line
                                + getString(R.string.metadata_bitrate,
                                shoutcastInfo.bitrate);
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those three sections.
                    trackInfoTitle = trackInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(audioItem.url);
                }
            });
        }
    }

    /**
     * Url remembered as unusable for metadata; onPrepareDialog skips the network fetch for it. It
     * is volatile so that writes from another thread are seen, and it is kept in the instance
     * state under "LastBad7Html".
     */
    volatile String lastBadUrl;
    /**
     * False for a null url or for the remembered one; true otherwise.
     */
    private boolean isNewUrl(String url) {
        if (url != null && !url.equals(lastBadUrl)) {
            return true;
        }
        return false;
    }

    /**
     * Whether the playlist is built by the manager service, decided in onCreate by
     * Playlist.isExpandable. It controls saving in onStop and re-syncing in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once the service and the playlist are both ready; cleared after one
     * use.
     */
    private boolean autoPlayPending;
    /**
     * Rotation of the default display, recorded at the end of onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track to play as soon as possible, or -1 for none; taken from the intent or the saved state.
     */
    private int autoPlayTrack = -1;

    /**
     * layoutManager is kept so savePlaybackState and refreshPlaylistView can read and restore the
     * scroll position.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * needRefreshAction keeps the refresh menu item; progressPending remembers that the spinner
     * was requested before that item existed.
     */
    private boolean needRefreshAction;
    /**
     * Saved under "StartProgressWhenActionReady" so a pending spinner survives rotation.
     */
    private boolean progressPending;
    private MenuItem refreshMenuItem;

    /**
     * Sets the shuffle mode on the local and the service playlists, updates the indicator, stores
     * the mode under "PLAYLIST_MODE" and optionally shows a toast. Shuffling happens at once on
     * both sides.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service copy is changed separately because it may be a different object from
        // `playlist`.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copy is shuffled again only when its order differs from the local
                // list; when it is the same instance, the shuffle above already covered it.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // commit() writes synchronously, so getShuffleMode reads the new value straight away.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Updates the shuffle indicator colour: SEQUENTIAL uses activeColor, SHUFFLE uses normalColor
     * with the current icon, and any other value resets the icon and uses activeColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color = normalColor;
            // A null mode would throw NullPointerException in this switch; getShuffleMode never
            // returns null when the preferences exist.
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = activeColor;
                    break;
                // The icon is left unchanged and only the colour is switched to normalColor after
                // the switch.
                case SHUFFLE:
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Mirrors updateShuffleIndicator: OFF uses activeColor, ONE_TRACK shows the repeat-one icon in
     * normalColor, and ALL_TRACKS uses the theme's colorPrimary.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color = normalColor;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = activeColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // ALL_TRACKS is the only state whose colour comes from the theme attribute
                    // rather than from the two tint fields.
                    color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the repeat mode to the service and to the local playlist, updates the indicator and
     * stores the mode under "REPEAT_MODE" before an optional toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String toastMessage) {
        // Unlike shuffle, repeat goes through a service call instead of changing the service
        // playlist directly.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the `which` button code;
     * dismissing by back or outside touch calls the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        alertDialog.show();
    }

    /**
     * Null or empty messages are ignored, which is how callers such as onOptionsItemSelected skip
     * the toast by passing null.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast instance is created once and reused; each message replaces its text before
            // show().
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
     * Shows exactly one of play and pause.
     */
    private void updateControls(boolean enablePause) {
        // A true request still shows play unless the service is playing this playlist, so another
        // screen's playback never shows a pause button here.
        enablePause = enablePause && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enablePause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enablePause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles the transport and mode buttons wired in onCreate. Play/pause/stop need a connected
     * service; prev/next fall back to moving the local index when the service is not playing this
     * playlist.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int viewId = v.getId();
            // Pushes the local playlist to the service and plays its current index; an empty
            // selection falls back to index 0 only when playlist is null.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // Same TRACK_INDEX extra playTrack uses, plus PLAYER_TYPE 0.
                    intent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // With no matching playback, only the local current index moves and the list is
                // redrawn; no audio starts.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    // Without a playlist the user gets an error toast instead.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between the two modes, reading the current one from preferences rather
                // than from the playlist object.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own toast.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Records the first fully visible row, plus the playlist's playback state and current index
     * when there is a playlist, in this activity's own preferences file (getPreferences), which is
     * separate from the file used by getPrefs. refreshPlaylistView reads "listIndex" back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION (nothing fully visible, or an empty list) is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            // Without a layoutManager nothing is written at all.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to write the current playlist to Audio369868_playlist.json. The
     * playlist travels through the manager's static current-playlist slot rather than the intent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev662530.app834156.Audio369868.PlaylistManager.action.SAVE",
                null, this, Audio369868_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", "Audio369868_playlist.json");
        // Set before startService so the slot already holds this playlist when the request is
        // sent.
        Audio369868_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * If the refresh item exists, its action view is expanded as a spinner now. Otherwise
     * progressPending is set and onCreateOptionsMenu shows it once the menu is built.
     */
    private void showRefreshProgress() {
        boolean pending = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        progressPending = pending;
    }

    /**
     * Collapses the spinner and drops any pending request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Rebuilds the playlist from the four resource arrays through the manager service. A seed
     * playlist holding the path, source, current modes and this class name as id is placed in the
     * manager's slot first. SAVE_AFTER_EXPANDING asks for the result to be written to the JSON
     * file, and PLAYLIST_EXPANDED reports back.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev662530.app834156.Audio369868.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio369868_PlaylistManager.class);
        // The expander only carries settings here; the tracks come from the resource ids in the
        // intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio369868/playlist_834156_662530_369868";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio369868_PlaylistManager.setCurrentPlaylist(expander.build());
        // Four parallel arrays, so entry i of each describes the same track.
        expandIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio369868_track_files);
        expandIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio369868_track_titles);
        expandIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio369868_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio369868_track_types);
        expandIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME",
                "Audio369868_playlist.json");
        // This is why the PLAYLIST_EXPANDED handler does not call savePlaylist itself.
        expandIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        // The spinner is hidden again by the EXPANDED or ERROR_EXPANDING broadcast, or in onStop.
        showRefreshProgress();
    }

    /**
     * Asks the manager to read the saved JSON playlist, passing maxRefreshMillisecs as the maximum
     * age. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxRefreshMillisecs) {
        Intent loadIntent = new Intent("com.mivorio.dev662530.app834156.Audio369868.PlaylistManager.action.LOAD",
                null, this, Audio369868_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME",
                "Audio369868_playlist.json");
        // Callers pass 0 or 86400000 (24 hours in milliseconds).
        loadIntent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxRefreshMillisecs);
        startService(loadIntent);
    }

    /**
     * Binds the current playlist to the list, restores the saved scroll position and runs any
     * pending auto-play. Auto-play starts only when the service is stopped, or paused on a
     * different playlist, so it never interrupts playback of this playlist or a paused track of
     * it.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this row layout; later calls only swap the
        // playlist into the existing adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this, playlist,
                    R.layout.audio_list_row_audio369868));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Reads the row stored by savePlaybackState, 0 if none.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without a connected service the auto-play flags are kept; onServiceConnected uses them
        // later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // A specific track has priority over the generic "play first track" request.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                // Same stop/pause rule as above, applied to track 0.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * A named preferences file shared by anything that opens this name, unlike getPreferences,
     * which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev662530.app834156.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins, with OFF as its default. Only when no preferences object is
     * available does it fall back to the playlist's mode, then the service's, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode result = null;
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
            result = Playlist.RepeatMode.valueOf(name);
        }
        // With preferences present the result is never null, so the chain below runs only without
        // preferences.
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    result = audioService.getRepeatMode();
                } else {
                    result = Playlist.RepeatMode.OFF;
                }
            }
        }
        return result;
    }

    /**
     * Same chain as getRepeatMode, using "PLAYLIST_MODE" with SEQUENTIAL as the default and the
     * final fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode result = null;
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(name);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                } else {
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return result;
    }

    /**
     * Background pass that brings cache records in line with the files on disk and with the
     * service's playback state. It returns whether anything changed, so onPostExecute can redraw
     * the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

        /**
         * Must be set before execute(); doInBackground dereferences it without a check.
         */
        Audio369868 activity;

        /**
         * Runs off the main thread but reads the activity's playlist and service fields directly,
         * so those can change while it runs. Both loops check isCancelled() so onStop's cancel
         * ends them early.
         */
        @Override
        protected Boolean doInBackground(Object[] params) {
            boolean dataChanged = false;
            // Needs both a playlist and the cache service; otherwise it reports no change.
            if (activity.playlist != null && activity.cacheService != null) {
                // fileExists below is false whenever isCacheAllowed() is false, so every flagged
                // entry then loses its file flag and every DOWNLOADED entry is reset to NONE.
                boolean isWifi = NetworkState.isCacheAllowed();
                boolean autoDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // For a different playlist the empty item stands in as the current one, so
                    // isSameAs finds no current track in this list.
                    boolean samePlaylist =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    // getCurrentItem comes from the service only when it is on this playlist.
                    AudioItem current = samePlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            // Marks the row the service is currently on, used for the state
                            // updates below.
                            boolean isCurrent = audioItem.isSameAs(current);
                            if (activity.cacheService.isCached(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // Flagged entries keep the flag only if the file path is non-empty
                                // and the file exists.
                                if (cacheItem.fileFlag) {
                                    // The path is resolved through the cache service before the
                                    // existence check.
                                    boolean fileExists = isWifi &&
                                            activity.cacheService != null &&
                                            cacheItem.path != null &&
                                            cacheItem.path.length() > 0 &&
                                            new File(activity.cacheService.getCachedPath(
                                                    cacheItem.path)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setFileFlag(url, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry without the flag gets it when the file
                                    // exists; otherwise it goes back to NONE. Either way the data
                                    // counts as changed.
                                    boolean fileExists = isWifi &&
                                            activity.cacheService != null &&
                                            cacheItem.path != null &&
                                            cacheItem.path.length() > 0 &&
                                            new File(activity.cacheService.getCachedPath(
                                                    cacheItem.path)).exists();
                                    if (fileExists) {
                                        activity.cacheService.setFileFlag(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Reads the state captured before the updates above, so an entry
                                // reset to NONE in this pass can still act on its old state.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        activity.cacheService.downloadFile(audioItem.url);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // Only the current track of the playlist the service is on may
                                    // stay PLAYING or STREAMING; any other such entry becomes
                                    // STOPPED.
                                    if (!samePlaylist || !isCurrent) {
                                        activity.cacheService.setStatus(url,
                                                CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }
                            // Runs for cached and uncached tracks alike. The current track becomes
                            // STREAMING or PLAYING while playing and PAUSED while paused; other
                            // service states leave it unchanged.
                            if (samePlaylist && isCurrent) {
                                // Apply state to the current track
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setStatus(url,
                                            activity.audioService.isStreaming()
                                                    ? CacheItem.CacheState.STREAMING
                                                    : CacheItem.CacheState.PLAYING);
                                    dataChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url,
                                            CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // No service
                    int trackCount = activity.playlist.size();
                    // Without a service only the file checks run; playback states are not touched.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (activity.cacheService.isCached(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.fileFlag) {
                                    boolean fileExists = isWifi &&
                                            activity.cacheService != null &&
                                            cacheItem.path != null &&
                                            cacheItem.path.length() > 0 &&
                                            new File(activity.cacheService.getCachedPath(
                                                    cacheItem.path)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setFileFlag(url, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = isWifi &&
                                            activity.cacheService != null &&
                                            cacheItem.path != null &&
                                            cacheItem.path.length() > 0 &&
                                            new File(activity.cacheService.getCachedPath(
                                                    cacheItem.path)).exists();
                                    if (fileExists) {
                                        activity.cacheService.setFileFlag(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Boxed result handed to onPostExecute.
            return new Boolean(dataChanged);
        }

        @Override
        protected void onPostExecute(Boolean dataChanged) {
            // A cancelled task never redraws.
            if (!isCancelled() && dataChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Cancelled and set to null in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // Hands the given playlist to the service, keeping the current track position when
    // the service is already playing a matching playlist.
    private void inlineSetPlaylist(Playlist newPlaylist) {
        // With a service and a new playlist, the playlist is handed over even when the service had
        // none. The index repair below runs only when the service's playlist matches neither the
        // current nor the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // If the service already plays a version of this list, the new list keeps its own
                // index and only takes the playback state.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if the item at that index is really the
                    // service's current item; otherwise the current item is searched for in the
                    // new list, first as an item and then by its url.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        // For example, service index 2 pointing at an item other than the current
                        // one leads to a search; finding the current item at 5 sets index 5 in the
                        // new list.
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
                    // A search that finds nothing leaves the new list's index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's state so the UI shows playing or paused
                // correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // startIndex is set to 0 after every playlist hand-over in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Wires the screen and decides where the playlist comes from. Order: inflate the controls,
     * attach click listeners, set up the list, restore saved fields, take the auto-play track,
     * then build or request the playlist, and finally volume, ad, rotation and tint. The service
     * is not bound here; onStart does that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed by onStart to register the broadcast receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio369868_activity_title);
        // The controls layout is inflated into the stub here. If the stub is missing (already
        // inflated, or not in the layout), the findViewById calls below simply find whatever is
        // there.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking the
            // stub's.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // These fields are also looked up lazily elsewhere; here they only get the click listener.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // recyclerView is used later without null checks, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // Kept in a field so the first visible row can be saved and restored.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean haveInfoPending = false;
        // Restores what onSaveInstanceState wrote, using the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // "LastBad7Html" is the key under which lastBadUrl is saved.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending item means a metadata fetch was in progress; onPrepareDialog restarts it.
            if (pendingTrackInfoItem != null) {
                haveInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Shown again right away so the title does not flash the default text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // A null intent leaves autoPlayTrack at -1.
        Intent intent = getIntent();
        if (intent != null) {
            // The saved value wins after rotation. It is -1 once the track has been played, so
            // turning the device does not start the same track again.
            autoPlayTrack = savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded from its JSON file (forcing a
        // max age of 0 while track info is shown or pending, otherwise 24 hours), and any other
        // playlist is built at once from the resource arrays.
        if (!Audio369868_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio369868_track_types,
                    R.array.Audio369868_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The variable name aside, this only reflects whether the track-info dialog was
                // showing or had a fetch pending.
                boolean isPlayingFromHere = showingTrackInfo || haveInfoPending;
                loadPlaylist(isPlayingFromHere ? 0L : 86400000L);
            } else {
                // The non-expandable path builds the list synchronously, so the playlist and the
                // adapter exist before onCreate returns.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio369868/playlist_834156_662530_369868";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio369868_track_files,
                        R.array.Audio369868_track_titles,
                        R.array.Audio369868_track_descriptions,
                        R.array.Audio369868_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // Loading or expanding. One of the above will be visible and in progress here.
            if (savedInstanceState == null) {
                // On a fresh start the flags are set here; after rotation the saved ones are kept.
                // The pending result arrives through the receiver that onStart registers.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio369868_track_types,
                        R.array.Audio369868_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only expansion shows the spinner; a plain load does not.
            if (Audio369868_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The default display may be null, in which case displayRotation stays -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // 0xffffffff selects the theme colours, as described at setToolbarColor.
        setToolbarColor(0xffffffff);
    }

    /**
     * Inflated view of dialog 2, kept so that onPrepareDialog and onSaveInstanceState can reach
     * its widgets.
     */
    private View trackInfoView;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_METADATA_PROGRESS = 3;

    /**
     * Creates the managed dialogs once: 2 shows track info and 3 is the indeterminate wait while
     * metadata loads. Contents are filled later in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is inflated without a parent because the AlertDialog adopts it.
                LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(this);
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so the dialog is not reopened
                                // from the saved state.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // Cancelling the wait also cancels the running task and removes the dialog, so the
            // next showDialog(3) creates a fresh one.
            case DIALOG_METADATA_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only when a task exists; a cancel after the task finished changes
                        // nothing.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_METADATA_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Inflates the options menu, keeps the share item only when shareOnActionBar is set, and keeps
     * the refresh item only when the playlist can be refreshed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share icon is forced onto the action bar when kept.
        if (shareOnActionBar) {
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
        // refreshMenuItem is stored so the spinner can be shown and hidden later.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a spinner requested before the menu existed.
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata task and stops the blinker. Unbinding and receiver removal
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        // Dropping the reference keeps any late callback from using the service.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Binds to AudioService (BIND_AUTO_CREATE creates it if needed) and registers the three local
     * receivers, then draws the current state. The null checks keep a receiver from being
     * registered twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Read on each start so changed preferences apply when the user returns.
        playerType = PodcastPreferences.getPlayerType(this);
        // Prevents a second bind while one is in progress or already connected.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev662530.app834156.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Listens to the five service broadcasts handled by AudioServiceReceiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev662530.app834156.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev662530.app834156.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev662530.app834156.Audio369868.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev662530.app834156.Audio369868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev662530.app834156.Audio369868.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev662530.app834156.Audio369868.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev662530.app834156.Audio369868.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Runs before the service connects, so it may show the idle state until onServiceConnected
        // refreshes it.
        updatePlaybackUi();
    }


    /**
     * Mirrors onStart: saves an expandable playlist, cancels the sync task, unbinds, unregisters
     * the receivers and forgets cached views. The service keeps running if it was started with
     * startService.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is already saving or expanding, since that work ends with a
        // save of its own.
        if (playlistExpandable && !Audio369868_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Stops the background pass before the service references it reads go away.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // serviceBinding counts as well, so a bind that has not connected yet is also released.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Each receiver field is set back to null so the next onStart registers a fresh one.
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
        // Views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        // Leaves no spinner running while the screen is hidden.
        hideRefreshProgress();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll position and playback state each time the screen is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }


    /**
     * Fills the managed dialogs each time they are shown. Dialog 2 gets its five sections, each
     * hidden when empty. Dialog 3 starts the metadata task for pendingTrackInfoItem, and every
     * path of that task ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless showTrackInfo or the saved state marked the dialog as
                // showing.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            // An empty title is replaced by the no-title string rather than
                            // hidden.
                            String title = trackInfoTitle;
                            if (title == null || title.length() == 0) {
                                title = getString(R.string.track_has_no_title);
                            }
                            titleText.setText(title);
                        }
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        // Heading, divider and text are shown or hidden together, and the same
                        // pattern repeats for album, year, stream info and description.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }

                        // The stream section shows the block built from the shoutcast fields.
                        View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView scText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (scHeading != null) {
                                scHeading.setVisibility(View.VISIBLE);
                            }
                            if (scLine != null) {
                                scLine.setVisibility(View.VISIBLE);
                            }
                            if (scText != null) {
                                scText.setText(trackInfoShoutcast);
                                scText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (scHeading != null) {
                                scHeading.setVisibility(View.GONE);
                            }
                            if (scLine != null) {
                                scLine.setVisibility(View.GONE);
                            }
                            if (scText != null) {
                                scText.setVisibility(View.GONE);
                            }
                        }

                        View descHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descText = (TextView)trackInfoView.findViewById(R.id.description_text);
                        // The description section is the only one that also restores a scroll
                        // offset.
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descHeading != null) {
                                descHeading.setVisibility(View.VISIBLE);
                            }
                            if (descLine != null) {
                                descLine.setVisibility(View.VISIBLE);
                            }
                            if (descText != null) {
                                descText.setText(trackInfoDescription);
                                descText.setVisibility(View.VISIBLE);

                                // Scrolling is posted because the new text has not been laid out
                                // yet; trackInfoScrollY comes from the saved state, or 0 for a new
                                // dialog.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Runs after layout, when the scroll range covers the new
                                    // text.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descHeading != null) {
                                descHeading.setVisibility(View.GONE);
                            }
                            if (descLine != null) {
                                descLine.setVisibility(View.GONE);
                            }
                            if (descText != null) {
                                descText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case DIALOG_METADATA_PROGRESS:
                // Read into a final local for use by the posted Runnables below.
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    // Live streams ask the stream itself for metadata through MetadataFetchTask.
                    if (audioItem.type.isLive()) {
                        // The remembered bad url skips the fetch and shows the dialog with empty
                        // stream info.
                        if (isNewUrl(audioItem.url)) {
                            pendingTrackInfoItem = audioItem;
                            MetadataFetchTask.DownloadListener2 listener = new TrackInfoDownloadListener(this, audioItem);
                            MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                            trackInfoTask = fetchTask;
                            fetchTask.execute(new String[]{audioItem.url});
                        } else {
                            // Goes straight to the info dialog without a task.
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    } else {
                        // Files in the app's assets are read locally with AssetInfoTask; any other
                        // url goes to RemoteMetadataTask.
                        pendingTrackInfoItem = audioItem;
                        TrackInfoListener listener = new TrackInfoCallback(this, audioItem);
                        // Stored in trackInfoTask so onDestroy and the progress-dialog cancel can
                        // stop it.
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String audioPathName = audioItem.url;
                                // A non-empty playlist folder is put in front of the asset path,
                                // for example folder "a" and url "b.mp3" give "a/b.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    audioPathName = folder + "/" + audioPathName;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor, for example when it does not exist.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(audioPathName)});
                            } catch (IOException e) {
                                // On failure the task is dropped and the dialog shows with only
                                // the item's own data.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    // Posted so the dialog switch happens after onPrepareDialog
                                    // has returned.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // The remote task receives the url as its only parameter.
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{audioItem.url});
                        }
                    }
                } else {
                    // With no pending item the wait dialog is removed on the next pass of the
                    // handler instead of during its own preparation.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_METADATA_PROGRESS);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Handles the options menu. Items that set `handled` return true; the shuffle items and
     * unhandled repeat items are also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Shows only a "no current track" toast.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Saves the scroll position first, then rebuilds the playlist from resources with the
            // spinner showing.
            case R.id.refresh:
                handled = true;
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // `handled` stays false here, so the superclass also receives the event.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat items count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            // Sends the stop action when a service is connected; the item counts as handled either
            // way.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The message comes from the service when it holds a track: the now-playing text
            // wrapped in listening_to, then the url. Otherwise it comes from the local playlist's
            // current item.
            case R.id.share:
                String message = "";
                // The service's no_track text is not shared as a title.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.url;
                    }
                } else {
                    // getNowPlayingText is used only when the playlist has a current index; -1
                    // leaves the message empty.
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            message = getNowPlayingText(playlist.getCurrentItem());
                        }
                    }
                }
                // An empty message becomes "listening to <app name>", so the share never sends
                // blank text.
                if (message.length() == 0) {
                    final String appName = AppNames.getName(this, fallbackStringIndex);
                    message = getString(R.string.listening_to, appName);

                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);

                handled = true;
                break;
        }
        // Falls back to the superclass for anything not marked handled.
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem =
                menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffle = getShuffleMode() ;
                // Anything other than SEQUENTIAL checks the "on" entry.
                int checkedID = shuffle == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = submenu.findItem(checkedID);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem =
                menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode() ;
                // Starts at OFF, so an unexpected mode still leaves one entry checked.
                int checkedID = R.id.repeat_mode_off;
                switch(repeat) {
                    case OFF:
                        checkedID = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedID = R.id.repeat_mode_all;
                        break;
                }
                menuItem = submenu.findItem(checkedID);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the track-info dialog, the pending fetch, the spinner and refresh flags, the auto-play
     * track and the status text, using the keys onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved only while a fetch is running.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is left out and onCreate defaults it to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Saved after any auto-play has already reset it to -1, so a rotation does not play it
        // again.
        savedInstanceState.putInt("AutoPlayTrack", autoPlayTrack);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Result of the storage prompt. The request codes are the menu groups 1 to 3, and group 3
     * becomes alarm type 4, the same mapping setSoundWithPermissionCheck uses.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Empty grantResults (an interrupted request) counts as refused.
        switch (requestCode) {
            case 1: // Phone ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneItem(pendingPermissionTrack, 1);
                }
                break;
            case 2: // Notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneItem(pendingPermissionTrack, 2);
                }
                break;
            case 3: // Alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneItem(pendingPermissionTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending fields are cleared for every request code, including those passed to the
        // superclass.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Supplies the layout used by the base activity's setup.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request code 50 returns from the write-settings screen. The chain continues only if access
     * was granted and both pending fields are still set; otherwise they are cleared.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        switch(request) {
            case 50:
                if (canWriteSettings()) {
                    // Continues with the storage step, using the stored menu group and position.
                    if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                        setSoundWithPermissionCheck(pendingPermissionRequest, pendingPermissionTrack);
                    }
                } else {
                    // Refusal ends the chain; the user must start again from the context menu.
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }

        super.onActivityResult(request, result, data);
    }

    /**
     * When the activity comes back from the stopped state with an expandable playlist, the ad is
     * refreshed and the playlist is re-synced according to the manager's last status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Non-expandable playlists are built once in onCreate and need no re-sync.
        if (playlistExpandable ) {
            AdManager.refresh();
            // EXPANDED triggers a fresh expansion from resources; SAVED reloads the file with a
            // 24-hour maximum age; any other status changes nothing.
            PlaylistStatus status = Audio369868_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

}
