/*
 * Runs the 34 audio screens through one parameterized suite, each opened as a user would open it
 * from LauncherActivity. setUp builds a single AudioService and makes it the binder that any
 * bindService call for it receives, so the screen and the test share one service instance. Screens
 * send their commands as service starts, which idle() takes from Robolectric's queue and delivers
 * to that instance before running the main looper. Robolectric's fake MediaPlayer gives both
 * bundled tracks a length of 5000 ms, so track ends are reached by advancing the looper clock.
 * Track info appears after a fetch off the main thread, so infoDialog polls in real time.
 */
package com.mivorio.dev662530.app834156;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of the 34 audio screens, each opened from its launcher entry with AudioService bound as
 * the app binds it; the services a screen starts are handed to AudioService by idle(). The shipped
 * arrays hold two bundled tracks and no remote playlist, and no screen turns on ringtone, share or
 * download: menus hold track info, go to current track and the modes.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensTest {
    /**
     * Package prefix used to form the screens' class names as listed in the launcher array, the
     * AudioService start action, and the playlist ids.
     */
    private static final String P = "com.mivorio.dev662530.app834156.";

    @Parameters(name = "Audio3698{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        // 61 to 96 is 36 numbers, and skipping 72 and 74 leaves the 34 screens.
        for (int number = 61; number <= 96; number++) {
            if (number != 72 && number != 74) {
                screens.add(new Object[] {number});
            }
        }
        return screens;
    }

    private final String name;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The one service instance of a test: setUp routes every bind to its binder, and idle()
     * delivers the screen's starts to it.
     */
    private ServiceController<AudioService> audio;
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    /**
     * Only the live-stream test creates a server; tearDown stops it when it is set.
     */
    private HttpServer server;
    /** The local server holds a status page until released, and answers with this status. */
    private volatile CountDownLatch hold;
    /**
     * Read on the server's handler thread, hence volatile; the 404 part of the live-stream test
     * changes it.
     */
    private volatile int status = 200;

    public AudioScreensTest(int number) {
        // For 61 this gives "Audio369861", which is both the screen's simple class name and the
        // start of its asset folder.
        name = "Audio3698" + number;
    }

    @Before
    public void setUp() throws Exception {
        // A screen opens its own descriptor for a bundled track: players and tags are keyed by its offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        // Each bundled track is registered with a 5000 ms length and a 0 ms preparation, so a
        // prepare completes on the next looper pass.
        for (String track : new String[] {"track1.mp3", "track2.mp3"}) {
            try (AssetFileDescriptor file = app.getAssets().openFd(folder() + "/" + track)) {
                // toDataSource(file) goes through the transform above, so the key is built from
                // this descriptor's offset, the same offset the screen's own descriptor has.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(5000, 0));
            }
        }
        // Only create() runs here, so the service sees no start command until a screen sends one
        // through idle().
        audio = Robolectric.buildService(AudioService.class, new Intent(P + "audio.action.START")).create();
        // From here on, a bindService for the AudioService component is handed this instance's
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(audio.getIntent()));
    }

    /** A screen left running keeps its receivers in LocalBroadcastManager, and a service its player. */
    @After
    public void tearDown() {
        // The screen goes first, while the service it is bound to still exists.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        audio.destroy();
        // Runs whatever the destroy calls posted, before the next parameterized run begins.
        shadowOf(Looper.getMainLooper()).idle();
        // Clears the descriptor transform set in setUp.
        DataSource.reset();
        if (server != null) {
            server.stop(0);
        }
    }

    private String folder() {
        // For "Audio369861", substring(5) is "369861", giving
        // "Audio369861/playlist_834156_662530_369861".
        return name + "/playlist_834156_662530_" + name.substring(5);
    }

    private void open() throws Exception {
        // -1 is the value that asks for no auto-play.
        open(-1);
    }

    /** Opens the screen from its launcher entry, asking it to play the given track when that is not -1. */
    private void open(int autoPlayTrack) throws Exception {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        // The position of the screen's full class name in the launcher array is the list row to
        // click.
        shadowOf(launcher.getListView()).performItemClick(
                Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes)).indexOf(P + name));
        // Robolectric records the start instead of launching the activity, so the test takes the
        // recorded intent and adds the auto-play extra to it.
        Intent intent = shadowOf(launcher).getNextStartedActivity().putExtra("AutoPlayTrack", autoPlayTrack);
        // The class is loaded from the intent's component, so the screen tested is the one the
        // launcher row resolves to.
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup();
        screen = controller.get();
        // Delivers the starts the screen sent while it was created and bound.
        idle(0);
    }

    /** Runs the main looper, hands each service start of the screen to AudioService, then lets ms pass. */
    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idle();
        // Drains every queued start; starts for other services are taken off the queue and
        // dropped.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (AudioService.class.getName().equals(started.getComponent().getClassName())) {
                audio.withIntent(started).startCommand(0, 1);
            }
            // A delivered start can post work or lead to further starts, so the looper runs before
            // the next start is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only then does the clock move, firing delayed tasks such as a track's end or the
        // blinking time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // RecyclerView creates view holders only during layout: a measure with 0 specs
        // (unspecified size) and a fixed 480 by 800 layout bind the rows before the lookup.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        // Searching from the decor view finds views anywhere in the window, not just in the
        // content layout.
        return text(screen.getWindow().getDecorView(), id);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // The click usually ends in a service start, which idle delivers before the caller
        // asserts.
        idle(0);
    }

    private void tap(int position) {
        row(position).performClick();
        idle(0);
    }

    private String playing() {
        // Read from the service, so it reflects what plays rather than what the screen shows.
        return audio.get().getCurrentItem().title;
    }

    private void assertToast(int message) {
        // Only the latest toast is compared; earlier ones are ignored.
        assertEquals(screen.getString(message), ShadowToast.getTextOfLatestToast());
    }

    private int icon(int id) {
        // The drawable is identified by the resource id it was loaded from, which lets the repeat
        // icons be told apart by their R.drawable ids.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Chooses Track info, the one entry of the context menu that a long press on the row builds. */
    private void trackInfo(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Builds the menu as a long press would, without a touch event.
        row(position).createContextMenu(menu);
        assertEquals(1, menu.size());
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), menu.getItem(0).getTitle().toString());
        // The selection goes straight to the screen's handler, and idle delivers any start it
        // sends.
        screen.onContextItemSelected(menu.getItem(0));
        idle(0);
    }

    /** The info dialog (managed dialog 2) once the background fetch has shown it, or null after millis. */
    private Dialog infoDialog(long millis) throws InterruptedException {
        // The deadline is in real time because the fetch runs on another thread; passes are 10 ms
        // apart and at least one check is made, so infoDialog(400) returns null after about 400 ms
        // without a dialog.
        for (long end = System.currentTimeMillis() + millis; ; Thread.sleep(10)) {
            // Each pass runs the main looper so that a result the fetch posted there can show the
            // dialog.
            idle(0);
            Dialog dialog = shadowOf(screen).getDialogById(2);
            // A managed dialog can exist while dismissed, so it must also be showing.
            if (dialog != null && dialog.isShowing()) {
                return dialog;
            }
            if (System.currentTimeMillis() > end) {
                return null;
            }
        }
    }

    /** The shown text of a dialog's view, or null when the view is hidden. */
    private static String shown(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // Any visibility other than VISIBLE counts as hidden; the text is looked up from the
        // view's root so the static helper can be reused.
        return view.getVisibility() == View.VISIBLE ? text(view.getRootView(), id) : null;
    }

    /** The info dialog's description: 83's shows the track's address there (its own helpers do). */
    private String described(String description, String url) {
        // For Audio369883 the expected description is the url; every other screen shows the
        // track's description.
        return name.equals("Audio369883") ? url : description;
    }

    @Test
    public void listsItsTracksAndPlaysTheTappedOne() throws Exception {
        open();
        // The shipped arrays hold exactly two tracks.
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tone one", text(row(0), R.id.row_title));
        assertEquals("Another short tone", text(row(1), R.id.row_description));
        tap(1);
        assertTrue(audio.get().isPlaying());
        assertEquals("Tone two", playing());
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
        assertEquals("Tone two", text(R.id.track_title));
        // The registered 5000 ms length formats as "0:05".
        assertEquals("0:05", text(R.id.time_total));
    }

    @Test
    public void controlsPlaybackAndFindTheTrackAgainOnComingBack() throws Exception {
        open();
        // Nothing has played yet, so going to the current track can only report that there is
        // none.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertToast(R.string.no_current_track);
        AudioService service = audio.get();
        // Play with no track chosen starts the first one, "Tone one".
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Tone one", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // The visibility is recorded and 500 ms pass; while paused it must have flipped.
        int before = time.getVisibility();
        idle(500);
        assertNotEquals("the time blinks while paused", before, time.getVisibility());
        click(R.id.play);
        // After a full second of playing the time must be shown.
        idle(1000);
        assertEquals("and not while playing", View.VISIBLE, time.getVisibility());

        click(R.id.next);
        assertEquals("Tone two", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone one", playing());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener with fromUser true, as a drag would; 3000 ms is then shown as "0:03".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        idle(0);
        assertEquals(3000, service.getPosition());
        assertEquals("0:03", text(R.id.time_current));

        // Only the screen is destroyed; the service keeps Tone one playing, so the reopened screen
        // must mark row 0 and offer pause.
        controller.pause().stop().destroy();
        open();
        assertTrue(row(0).isActivated());
        assertEquals("Tone one", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.stop);
        assertTrue(service.isStopped());
        // Stopping resets the shown time to "0:00".
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void repeatAndShuffleDecideWhatPlaysNext() throws Exception {
        open();
        AudioService service = audio.get();
        tap(1);
        // The first press from the default mode repeats the current song, as the toast and the
        // icon show.
        click(R.id.indicator_repeat);
        assertToast(R.string.repeating_current_song);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
        // 5100 ms is the 5000 ms track plus 100 ms, so the track has ended and the repeat mode has
        // chosen what follows.
        idle(5100);
        assertTrue(service.isPlaying());
        assertEquals("Tone two", playing());

        // The second press switches to all tracks: Tone two ends and playback wraps to Tone one.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        idle(5100);
        assertTrue(service.isPlaying());
        assertEquals("Tone one", playing());

        click(R.id.indicator_repeat);
        assertToast(R.string.repeat_is_off);
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(R.id.indicator_repeat));
        // With repeat off, playing the last of the two tracks leaves nothing to follow its end, so
        // the service stops.
        tap(1);
        idle(5100);
        assertTrue(service.isStopped());

        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        // The shuffle state shows only in the icon's color filter, so the filter is compared
        // before and after.
        ColorFilter sequential = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertToast(R.string.audio_shuffle_is_on);
        assertNotEquals(sequential, shuffle.getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        Menu menu = shadowOf(screen).getOptionsMenu();
        // Preparing the menu sets the checked items from the current mode before they are read.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void trackInfoShowsTheTagsOfABundledTrack() throws Exception {
        // The tags are registered under a source built from the descriptor, start offset and
        // length of track2.mp3, the key the screen's retriever is expected to use.
        try (AssetFileDescriptor file = app.getAssets().openFd(folder() + "/track2.mp3")) {
            DataSource track = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(),
                    file.getLength());
            ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
            ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        }
        open();
        trackInfo(1);
        Dialog dialog = infoDialog(5000);
        assertEquals("Tone two", shown(dialog, R.id.title_text));
        // 61's own listener (no TrackInfo in it) shows a bundled track without its tags.
        boolean tags = !name.equals("Audio369861");
        assertEquals(tags ? "The Artist" : null, shown(dialog, R.id.artist_text));
        assertEquals(tags ? "1999" : null, shown(dialog, R.id.year_text));
        // A bundled track carries neither album nor stream data.
        assertNull(shown(dialog, R.id.album_text));
        assertNull(shown(dialog, R.id.shoutcast_text));
        assertEquals(described("Another short tone", "track2.mp3"), shown(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamComesFromItsServerCanBeCancelledAndAFailureIsKept() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // Port 0 takes a free port, read back when the stream address is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Every request is counted, cancelled ones included, so the end of the test can check
            // the stream was not asked again.
            requests.incrementAndGet();
            try {
                // The volatile field is read once, so the null check and the wait use the same
                // latch.
                CountDownLatch held = hold;
                if (held != null) {
                    // The wait is capped at 5 seconds, so a latch left unreleased holds the
                    // handler thread for no longer than that.
                    held.await(5, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] page = "<html><body>12,1,40,100,9,128,Artist - Song</body></html>".getBytes("UTF-8");
            // The page body is sent with whatever status is set, 404 included.
            exchange.sendResponseHeaders(status, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        // The screen takes the service's playlist when it has the screen's id, as it left it.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(P + name, "");
        expander.path = folder();
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        // Row 0 is a bundled file and row 1 a stream on the local server; since /7.html is the
        // only path the server answers, the info asserted below comes from requests there.
        audio.get().setPlaylist(expander.expand(new String[] {"track1.mp3", stream},
                new String[] {"Tone one", "Radio"}, new String[] {"", "On the air"},
                new String[] {"file", "stream"}).build());
        open();
        assertEquals("Radio", text(row(1), R.id.row_title));

        trackInfo(1);
        Dialog dialog = infoDialog(5000);
        // The title joins the stream's title and the page's song field with a blank line.
        assertEquals("Radio\n\nArtist - Song", shown(dialog, R.id.title_text));
        assertTrue(shown(dialog, R.id.shoutcast_text)
                .contains(screen.getString(R.string.metadata_current_listeners, 12, 9)));
        assertNull(shown(dialog, R.id.artist_text));
        assertEquals(described("On the air", stream), shown(dialog, R.id.description_text));
        screen.removeDialog(2); // Robolectric prepares a managed dialog only when it creates it

        // A server that answers late: cancelling the progress dialog ends the fetch, and no info follows.
        hold = new CountDownLatch(1);
        // The request now waits on the latch, so the progress dialog, managed dialog 3, is still
        // up.
        trackInfo(1);
        Dialog progress = shadowOf(screen).getDialogById(3);
        assertTrue(progress.isShowing());
        progress.cancel();
        // The latch is released only after the cancel, and 400 ms of polling show no info dialog.
        hold.countDown();
        assertNull(infoDialog(400));

        // A fetch cut by rotation runs again when the framework shows the progress on the new screen.
        hold = new CountDownLatch(1);
        trackInfo(1);
        // The screen is recreated while the request is still held, and the new instance is taken.
        controller.recreate();
        screen = controller.get();
        hold.countDown();
        // From here on, requests are answered at once.
        hold = null;
        // The test shows the progress dialog itself on the new screen, and that show runs the
        // fetch again.
        screen.showDialog(3);
        assertEquals("Radio\n\nArtist - Song", shown(infoDialog(5000), R.id.title_text));
        screen.removeDialog(2);

        // A page that cannot be read: the title alone, and the stream is not asked again.
        status = 404;
        // Count taken before the failing request; the end expects exactly one more.
        int asked = requests.get();
        trackInfo(1);
        assertNull(shown(infoDialog(5000), R.id.shoutcast_text));
        // Only screens whose names end in 89 or 94 also toast the failure.
        if (name.matches(".*(89|94)")) {
            assertEquals(screen.getString(R.string.error_loading_stream_metadata), ShadowToast.getTextOfLatestToast());
        }
        screen.removeDialog(2);
        trackInfo(1);
        assertEquals("Radio", shown(infoDialog(5000), R.id.title_text));
        // The second info after the failure is answered without a new request to the server.
        assertEquals(asked + 1, requests.get());
    }

    @Test
    public void menusFollowThePlaylistManagerAndFallBackToTheArrays() throws Exception {
        open();
        Menu options = shadowOf(screen).getOptionsMenu();
        // No share or refresh entries are in the options menu.
        assertNull(options.findItem(R.id.share));
        assertNull(options.findItem(R.id.refresh));
        tap(1);
        // Kept to check later that the service received a different playlist object.
        Playlist before = audio.get().getPlaylist();

        // No saved file: the screen has its manager expand the arrays, and the service takes the
        // expanded playlist with the playing track still current.
        PlaylistManagerTestSupport manager = new PlaylistManagerTestSupport(name);
        // The load asks for a file that does not exist, with a maximum age of 0.
        Intent load = manager.action("LOAD");
        load.putExtra(PlaylistManagerTestSupport.EXTRA + "FILENAME", "missing.json");
        load.putExtra(PlaylistManagerTestSupport.EXTRA + "MAX_AGE_MILLISECS", 0L);
        // The reply to that load reports the playlist as not loaded.
        assertEquals("PLAYLIST_NOT_LOADED", manager.action(manager.send(load, 1).get(0)));
        Intent expand;
        // Skips the queued starts until the screen's expand request.
        do {
            expand = shadowOf(app).getNextStartedService();
        } while (!expand.getAction().endsWith("action.EXPAND"));
        assertEquals("PLAYLIST_EXPANDED", manager.action(manager.send(expand, 2).get(0)));
        // Delivers the expanded playlist's hand-over to the service.
        idle(0);
        assertNotSame(before, audio.get().getPlaylist());
        // The tapped track, index 1, stays current in the new playlist.
        assertEquals(1, audio.get().getPlaylist().getCurrentIndex());
        assertTrue(audio.get().isPlaying());
        assertTrue(row(1).isActivated());

        // A saved playlist is shown as it loads.
        Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander(P + name, "");
        saved.path = folder();
        // Three entries, two of them reusing track1.mp3, each with its own title; only this saved
        // playlist has a third row.
        new Playlist.PlaylistLoader(saved.expand(new String[] {"track1.mp3", "track2.mp3", "track1.mp3"},
                new String[] {"One", "Two", "Three"}, new String[0], new String[] {"file", "file", "file"}).build())
                .save(app, "saved.json");
        load.putExtra(PlaylistManagerTestSupport.EXTRA + "FILENAME", "saved.json");
        // The same load intent now names the saved file.
        manager.send(load, 1);
        assertEquals("Three", text(row(2), R.id.row_title));
    }

    @Test
    public void rotationKeepsThePlayingTrackAndTheOpenDialog() throws Exception {
        // Track 0 is the one the intent asks the screen to play.
        open(0);
        assertEquals("the track the intent asks for plays", "Tone one", playing());
        tap(1);
        // The info shown is for row 0 while row 1 plays, so after the rotation the title "Tone
        // one" shows the dialog was filled from saved state rather than from the playing track.
        trackInfo(0);
        infoDialog(5000);
        controller.recreate();
        screen = controller.get();
        idle(0);
        assertTrue(audio.get().isPlaying());
        assertTrue(row(1).isActivated());
        assertEquals("Tone two", text(R.id.track_title));
        // The framework shows an open managed dialog again on the new screen; Robolectric's
        // showDialog leaves that out, so the test does it; the screen fills it from its saved state.
        screen.showDialog(2);
        assertEquals("Tone one", shown(shadowOf(screen).getDialogById(2), R.id.title_text));
    }
}
