package com.mivorio.dev662530.app834156;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collection;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The jobs of the screens 78, 83, 86 and 87, each started from the launcher. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreens78to87Test {
    private static final int DURATION = 5000;

    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] { { "Audio369878", 15 }, { "Audio369883", 20 }, { "Audio369886", 23 }, { "Audio369887", 24 } });
    }

    private final String screen;
    private final int launcherEntry;
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> audio;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public AudioScreens78to87Test(String screen, int launcherEntry) {
        this.screen = screen;
        this.launcherEntry = launcherEntry;
    }

    @Before
    public void setUp() throws Exception {
        for (String track : new String[] { "track1.mp3", "track2.mp3" }) {
            try (AssetFileDescriptor afd = app.getAssets().openFd(folder() + "/" + track)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(DURATION, 100));
            }
        }
        audio = Robolectric.buildService(AudioService.class,
                new Intent("com.mivorio.dev662530.app834156.audio.action.START")).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(audio.getIntent()));
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        ListView entries = launcher.getListView();
        shadowOf(entries).performItemClick(launcherEntry);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.mivorio.dev662530.app834156." + screen, started.getComponent().getClassName());
        controller = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
        activity = controller.get();
        idle(0);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        DataSource.reset();
    }

    private String folder() {
        return screen + "/playlist_834156_662530_" + screen.substring(5);
    }

    /** Runs the main looper and hands what the screen started to the audio service. */
    private void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                audio.withIntent(intent).startCommand(0, 1);
                ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            }
        }
    }

    private RecyclerView list() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void listsItsTracksAndPlaysTheTappedOne() {
        RecyclerView list = list();
        assertEquals(2, list.getChildCount());
        assertEquals("Tone one", ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Another short tone", ((TextView) list.getChildAt(1).findViewById(R.id.row_description)).getText().toString());

        list.getChildAt(1).performClick();
        idle(200);
        assertTrue(audio.get().isPlaying());
        assertEquals(1, audio.get().getPlaylist().getCurrentIndex());
        assertEquals("Tone two", text(R.id.track_title));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle(200);
    }

    /** Opens the row's context menu the way a long press does and returns its entries. */
    private ListView contextMenu(int row) {
        assertTrue(list().getChildAt(row).performLongClick());
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /** Picks Track info on the row and waits, as the user does, for the info dialog. */
    private Dialog trackInfo(int row) throws InterruptedException {
        ListView menu = contextMenu(row);
        assertEquals(activity.getString(R.string.audio_context_menu_track_info), menu.getAdapter().getItem(0).toString());
        shadowOf(menu).performItemClick(0);
        long end = System.currentTimeMillis() + 5000;
        while (ShadowDialog.getLatestDialog().findViewById(R.id.title_text) == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(hidden)";
    }

    @Test
    public void controlsPlayPauseSkipSeekStopAndShowTheTimes() {
        AudioService service = audio.get();
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Tone one", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.next);
        assertEquals("Tone two", text(R.id.track_title));
        click(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        SeekBar bar = activity.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        idle(0);
        assertEquals(2000, service.getPosition());
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("0:00", text(R.id.time_current));

        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatAndShuffleGoToTheServiceAndAreKept() {
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getRepeatMode());
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, audio.get().getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getRepeatMode());

        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());

        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(activity.getClass(), activity.getIntent()).setup();
        idle(0);
        Menu menu = shadowOf(controller.get()).getOptionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.get().getShuffleMode());
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTags() throws Exception {
        // The screen opens its own descriptor for the asset: tags are keyed by the asset's offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        try (AssetFileDescriptor afd = app.getAssets().openFd(folder() + "/track2.mp3")) {
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        }
        Dialog dialog = trackInfo(1);
        assertEquals("Tone two", text(dialog, R.id.title_text));
        assertEquals("The Artist", text(dialog, R.id.artist_text));
        assertEquals("(hidden)", text(dialog, R.id.album_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        assertEquals("(hidden)", text(dialog, R.id.shoutcast_text));
    }

    /** The test gives the screen a stream as its manager does: the static holder, then PLAYLIST_LOADED. */
    private void loadStream(String url) throws Exception {
        Playlist playlist = new Playlist.PlaylistExpander(activity.getClass().getName(), "").expand(
                new String[] { url }, new String[] { "Radio" }, new String[] { "Live" }, new String[] { "stream" }).build();
        Class<?> manager = Class.forName(activity.getClass().getName() + "_PlaylistManager");
        for (java.lang.reflect.Method method : manager.getDeclaredMethods()) {
            if (method.getName().matches("set(Current|Loaded)Playlist")) {
                method.invoke(null, playlist);
            }
        }
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(
                "com.mivorio.dev662530.app834156." + screen + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
        idle(0);
        assertEquals(1, list().getChildCount());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatistics() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> requests = new ArrayList<>();
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            byte[] body = "<html><body>12,1,40,100,9,128,Artist - Song</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(requests.size() == 1 ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            loadStream("http://127.0.0.1:" + server.getAddress().getPort() + "/live");
            Dialog dialog = trackInfo(0);
            assertEquals("[/7.html]", requests.toString());
            String sep = System.getProperty("line.separator");
            assertEquals("Radio" + sep + sep + "Artist - Song", text(dialog, R.id.title_text));
            assertTrue(text(dialog, R.id.shoutcast_text).contains(activity.getString(R.string.metadata_current_listeners, 12, 9)));
            assertEquals("(hidden)", text(dialog, R.id.artist_text));
            activity.removeDialog(2); // Robolectric prepares a managed dialog only when it creates it

            // A failed fetch shows the title alone, and that address is not asked again.
            dialog = trackInfo(0);
            assertEquals("Radio", text(dialog, R.id.title_text));
            assertEquals("(hidden)", text(dialog, R.id.shoutcast_text));
            activity.removeDialog(2);
            dialog = trackInfo(0);
            assertEquals("Radio", text(dialog, R.id.title_text));
            assertEquals(2, requests.size());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void contextMenuOffersOnlyTrackInfoAndOptionsMenuNoShareOrRefresh() {
        assertEquals(1, contextMenu(0).getAdapter().getCount());
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNull(menu.findItem(R.id.share));
        assertNull(menu.findItem(R.id.refresh));
        assertNotNull(menu.findItem(R.id.goto_current_track));
    }

    @Test
    public void aPlaylistTheManagerCannotLoadIsExpandedAgain() {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(
                "com.mivorio.dev662530.app834156." + screen + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"));
        ShadowLooper.idleMainLooper();
        Intent expand = shadowOf(app).getNextStartedService();
        assertEquals("com.mivorio.dev662530.app834156." + screen + ".PlaylistManager.action.EXPAND", expand.getAction());
        assertEquals(activity.getClass().getName() + "_PlaylistManager", expand.getComponent().getClassName());
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogAndThePlayingTrack() throws Exception {
        list().getChildAt(1).performClick();
        idle(200);
        trackInfo(1);
        controller.recreate();
        activity = controller.get();
        idle(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Tone two", text(dialog, R.id.title_text));
        assertEquals("Tone two", text(R.id.track_title));
        assertTrue(audio.get().isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }
}
