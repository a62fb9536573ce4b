/*
 * Drives AudioService directly, with no screen: setUp creates it with the START intent, takes the
 * instance through its binder and hands it a three-track playlist, and each test then sends start
 * intents and runs the main looper. A receiver records every state, error and seek broadcast in
 * order, so several tests compare the whole sequence. Robolectric's fake MediaPlayer gives each
 * source a 5000 ms length and a preparation delay: 100 ms for the two bundled tracks and 300 ms
 * for the remote address. That is why the waits are 200 ms, or 400 ms plus a track's length when
 * the remote track takes part.
 */
package com.mivorio.dev662530.app834156;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Screen 61's asset folder, the same path AudioScreensTest builds for Audio369861.
     */
    private static final String FOLDER = "Audio369861/playlist_834156_662530_369861";
    /**
     * The fake player serves this address from the info registered in setUp.
     */
    private static final String REMOTE = "http://127.0.0.1:8089/remote.mp3";
    private static final String PLAY = "com.mivorio.dev662530.app834156.audio.action.PLAY";
    private static final String TRACK_INDEX = "com.mivorio.dev662530.app834156.extra.TRACK_INDEX";
    private static final int DURATION = 5000;

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.addMediaInfo(assetSource("track1.mp3"), new ShadowMediaPlayer.MediaInfo(DURATION, 100));
        ShadowMediaPlayer.addMediaInfo(assetSource("track2.mp3"), new ShadowMediaPlayer.MediaInfo(DURATION, 100));
        // The remote source takes 300 ms to prepare, three times as long as a bundled track.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new ShadowMediaPlayer.MediaInfo(DURATION, 300));
        // Screen 61's id, two bundled tracks, then the remote one at index 2.
        playlist = playlist("Audio369861", "track1.mp3", "track2.mp3", REMOTE);

        IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app834156.broadcast.STATE_CHANGED");
        filter.addAction("com.mivorio.dev662530.app834156.broadcast.ERROR");
        filter.addAction("com.mivorio.dev662530.app834156.broadcast.POSITION_CHANGED");
        // The filter lists the default category, so broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String state = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.STATE");
                String error = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.ERROR_MESSAGE");
                // A state is recorded first, else an error message, else the seek position as "at"
                // plus the number, or -1 when none is given.
                broadcasts.add(state != null ? state : error != null ? error
                        : "at " + intent.getIntExtra("com.mivorio.dev662530.app834156.extra.SEEK_POSITION", -1));
            }
        }, filter);

        // As the screens do: bind with START, take the service from the binder, hand it the playlist.
        controller = Robolectric.buildService(AudioService.class,
                new Intent("com.mivorio.dev662530.app834156.audio.action.START")).create();
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(controller.getIntent());
        // The service is used through the instance the binder refers to, as a screen would use it.
        service = (AudioService) binder.serviceReference.get();
        service.setPlaylist(playlist);
    }

    private static DataSource assetSource(String file) throws IOException {
        // Media info is registered under the source Robolectric derives from the asset's
        // descriptor, so it applies when the service opens the same asset.
        try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(FOLDER + "/" + file)) {
            return DataSource.toDataSource(afd);
        }
    }

    /** A playlist built as the screens build theirs: asset tracks in FOLDER, others by their url. */
    private static Playlist playlist(String id, String... urls) {
        String[] titles = new String[urls.length];
        String[] types = new String[urls.length];
        for (int i = 0; i < urls.length; i++) {
            titles[i] = "Track " + (i + 1);
            // Addresses starting with http become "url" tracks; all others are asset files in
            // FOLDER.
            types[i] = urls[i].startsWith("http") ? "url" : "file";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "");
        expander.path = FOLDER;
        // An empty descriptions array is passed.
        return expander.expand(urls, titles, new String[0], types).build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // Only PLAY carries the index; for other actions it is ignored.
        if (action.equals(PLAY)) {
            intent.putExtra(TRACK_INDEX, index);
        }
        controller.withIntent(intent).startCommand(0, 1);
        // Runs only the tasks due now, so a 100 ms preparation has not finished when send returns.
        ShadowLooper.idleMainLooper();
    }

    private static void idle(long ms) {
        // Advances the looper clock by ms, firing the tasks that fall due.
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    @Test
    public void playsPausesResumesSeeksSkipsAndStops() {
        send(service.getPlayAction(), 0);
        // Right after play the 100 ms preparation is still pending.
        assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
        idle(200);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(DURATION, service.getDuration());
        assertEquals("Track 1", service.getNowPlayingText());
        assertFalse(service.isStreaming());

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // PLAY while paused resumes: the broadcasts show Playing with no Preparing before it.
        send(PLAY, 0);
        assertTrue(service.isPlaying());

        service.seekTo(1500);
        ShadowLooper.idleMainLooper();
        assertEquals(1500, service.getPosition());

        send(service.getNextAction(), -1);
        idle(200);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        send(service.getPrevAction(), -1);
        idle(200);
        assertEquals(0, playlist.getCurrentIndex());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
        // The seek appears as "at 1500", and next and previous each bring a Preparing before their
        // Playing.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "at 1500", "Preparing", "Playing",
                "Preparing", "Playing", "Stopped"), broadcasts);
    }

    @Test
    public void atTheEndOfATrackTheRepeatModeChoosesWhatFollows() {
        // The mode is set on the playlist object the service holds.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send(PLAY, 1);
        // Track 1 prepares in 100 ms and ends at 5100 ms, inside the 5200 ms wait, so the repeat
        // has already happened.
        idle(200 + DURATION);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.hasTrack());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send(PLAY, 2);
        // The remote track prepares in 300 ms and ends at 5300 ms, within the 5400 ms wait, so
        // ALL_TRACKS has wrapped from index 2 to 0.
        idle(400 + DURATION);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.hasTrack());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        send(PLAY, 2);
        idle(400 + DURATION);
        assertTrue(service.isStopped());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
        // Stopping at the end with repeat off leaves no current track, hence index -1.
        assertEquals(-1, playlist.getCurrentIndex());

        // Play then sends the current index, none, and the playlist starts over.
        send(PLAY, playlist.getCurrentIndex());
        // The -1 sent reaches the service as "no track", which starts from index 0.
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Preparing, playlist.playbackState);
    }

    @Test
    public void aTrackThatFailsIsRetriedThenSkippedWithAnError() throws Exception {
        String broken = "http://127.0.0.1:8089/broken.mp3";
        // Setting this source throws, as an unreachable address would.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken), new IOException("unreachable"));
        service.setPlaylist(playlist("Audio369861", broken, "track2.mp3"));
        send(PLAY, 0);
        idle(200);
        // Three Preparing before the error: one attempt and two retries, then the next track
        // prepares within the same 200 ms.
        assertEquals(Arrays.asList("Preparing", "Preparing", "Preparing", "Could not open the track Track 1",
                "Preparing", "Playing"), broadcasts);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void whenEveryTrackFailsPlaybackStops() throws Exception {
        String broken = "http://127.0.0.1:8089/broken.mp3";
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken), new IOException("unreachable"));
        service.setPlaylist(playlist("Audio369861", broken, broken));
        // With ALL_TRACKS the failures could loop, but each broken track reports one error and
        // then playback stops.
        service.getPlaylist().repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send(PLAY, 0);
        idle(200);
        assertTrue(service.isStopped());
        assertEquals(2, broadcasts.stream().filter(b -> b.startsWith("Could not open")).count());
    }

    @Test
    public void theNotificationOffersTheActionsAndEachReachesTheService() {
        send(PLAY, 0);
        idle(200);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(Arrays.asList("Previous", "Pause", "Stop", "Next"), titles(notification));

        fire(notification, "Pause");
        assertTrue(service.isPaused());
        // The paused notification is read from NotificationManager under the foreground id, where
        // the updated version is posted.
        Notification paused = shadowOf(context.getSystemService(android.app.NotificationManager.class))
                .getNotification(shadowOf(service).getLastForegroundNotificationId());
        assertEquals(Arrays.asList("Previous", "Play", "Stop", "Next"), titles(paused));
        fire(paused, "Play");
        assertTrue(service.isPlaying());

        // The actions of the first notification still reach the service.
        fire(notification, "Next");
        idle(200);
        assertEquals(1, playlist.getCurrentIndex());
        fire(notification, "Previous");
        idle(200);
        assertEquals(0, playlist.getCurrentIndex());
        fire(notification, "Stop");
        assertTrue(service.isStopped());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    private static List<String> titles(Notification notification) {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification.actions) {
            titles.add(action.title.toString());
        }
        return titles;
    }

    private void fire(Notification notification, String title) {
        for (Notification.Action action : notification.actions) {
            // contentEquals compares the String with the CharSequence title by content.
            if (title.contentEquals(action.title)) {
                PendingIntent pending = action.actionIntent;
                assertTrue(shadowOf(pending).isService());
                // The saved intent is delivered straight to the service, with start id 2.
                controller.withIntent(shadowOf(pending).getSavedIntent()).startCommand(0, 2);
                return;
            }
        }
        // Fails the test when no action has that title.
        throw new AssertionError("no action " + title);
    }

    @Test
    public void aPlayForAnotherPlaylistWaitsForItsManagerToLoadIt() throws Exception {
        // As after a download for screen 62: its playlist is saved, the service holds screen 61's.
        new Playlist.PlaylistLoader(playlist("Audio369862", "track1.mp3", "track2.mp3"))
                .save(context, "Audio369862_playlist.json");
        // A play for screen 62's playlist, index 1, carrying a pending intent that loads its saved
        // file, while the service holds 61's playlist.
        Intent play = new Intent(PLAY, null, context, AudioService.class)
                .putExtra(TRACK_INDEX, 1)
                .putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_ID", "Audio369862")
                .putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 7,
                        Audio369862_PlaylistManager.createLoadIntent(context, "Audio369862_playlist.json"), 0));
        controller.withIntent(play).startCommand(0, 3);
        // The service waits for the other playlist instead of playing 61's.
        assertTrue(service.isStopped());

        // The load intent the service sent runs the manager, which hands the playlist back.
        Intent load = shadowOf(context).getNextStartedService();
        assertEquals(Audio369862_PlaylistManager.class.getName(), load.getComponent().getClassName());
        // Runs the manager on the intent the service sent.
        Robolectric.buildService(Audio369862_PlaylistManager.class, load).create().startCommand(0, 1);
        // Sleeps in real time and advances the looper on each pass, so work off the main thread
        // and work posted to it both get to run; it gives up after 500 passes, about five seconds.
        for (int i = 0; i < 500 && !service.isPlaying(); i++) {
            Thread.sleep(10);
            idle(10);
        }
        assertTrue(service.isPlaying());
        assertEquals("Audio369862", service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void aScreenHandingOverItsPlaylistCancelsThePendingStart() throws Exception {
        // A play for 62's playlist with no load intent, so the start stays pending.
        Intent play = new Intent(PLAY, null, context, AudioService.class)
                .putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_ID", "Audio369862");
        controller.withIntent(play).startCommand(0, 3);
        // The screen's hand-over: 61's playlist, start index 0 and no auto-play.
        service.setPlaylist(playlist);
        service.startIndex = 0;
        service.setAutoPlay(false);
        // 62's playlist arrives after the hand-over; the service keeps 61's and stays stopped.
        AudioService.onPlaylistExpanded(playlist("Audio369862", "track1.mp3"));
        idle(200);
        assertTrue(service.isStopped());
        assertEquals(playlist, service.getPlaylist());
    }
}
