package com.mivorio.dev662530.app834156;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The missing screens 64, 67, 75 and 77, each opened from its launcher entry, with AudioService
 * bound as the screen binds it and the services the screen starts run as the system would.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreens64to77Test {
    private static final String PREFIX = "com.mivorio.dev662530.app834156.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{{"Audio369864", 3}, {"Audio369867", 6}, {"Audio369875", 12}, {"Audio369877", 14}});
    }

    private final String name;
    private final int launcherEntry;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    private ServiceController<AudioService> audio;
    private final List<Intent> otherServices = new ArrayList<>();
    private HttpServer server;

    public AudioScreens64to77Test(String name, int launcherEntry) {
        this.name = name;
        this.launcherEntry = launcherEntry;
    }

    @Before
    public void openFromTheLauncher() throws Exception {
        for (String track : new String[]{"track1.mp3", "track2.mp3"}) {
            try (AssetFileDescriptor afd = app.getAssets().openFd(folder() + "/" + track)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(5000, 100));
            }
        }
        audio = Robolectric.buildService(AudioService.class, new Intent(PREFIX + "audio.action.START")).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(audio.getIntent()));

        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        shadowOf(launcher.getListView()).performItemClick(launcherEntry);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(PREFIX + name, started.getComponent().getClassName());
        controller = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                .asSubclass(Activity.class), started).setup();
        screen = controller.get();
        idle(0);
    }

    @After
    public void closeTheScreen() {
        // Its receivers stay in the LocalBroadcastManager that outlives the test otherwise.
        controller.pause().stop().destroy();
        DataSource.reset();
        if (server != null) {
            server.stop(0);
        }
    }

    private String folder() {
        return name + "/playlist_834156_662530_" + name.substring(5);
    }

    /** Runs what the screen asked of AudioService, and the main looper for ms. */
    private void idle(long ms) {
        ShadowLooper.idleMainLooper();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                audio.withIntent(intent).startCommand(0, 1);
            } else {
                otherServices.add(intent);
            }
        }
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        idle(200);
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private TextView rowTitle(int position) {
        return (TextView) list().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.row_title);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The context menu of a row, as a long press builds it. */
    private ContextMenuBuilder contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        return menu;
    }

    private MenuItem contextItem(ContextMenuBuilder menu, int titleRes) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleRes))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private void awaitDialog(Dialog before) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (ShadowDialog.getLatestDialog() == before && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        idle(0);
    }

    @Test
    public void listsItsTracksAndMarksTheCurrentOne() {
        RecyclerView list = list();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Tone one", rowTitle(0).getText().toString());
        assertEquals("A short tone", ((TextView) list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.row_description)).getText().toString());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle(200);
        assertTrue(list.findViewHolderForAdapterPosition(1).itemView.isActivated());
        assertFalse(list.findViewHolderForAdapterPosition(0).itemView.isActivated());
    }

    @Test
    public void playsPausesStopsSkipsSeeksAndHasNoCurrentTrackToGoTo() {
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        click(R.id.play);
        AudioService service = audio.get();
        assertTrue(service.isPlaying());
        assertEquals("Tone one", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        idle(0);
        assertEquals(2000, service.getPosition());
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());

        click(R.id.next);
        assertEquals("Tone two", service.getNowPlayingText());
        assertEquals("Tone two", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone one", service.getNowPlayingText());

        click(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void repeatAndShuffleSetFromTheScreenDecideWhatFollows() {
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        idle(200);
        AudioService service = audio.get();
        idle(5200);
        assertEquals("Tone two", service.getNowPlayingText());
        assertTrue(service.hasTrack());

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        idle(5200);
        assertEquals("Tone one", service.getNowPlayingText());

        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());

        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void contextMenuShowsTheTagsOfABundledTrack() throws Exception {
        // The tags of a bundled track are read through its file descriptor, which each open gives
        // anew: the descriptor's key here is the track's offset in the package alone.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        DataSource track;
        try (AssetFileDescriptor afd = app.getAssets().openFd(folder() + "/track1.mp3")) {
            track = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        ContextMenuBuilder menu = contextMenu(0);
        assertEquals("track info alone", 1, menu.size());
        screen.onContextItemSelected(contextItem(menu, R.string.audio_context_menu_track_info));
        Dialog progress = ShadowDialog.getLatestDialog();
        awaitDialog(progress);

        assertEquals("Tone one", dialogText(R.id.title_text));
        assertEquals("The Artist", dialogText(R.id.artist_text));
        assertEquals("1999", dialogText(R.id.year_text));
        assertEquals("A short tone", dialogText(R.id.description_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_text).getVisibility());
    }

    /** Gives the screen, through its manager, a playlist whose second entry is a stream at url. */
    private void loadPlaylistWithStream(String url) throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(PREFIX + name, "");
        expander.path = folder();
        Playlist playlist = expander.expand(new String[]{"track1.mp3", url}, new String[]{"Tone one", "Radio"},
                new String[]{"", "On the air"}, new String[]{"file", "stream"}).build();
        Class.forName(PREFIX + name + "_PlaylistManager").getDeclaredMethod("setCurrentPlaylist", Playlist.class)
                .invoke(null, playlist);
        LocalBroadcastManager.getInstance(screen).sendBroadcast(
                new Intent(PREFIX + name + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
        idle(0);
    }

    @Test
    public void showsTheStatisticsOfALiveStreamAndRemembersOneThatFailed() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String[] page = {"<html><body>12,1,40,100,9,128,Artist - Song</body></html>"};
        final List<String> requests = new ArrayList<>();
        final CountDownLatch[] hold = {null};
        server.createContext("/7.html", exchange -> {
            requests.add(page[0]);
            try {
                if (hold[0] != null) {
                    hold[0].await(5, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] bytes = page[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(page[0].isEmpty() ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        loadPlaylistWithStream("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
        assertEquals("Radio", rowTitle(1).getText().toString());

        screen.onContextItemSelected(contextItem(contextMenu(1), R.string.audio_context_menu_track_info));
        awaitDialog(ShadowDialog.getLatestDialog());
        assertEquals("Radio\n\nArtist - Song", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 12 (unique: 9)"));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());

        // Cancelling the progress dialog drops the fetch: no dialog follows it.
        ShadowDialog.getLatestDialog().dismiss();
        hold[0] = new CountDownLatch(1);
        screen.onContextItemSelected(contextItem(contextMenu(1), R.string.audio_context_menu_track_info));
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        hold[0].countDown();
        while (requests.size() < 2) {
            Thread.sleep(10);
        }
        Thread.sleep(200);
        idle(0);
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
        hold[0] = null;

        // A stream whose page cannot be read shows no statistics, and is not asked again.
        page[0] = "";
        screen.onContextItemSelected(contextItem(contextMenu(1), R.string.audio_context_menu_track_info));
        awaitDialog(ShadowDialog.getLatestDialog());
        assertEquals("Radio", dialogText(R.id.title_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();
        screen.onContextItemSelected(contextItem(contextMenu(1), R.string.audio_context_menu_track_info));
        idle(0);
        assertEquals(3, requests.size());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Radio", dialogText(R.id.title_text));
    }

    @Test
    public void optionsMenuFollowsThePlaylistManager() throws Exception {
        assertNull("nothing to expand", shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        assertNull("no share", shadowOf(screen).getOptionsMenu().findItem(R.id.share));

        // A manager that finds no saved playlist has it expanded from the arrays.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(
                new Intent(PREFIX + name + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"));
        idle(0);
        Intent expand = otherServices.get(otherServices.size() - 1);
        assertEquals(PREFIX + name + ".PlaylistManager.action.EXPAND", expand.getAction());
        assertEquals(name + "_playlist.json", expand.getStringExtra(PREFIX + "PlaylistManager.extra.FILENAME"));
    }

    @Test
    public void rotationKeepsThePlayingTrackAndTheOpenDialog() throws Exception {
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        idle(200);
        screen.onContextItemSelected(contextItem(contextMenu(0), R.string.audio_context_menu_track_info));
        awaitDialog(ShadowDialog.getLatestDialog());

        controller.recreate();
        screen = controller.get();
        idle(0);
        assertTrue(audio.get().isPlaying());
        assertEquals("Tone two", text(R.id.track_title));
        // The framework shows an open managed dialog again on the new screen; Robolectric's
        // showDialog leaves that out, so the test does what the framework does.
        screen.showDialog(2);
        assertEquals("Tone one", dialogText(R.id.title_text));
        assertTrue(list().findViewHolderForAdapterPosition(1).itemView.isActivated());
    }
}
