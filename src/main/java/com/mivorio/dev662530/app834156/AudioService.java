package com.mivorio.dev662530.app834156;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with android.media.MediaPlayer. The audio screens bind to it,
 * hand it their playlist and send it the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions; it reports
 * back through local broadcasts and offers the same actions in its notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_PLAY = "com.mivorio.dev662530.app834156.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.dev662530.app834156.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.mivorio.dev662530.app834156.audio.action.STOP";
    private static final String ACTION_NEXT = "com.mivorio.dev662530.app834156.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.mivorio.dev662530.app834156.audio.action.PREVIOUS";

    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev662530.app834156.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev662530.app834156.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev662530.app834156.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev662530.app834156.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev662530.app834156.broadcast.ERROR";

    private static final String EXTRA_STATE = "com.mivorio.dev662530.app834156.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev662530.app834156.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev662530.app834156.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev662530.app834156.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev662530.app834156.extra.ERROR_MESSAGE";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev662530.app834156.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev662530.app834156.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev662530.app834156.extra.PLAYLIST_LOAD_INTENT";

    /** Further tries of a track that fails to prepare before it is skipped. */
    static final int MAX_RETRIES = 2;
    private static final int NOTIFICATION_ID = 3698;
    private static final String CHANNEL_ID = "audio_playback";

    /** The running instance, for the playlist managers' static calls. */
    private static AudioService runningService;

    /**
     * The pending start: the track to play once the playlist named by pendingPlaylistId arrives
     * from its manager, when auto play is on. A screen that hands over its own playlist clears it.
     */
    public int startIndex;
    private boolean autoPlay;
    private String pendingPlaylistId;

    /** Tries left out of MAX_RETRIES for the current track, and tracks skipped in a row. */
    private int retries;
    private int skippedTracks;

    private Playlist playlist;
    private AudioItem preparedItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private int playerType;
    private LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;

    /** Hands a playlist the manager has just loaded to a pending start waiting for it. */
    public static void onPlaylistLoaded(Playlist loaded) {
        offerPlaylist(loaded);
    }

    /**
     * The manager passes the playlist it expanded, before it replaces its own copy; a pending start
     * waiting for that playlist begins on it.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        offerPlaylist(expanded);
    }

    /**
     * The managers call from their worker thread, so playback starts on the main thread, where
     * the player's callbacks arrive.
     */
    private static void offerPlaylist(final Playlist offered) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public final void run() {
                AudioService service = runningService;
                if (service != null && offered != null && service.autoPlay && offered.id != null
                        && offered.id.equals(service.pendingPlaylistId)) {
                    service.setPlaylist(offered);
                    service.autoPlay = false;
                    service.pendingPlaylistId = null;
                    service.play(service.startIndex);
                }
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        switch (action) {
            case ACTION_PLAY:
                handlePlay(intent);
                break;
            case ACTION_PAUSE:
                pause();
                break;
            case ACTION_STOP:
                stop();
                break;
            case ACTION_NEXT:
                if (playlist != null && playlist.size() > 0) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    play(playlist.getCurrentIndex());
                }
                break;
            case ACTION_PREVIOUS:
                if (playlist != null && playlist.size() > 0) {
                    playlist.previous();
                    play(playlist.getCurrentIndex());
                }
                break;
            default:
                break;
        }
        return START_NOT_STICKY;
    }

    /**
     * A PLAY naming another playlist than the one held (sent after a download, maybe with no
     * screen left) becomes the pending start, and the playlist's load intent is sent so its manager
     * brings it here. Otherwise the paused track resumes, and any other track starts.
     */
    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            startIndex = index;
            autoPlay = true;
            pendingPlaylistId = playlistId;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        // The play button sends the current index: none (-1), as after the end of the playlist,
        // starts from the first track.
        if (index == -1) {
            index = 0;
        }
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        if (preparedItem != null && preparedItem == playlist.getItem(index) && state != PlaybackState.Stopped) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        play(index);
    }

    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        retries = MAX_RETRIES;
        prepareCurrent();
    }

    /** Opens the current item: asset items from the playlist's asset folder, others by their uri. */
    private void prepareCurrent() {
        releasePlayer();
        AudioItem item = playlist.getCurrentItem();
        preparedItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(PlaybackState.Preparing);
        broadcastNowPlayingText();
        Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
        trackChanged.addCategory(Intent.CATEGORY_DEFAULT);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        localBroadcastManager.sendBroadcast(trackChanged);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url;
                try (AssetFileDescriptor afd = getAssets().openFd(assetPath)) {
                    if (Build.VERSION.SDK_INT >= 24) {
                        player.setDataSource(afd);
                    } else {
                        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    }
                }
            } else {
                player.setDataSource(item.url);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        skippedTracks = 0;
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /**
     * The finished track is followed by the one the playlist's repeat and shuffle modes pick; at
     * the end of a playlist that does not repeat, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        playlist.advance(Playlist.AdvanceReason.AUTOMATIC);
        if (playlist.isValidIndex(playlist.getCurrentIndex())) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    /**
     * A track that fails is tried again MAX_RETRIES times, then skipped with an ERROR broadcast.
     * When every track of the playlist has failed in a row, playback stops.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (retries > 0) {
            retries--;
            prepareCurrent();
            return true;
        }
        skippedTracks++;
        Intent error = new Intent(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_could_not_open_track, getNowPlayingText()));
        localBroadcastManager.sendBroadcast(error);
        // Repeating one track would only retry the failed track, so the skip then moves on.
        int failed = playlist.getCurrentIndex();
        playlist.advance(Playlist.AdvanceReason.AUTOMATIC);
        if (playlist.getCurrentIndex() == failed) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        }
        if (skippedTracks < playlist.size() && playlist.isValidIndex(playlist.getCurrentIndex())) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
        return true;
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    /** A stopped service goes away once no screen is bound to it. */
    private void stop() {
        releasePlayer();
        preparedItem = null;
        skippedTracks = 0;
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        localBroadcastManager.sendBroadcast(intent);
        updateNotification();
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        localBroadcastManager.sendBroadcast(intent);
    }

    /** Playing and preparing keep the service in the foreground; paused leaves the notification. */
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(state != PlaybackState.Paused)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_previous), actionIntent(ACTION_PREVIOUS));
        if (state == PlaybackState.Paused) {
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.audio_play), actionIntent(ACTION_PLAY));
        } else {
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_pause), actionIntent(ACTION_PAUSE));
        }
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_stop), actionIntent(ACTION_STOP))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.audio_next), actionIntent(ACTION_NEXT));
        Notification notification = builder.build();
        if (state == PlaybackState.Paused) {
            stopForeground(false);
            notificationManager.notify(NOTIFICATION_ID, notification);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    private PendingIntent actionIntent(String action) {
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class), 0);
    }

    /** The service's state now belongs to the new playlist; a playlist handed over is stopped. */
    public void setPlaylist(Playlist playlist) {
        if (this.playlist != null && this.playlist != playlist) {
            this.playlist.playbackState = PlaybackState.Stopped;
        }
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playbackState = state;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while a prepared track is playing or paused, so its position and duration are known. */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** True while the track comes over the network rather than from the app's assets. */
    public boolean isStreaming() {
        return preparedItem != null && !preparedItem.isAsset() && state != PlaybackState.Stopped;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /** The current track's title, or its uri when it has none; empty without a track. */
    public String getNowPlayingText() {
        AudioItem item = preparedItem != null ? preparedItem : getCurrentItem();
        if (item == null) {
            return "";
        }
        return item.title != null && item.title.length() > 0 ? item.title : item.url;
    }

    /** Milliseconds into the track, or -1 when no track is prepared. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** Length of the track in milliseconds, or -1 when unknown (no track, or a live stream). */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }
}
