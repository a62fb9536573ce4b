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
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.ContextMenu;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Screens 76, 79, 80, 81 and 82, each opened from the launcher with AudioService bound to it as the
 * system would bind it; the intents a screen starts go to AudioService and to its PlaylistManager.
 * These screens offer no ringtone, share or download entries (their flags are off), and their
 * shipped playlists have no remote playlist, so no refresh item: the tests check that they are
 * absent.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreens76to82Test {
    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio3698{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"76"}, {"79"}, {"80"}, {"81"}, {"82"}});
    }

    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> service;
    private ServiceController<? extends IntentService> manager;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private String[] titles;
    private HttpServer server;

    public AudioScreens76to82Test(String number) {
        screen = "Audio3698" + number;
    }

    @Before
    public void setUp() throws Exception {
        for (String track : new String[] {"track1.mp3", "track2.mp3"}) {
            try (AssetFileDescriptor afd = app.getAssets().openFd(folder() + "/" + track)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(5000, 100));
            }
        }
        titles = app.getResources().getStringArray(array("titles"));
        service = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.get().onBind(new Intent()));
        @SuppressWarnings("unchecked")
        Class<? extends IntentService> managerClass = (Class<? extends IntentService>) Class.forName(
                AudioService.class.getPackage().getName() + "." + screen + "_PlaylistManager");
        manager = Robolectric.buildService(managerClass).create();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        controller.pause().stop().destroy();
        service.destroy();
    }

    private String folder() {
        return screen + "/playlist_834156_662530_" + screen.substring(5);
    }

    private int array(String suffix) {
        return app.getResources().getIdentifier(screen + "_track_" + suffix, "array", app.getPackageName());
    }

    /** Opens the screen from the launcher entry that names it. */
    private void open() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        int entry = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(AudioService.class.getPackage().getName() + "." + screen);
        shadowOf(launcher.getListView()).performItemClick(entry);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity(activityClass(intent), intent).setup();
        activity = controller.get();
        pump();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands the intents started so far to AudioService or the PlaylistManager and lets the main looper run. */
    private void pump() {
        pump(300);
    }

    private void pump(long ms) {
        for (int round = 0; round < 3; round++) {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                String target = started.getComponent().getClassName();
                if (target.equals(AudioService.class.getName())) {
                    service.withIntent(started).startCommand(0, 1);
                } else if (target.equals(manager.get().getClass().getName())) {
                    manager.withIntent(started).startCommand(0, 1);
                }
            }
            ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        }
    }

    /** Lets background tasks (track info, PlaylistManager) finish until the condition holds; playback does not move on. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            pump(0);
        }
        assertTrue(condition.getAsBoolean());
    }

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    private View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        pump();
    }

    private String playing() {
        return service.get().getCurrentItem().title;
    }

    /** The context menu a long press on the row builds. */
    private ContextMenu contextMenu(int position) throws Exception {
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(activity);
        row(position).createContextMenu(menu);
        return menu;
    }

    private void showTrackInfo(int position) throws Exception {
        activity.onContextItemSelected(contextMenu(position).getItem(0));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    private Dialog infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null ? dialog : null;
    }

    /** The service gets a playlist with this screen's id holding a live stream at a local server. */
    private void giveTheServiceAStream(CountDownLatch held) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                held.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] page = "<html><body>12,1,40,100,9,128,Night Song</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(AudioService.class.getPackage().getName() + "." + screen, "");
        expander.path = folder();
        service.get().setPlaylist(expander.expand(new String[] {"track1.mp3", "http://127.0.0.1:" + server.getAddress().getPort() + "/"},
                new String[] {titles[0], "Radio"}, new String[] {"", "Live"}, new String[] {"file", "stream"}).build());
    }

    @Test
    public void listsItsTracksAndPlaysTheTappedOne() {
        open();
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals(titles[0], text(row(0), R.id.row_title));
        assertEquals(titles[1], text(row(1), R.id.row_title));
        assertEquals(app.getResources().getStringArray(array("descriptions"))[1], text(row(1), R.id.row_description));

        row(1).performClick();
        pump();
        assertEquals(AudioService.PlaybackState.Playing, service.get().getPlaybackState());
        assertEquals(titles[1], playing());
        assertEquals(titles[1], text(activity, R.id.track_title));
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void pausesResumesSkipsSeeksStopsAndFindsTheTrackAgain() {
        open();
        row(0).performClick();
        pump();
        assertEquals("0:05", text(activity, R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.get().getPlaybackState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        int shown = time.getVisibility();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue("the time blinks while paused", time.getVisibility() != shown);
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.get().getPlaybackState());
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.next);
        assertEquals(titles[1], playing());
        click(R.id.prev);
        assertEquals(titles[0], playing());

        click(R.id.pause);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(5000, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        pump();
        assertEquals(3000, service.get().getPosition());
        assertEquals("0:03", text(activity, R.id.time_current));

        shadowOf(activity).clickMenuItem(R.id.stop);
        pump();
        assertEquals(AudioService.PlaybackState.Stopped, service.get().getPlaybackState());

        row(1).performClick();
        pump();
        controller.pause().stop().destroy();
        open();
        assertEquals(titles[1], text(activity, R.id.track_title));
        assertTrue(row(1).isActivated());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void repeatAndShuffleSetFromTheScreenDecideWhatPlaysNext() {
        open();
        ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.get().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        row(0).performClick();
        pump();
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        pump();
        assertEquals(titles[0], playing());

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.get().getRepeatMode());
        row(1).performClick();
        pump();
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        pump();
        assertEquals(titles[0], playing());
        assertEquals(AudioService.PlaybackState.Playing, service.get().getPlaybackState());

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.get().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.get().getPlaylist().shuffleMode);
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.get().getPlaylist().shuffleMode);
    }

    @Test
    public void showsTheInfoOfABundledTrack() throws Exception {
        open();
        showTrackInfo(1);
        await(() -> infoDialog() != null);
        View info = infoDialog().getWindow().getDecorView();
        assertEquals(titles[1], text(info, R.id.title_text));
        assertEquals(app.getResources().getStringArray(array("descriptions"))[1], text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void showsTheStatisticsOfALiveStreamAfterACancelledFetch() throws Exception {
        CountDownLatch held = new CountDownLatch(1);
        giveTheServiceAStream(held);
        open();
        assertEquals("Radio", text(row(1), R.id.row_title));
        showTrackInfo(1);
        ShadowDialog.getLatestDialog().cancel();
        pump();
        held.countDown();
        Thread.sleep(300);
        pump();
        assertNull(infoDialog());

        showTrackInfo(1);
        await(() -> infoDialog() != null);
        View info = infoDialog().getWindow().getDecorView();
        assertTrue(text(info, R.id.title_text).endsWith("Night Song"));
        assertTrue(text(info, R.id.shoutcast_text).contains("128"));
    }

    @Test
    public void contextMenuOffersTrackInfoOnly() throws Exception {
        open();
        ContextMenu menu = contextMenu(0);
        assertEquals(1, menu.size());
        assertEquals(app.getString(R.string.audio_context_menu_track_info), menu.getItem(0).getTitle().toString());
    }

    @Test
    public void optionsMenuFollowsThePlaylistManagerWhenALoadFindsNoFile() throws Exception {
        open();
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNull(menu.findItem(R.id.share));
        assertNull(menu.findItem(R.id.refresh));
        File saved = new File(app.getFilesDir(), screen + "_playlist.json");
        assertFalse(saved.exists());
        row(1).performClick();
        pump();
        Playlist shown = service.get().getPlaylist();

        // The manager is asked for a saved playlist that is not there: it reports PLAYLIST_NOT_LOADED.
        Intent load = new Intent("com.mivorio.dev662530.app834156." + screen + ".PlaylistManager.action.LOAD");
        load.putExtra("com.mivorio.dev662530.app834156.PlaylistManager.extra.FILENAME", saved.getName());
        manager.withIntent(load).startCommand(0, 1);
        await(() -> saved.exists() && service.get().getPlaylist() != shown);
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals(titles[0], text(row(0), R.id.row_title));
        // The expanded playlist goes to the service with the playing track still current.
        assertEquals(1, service.get().getPlaylist().getCurrentIndex());
        assertTrue(row(1).isActivated());
    }

    @Test
    public void rotationKeepsThePlayingTrackAndTheOpenDialog() throws Exception {
        open();
        row(1).performClick();
        pump();
        showTrackInfo(1);
        await(() -> infoDialog() != null);

        controller.recreate();
        activity = controller.get();
        pump();
        assertEquals(titles[1], text(activity, R.id.track_title));
        assertTrue(row(1).isActivated());
        assertNotNull(infoDialog());
        assertEquals(titles[1], text(infoDialog().getWindow().getDecorView(), R.id.title_text));
        assertEquals(titles[1], playing());
    }
}
