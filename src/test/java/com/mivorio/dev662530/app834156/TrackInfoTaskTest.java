/*
 * Runs the asynchronous track information tasks against Robolectric's shadow metadata retriever
 * and a local HTTP server, recording every listener callback in one list in arrival order. Bundled
 * assets and remote files report through TrackInfoListener, where a null result is recorded as "no
 * info". Stream statistics report through DownloadListener2, whose errors are recorded as code and
 * URL. Results are posted to the main looper, so awaitReceived idles it until the expected number
 * arrive, then checks that the count is exact, which also catches an unwanted extra callback.
 */
package com.mivorio.dev662530.app834156;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * Asset path of a bundled track, opened both for the tagged case and for the untagged one.
     */
    private static final String TRACK = "Audio369861/playlist_834156_662530_369861/track1.mp3";

    private HttpServer server;
    private String streamUrl;
    /**
     * Paths the server saw, filled on the server's thread; the cancel test polls it to know the
     * request is in progress.
     */
    private final List<String> requests = new ArrayList<>();

    /** Records what a screen's listeners receive, in order. */
    private final List<Object> received = new ArrayList<>();

    private final TrackInfoListener trackInfoListener = new TrackInfoListener() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            // Records null as the string "no info" so the failure case can be compared by
            // equality.
            received.add(info == null ? "no info" : info);
        }
    };

    private final MetadataFetchTask.DownloadListener2 streamListener = new MetadataFetchTask.DownloadListener2() {
        @Override
        public void onTrackLoaded(ShoutcastInfo info) {
            received.add(info);
        }

        @Override
        public void onError(String url, int code) {
            // Errors are stored as "code url", for example ERROR_CONNECTION followed by the stream
            // address.
            received.add(code + " " + url);
        }
    };

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        // The task is given /stream, but the tests expect it to request /7.html on the same host
        // and port.
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void serveStatusPage(final String body, final int status, final CountDownLatch hold) {
        // Answers /7.html with the given body and status, recording the path first so a test knows
        // the request arrived.
        server.createContext("/7.html", (HttpExchange exchange) -> {
            requests.add(exchange.getRequestURI().getPath());
            try {
                // With a latch, the response is held for up to five seconds, until the test counts
                // it down, which keeps the task blocked inside its request.
                if (hold != null) {
                    hold.await(5, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of dropping it.
                Thread.currentThread().interrupt();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The content length is the UTF-8 byte count, not the string length.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    /** Runs the main looper until the listener has heard count times. */
    private void awaitReceived(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (received.size() < count && System.currentTimeMillis() < end) {
            // Idling delivers results posted from the tasks' background threads.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Times out after five seconds; the message shows what did arrive.
        assertEquals(received.toString(), count, received.size());
    }

    @Test
    public void bundledTrackGivesItsTags() throws Exception {
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd(TRACK);
        // Built from the same descriptor, start offset and length the task gets from the asset, so
        // the shadow retriever matches the registered tags to it.
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        // The task receives the AssetFileDescriptor, not a path.
        new AssetInfoTask(trackInfoListener).execute(file);
        awaitReceived(1);

        TrackInfo info = (TrackInfo) received.get(0);
        assertEquals("Tone", info.title);
        assertEquals("The Artist", info.artist);
        assertEquals("The Album", info.album);
        assertEquals("1999", info.year);
    }

    @Test
    public void untaggedTrackGivesNoTags() throws Exception {
        // No metadata is registered for this descriptor, so the shadow reports none.
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd(TRACK);

        new AssetInfoTask(trackInfoListener).execute(file);
        awaitReceived(1);

        TrackInfo info = (TrackInfo) received.get(0);
        // Missing tags come back as null, not as empty strings; the title is not checked.
        assertNull(info.artist);
        assertNull(info.album);
        assertNull(info.year);
    }

    @Test
    public void unreadableRemoteFileGivesNoInfo() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/missing.mp3";
        // Registering an exception for this URL with empty headers makes the shadow retriever fail
        // when the task sets it as the data source.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<String, String>()),
                new IllegalArgumentException("not found"));

        new RemoteMetadataTask(trackInfoListener).execute(url);
        awaitReceived(1);

        // A failure gives null info to onTrackInfo.
        assertEquals("no info", received.get(0));
    }

    @Test
    public void liveStreamGivesItsStatistics() throws Exception {
        // Per the assertions below, the comma-separated fields are 12 current listeners, 1 online,
        // 40 peak, 100 max, 9 unique and 128 bitrate, then the name, which keeps its own comma.
        serveStatusPage("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "12,1,40,100,9,128,Artist - Song, live</body></html>", 200, null);

        new MetadataFetchTask(streamListener).execute(streamUrl);
        awaitReceived(1);

        // Exactly one request, to the status page.
        assertEquals("[/7.html]", requests.toString());
        ShoutcastInfo info = (ShoutcastInfo) received.get(0);
        assertEquals(1, info.online);
        assertEquals(12, info.currentListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, live", info.getName());
        // Formats the listener counts with the app's string resource: 12 and 9 give "Listeners: 12
        // (unique: 9)".
        assertEquals("Listeners: 12 (unique: 9)", RuntimeEnvironment.getApplication()
                .getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
    }

    @Test
    public void failedStreamReportsItsAddressThenNoStatistics() throws Exception {
        serveStatusPage("Not found", 404, null);

        new MetadataFetchTask(streamListener).execute(streamUrl);
        // Two callbacks: the error, then empty statistics.
        awaitReceived(2);

        assertEquals(MetadataFetchTask.ERROR_CONNECTION + " " + streamUrl, received.get(0));
        // The empty info must be the shared instance returned by empty(), so assertSame holds.
        assertSame(ShoutcastInfo.empty(), received.get(1));
    }

    @Test
    public void pageThatIsNoStatusPageReportsTheFormat() throws Exception {
        // "forty" stands where a number is expected, so the page fails as a status page.
        serveStatusPage("<html><body>12,1,forty,100,9,128,Song</body></html>", 200, null);

        new MetadataFetchTask(streamListener).execute(streamUrl);
        awaitReceived(2);

        assertEquals(MetadataFetchTask.ERROR_FORMAT + " " + streamUrl, received.get(0));
        assertSame(ShoutcastInfo.empty(), received.get(1));
    }

    @Test
    public void cancellingAFetchStopsIt() throws Exception {
        CountDownLatch hold = new CountDownLatch(1);
        serveStatusPage("<html><body>12,1,40,100,9,128,Song</body></html>", 200, hold);

        MetadataFetchTask task = new MetadataFetchTask(streamListener);
        task.execute(streamUrl);
        long end = System.currentTimeMillis() + 5000;
        // Waits until the server has the request, so the cancel reaches the task while it waits
        // for the reply.
        while (requests.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // Cancels with interruption, then releases the held response.
        task.cancel(true);
        hold.countDown();
        awaitReceived(1);

        assertTrue(task.isCancelled());
        // Only one callback comes, the cancel error; unlike the other failures, no empty
        // statistics follow.
        assertEquals(MetadataFetchTask.ERROR_CANCELLED + " " + streamUrl, received.get(0));
    }
}
