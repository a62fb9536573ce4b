package com.mivorio.dev662530.app834156;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Screens 84, 85, 88, 89 and 90, each opened from the launcher with AudioService bound as the app
 * binds it; the intents a screen starts are handed to the service. Their arrays hold bundled
 * tracks only, so no screen offers refresh, share, sounds or downloads: their menus hold track info.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreens84to90Test {
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"84"}, {"85"}, {"88"}, {"89"}, {"90"}});
    }

    private static final int DURATION = 5000;
    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> audio;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private HttpServer server;

    public AudioScreens84to90Test(String number) {
        screen = "Audio3698" + number;
    }

    @Before
    public void setUp() throws Exception {
        for (String track : new String[] {"track1.mp3", "track2.mp3"}) {
            try (AssetFileDescriptor afd = app.getAssets().openFd(folder() + "/" + track)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(DURATION, 100));
            }
        }
        audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(null));
    }

    @After
    public void tearDown() {
        // The screen's receivers stay registered until it stops, and LocalBroadcastManager
        // outlives the test; the service lets its player go.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        audio.destroy();
        if (server != null) {
            server.stop(0);
        }
    }

    private String folder() {
        return screen + "/playlist_834156_662530_" + screen.substring(5);
    }

    /** Opens the screen as the launcher does, from its entry. */
    @SuppressWarnings("unchecked")
    private void open() throws ClassNotFoundException {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        ListView list = launcher.getListView();
        String name = getClass().getPackage().getName() + "." + screen;
        shadowOf(list).performItemClick(Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes)).indexOf(name));
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        activity = controller.get();
        settle(0);
    }

    /** Hands each intent the screen started to its service, then lets time pass. */
    private void settle(long ms) {
        ShadowLooper.idleMainLooper();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(AudioService.class.getName())) {
                audio.withIntent(started).startCommand(0, 1);
            }
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Waits for a background task's result to reach the main thread. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private View row(int position) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.getLayoutManager().findViewByPosition(position);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        settle(200);
    }

    /** Long-presses a row and chooses "Track info" from the context menu it builds. */
    private void trackInfo(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        assertEquals(1, menu.size());
        assertEquals(app.getString(R.string.audio_context_menu_track_info), menu.getItem(0).getTitle());
        activity.onContextItemSelected(menu.getItem(0));
        ShadowLooper.idleMainLooper();
    }

    /** A configuration change: the screen's state is saved, the screen destroyed and built anew from it. */
    private void rotate() {
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        controller = Robolectric.buildActivity(activity.getClass(), activity.getIntent())
                .create(state).start().restoreInstanceState(state).postCreate(state).resume().visible();
        activity = controller.get();
        settle(0);
    }

    private static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void opensFromTheLauncherListsItsTracksAndMarksTheTappedOneAsItPlays() throws Exception {
        open();
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        View row = row(1);
        assertEquals("Tone two", text(row, R.id.row_title));
        assertEquals("Another short tone", text(row, R.id.row_description));
        assertFalse(row.isActivated());

        row.performClick();
        settle(200);
        assertTrue(audio.get().isPlaying());
        assertEquals(1, audio.get().getPlaylist().getCurrentIndex());
        assertTrue(row(1).isActivated());
        assertEquals("Tone two", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
    }

    @Test
    public void controlsPauseResumeSkipSeekAndStopAndTheTrackIsFoundOnComingBack() throws Exception {
        open();
        click(R.id.play);
        assertTrue(audio.get().isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        click(R.id.pause);
        assertTrue(audio.get().isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio.get().isPlaying());

        click(R.id.next);
        assertEquals("Tone two", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone one", text(R.id.track_title));

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        settle(0);
        assertEquals(2500, audio.get().getPosition());
        assertEquals("0:02", text(R.id.time_current));

        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNull(menu.findItem(R.id.share));
        assertNull(menu.findItem(R.id.refresh));
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        controller.pause().stop();
        controller.restart().start().resume();
        settle(0);
        assertEquals("Tone one", text(R.id.track_title));
        assertTrue(row(0).isActivated());

        click(R.id.stop);
        assertTrue(audio.get().isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void repeatAndShuffleSetFromTheIndicatorsDecideWhatPlaysNext() throws Exception {
        open();
        row(1).performClick();
        settle(200);
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getRepeatMode());
        settle(DURATION);
        assertEquals(1, audio.get().getPlaylist().getCurrentIndex());
        assertTrue(audio.get().hasTrack());

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());
        settle(DURATION);
        assertEquals(0, audio.get().getPlaylist().getCurrentIndex());

        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, audio.get().getRepeatMode());

        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.get().getShuffleMode());
    }

    @Test
    public void rotationKeepsThePlayingTrackAndTheOpenTrackInfoDialog() throws Exception {
        open();
        row(1).performClick();
        settle(200);
        trackInfo(0);
        await(() -> shownDialog() != null && !(shownDialog() instanceof ProgressDialog));
        Dialog info = shownDialog();
        assertEquals("Tone one", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("A short tone", text(info.getWindow().getDecorView(), R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        info.dismiss();
        rotate();
        assertEquals("Tone two", text(R.id.track_title));
        assertTrue(row(1).isActivated());
        // The platform shows the open dialog again from the saved state (Robolectric keeps the
        // managed dialogs in its shadow and leaves this step out); the screen fills it anew.
        activity.showDialog(2);
        View restored = shownDialog().getWindow().getDecorView();
        assertEquals("Tone one", text(restored, R.id.title_text));
        assertEquals("A short tone", text(restored, R.id.description_text));
    }

    @Test
    public void aLiveStreamsInfoComesFromItsServerAndTheProgressCanBeCancelled() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        AtomicBoolean slow = new AtomicBoolean();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                if (slow.get()) {
                    release.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] page = "<html><body>7,1,9,50,4,128,Evening news</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        // The service already plays the screen's playlist, here with a live stream, as the screen
        // left it; the screen takes that playlist over when it binds.
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(getClass().getPackage().getName() + "." + screen, "");
        expander.path = folder();
        audio.get().setPlaylist(expander.expand(new String[] {stream, "track1.mp3"}, new String[] {"Radio", "Tone one"},
                new String[] {"On the air", ""}, new String[] {"stream", "file"}).build());

        open();
        assertEquals("Radio", text(row(0), R.id.row_title));
        trackInfo(0);
        await(() -> shownDialog() != null && !(shownDialog() instanceof ProgressDialog));
        View info = shownDialog().getWindow().getDecorView();
        assertEquals("Radio\n\nEvening news", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).contains(app.getString(R.string.metadata_bitrate, 128)));
        assertEquals("On the air", text(info, R.id.description_text));
        shownDialog().dismiss();

        // A slow server: cancelling the progress dialog ends the fetch, and no info follows.
        slow.set(true);
        trackInfo(0);
        ProgressDialog progress = (ProgressDialog) shownDialog();
        progress.cancel();
        release.countDown();
        Thread.sleep(200);
        settle(0);
        assertNull(shownDialog());
    }

    @Test
    public void followsItsPlaylistManagerAndFallsBackToTheArraysWhenNoFileIsFound() throws Exception {
        open();
        PlaylistManagerTestSupport manager = new PlaylistManagerTestSupport(screen);
        Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander(getClass().getPackage().getName() + "." + screen, "");
        saved.path = folder();
        new Playlist.PlaylistLoader(saved.expand(new String[] {"track1.mp3", "track2.mp3", "track1.mp3"},
                new String[] {"One", "Two", "Three"}, new String[0], new String[] {"file", "file", "file"}).build())
                .save(app, "saved.json");
        Intent load = manager.action("LOAD");
        load.putExtra(PlaylistManagerTestSupport.EXTRA + "FILENAME", "saved.json");
        load.putExtra(PlaylistManagerTestSupport.EXTRA + "MAX_AGE_MILLISECS", 0L);
        manager.send(load, 1);
        assertEquals("Three", text(row(2), R.id.row_title));

        // No file: the screen asks its manager to build the playlist from its arrays.
        load.putExtra(PlaylistManagerTestSupport.EXTRA + "FILENAME", "missing.json");
        assertEquals("PLAYLIST_NOT_LOADED", manager.action(manager.send(load, 1).get(0)));
        Intent expand;
        do {
            expand = shadowOf(app).getNextStartedService();
        } while (!expand.getAction().endsWith("action.EXPAND"));
        assertEquals("PLAYLIST_EXPANDED", manager.action(manager.send(expand, 2).get(0)));
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tone two", text(row(1), R.id.row_title));
    }
}
