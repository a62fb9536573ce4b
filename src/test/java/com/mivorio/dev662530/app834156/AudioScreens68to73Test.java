package com.mivorio.dev662530.app834156;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The jobs of screens 68, 69, 70, 71 and 73, each run on the screen as the launcher opens it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreens68to73Test {
    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio3698{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"68", 7}, {"69", 8}, {"70", 9}, {"71", 10}, {"73", 11}});
    }

    private final String screen;
    private final int launcherEntry;
    private final Application app = RuntimeEnvironment.getApplication();
    private final String folder;
    private ServiceController<AudioService> player;
    private ActivityController<Activity> controller;
    private Activity activity;
    private HttpServer server;

    public AudioScreens68to73Test(String screen, int launcherEntry) {
        this.screen = screen;
        this.launcherEntry = launcherEntry;
        this.folder = "Audio3698" + screen + "/playlist_834156_662530_3698" + screen + "/";
    }

    @Before
    public void setUp() throws Exception {
        for (String track : new String[] {"track1.mp3", "track2.mp3"}) {
            ShadowMediaPlayer.addMediaInfo(asset(track), new ShadowMediaPlayer.MediaInfo(5000, 100));
        }
        player = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.get().onBind(new Intent()));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    @After
    public void tearDown() {
        if (activity != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        player.destroy();
        server.stop(0);
    }

    private DataSource asset(String track) throws Exception {
        try (AssetFileDescriptor afd = app.getAssets().openFd(folder + track)) {
            return DataSource.toDataSource(afd);
        }
    }

    /** Opens the screen through its launcher entry. */
    @SuppressWarnings("unchecked")
    private void open() throws Exception {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        ListView entries = launcher.getListView();
        shadowOf(entries).performItemClick(launcherEntry);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(type, intent).setup();
        activity = controller.get();
        assertEquals("Audio3698" + screen, activity.getClass().getSimpleName());
        idle();
    }

    /** Runs the main looper, handing what the screen started to the player service. */
    private void idle() {
        for (int i = 0; i < 3; i++) {
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (AudioService.class.getName().equals(started.getComponent().getClassName())) {
                    player.withIntent(started).startCommand(0, 1);
                }
            }
        }
    }

    /** Runs the main looper until the fetch on another thread has shown the track info dialog. */
    private Dialog awaitTrackInfo() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!isTrackInfo(ShadowDialog.getLatestDialog()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(isTrackInfo(info) && info.isShowing());
        return info;
    }

    private static boolean isTrackInfo(Dialog dialog) {
        return dialog != null && dialog.getWindow().getDecorView().findViewById(R.id.title_text) != null;
    }

    private RecyclerView list() {
        return layOut(800);
    }

    private RecyclerView layOut(int height) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, height);
        return list;
    }

    private Menu optionsMenu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private void tapTrack(int position) {
        row(position).performClick();
        idle();
    }

    /** Long-presses the row and picks the context menu entry with the title given. */
    private void contextMenu(int position, int title) {
        assertTrue(row(position).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, menu.getListView().getAdapter().getCount());
        assertEquals(app.getString(title), menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
    }

    /** Gives the screen a playlist of a live stream from the local server and a bundled track. */
    private void useStreamPlaylist() throws Exception {
        String[] urls = {"http://127.0.0.1:" + server.getAddress().getPort() + "/stream", "track1.mp3"};
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(activity.getClass().getName(), "");
        expander.path = folder.substring(0, folder.length() - 1);
        Playlist playlist = expander.expand(urls, new String[] {"Radio", "Tone one"}, new String[0],
                new String[] {"stream", "file"}).build();
        Field field = activity.getClass().getDeclaredField("playlist");
        field.setAccessible(true);
        field.set(activity, playlist);
    }

    private void serveStatusPage(final CountDownLatch hold) {
        server.createContext("/7.html", exchange -> {
            try {
                hold.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = "<body>12,1,40,100,9,128,Artist - Song</body>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    @Test
    public void listsItsTracksAndMarksTheCurrentOne() throws Exception {
        open();
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("Tone one", text(row(0), R.id.row_title));
        assertEquals("A short tone", text(row(0), R.id.row_description));
        assertEquals("Tone two", text(row(1), R.id.row_title));

        tapTrack(1);
        TextView title = (TextView) row(1).findViewById(R.id.row_title);
        assertTrue(row(1).isActivated());
        assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
        assertFalse(row(0).isActivated());
    }

    @Test
    public void playsPausesSkipsSeeksAndStops() throws Exception {
        open();
        tapTrack(0);
        AudioService service = player.get();
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("Tone one", text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:05", text(activity.getWindow().getDecorView(), R.id.time_total));

        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.play);
        assertTrue(service.isPlaying());

        click(R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        click(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(5000, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, service.getPosition());
        assertEquals("0:02", text(activity.getWindow().getDecorView(), R.id.time_current));

        click(R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void comingBackFindsThePlayingTrack() throws Exception {
        open();
        tapTrack(1);
        controller.pause().stop().destroy();
        open();
        assertTrue(player.get().isPlaying());
        assertTrue(row(1).isActivated());
        assertEquals("Tone two", text(activity.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void repeatAndShuffleSetFromTheScreenChooseTheNextTrack() throws Exception {
        open();
        tapTrack(1);
        AudioService service = player.get();
        ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        Object repeatOff = repeat.getColorFilter();

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertNotSame(repeatOff, repeat.getColorFilter());
        service.onCompletion(null);
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        service.onCompletion(null);
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        service.getPlaylist().setCurrentIndex(1);
        service.onCompletion(null);
        assertTrue(service.isStopped());

        ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
        Object shuffleOff = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertNotSame(shuffleOff, shuffle.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTitleAndDescription() throws Exception {
        open();
        contextMenu(0, R.string.audio_context_menu_track_info);
        View info = awaitTrackInfo().getWindow().getDecorView();
        assertEquals("Tone one", text(info, R.id.title_text));
        assertEquals("A short tone", text(info, R.id.description_text));
        // The placeholder track has no tags: their rows are hidden, as are the stream's statistics.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatistics() throws Exception {
        CountDownLatch hold = new CountDownLatch(0);
        serveStatusPage(hold);
        open();
        useStreamPlaylist();
        contextMenu(0, R.string.audio_context_menu_track_info);
        Dialog info = awaitTrackInfo();
        assertTrue(text(info.getWindow().getDecorView(), R.id.title_text).startsWith("Radio"));
        String statistics = text(info.getWindow().getDecorView(), R.id.shoutcast_text);
        assertTrue(statistics, statistics.startsWith(app.getString(R.string.metadata_status_online)));
        assertTrue(statistics, statistics.contains(app.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void aStreamWhoseStatusPageFailsIsNotAskedAgain() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        open();
        useStreamPlaylist();
        for (int i = 0; i < 2; i++) {
            contextMenu(0, R.string.audio_context_menu_track_info);
            shadowOf(Looper.getMainLooper()).idle();
            Dialog info = awaitTrackInfo();
            assertEquals("Radio", text(info.getWindow().getDecorView(), R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            info.dismiss();
        }
        assertEquals(1, requests.get());
    }

    @Test
    public void cancellingTheProgressDialogDropsTheFetch() throws Exception {
        CountDownLatch hold = new CountDownLatch(1);
        serveStatusPage(hold);
        open();
        useStreamPlaylist();
        contextMenu(0, R.string.audio_context_menu_track_info);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertFalse(isTrackInfo(progress));
        progress.cancel();
        idle();
        assertFalse(progress.isShowing());
        hold.countDown();
        Thread.sleep(200);
        idle();
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void optionsMenuSharesTheNowPlayingTrackAndOffersNoRefreshForItsFixedPlaylist() throws Exception {
        open();
        tapTrack(1);
        // The shipped tracks are bundled files: nothing to expand, so no refresh.
        assertNull(optionsMenu().findItem(R.id.refresh));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("Tone two"));
    }

    /**
     * Recreates the screen as a rotation does. Robolectric's showDialog keeps no managed dialogs
     * across it, so the dialog the framework would bring back is shown again here the way the
     * framework does, through the new screen's onCreateDialog and onPrepareDialog.
     */
    private void rotate(int dialogId) {
        controller.recreate();
        activity = controller.get();
        activity.showDialog(dialogId);
        idle();
    }

    @Test
    public void rotationKeepsThePlayingTrackAndTheOpenDialog() throws Exception {
        open();
        tapTrack(1);
        contextMenu(1, R.string.audio_context_menu_track_info);
        awaitTrackInfo();

        rotate(2);
        assertTrue(player.get().isPlaying());
        assertEquals(1, player.get().getPlaylist().getCurrentIndex());
        assertTrue(row(1).isActivated());
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(activity, info.getOwnerActivity());
        assertTrue(info.isShowing());
        assertEquals("Tone two", text(info.getWindow().getDecorView(), R.id.title_text));
    }

    @Test
    public void rotationDuringAFetchFetchesAgainAndShowsTheInfo() throws Exception {
        CountDownLatch hold = new CountDownLatch(1);
        serveStatusPage(hold);
        open();
        useStreamPlaylist();
        contextMenu(0, R.string.audio_context_menu_track_info);
        shadowOf(Looper.getMainLooper()).idle();

        hold.countDown();
        rotate(3);
        Dialog info = awaitTrackInfo();
        assertEquals(activity, info.getOwnerActivity());
        assertTrue(text(info.getWindow().getDecorView(), R.id.title_text).startsWith("Radio"));
        assertTrue(text(info.getWindow().getDecorView(), R.id.shoutcast_text)
                .startsWith(app.getString(R.string.metadata_status_online)));
    }
}
