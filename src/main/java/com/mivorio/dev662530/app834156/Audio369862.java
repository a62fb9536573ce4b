/*
 * Runs an audio playlist screen. It gets a playlist in one of three ways: built straight from
 * resource arrays, loaded from a saved file, or expanded by the Audio369862_PlaylistManager
 * service. It shows that playlist in a RecyclerView and drives an AudioService, which is bound in
 * onStart and released in onStop. Play, pause, stop, previous and next are sent to the service as
 * intents. The service reports back through local broadcasts, which AudioServiceReceiver turns
 * into seek bar, time, title and button changes, while PlaylistManagerReceiver swaps in playlists
 * as the manager finishes loading or expanding. Shuffle and repeat modes are kept in a private
 * preferences file and copied onto both the local and the service playlist. The shared fields
 * playlist, audioService and cacheService start null and are checked before most uses.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
 * The activity is its own click listener for the transport buttons and indicators. It is also the
 * track click listener and context menu listener that refreshList hands to PlaylistAdapter, so all
 * list interaction comes back to methods in this class.
 */
public class Audio369862 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /* Broadcast receiver that gets playback status updates from the AudioService */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is dropped unless the service holds a playlist that matches this
            // screen's playlist. Without this check, playback of another playlist would overwrite
            // this screen's seek bar, times and title.
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev662530.app834156.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.STATE");
                intent.getIntExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
                // PlaybackState.valueOf needs the STATE extra to be the exact name of an enum
                // constant. A missing extra or an unknown name throws before any branch runs; it
                // never reaches the default case.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is starting. The title is taken from the service, the pause
                    // button is shown, any paused blinking ends, and the seek bar and current time
                    // go back to zero until POSITION_CHANGED updates arrive.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        // refreshPlaybackUi re-reads duration and position from the service and
                        // starts the once-a-second progressUpdater, so the seek bar catches up
                        // once preparation has finished.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // While paused, the current-time text blinks through blinker. The
                        // Preparing, Playing and Stopped branches end the blinking again through
                        // stopBlinking.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        // The cached seek bar can be null, because onStop clears it, so it is
                        // looked up again before being reset.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked only when it shows something other than the
                        // no-track text, so a screen already showing that text keeps it.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // The whole list is rebound after any state change, so PlaylistAdapter rows are
                // redrawn against the service's new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev662530.app834156.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position uses the same units as the service's getPosition and getDuration,
                    // and TimeFormatter.format turns it into the displayed text. A missing extra
                    // reads as 0.
                    int position = intent.getIntExtra("com.mivorio.dev662530.app834156.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.mivorio.dev662530.app834156.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.NOW_PLAYING_TEXT");
                // A missing or empty text falls back to the no-track string. A non-empty text is
                // still blanked while the service is stopped and the screen is not showing the
                // no-track text, which matches what the Stopped branch does.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);

            } else if ("com.mivorio.dev662530.app834156.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev662530.app834156.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.ERROR_MESSAGE");
                // A missing message leaves the current title in place.
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /* Broadcast receiver that gets event messages from AudioCacheService */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the results of the playlist manager requests sent by startPlaylistLoad,
     * expandPlaylist and savePlaylist. It is registered and unregistered together with the other
     * receivers in onStart and onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev662530.app834156.Audio369862.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This must be computed before playlist is replaced. It is true when the service
                // has no playlist yet or still holds one matching the old local playlist; only
                // then is the service switched to the new object further down.
                boolean playing_current = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                // The stored modes are copied onto the loaded playlist, so modes saved inside the
                // file never override the user's current choice.
                Playlist.RepeatMode repeat_mode = getRepeatMode();
                Playlist.ShuffleMode shuffle_mode = getShuffleMode();
                Playlist loaded_playlist = Audio369862_PlaylistManager.getCurrentPlaylist();
                if (loaded_playlist != null) {
                    playlist = loaded_playlist;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;
                    // syncServicePlaylist runs before refreshList, so the new playlist already
                    // carries the service's current index and playback state when the adapter
                    // binds it.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving right after loading writes the just-applied shuffle and repeat modes
                    // back into the playlist file.
                    savePlaylist();

                    // startIndex is reset to 0 whenever a playlist is handed to the service, as in
                    // every other setPlaylist call in this class.
                    if (playing_current) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // refreshPlaybackUi does not start blinking, so paused playback of this
                    // playlist restarts the blinker here.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev662530.app834156.Audio369862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from resources through the
                // manager's EXPAND action, which answers with PLAYLIST_EXPANDED.
                expandPlaylist();

            } else if ("com.mivorio.dev662530.app834156.Audio369862.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as PLAYLIST_LOADED but without savePlaylist, because expandPlaylist
                // already asks the manager to save after expanding. The refresh animation stops
                // whether or not a playlist came back.
                boolean playing_current = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeat_mode = getRepeatMode();
                Playlist.ShuffleMode shuffle_mode = getShuffleMode();
                Playlist loaded_playlist = Audio369862_PlaylistManager.getCurrentPlaylist();
                if (loaded_playlist != null) {
                    playlist = loaded_playlist;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playing_current) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();

            } else if ("com.mivorio.dev662530.app834156.Audio369862.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev662530.app834156.Audio369862.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS holds a PlaylistStatus name. Only an expanding error ends the refresh
                // animation that expandPlaylist started.
                String status_string = intent.getStringExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.STATUS");
                if (status_string != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(status_string);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds the sharing text for one item: the title, then any non-empty artist, album and year
     * in parentheses separated by commas, then the url if the item has one. For title "T", artist
     * "A", no album and year "Y", the result is "T (A, Y)" before wrapping. Without a title, only
     * the url is used. A non-empty result is wrapped in the listening_to string; a null item or an
     * item with neither title nor url gives "".
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean show_artist = (artist != null && artist.length() > 0);
                boolean show_album = (album != null && album.length() > 0);
                boolean show_year = (year != null && year.length() > 0);

                // Parentheses are added only if at least one of the three parts is present, so a
                // bare title never gets an empty "()".
                if (show_artist || show_album || show_year) {
                    title += " (";
                    if (show_artist) {
                        title += artist;
                        if (show_album) {
                            title += ", " + album;
                        }
                        if (show_year) {
                            title += ", " + year;
                        }
                    } else if (show_album) {
                        title += album;
                        if (show_year) {
                            title += ", " + year;
                        }
                    } else {
                        if (show_year) {
                            title += year;
                        }
                    }
                    title += ")";
                }

                text = title;
                // The url follows the title after a single space. This only runs when the item
                // reports hasUrl.
                if (item.hasUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            } else {
                // With no title, the url alone becomes the text. With neither, text stays empty
                // and the method returns "" instead of a listening_to sentence around nothing;
                // callers then fall back to the app name.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }

        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    /**
     * type is 1, 2 or 3, for ringtone, notification or alarm. It doubles as the permission request
     * code, so onRequestPermissionsResult can map a grant back to the same RingtoneManager type.
     * The type and track are stored first because the grant arrives in a later callback. Both are
     * reset to -1 once the request is carried out or refused.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        // Here, can we write to external storage?
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission yet.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the system asks for a rationale, the user first sees a confirm dialog. Only
                // OK goes on to the system permission prompt; Cancel, back or tapping outside
                // clear the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is read when OK is pressed rather
                                        // than captured now, so it must still hold the type stored
                                        // above at that moment.
                                        ActivityCompat.requestPermissions(Audio369862.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }});
            } else {
                // No rationale is needed, so the permission is requested directly, with type as
                // the request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }

        } else {
            // We have permission, so we can save the file
            switch (type) {
                // Storage permission is already held, so the sound is set at once. A type outside
                // 1 to 3 sets nothing but still clears the pending state below.
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge as
     * MAX_AGE_MILLISECS. onCreate passes 0 when a track info dialog was showing or pending, and
     * one day (86,400,000 ms = 24 h) otherwise; onRestart also passes one day. The outcome returns
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev662530.app834156.Audio369862.PlaylistManager.action.LOAD",
                null, this, Audio369862_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", "Audio369862_playlist.json");
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called from metadata task callbacks, so the dialog work is posted to the handler to run on
     * the main thread. The task and pending item are cleared first so onSaveInstanceState does not
     * save a finished fetch, which would restart it after recreation.
     */
    // Ends the track info fetch: the task and its item are done with.
    void stopTrackInfoLoading() {
        metadataTask = null;
        pendingItem = null;
    }

    // New track info text starts at the top of the dialog.
    void refreshTrackInfo() {
        trackInfoScrollY = 0;
    }

    // Drops the track info dialog built for the previous track, so that it is built anew.
    void resetTrackInfoDialog() {
        removeDialog(TRACK_INFO_DIALOG);
    }

    /**
     * Shows the info dialog for a live item. The fetch state is cleared on the calling thread,
     * while all dialog work runs on the main thread through handler. With info other than null or
     * the empty() instance, the title gains info's name after a blank line, and the Shoutcast
     * section lists online state, current and unique listeners, peak, maximum and bitrate.
     * Otherwise only the item title and description are shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog opened for the fetch is removed before the result dialog
                    // appears.
                    removeDialog(PROGRESS_DIALOG);
                    String shoutcast_string;
                    if (info != null && info != ShoutcastInfo.empty()) {
                        // line.separator gives the platform line break placed between the title
                        // and name and between the lines of stream details.
                        String crlf = System.getProperty("line.separator");
                        if (info.getName().length() > 0) {
                            trackInfoTitle = item.title + crlf + crlf + info.getName();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        shoutcast_string = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crlf +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + crlf +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast_string = "";
                    }

                    // Artist, album and year do not apply here. They are cleared so values left
                    // over from an earlier track never appear in this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast_string;
                    trackInfoDescription = item.description;
                    // The description starts scrolled to the top. showingTrackInfo tells
                    // onPrepareDialog to fill the view and tells onSaveInstanceState that the
                    // dialog has content.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isDifferentFromLoaded(item.url);
                }
            });
        }
    }

    /* Background task that updates the cache states of the playlist's tracks */
    final class CacheUpdateTask extends AsyncTask {
        /**
         * The activity whose playlist and services the task reads. It must be set before execute,
         * because doInBackground dereferences it at once.
         */
        Audio369862 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean did_update = false;
            if (owner.playlist != null && owner.cacheService != null) {
                // Both network checks are read once per run, so a network change during the walk
                // only takes effect on the next run.
                boolean allow_cache = NetworkState.isCacheAllowed();
                boolean allow_auto_queue = NetworkState.isDownloadAllowed();
                if (owner.audioService != null) {
                    // The item now playing counts as current only if the service holds this same
                    // playlist. Otherwise AudioItem.empty() is used, so no item matches as
                    // current.
                    boolean playing_current = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem current_audio_item = (playing_current ? owner.audioService.getCurrentItem() : AudioItem.empty());
                    int n = owner.playlist.size();
                    // isCancelled is checked before each item, so the cancel(true) in onStop ends
                    // the walk early instead of finishing the whole playlist.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean is_current_item = item.isSameAs(current_audio_item);
                            if (owner.cacheService.isCached(url)) {
                                CacheItem cache_item = owner.cacheService.getCacheItem(url);
                                // A flagged record keeps its flag only if caching is allowed and
                                // the stored path resolves to an existing file.
                                if (cache_item.fileFlag) {
                                    boolean allowed = false;
                                    if (allow_cache && owner.cacheService != null && cache_item.path != null && cache_item.path.length() > 0) {
                                        allowed = new File(owner.cacheService.getCachedPath(cache_item.path)).exists();
                                    }
                                    if (!allowed) {
                                        owner.cacheService.setFileFlag(url, false);
                                        did_update = true;
                                    }
                                } else if (cache_item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean allowed = false;
                                    if (allow_cache && owner.cacheService != null && cache_item.path != null && cache_item.path.length() > 0) {
                                        allowed = new File(owner.cacheService.getCachedPath(cache_item.path)).exists();
                                    }
                                    if (allowed) {
                                        owner.cacheService.setFileFlag(url, true);
                                    } else {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    did_update = true;
                                }

                                CacheItem.CacheState item_state = cache_item.state;
                                // Queued downloads start only when the network allows automatic
                                // downloads and the item is downloadable and not a live stream.
                                if (allow_auto_queue && item_state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        owner.cacheService.downloadFile(item.url);
                                    }
                                } else if (item_state == CacheItem.CacheState.PLAYING || item_state == CacheItem.CacheState.STREAMING) {
                                    if (playing_current && is_current_item) {
                                    } else {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        did_update = true;
                                    }
                                }
                            }

                            // The current item's record is then set from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused. In any other player
                            // state the record is left alone and does not count as updated.
                            if (playing_current) {
                                if (is_current_item) {
                                    if (owner.audioService.isPlaying()) {
                                        if (owner.audioService.isStreaming()) {
                                            owner.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        } else {
                                            owner.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        }
                                    } else if (owner.audioService.isPaused()) {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    } else {
                                        continue;
                                    }
                                    did_update = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player no item can be current, so only the file checks run.
                    // continue skips the update count for records whose file is still valid, or
                    // that are neither flagged nor downloaded.
                    int n = owner.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (owner.cacheService.isCached(url)) {
                                CacheItem cache_item = owner.cacheService.getCacheItem(url);
                                if (cache_item.fileFlag) {
                                    boolean allowed = false;
                                    if (allow_cache && owner.cacheService != null && cache_item.path != null && cache_item.path.length() > 0) {
                                        allowed = new File(owner.cacheService.getCachedPath(cache_item.path)).exists();
                                    }
                                    if (allowed) {
                                        continue;
                                    }
                                    owner.cacheService.setFileFlag(url, false);
                                } else if (cache_item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean allowed = false;
                                    if (allow_cache && owner.cacheService != null && cache_item.path != null && cache_item.path.length() > 0) {
                                        allowed = new File(owner.cacheService.getCachedPath(cache_item.path)).exists();
                                    }
                                    if (allowed) {
                                        owner.cacheService.setFileFlag(url, true);
                                    } else {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                did_update = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            return new Boolean(did_update);
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean did_update = ((Boolean) result).booleanValue();
            if (!isCancelled() && did_update && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /* Updates the shuffle indicator's icon and color */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle_mode) {
        // The view is looked up on each call because it belongs to the inflated controls and may
        // be absent. SEQUENTIAL, and the default case, sets the plain shuffle icon tinted with
        // iconColor. SHUFFLE keeps the current icon and tints it with themeColor, so colour alone
        // shows that shuffle is on.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int newColor;
            switch (shuffle_mode) {
                default:
                case SEQUENTIAL:
                {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(drawable);
                    newColor = iconColor;
                    break;
                }
                case SHUFFLE:
                {
                    newColor = themeColor;
                    break;
                }
            }
            shuffleIndicator.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, redraws the
     * indicator, stores the mode name under SHUFFLE_MODE_PREF and shows toast_string if it is
     * non-empty. Choosing SHUFFLE reshuffles the local playlist on every call, even if it was
     * already shuffled.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffle_mode, String toast_string) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle_mode;
            if (shuffle_mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffle_mode;
            // Shuffle the service's playlist too, unless it is identical to the local one.
            if (shuffle_mode == Playlist.ShuffleMode.SHUFFLE) {
                // A service playlist that already has the local order, such as the same object
                // that was just shuffled above, is not shuffled a second time. A differently
                // ordered or separate one gets its own shuffle, and so does any service playlist
                // when there is no local playlist.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffle_mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor pref_editor = prefs.edit();
            if (pref_editor != null) {
                // The stored enum name is what getShuffleMode reads back, so the indicator, the
                // menu check marks and later playlists all follow it.
                pref_editor.putString(SHUFFLE_MODE_PREF, shuffle_mode.name());
                pref_editor.commit();
            }
        }
        if (toast_string != null && toast_string.length() > 0) {
            showToast(toast_string);
        }
    }

    /**
     * OFF and ALL_TRACKS both use the plain repeat icon, and ONE_TRACK uses the repeat-one icon.
     * OFF is tinted with iconColor and the other two with themeColor, so the colour shows that
     * repeat is on and the icon shows which kind.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat_mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int newColor;
            switch (repeat_mode) {
                default:
                case OFF:
                {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    newColor = iconColor;
                    break;
                }
                case ONE_TRACK:
                {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    newColor = themeColor;
                    break;
                }
                case ALL_TRACKS:
                {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(Audio369862.this, R.attr.colorPrimary));
                    newColor = themeColor;
                    break;
                }
            }

            repeatIndicator.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service receives the repeat mode through its own setter, rather than through its
     * playlist as shuffle does. The local playlist and the REPEAT_MODE_PREF preference are then
     * updated, followed by the indicator and the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat_mode, String toast_string) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat_mode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat_mode;
        }
        updateRepeatIndicator(repeat_mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor pref_editor = prefs.edit();
            if (pref_editor != null) {
                pref_editor.putString(REPEAT_MODE_PREF, repeat_mode.name());
                pref_editor.commit();
            }
        }
        if (toast_string != null && toast_string.length() > 0) {
            showToast(toast_string);
        }
    }


    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument. Back
     * or tapping outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /* Shows either the pause or the play button */
    private void updatePlayPauseButtons(boolean on_this_activity) {
        // Exactly one of play and pause is visible. Pause shows only when on_this_activity is true
        // and the service holds this playlist; play shows otherwise. Callers pass true for
        // Preparing and Playing, and the service's isPlaying result from refreshPlaybackUi. Both
        // buttons are looked up lazily and cached.
        boolean show_pause = (on_this_activity && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show_pause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show_pause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True when url is non-null and differs from lastLoadedHtml; a null url counts as not
     * different. onPrepareDialog uses it to decide whether a live item's stream info must be
     * fetched.
     */
    private boolean isDifferentFromLoaded(String url) {
        if (url != null && !url.equals(lastLoadedHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Permission to change system sounds is granted on a system settings screen, not through a
     * runtime prompt. After the user confirms, that screen opens for this package with request
     * code REQUEST_MANAGE_WRITE_SETTINGS. onActivityResult then resumes the stored type and track
     * through setRingtoneWithPermission. Cancel or dismissing clears them.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI points the settings screen at this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev662530.app834156"));
                                startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }});
    }

    /* Hands a newly loaded playlist to the service, keeping the service's current track */
    private void syncServicePlaylist(Playlist new_playlist) {
        // If the service's playlist matches the local one, new_playlist just takes the service's
        // playback state. Otherwise the service playlist must match new_playlist, or the method
        // returns without handing anything over. In that case the service's current track is first
        // located in new_playlist and made current there. If the service has no playlist at all,
        // new_playlist is installed unchanged.
        if (audioService != null && new_playlist != null) {
            Playlist service_playlist = audioService.getPlaylist();
            if (service_playlist != null) {
                Playlist.checkState();
                if (!service_playlist.matches((Object) playlist)) {
                    if (!service_playlist.matches(new_playlist)) {
                        return;
                    }
                    int index = service_playlist.getCurrentIndex();
                    // The service's own index is trusted only while it still points at the item
                    // the service reports as current. An index of -1, or a mismatch, triggers a
                    // search of the new playlist.
                    if (index == -1 || !AudioItem.areSame(service_playlist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current_item = audioService.getCurrentItem();
                        if (current_item != null) {
                            index = new_playlist.indexOf(current_item);
                            // If the exact item is not found (-1), its url is searched instead, so
                            // a reloaded copy of the same track with the same url still matches.
                            if (index == -1) {
                                index = new_playlist.indexOf(current_item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid for new_playlist, such as -1 when the track is
                    // absent, leaves its current index unchanged.
                    if (new_playlist.isValidIndex(index)) {
                        new_playlist.setCurrentIndex(index);
                    }
                }
                new_playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(new_playlist);
            audioService.startIndex = 0;
        }
    }

    private static boolean enabled = true;
    private static NavigationHelper navigationHelper = new NavigationHelper();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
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
    protected void setContentView() {
        // Hook for the base activity. The audio_main layout supplies the music_controls stub, the
        // recycler and the ad layout that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Request code for the write-settings screen. It differs from the 1 to 3 ringtone permission
     * codes, so onActivityResult can tell the two flows apart.
     */
    static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;
    /**
     * Type (1 ringtone, 2 notification, 3 alarm) and track index of a ringtone request waiting on
     * a permission; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * The playlist shown in the list. It can be the very object the service plays, because
     * onServiceConnected adopts the service's matching playlist.
     */
    private Playlist playlist;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Cache reconciliation task, cancelled in onStop.
     */
    private CacheUpdateTask cacheTask;
    /**
     * Set by cacheConnection. When it is null, cache actions fall back to starting
     * AudioCacheService with DOWNLOAD or DELETE intents.
     */
    private AudioCacheService cacheService;
    private CacheRequest cacheObserver;

    /**
     * Set in playbackConnection.onServiceConnected and cleared in onDestroy.
     */
    private AudioService audioService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A single Toast reused by showToast, so a new message replaces the visible one instead of
     * queuing behind it.
     */
    private Toast toast = null;

    /* Blinks the current time while playback is paused */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current-time text between visible and invisible. stopBlinking
            // stops the timer and shows the text again, so it is not left hidden.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Start values until applyColorTheme, which runs at the end of onCreate and again on a toolbar
     * swatch, replaces them.
     */
    private int themeColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;

    /**
     * True while a bind to AudioService is in flight, so onStart and playTrack do not bind again
     * before onServiceConnected sets serviceBound.
     */
    private boolean serviceBindRequested = false;

    /**
     * These flags gate the ringtone, notification, alarm and share entries of the track context
     * menu and their handlers. shareInMenu decides whether the toolbar share action is kept. All
     * start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareInMenu = false;

    /**
     * Keys in the getPrefs file. The stored values are enum constant names.
     */
    private static final String SHUFFLE_MODE_PREF = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

    /**
     * Ids of the managed dialogs. onCreateDialog creates them and onPrepareDialog fills them.
     */
    static final int PROGRESS_DIALOG = 3;
    private static final int TRACK_INFO_DIALOG = 2;

    /**
     * Item whose info is being fetched. It is saved in the instance state, so a restored activity
     * knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * The running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask metadataTask;
    /**
     * Url compared by isDifferentFromLoaded. It is saved and restored with the instance state.
     */
    volatile String lastLoadedHtml;
    private View trackInfoView;
    /**
     * True while the info dialog holds content. onPrepareDialog fills the view only while it is
     * set, and both ways of closing the dialog clear it.
     */
    boolean showingTrackInfo;
    /**
     * The dialog's texts, filled by showTrackInfo or by the tag listener and kept across
     * recreation through the bundle. A null or empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog content. onSaveInstanceState saves it and onPrepareDialog
     * reapplies it.
     */
    int trackInfoScrollY;
    /**
     * Id passed to AppNames.getName for the fallback share sentence used when no track can be
     * described.
     */
    int shareFallbackId = -1;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /* Activity startup code here */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All receivers are registered through this manager in onStart, so it must exist before
        // onStart runs.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio369862_activity_title);

        // The controls come from a stub. setInflatedId(-1) leaves the inflated root with the id
        // from its own layout instead of assigning a replacement.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause, previous, next and the two indicators all route to onClick, which
        // dispatches on the view id.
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

        ImageButton shuffle_indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle_indicator != null) {
            shuffle_indicator.setOnClickListener(this);
        }

        ImageButton repeat_indicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat_indicator != null) {
            repeat_indicator.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, because this line and several later methods use
        // it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showingGetTrackInfo = false;
        // Restores the info dialog state, a pending fetch, the title and the refresh flags. A
        // non-null GettingTrackInfo item means a fetch was under way when the state was saved.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastLoadedHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingGetTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is written back to the view at once, and statusText is restored with
            // it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistCanBeExpanded = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // After recreation the bundle value wins. It is -1 once the first auto-play has
            // happened, so that track does not start again. On a fresh start the intent's
            // AutoPlayTrack extra picks the track, with -1 meaning none.
            autoPlayTrack = savedInstanceState != null ? savedInstanceState.getInt(AutoPlayTrack, -1)
                    : intent.getIntExtra(AutoPlayTrack, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
        // Three ways to get a playlist. If the manager is busy, nothing is started and its
        // broadcast will deliver the result. If the resources describe an expandable playlist, the
        // saved file is loaded. Otherwise the playlist is built straight from the resource arrays
        // and shown.
        if (!Audio369862_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistCanBeExpanded = Playlist.isExpandable(this, R.array.Audio369862_track_types, R.array.Audio369862_track_files);
            if (playlistCanBeExpanded) {
                needRefreshAction = true;
                // A showing or pending info dialog gives a max age of 0; otherwise the limit is
                // one day (86,400,000 ms).
                long max_age = (showingTrackInfo || showingGetTrackInfo ? 0L : 86400000L);
                startPlaylistLoad(max_age);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio369862/playlist_834156_662530_369862";
                Playlist.PlaylistExpander trackExpander =
                        playlistExpander.withResources(this, R.array.Audio369862_track_files, R.array.Audio369862_track_titles, R.array.Audio369862_track_descriptions, R.array.Audio369862_track_types);
                // The built playlist uses the stored modes and takes this class's name as its id.
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.playlistId = getClass().getName();
                playlist = trackExpander.build();
                refreshList();
            }

        } else {
            // Only a fresh start recomputes the expandability flags; after recreation the restored
            // values stand. An expansion still in progress restarts the refresh animation, which
            // is deferred until the menu exists.
            if (savedInstanceState == null) {
                playlistCanBeExpanded = Playlist.isExpandable(this, R.array.Audio369862_track_types, R.array.Audio369862_track_files);
                needRefreshAction = playlistCanBeExpanded;
            }
            if (Audio369862_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        {
            LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
            AdManager.loadContentAd(this, adLayout);
        }

        Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            displayRotation = disp.getRotation();
        }

        // -1 means no swatch colour yet, so themeColor comes from the toolbar theme's primary
        // colour.
        applyColorTheme(-1);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio369862_activity_title);
    }

    private int displayRotation = -1;

    private static final String AutoPlayTrack = "AutoPlayTrack";
    private int autoPlayTrack = -1;

    /* Activity menu implementation */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        {
            // Share stays as an always-visible action only when shareInMenu is set; otherwise it
            // is removed from the menu.
            if (shareInMenu) {
                MenuItem share_item = menu.findItem(R.id.share);
                if (share_item != null) {
                    share_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    if (share_item != null) {
                        share_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        share_item.setIcon(R.drawable.ic_share_black_24dp);
                    }
                }
            } else {
                menu.removeItem(R.id.share);
            }

            // Refresh is kept only when needRefreshAction is set, and its item is remembered so
            // the refresh animation can expand and collapse it.
            if (needRefreshAction) {
                refreshMenuItem = menu.findItem(R.id.refresh);
                // An animation requested before the menu existed starts now that refreshMenuItem
                // is known.
                if (startProgressWhenActionReady) {
                    startRefreshAnimation();
                }
            } else {
                refreshMenuItem = null;
                menu.removeItem(R.id.refresh);
            }
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens and checks the submenu entries for the stored shuffle and
        // repeat modes, so changes made with the indicator buttons show here.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                boolean is_sequential = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL);
                int item_id = (is_sequential ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                item = shuffleMenu.findItem(item_id);
                if (item != null) item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                int item_id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    default:
                    case OFF:
                        item_id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        item_id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        item_id = R.id.repeat_mode_all;
                        break;
                }
                item = repeatMenu.findItem(item_id);
                if (item != null) item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once and reused until removeDialog. The code removes them
        // after each use, so the next showDialog builds a fresh one.
        switch (id) {
            case PROGRESS_DIALOG:
                ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch with interruption and
                // clears metadataTask and pendingItem. Nothing is cleared if no task is running.
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                return progDialog;

            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this).
                                setView(trackInfoView).
                                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Both OK and cancel clear showingTrackInfo, so a later
                                        // onPrepareDialog leaves the view alone and saved state
                                        // records the dialog as closed.
                                        showingTrackInfo = false;
                                    }
                                }).
                                setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                });

                return builder.create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case PROGRESS_DIALOG: {
                final AudioItem item = pendingItem;
                // Without a pending item there is nothing to fetch. The dialog is removed on a
                // later turn of the main loop through handler, not during its own preparation.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(PROGRESS_DIALOG);
                            }
                        });
                    }
                    break;
                }
                // A live item with a url different from lastLoadedHtml starts a MetadataFetchTask
                // on that url. A url equal to it shows the info dialog at once with empty info.
                if (item.type.isLive()) {
                    if (isDifferentFromLoaded(item.url)) {
                        pendingItem = item;
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(new Audio369862$16(this, item));
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                    break;
                }
                pendingItem = item;
                // The tag listener is shared by the asset and remote tasks. It clears the fetch
                // state and then fills the dialog fields on the main thread.
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(PROGRESS_DIALOG);
                                    // An empty tag title, or unreadable tags (null), fall back to the playlist title.
                                    trackInfoTitle = (info != null && info.title != null && info.title.length() > 0 ? info.title : item.title);
                                    // Null info leaves artist, album and year null, and their
                                    // sections are then hidden.
                                    trackInfoArtist = info != null ? info.artist : null;
                                    trackInfoAlbum = info != null ? info.album : null;
                                    trackInfoYear = info != null ? info.year : null;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                    }
                };
                // Assets are opened relative to the playlist folder when it is non-empty. For
                // example, folder "music" and url "track1.mp3" open "music/track1.mp3", while no
                // folder opens "track1.mp3".
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    metadataTask = assetTask;
                    try {
                        String url = item.url;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = (folder != null && !"".equals(folder) ? folder + "/" + url : url);
                        // openFd throws IOException when the asset cannot be opened as a file
                        // descriptor, and the catch below handles that.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        // On failure the info dialog still opens, showing only the playlist title
                        // and description.
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(PROGRESS_DIALOG);
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            });
                        }
                    }
                } else {
                    // Any item that is neither live nor an asset has its tags read from its url.
                    RemoteMetadataTask urlTask = new RemoteMetadataTask(listener);
                    metadataTask = urlTask;
                    urlTask.execute(new String[]{item.url});
                }
                break;
            }
            case TRACK_INFO_DIALOG:
                // The fields are filled only while showingTrackInfo is set and the view has been
                // inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
                }

                // Each section (heading, divider line and text) is visible only when its value is
                // non-empty. Otherwise all three are set to GONE, so an empty section takes no
                // space.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeading != null)
                        descHeading.setVisibility(View.VISIBLE);
                    if (descLine != null)
                        descLine.setVisibility(View.VISIBLE);
                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout has measured the new
                            // text. ScrollView clamps scrollTo to the content size, so scrolling
                            // now could stop short.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHeading != null)
                        descHeading.setVisibility(View.GONE);
                    if (descLine != null)
                        descLine.setVisibility(View.GONE);
                    if (descText != null)
                        descText.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean did_handle_event = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The list position is saved before refreshing, so refreshList can scroll back to
                // it when the expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Shuffle choices set the mode without a toast.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                did_handle_event = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                did_handle_event = false;
                break;

            case R.id.repeat_mode_single:
                // Repeat choices need a loaded playlist; without one the item is passed on
                // unhandled.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    did_handle_event = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    did_handle_event = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    did_handle_event = false;
                }
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text followed by the current item's
                // url. With no loaded track, the local playlist's current item is described. If
                // that also gives nothing, the app name is used.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no-track placeholder is not shared as if it were a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item_title = audioService.getCurrentItem();
                    if (item_title != null) {
                        if (item_title.hasUrl()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += item_title.url;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppNames.getName(this, shareFallbackId));
                }
                {
                    Intent sharing_intent = new Intent(Intent.ACTION_SEND);
                    sharing_intent.setType("text/plain");
                    sharing_intent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(sharing_intent);
                }
                break;
            case R.id.stop:
                // Stop is sent as an intent to the service's own class, using the action the
                // service reports from getStopAction.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio369862.this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                did_handle_event = false;
                break;
        }

        // false is returned only when neither this switch nor the base class handled the item.
        if (!did_handle_event) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /* Standard lifecycle implementation */

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves everything onCreate restores: the pending fetch item, the info dialog fields, the
        // refresh flags, the auto-play track and the title.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastLoadedHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll offset is read now, because trackInfoScrollY only holds the value from
        // when the dialog was filled.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistCanBeExpanded);
        savedInstanceState.putInt(AutoPlayTrack, autoPlayTrack);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /* Request permissions result callback */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 are the types set in setRingtoneWithPermission. The saved track is used
        // only when the first result is a grant, and an empty result array counts as refused.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared for every code, including codes passed on to the base
        // class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /* Start activity result callback */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Coming back from the write-settings screen, the grant is read from canWriteSettings
        // rather than from resultCode. On success, a stored request continues into the storage
        // permission step.
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * When set, the next service connection or refreshList starts track 0. onCreate clears it.
     */
    private boolean refreshPending;

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int useThemeColor) {
        // A swatch of -1 means none. Otherwise it becomes the controls' background. useThemeColor
        // is passed to applyColorTheme, where -1 again means use the toolbar theme.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout clayout = (LinearLayout) findViewById(R.id.music_controls);
            if (clayout != null) {
                clayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyColorTheme(useThemeColor);
    }

    private int swatchColor;

    /**
     * Sets themeColor from the given colour, or for -1 from the toolbar theme's primary colour; it
     * stays unchanged if the theme attribute is absent. iconColor becomes the theme's accent
     * colour, with themeColor as the fallback. Buttons, title and times use themeColor; both
     * indicators start with iconColor until their update methods run.
     */
    private void applyColorTheme(int useThemeColor) {
        if (useThemeColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Resources.Theme resolvedTheme = ThemeUtils.getThemeStyle(this, toolbarTheme);
                this.themeColor = ThemeUtils.getPrimaryColor(resolvedTheme);
            }
        } else {
            this.themeColor = useThemeColor;
        }
        iconColor = themeColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Resources.Theme resolvedTheme = ThemeUtils.getThemeStyle(this, toolbarTheme);
            this.iconColor = ThemeUtils.getAccentColor(resolvedTheme, this.themeColor);
        }

        /* Play button */
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        /* Pause button */
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        /* Track title */
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.themeColor);
        }

        /* Current time */
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.themeColor);
        }

        /* Previous button */
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        /* Next button */
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        /* Shuffle indicator */
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        /* Repeat indicator */
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        /* Total time */
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.themeColor);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback position and list scroll are saved on every pause. retainingInstance is reset
        // here and is set again only if the pause is part of a configuration change.
        savePlaybackState();
        retainingInstance = false;
    }

    private boolean retainingInstance;

    /* Marks that the activity is being recreated for a configuration change */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The support library calls this only when the activity is recreated for a configuration
        // change, after onStop. The flag is therefore true only during that recreation.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to a stopped screen with an expandable playlist: if the manager last expanded,
        // expand again; if it last saved, reload the saved file with the one-day age limit.
        if (playlistCanBeExpanded) {
            AdManager.refresh();
            PlaylistStatus status = Audio369862_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Rebuilds the controls from the service. When the service holds this playlist and a track is
     * loaded, the seek bar takes the duration as its max and the current position, the times are
     * set, and the updater starts if playing. Without a service, or on another playlist,
     * everything resets to zero with the no-track title. A position or duration of -1 shows as
     * 0:00.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when no view is cached, no title is stored, or
                    // the title is the no-track text. A title set by a broadcast or an error
                    // message stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String timeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);

                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // progressUpdater reposts itself every 1000 ms for as long as the service
                        // reports playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each refresh. Only drags by the user seek
                // the service, and only while it holds this playlist; the time text follows the
                // drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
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
                // Pause shows only while the service is actually playing.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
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
    }

    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /* Start receiving broadcasts from service */
    @Override
    protected void onStart() {
        // Binds to AudioService once per start, registers the three local receivers, then
        // refreshes the controls. onStop undoes each step. The null checks on the receiver fields
        // prevent registering the same receivers twice.
        super.onStart();

        // The player type preference is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested blocks a second bind while the first is still connecting. Both
        // flags are cleared in onStop when unbinding.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent1 = new Intent("com.mivorio.dev662530.app834156.audio.action.START",
                    null, this, AudioService.class);
            intent1.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running. The START action and
            // PLAYER_TYPE extra travel with the binding intent.
            bindService(intent1, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app834156.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev662530.app834156.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev662530.app834156.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev662530.app834156.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev662530.app834156.broadcast.ERROR");
            // A filter only rejects intents that carry categories it lacks, so broadcasts sent
            // without any category still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                localBroadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev662530.app834156.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app834156.Audio369862.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev662530.app834156.Audio369862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev662530.app834156.Audio369862.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev662530.app834156.Audio369862.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev662530.app834156.Audio369862.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        // Saves the playlist unless the manager is already saving or expanding. Then it cancels
        // the cache task, unbinds, unregisters each receiver and drops the cached title and seek
        // bar views, so the next start looks them up again.
        super.onStop();
        if (playlistCanBeExpanded && !Audio369862_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also runs when only a bind was requested, because bindService has already been
        // called in that case.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (serviceReceiver != null) {
            localBroadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /* Called when user selects a track to play */
    @Override
    public void onTrackClick(int selected_track) {
        // Negative indices from the adapter are ignored.
        if (selected_track < 0) {
            return;
        }
        playTrack(selected_track);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int selected_track) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(selected_track)) {
            return;
        }

        AudioItem item = playlist.getItem(selected_track);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, selected_track, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed) {
            if (hasTelephony()) {
                menu.add(1, selected_track, 0,
                        R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationAllowed) {
            menu.add(2, selected_track, 0,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(3, selected_track, 0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, selected_track, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index and the group id carries the action; -1 means the
        // item is not a track entry and goes to the base class. Groups whose conditions fail break
        // out of the switch and still return true at the end.
        int selected_track = item.getItemId();

        if (selected_track == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                // Ringtone-type actions first need the write-settings grant and then the storage
                // permission. canWriteSettings always returns true below Android M.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, selected_track);
                    } else {
                        requestWriteSettingsPermission(1, selected_track);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, selected_track);
                    } else {
                        requestWriteSettingsPermission(2, selected_track);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, selected_track);
                    } else {
                        requestWriteSettingsPermission(3, selected_track);
                    }
                    return true;
                }
                break;
            case 4:
                // Sharing a track describes it with describeItem and falls back to the app name,
                // like the toolbar share action.
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item_title = playlist.getItem(selected_track);
                        if (item_title != null) {
                            String text = describeItem(item_title);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppNames.getName(this, shareFallbackId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Track info: the item is stored as pending and the progress dialog is shown;
            // onPrepareDialog then starts the matching fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audio_item = playlist.getItem(selected_track);
                    if (audio_item != null) {
                        audio_item.type.isLive();
                        pendingItem = audio_item;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                return true;
            // Download then play. A play intent for this track and playlist, carrying a pending
            // intent to reload the saved playlist file, is wrapped in a PendingIntent that the
            // cache service receives with the download. IdGenerator.next gives each PendingIntent
            // its own request code, so the system does not merge it with another pending intent
            // for an equal intent.
            case 11:
                if (playlist != null) {
                    AudioItem audio_item = playlist.getItem(selected_track);
                    if (audio_item != null && audio_item.isDownloadable() &&
                            !audio_item.type.isLive()) {
                        int actionId = IdGenerator.next();
                        Playlist play_playlist = playlist;
                        String title = audio_item.title;
                        Intent play_intent = new Intent("com.mivorio.dev662530.app834156.audio.action.PLAY",
                                null, this, AudioService.class);
                        play_intent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", selected_track);
                        play_intent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
                        if (play_playlist != null) {
                            play_intent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_ID", play_playlist.id);
                        }
                        play_intent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio369862_PlaylistManager.getKeyPrefix());
                        if (title != null && !title.isEmpty()) {
                            play_intent.putExtra("com.mivorio.dev662530.app834156.extra.TITLE", title);
                        }
                        Intent load_intent =
                                Audio369862_PlaylistManager.createLoadIntent(
                                        this, "Audio369862_playlist.json");
                        play_intent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), load_intent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, actionId, play_intent, 0);
                        if (pendingIntent != null) {
                            // The bound cache service is used when present. Otherwise a DOWNLOAD
                            // intent starts AudioCacheService with the url, autoplay on and the
                            // same pending intent.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audio_item.url, false, true, pendingIntent);
                            } else {
                                Intent intent1 = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent1.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", audio_item.url);
                                intent1.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY", true);
                                intent1.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent1);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        } else {
                            Toast.makeText(Audio369862.this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            // Plain download without autoplay, through the bound service or a DOWNLOAD intent.
            case 12:
                if (playlist != null) {
                    AudioItem audio_item = playlist.getItem(selected_track);
                    if (audio_item != null && audio_item.isDownloadable() &&
                            !audio_item.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audio_item.url);
                        } else {
                            Intent intent1 = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent1.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", audio_item.url);
                            intent1.putExtra("com.mivorio.dev662530.app834156.extra.AUTOPLAY", false);
                            startService(intent1);
                        }
                        return true;
                    }
                }
                break;
            case 13:
                // Cancelling a download needs the bound cache service; without it nothing is done.
                if (playlist != null && cacheService != null) {
                    AudioItem audio_item = playlist.getItem(selected_track);
                    if (audio_item != null) {
                        cacheService.cancelDownload(audio_item.url);
                        return true;
                    }
                }
                break;
            // Groups 14 and 15 both play the track.
            case 14:
            case 15:
                playTrack(selected_track);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause, and stop in group 17, act only when the service holds this playlist and the
            // track is its current one. Autoplay is turned off before the intent is sent.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean is_current = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selected_track));
                    if (is_current) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent1 = new Intent(audioService.getPauseAction(), null,
                                Audio369862.this, audioService.getClass());
                        startService(intent1);
                        return true;
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean is_current = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selected_track));
                    if (is_current) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent1 = new Intent(audioService.getStopAction(), null,
                                Audio369862.this, audioService.getClass());
                        startService(intent1);
                        return true;
                    }
                }
                break;
            // Restart from the beginning. The current track is seeked to 0. For any track, the
            // cached playback position is reset to 0 when the cache service is bound, and then the
            // list is redrawn.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean is_current = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selected_track));
                    boolean refresh_list = false;
                    if (is_current) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUrl(selected_track), 0);
                        }
                        refresh_list = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUrl(selected_track), 0);
                            refresh_list = true;
                        }
                    }
                    if (refresh_list) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached file, through the bound service or a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audio_item = playlist.getItem(selected_track);
                    if (audio_item != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(audio_item.url);
                        } else {
                            Intent intent1 = new Intent("com.mivorio.dev662530.app834156.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent1.putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", audio_item.url);
                            startService(intent1);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch, stops the blink timer and drops the service reference. The
        // binding itself was already released in onStop.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        blinker.stop();
        audioService = null;
        super.onDestroy();
    }


    /* Update start and end times */
    private void setCurrentTime(String time) {
        // Looked up lazily and cached; a missing view turns the call into nothing.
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

    private String statusText;

    private void setTrackTitle(String title) {
        // statusText keeps the title even when the view is missing, so onSaveInstanceState can
        // save it and the receivers can compare against it.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void stopBlinking() {
        // The timer is stopped only once currentTimeView has been looked up, and the text is made
        // visible in case a tick left it hidden.
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /* Service interface */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service object comes from the binder's serviceReference. The cache's current
            // file is set before this activity's own cache file is loaded and merged into it.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio369862_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A disconnect leaves cacheService set; only the bound flag and the observer are
            // cleared.
            cacheBound = false;
            cacheObserver = null;
        }
    };

    private boolean cacheBound;

    private boolean serviceBound = false;
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Once the service is known, the controls are refreshed, and paused playback of this
            // playlist starts the blinker again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // An empty service adopts the local playlist without playing. A service with a
            // matching playlist is adopted the other way, so both sides share one object, and the
            // adapter is pointed at it. A pending auto-play track then starts once, or track 0 if
            // a refresh asked for it.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist playing_playlist = audioService.getPlaylist();
                    if (playing_playlist == null || playing_playlist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.matches(playing_playlist)) {
                        playlist = playing_playlist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playing_playlist);
                        }
                    }
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        refreshPending = false;
                    } else if (refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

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
     * Checks in order that external storage is mounted, that the playlist and item exist, that the
     * item is not a live stream and, for a ringtone, that the device has telephony. At the first
     * failure it shows a toast naming the sound type. Otherwise SetRingtoneService receives the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int trackIndex, int type) {
        String status = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(status)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLive()) {
                    Toast.makeText(Audio369862.this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(Audio369862.this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(Audio369862.this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /* Returns the display name of a ringtone type */
    private String getSoundTypeName(int type) {
        int name_id;
        // Maps a RingtoneManager type to its display string. Any other type throws
        // IllegalArgumentException, so callers may pass only these three.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name_id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name_id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                name_id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(name_id);
    }

    /**
     * Makes track_index current in the local playlist, hands the playlist to the service with
     * autoplay off, and sends the play action with the index. The item is looked up through the
     * adapter, so nothing is sent when there is no adapter yet or no item at that index. If the
     * service is not bound, the play intent also binds it; otherwise the controls are refreshed at
     * once.
     */
    private void playTrack(int track_index) {
        if (playlist != null) {
            playlist.setCurrentIndex(track_index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audio_item = (adapter != null ? (AudioItem) adapter.getItem(track_index) : null);
        if (audio_item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio369862.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", track_index);
            startService(intent);
            // Clearing titleView makes the next setTrackTitle look the view up again.
            titleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /* Updates the seek bar and current time once a second while playing */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Moves the seek bar to the service's position. A -1 position is clamped by the
            // progress bar to its minimum and shows 0:00. It reposts itself after 1000 ms only
            // while the service reports playing, so it stops by itself on pause or stop.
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Visibility to apply on the next blink tick, toggled by the blinker runnable.
     */
    private boolean blinkVisible = false;

    @Override
    public void onClick(View view) {

        // Play installs the local playlist on the service and plays its current index, or 0
        // without a playlist. Previous and next go to the service when it holds this playlist;
        // otherwise they only move the local current index and redraw the list.
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio369862.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev662530.app834156.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.mivorio.dev662530.app834156.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        Audio369862.this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        Audio369862.this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null,
                        Audio369862.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        Audio369862.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes and shows a toast.
            Playlist.ShuffleMode shuffle_mode = getShuffleMode();
            if (shuffle_mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each step.
            Playlist.RepeatMode repeat_mode = getRepeatMode();
            switch (repeat_mode) {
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
        }
    }

    private void showToast(String text) {
        // One Toast, created with empty text, is reused so rapid changes update the visible
        // message. Null or empty text shows nothing.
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
     * Created with the activity on the main thread, so runnables posted to it run there. The info
     * callbacks use it to reach the views.
     */
    private final Handler handler = new Handler();

    private boolean canWriteSettings() {
        boolean allowed = true;
        // Before Android M the grant is not checked and the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    private boolean startProgressWhenActionReady = false;

    /**
     * Returns "audio_event": the lower-cased category followed by "_event".
     */
    private static String getAnalyticsEventName() {
        String category = "Audio";
        return category.toLowerCase() + "_event";
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /* Returns the cached shuffle mode or an appropriate default value */
    private Playlist.ShuffleMode getShuffleMode() {
        // The preference holds a constant name and defaults to SEQUENTIAL; an unknown stored name
        // makes valueOf throw. The playlist, service and SEQUENTIAL fallbacks are reached only if
        // getPrefs returns null.
        Playlist.ShuffleMode shuffle_mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode_string = prefs.getString(SHUFFLE_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffle_mode = Playlist.ShuffleMode.valueOf(mode_string);
        }
        if (shuffle_mode == null) {
            if (playlist != null) {
                shuffle_mode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle_mode = audioService.getShuffleMode();
            } else {
                shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle_mode;
    }

    /* Returns the cached repeat mode or an appropriate default value */
    private Playlist.RepeatMode getRepeatMode() {
        // Same lookup as getShuffleMode, with OFF as the default.
        Playlist.RepeatMode repeat_mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode_string = prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name());
            repeat_mode = Playlist.RepeatMode.valueOf(mode_string);
        }
        if (repeat_mode == null) {
            if (playlist != null) {
                repeat_mode = playlist.repeatMode;
            } else if (audioService != null) {
                repeat_mode = audioService.getRepeatMode();
            } else {
                repeat_mode = Playlist.RepeatMode.OFF;
            }
        }
        return repeat_mode;
    }

    /**
     * Seeds the manager with a fresh playlist built from the asset path and the stored modes, then
     * sends EXPAND with the four resource array ids and the playlist file name.
     * SAVE_AFTER_EXPANDING asks the manager to write the result. The reply arrives as
     * PLAYLIST_EXPANDED or ERROR, and the refresh animation runs until then.
     */
    private void expandPlaylist() {
        int parentClassFiles = R.array.Audio369862_track_files;
        int parentClassNames = R.array.Audio369862_track_titles;
        int parentClassDescriptions = R.array.Audio369862_track_descriptions;
        int parentClassTypes = R.array.Audio369862_track_types;

        Intent intent = new Intent("com.mivorio.dev662530.app834156.Audio369862.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio369862_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio369862/playlist_834156_662530_369862";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.playlistId = getClass().getName();
        // The seed playlist goes into the manager's static current playlist before the intent is
        // sent.
        Audio369862_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILES_RES_ID", parentClassFiles);
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TITLES_RES_ID", parentClassNames);
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.DESCRIPTIONS_RES_ID", parentClassDescriptions);
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.TRACK_TYPES_RES_ID", parentClassTypes);
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", "Audio369862_playlist.json");
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private boolean playlistCanBeExpanded;
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    /**
     * Expands the refresh action view if the menu item exists. Otherwise the request is recorded
     * in startProgressWhenActionReady, which onCreateOptionsMenu acts on and onSaveInstanceState
     * keeps.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // Collapses the action view and clears any deferred start, so stopping before the menu
        // exists also cancels a pending start.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Creates the PlaylistAdapter on first use, with the activity as track click and context menu
     * listener, or points the existing one at the current playlist. It then scrolls to the row
     * saved by savePlaybackState. With both playlist and service present, it plays a pending
     * auto-play track, or track 0 after a refresh, only when the service is stopped or paused on
     * another playlist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio369862));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            boolean playing_current;
            if (autoPlayTrack >= 0) {
                playing_current = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing_current)) {
                    playTrack(autoPlayTrack);
                }
                // The auto-play request is used up whether or not it started playback.
                // refreshPending is cleared below on both paths, and with neither request pending
                // the method returns early.
                autoPlayTrack = -1;
            } else if (refreshPending) {
                playing_current = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing_current)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            refreshPending = false;
        }
    }

    /**
     * True only when the service is known, a local playlist exists and the service's playlist
     * matches it. matches decides what counts as the same playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService == null) {
            return false;
        }
        if (playlist == null) {
            return false;
        }
        if (!playlist.matches(audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    private SharedPreferences getPrefs() {
        // Private file holding the shuffle and repeat modes. The list position and playback state
        // go to the activity's own getPreferences file instead.
        return getSharedPreferences("com.mivorio.dev662530.app834156.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Puts the local playlist in the manager's static slot and asks the manager service to write
     * it to the playlist file. The reply is PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev662530.app834156.Audio369862.PlaylistManager.action.SAVE",
                null, this, Audio369862_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", "Audio369862_playlist.json");
        Audio369862_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only a phone type of NONE reports
        // none.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /* Saves the current playlist position and playback status etc */
    private void savePlaybackState() {
        // Stores the first fully visible row (0 when no row is fully visible), plus the playlist's
        // playback state name and current index, in the activity's preferences. Nothing is saved
        // before the layout manager exists.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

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
     * Views cached by the setters. onStop clears titleView and seekBar so they are looked up again
     * after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;
}
