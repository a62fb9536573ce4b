package com.mivorio.dev662530.app834156;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.ColorFilter;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Screens 369891 to 369896, each opened from the launcher with AudioService bound as the app
 * binds it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreens91to96Test {
    private static final String PKG = "com.mivorio.dev662530.app834156.";

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            {"Audio369891"}, {"Audio369892"}, {"Audio369893"}, {"Audio369894"}, {"Audio369895"}, {"Audio369896"}});
    }

    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> service;
    private AudioService audio;
    private ActivityController<Activity> controller;
    private Activity activity;

    public AudioScreens91to96Test(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        String folder = screen + "/playlist_834156_662530_" + screen.substring(5) + "/";
        for (String track : new String[] {"track1.mp3", "track2.mp3"}) {
            try (AssetFileDescriptor afd = app.getAssets().openFd(folder + track)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd),
                        new ShadowMediaPlayer.MediaInfo(5000, 100));
            }
        }
        service = Robolectric.buildService(AudioService.class).create();
        audio = service.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
        controller = open();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives a test: the receivers go with the screen and the service.
        controller.pause().stop().destroy();
        service.destroy();
    }

    @SuppressWarnings("unchecked")
    private ActivityController<Activity> open() throws ClassNotFoundException {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        List<String> classes = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes));
        shadowOf(launcher.getListView()).performItemClick(classes.indexOf(PKG + screen));
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        ActivityController<Activity> c = Robolectric.buildActivity(
                (Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        idle();
        return c;
    }

    /** Runs the main looper, handing AudioService the commands the screen started it with. */
    private void idle() {
        ShadowLooper.idleMainLooper();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(AudioService.class.getName())) {
                audio.onStartCommand(started, 0, 1);
            }
            ShadowLooper.idleMainLooper();
        }
        // Past ShadowMediaPlayer's preparation delay.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private TextView rowTitle(int position) {
        return (TextView) list().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.row_title);
    }

    private String[] array(String suffix) {
        return app.getResources().getStringArray(
                app.getResources().getIdentifier(screen + suffix, "array", app.getPackageName()));
    }

    @Test
    public void listsItsTracksAndMarksTheCurrentOneAlsoWhenOpenedAgain() throws Exception {
        RecyclerView list = list();
        assertEquals(2, list.getAdapter().getItemCount());
        TextView description = (TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.row_description);
        assertEquals(array("_track_titles")[1], rowTitle(1).getText().toString());
        assertEquals(array("_track_descriptions")[1], description.getText().toString());

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        assertEquals(Typeface.BOLD, rowTitle(1).getTypeface().getStyle());

        controller.pause().stop().destroy();
        controller = open();
        activity = controller.get();
        assertEquals(Typeface.BOLD, rowTitle(1).getTypeface().getStyle());
        assertTrue(rowTitle(0).getTypeface() == null || !rowTitle(0).getTypeface().isBold());
        assertEquals(audio.getNowPlayingText(), text(R.id.track_title));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void playsPausesStopsStepsAndSeeksThroughTheService() {
        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertEquals("0:05", text(R.id.time_total));
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio.getPlaybackState());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        click(R.id.next);
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        click(R.id.prev);
        assertEquals(0, audio.getPlaylist().getCurrentIndex());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        idle();
        assertTrue(audio.getPosition() >= 3000);
        assertEquals("0:03", text(R.id.time_current));

        // These screens switch share off and their arrays hold no remote playlist, so the options
        // menu offers neither share nor refresh.
        Menu options = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertNull(options.findItem(R.id.share));
        assertNull(options.findItem(R.id.refresh));
        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
    }

    private void playToTheEnd() {
        ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
        idle();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    @Test
    public void repeatAndShuffleChosenOnTheScreenDecideWhatPlaysNext() {
        ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        int last = list().getAdapter().getItemCount() - 1;
        list().findViewHolderForAdapterPosition(last).itemView.performClick();
        idle();
        menu(R.id.repeat_mode_single);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        playToTheEnd();
        assertEquals(last, audio.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());

        menu(R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        playToTheEnd();
        assertEquals(0, audio.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());

        list().findViewHolderForAdapterPosition(last).itemView.performClick();
        idle();
        menu(R.id.repeat_mode_off);
        playToTheEnd();
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());

        ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
        ColorFilter sequential = shuffle.getColorFilter();
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
        assertNotEquals(sequential, shuffle.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getPlaylist().shuffleMode);
        assertEquals(sequential, shuffle.getColorFilter());
    }

    /** Opens the context menu of a row as a long press does and picks the item with that title. */
    private void contextItem(int position, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(title))) {
                activity.onContextItemSelected(menu.getItem(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no " + activity.getString(title) + " in the context menu");
    }

    /** Runs the main looper while a track-info fetch runs, until the info dialog is up. */
    private Dialog awaitInfoDialog() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while ((ShadowDialog.getLatestDialog() instanceof ProgressDialog) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            idle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTitleAndDescription() throws Exception {
        // The placeholder tracks carry no tags: the tag rows stay empty.
        contextItem(0, R.string.audio_context_menu_track_info);
        Dialog dialog = awaitInfoDialog();
        assertEquals(array("_track_titles")[0], text(dialog, R.id.title_text));
        assertEquals(array("_track_descriptions")[0], text(dialog, R.id.description_text));
        assertEquals("", text(dialog, R.id.artist_text));
    }

    /** Reopens the screen with the service holding its playlist with a live stream on a local server. */
    private void reopenWithStream(String stream) throws ClassNotFoundException {
        controller.pause().stop().destroy();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(PKG + screen, "");
        expander.path = screen + "/playlist_834156_662530_" + screen.substring(5);
        audio.setPlaylist(expander.expand(new String[] {"track1.mp3", stream}, new String[] {"Tone", "Live"},
                new String[] {"", "On the air"}, new String[] {"file", "stream"}).build());
        controller = open();
        activity = controller.get();
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatisticsAndCanBeCancelled() throws Exception {
        final CountDownLatch hold = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                hold.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] page = "<html><body>12,1,40,100,9,128,Artist - Song</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            reopenWithStream("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
            assertEquals("Live", rowTitle(1).getText().toString());

            contextItem(1, R.string.audio_context_menu_track_info);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog);
            progress.cancel();
            hold.countDown();
            Thread.sleep(200);
            idle();
            assertTrue(ShadowDialog.getLatestDialog() == progress);

            contextItem(1, R.string.audio_context_menu_track_info);
            Dialog dialog = awaitInfoDialog();
            assertTrue(text(dialog, R.id.title_text).endsWith("Artist - Song"));
            assertTrue(text(dialog, R.id.shoutcast_text).contains(app.getString(R.string.metadata_current_listeners, 12, 9)));
            assertEquals("On the air", text(dialog, R.id.description_text));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void rotationKeepsThePlayingTrackAndTheOpenDialog() throws Exception {
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        contextItem(1, R.string.audio_context_menu_track_info);
        Dialog before = awaitInfoDialog();

        controller.recreate();
        activity = controller.get();
        idle();
        // Robolectric's showDialog keeps no managed dialogs for the framework to restore, so the
        // test reopens dialog 2 as the framework does; it is filled from the saved state.
        activity.showDialog(2);
        Dialog after = ShadowDialog.getLatestDialog();
        assertNotEquals(before, after);
        assertTrue(after.isShowing());
        assertEquals(array("_track_titles")[1], text(after, R.id.title_text));
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertEquals(Typeface.BOLD, rowTitle(1).getTypeface().getStyle());
    }

    @Test
    public void followsItsPlaylistManagerAndFallsBackToTheArraysWhenNoFileIsFound() throws Exception {
        PlaylistManagerTestSupport manager = new PlaylistManagerTestSupport(screen);
        Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander(PKG + screen, "");
        saved.path = screen + "/playlist_834156_662530_" + screen.substring(5);
        new Playlist.PlaylistLoader(saved.expand(new String[] {"track1.mp3", "track2.mp3", "track1.mp3"},
                new String[] {"One", "Two", "Three"}, new String[0], new String[] {"file", "file", "file"}).build())
                .save(app, "saved.json");
        Intent load = manager.action("LOAD");
        load.putExtra(PlaylistManagerTestSupport.EXTRA + "FILENAME", "saved.json");
        load.putExtra(PlaylistManagerTestSupport.EXTRA + "MAX_AGE_MILLISECS", 0L);
        manager.send(load, 1);
        assertEquals("Three", rowTitle(2).getText().toString());

        // No file: the screen asks its manager to build the playlist from its arrays.
        load.putExtra(PlaylistManagerTestSupport.EXTRA + "FILENAME", "missing.json");
        assertEquals("PLAYLIST_NOT_LOADED", manager.action(manager.send(load, 1).get(0)));
        Intent expand;
        do {
            expand = shadowOf(app).getNextStartedService();
        } while (!expand.getAction().endsWith("action.EXPAND"));
        assertEquals("PLAYLIST_EXPANDED", manager.action(manager.send(expand, 2).get(0)));
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals(array("_track_titles")[1], rowTitle(1).getText().toString());
    }
}
