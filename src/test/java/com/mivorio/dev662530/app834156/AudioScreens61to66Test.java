package com.mivorio.dev662530.app834156;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Screens 61, 62, 63, 65 and 66, each opened from its launcher entry with AudioService bound as
 * the app binds it; the services the screen starts are handed to the service by idle().
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreens61to66Test {
    private static final String P = "com.mivorio.dev662530.app834156.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio3698{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{61, 0}, {62, 1}, {63, 2}, {65, 4}, {66, 5}});
    }

    private final int number;
    private final int entry;
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> audio;
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    private int startId;

    public AudioScreens61to66Test(int number, int entry) {
        this.number = number;
        this.entry = entry;
    }

    @Before
    public void setUp() throws Exception {
        for (String track : new String[] {"track1.mp3", "track2.mp3"}) {
            try (AssetFileDescriptor file = app.getAssets().openFd(folder() + "/" + track)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(5000, 0));
            }
        }
        audio = Robolectric.buildService(AudioService.class, new Intent(P + "audio.action.START")).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(audio.getIntent()));
    }

    /** Closes the screen and the service, so that no playback outlives the test. */
    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        audio.destroy();
        idle();
    }

    private String folder() {
        return "Audio3698" + number + "/playlist_834156_662530_3698" + number;
    }

    @SuppressWarnings("unchecked")
    private Activity open() throws Exception {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        shadowOf(launcher.getListView()).performItemClick(entry);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        screen = controller.get();
        idle();
        return screen;
    }

    /** Runs the main looper and hands each service start of the screen to AudioService. */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (AudioService.class.getName().equals(started.getComponent().getClassName())) {
                audio.withIntent(started).startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    private View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    private void tap(int position) {
        row(position).performClick();
        idle();
    }

    /** Lets a playing track run to its end (5 s), so the service goes on by its modes. */
    private void finishTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        idle();
    }

    private int icon(int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The row's context menu, built through the list as a long press builds it. */
    private Menu contextMenu(int position) throws Exception {
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(screen);
        View row = row(position);
        shadowOf(row).getOnCreateContextMenuListener().onCreateContextMenu(menu, row, null);
        return menu;
    }

    /** Chooses "track info", the one entry of the row's menu, and waits for the info dialog. */
    private Dialog trackInfo(int position, long millis) throws Exception {
        Menu menu = contextMenu(position);
        assertEquals(1, menu.size());
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), menu.getItem(0).getTitle().toString());
        screen.onContextItemSelected(menu.getItem(0));
        return infoDialog(millis);
    }

    /** The info dialog once it shows, or null if it does not within the time given. */
    private Dialog infoDialog(long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
            Dialog dialog = shadowOf(screen).getDialogById(2);
            if (dialog != null && dialog.isShowing()) {
                return dialog;
            }
        }
        return null;
    }

    private String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void listsItsTracksAndMarksTheCurrentOne() throws Exception {
        open();
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("Tone one", rowText(0, R.id.row_title));
        assertEquals("Another short tone", rowText(1, R.id.row_description));
        tap(1);
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
        assertEquals("Tone two", text(R.id.track_title));
    }

    @Test
    public void playsPausesStopsSkipsSeeksAndIsFoundAgain() throws Exception {
        open();
        tap(1);
        AudioService service = audio.get();
        assertTrue(service.isPlaying());
        assertEquals("Tone two", service.getCurrentItem().title);
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.prev);
        assertEquals("Tone one", service.getCurrentItem().title);
        click(R.id.next);
        assertEquals("Tone two", service.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        idle();
        assertEquals(3000, service.getPosition());
        assertEquals("0:03", text(R.id.time_current));
        assertTrue(shadowOf(screen).clickMenuItem(R.id.goto_current_track));

        // Leaving the screen and opening it again from the launcher finds the playing track.
        controller.pause().stop().destroy();
        open();
        assertTrue(row(1).isActivated());
        assertEquals("Tone two", text(R.id.track_title));

        click(R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void repeatAndShuffleSetWhatPlaysNext() throws Exception {
        open();
        AudioService service = audio.get();
        tap(0);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
        finishTrack();
        assertTrue(service.isPlaying());
        assertEquals("Tone one", service.getCurrentItem().title);

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        tap(1);
        finishTrack();
        assertEquals("Tone one", service.getCurrentItem().title);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(R.id.indicator_repeat));

        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void contextMenuShowsTrackInfoOfABundledTrack() throws Exception {
        open();
        Dialog dialog = trackInfo(1, 5000);
        assertNotNull(dialog);
        assertEquals("Tone two", dialogText(dialog, R.id.title_text));
        assertEquals("Another short tone", dialogText(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamAndItsCancel() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] page = "<body>4,1,9,50,3,128,Live song</body>".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            }
        });
        slow.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // answer now
                }
                exchange.close();
            }
        });
        server.start();
        slow.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The screen takes the service's playlist when it has the screen's id, as after a reload.
            audio.get().setPlaylist(new Playlist.PlaylistExpander(P + "Audio3698" + number, "").expand(
                    new String[] {base + "/", "http://127.0.0.1:" + slow.getAddress().getPort() + "/"}, new String[] {"Radio", "Slow radio"},
                    new String[] {"On air", ""}, new String[] {"stream", "stream"}).build());
            open();
            Dialog dialog = trackInfo(0, 5000);
            assertNotNull(dialog);
            assertTrue(dialogText(dialog, R.id.title_text).endsWith("Live song"));
            assertTrue(dialogText(dialog, R.id.shoutcast_text).contains("128"));
            dialog.dismiss();

            // A stream that does not answer: cancelling the progress dialog ends the fetch, and no
            // info dialog follows when the answer comes late.
            assertNull(trackInfo(1, 200));
            Dialog progress = shadowOf(screen).getDialogById(3);
            assertTrue(progress.isShowing());
            progress.cancel();
            idle();
            assertFalse(progress.isShowing());
            release.countDown();
            assertNull(infoDialog(500));
        } finally {
            release.countDown();
            server.stop(0);
            slow.stop(0);
        }
    }

    @Test
    public void rotationKeepsThePlayingTrackAndTheOpenDialog() throws Exception {
        open();
        tap(1);
        assertNotNull(trackInfo(1, 5000));
        controller.recreate();
        screen = controller.get();
        idle();
        // The framework brings the managed dialog back; the screen fills it again.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Tone two", dialogText(dialog, R.id.title_text));
        assertTrue(row(1).isActivated());
        assertEquals("Tone two", text(R.id.track_title));
        assertTrue(audio.get().isPlaying());
    }

    @Test
    public void followsItsPlaylistManagerAndFallsBackToTheArraysWhenNoFileIsFound() throws Exception {
        open();
        // These arrays hold no remote playlist: no refresh, and no share in this screen's menu.
        Menu options = shadowOf(screen).getOptionsMenu();
        assertNull(options.findItem(R.id.refresh));
        assertNull(options.findItem(R.id.share));

        PlaylistManagerTestSupport manager = new PlaylistManagerTestSupport("Audio3698" + number);
        Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander(P + "Audio3698" + number, "");
        saved.path = folder();
        new Playlist.PlaylistLoader(saved.expand(new String[] {"track1.mp3", "track2.mp3", "track1.mp3"},
                new String[] {"One", "Two", "Three"}, new String[0], new String[] {"file", "file", "file"}).build())
                .save(app, "saved.json");
        Intent load = manager.action("LOAD");
        load.putExtra(PlaylistManagerTestSupport.EXTRA + "FILENAME", "saved.json");
        load.putExtra(PlaylistManagerTestSupport.EXTRA + "MAX_AGE_MILLISECS", 0L);
        manager.send(load, 1);
        assertEquals("Three", rowText(2, R.id.row_title));

        // No file: the screen has its manager build the playlist from its arrays.
        load.putExtra(PlaylistManagerTestSupport.EXTRA + "FILENAME", "missing.json");
        assertEquals("PLAYLIST_NOT_LOADED", manager.action(manager.send(load, 1).get(0)));
        Intent expand;
        do {
            expand = shadowOf(app).getNextStartedService();
        } while (!expand.getAction().endsWith("action.EXPAND"));
        assertEquals("PLAYLIST_EXPANDED", manager.action(manager.send(expand, 2).get(0)));
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("Tone two", rowText(1, R.id.row_title));
    }
}
