/*
 * Robolectric tests that drive AudioCacheService against a local HTTP server. Each test starts the
 * service through a controller and sends it action intents. It then runs by hand, one at a time,
 * the helper services the app asked to start, and waits until each stops itself. A receiver
 * registered in setUp records every cache broadcast, plus the run of distinct states carried by
 * STATUS_CHANGE, which the tests compare with expected sequences. The maps registered under the
 * two index file names are dropped before each test and again on each simulated new process. Those
 * names make a test start from an empty index.
 */
package com.mivorio.dev662530.app834156;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The shared index file and a screen's own index file, as files in the app's private storage.
     */
    private static final String GLOBAL_FILE = "audio_cache.dat";
    private static final String PLAYLIST_FILE = "Audio369861_cache.dat";
    /**
     * TRACK_SIZE is 300000 bytes. SLOW_SIZE is 3 MiB (3145728 bytes), far more than the 65536 sent
     * first, so a slow download is still running when a test cancels it.
     */
    private static final int TRACK_SIZE = 300000;
    private static final int SLOW_SIZE = 3 * 1024 * 1024;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> states = new ArrayList<>();
    private final List<Intent> cacheBroadcasts = new ArrayList<>();
    /**
     * Holds the /slow.mp3 handler after its first part. The test or tearDown counts it down, so
     * the handler thread always gets to finish.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    /**
     * Raised for each command sent to the cache service, so every start gets an id of its own.
     */
    private int startId;
    private final List<BroadcastReceiver> receivers = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        AudioCacheService.registerCacheMap(GLOBAL_FILE, null);
        AudioCacheService.registerCacheMap(PLAYLIST_FILE, null);
        // Port 0 lets the system pick a free port; base is built from the actual port below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The exact length is announced, so the full body is expected.
            exchange.sendResponseHeaders(200, TRACK_SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body(TRACK_SIZE));
            }
        });
        server.createContext("/page.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // A length of 0 makes HttpServer send a chunked body of unknown length. The text/html
            // type is what the service must refuse.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html></html>".getBytes("UTF-8"));
            exchange.close();
        });
        // Sends a first part, then the rest once the test lets it.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SLOW_SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first 64 KiB is flushed so that the partial file on disk grows. The rest
                // waits up to 20 seconds for the latch.
                out.write(body(65536));
                out.flush();
                slowRelease.await(20, TimeUnit.SECONDS);
                out.write(body(SLOW_SIZE - 65536));
            } catch (IOException | InterruptedException stopped) {
                // the client hung up
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        register(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cacheBroadcasts.add(intent);
                if (intent.getAction().endsWith("STATUS_CHANGE")) {
                    String state = intent.getStringExtra("com.mivorio.dev662530.app834156.extra.STATUS");
                    // Only changes of state are kept, so a state broadcast several times in a row
                    // counts once.
                    if (states.isEmpty() || !states.get(states.size() - 1).equals(state)) {
                        states.add(state);
                    }
                }
            }
        }, filter("AudioCache", "STATUS_CHANGE", "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"));
    }

    /** LocalBroadcastManager is one for the whole run, so receivers of a test are removed after it. */
    private void register(BroadcastReceiver receiver, IntentFilter filter) {
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        receivers.add(receiver);
    }

    @After
    public void tearDown() {
        // Releases a held slow handler before the server stops, then destroys the service instance
        // of this test.
        slowRelease.countDown();
        server.stop(0);
        if (controller != null) {
            controller.destroy();
        }
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
    }

    /**
     * Answers one request on a socket of its own: announces the full length, sends a third and
     * closes the connection.
     */
    private String startShortServer() throws IOException {
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            // A backlog of 1 and a single accept serve exactly one request. The try closes both
            // sockets when it is done.
            try (ServerSocket listening = socket; Socket client = listening.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
                // Reads and ignores header lines up to the blank line that ends the request.
                for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine()) {
                    // request headers
                }
                OutputStream out = client.getOutputStream();
                // TRACK_SIZE bytes are announced but only TRACK_SIZE / 3 = 100000 are written
                // before the socket closes. The client therefore sees the stream end early.
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: " + TRACK_SIZE
                        + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
                out.write(body(TRACK_SIZE / 3));
                out.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        thread.setDaemon(true);
        thread.start();
        return "http://127.0.0.1:" + socket.getLocalPort() + "/short.mp3";
    }

    private static byte[] body(int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            // Each byte is i * 31 truncated to a byte. The content is the same on every call, so a
            // stored copy can be compared with assertArrayEquals.
            bytes[i] = (byte) (i * 31);
        }
        return bytes;
    }

    /**
     * For example, filter("AudioCache", "SAVED") matches
     * "com.mivorio.dev662530.app834156.AudioCache.broadcast.SAVED". CATEGORY_DEFAULT is added so
     * that intents carrying that category match.
     */
    private static IntentFilter filter(String sender, String... names) {
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            filter.addAction("com.mivorio.dev662530.app834156." + sender + ".broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * Idles the main looper on each round, so broadcasts and other main-thread work posted by
     * worker threads are delivered. It polls every 10 ms and fails after 20 seconds.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private Intent nextStarted(Class<? extends Service> type) {
        // Pops the oldest start request Robolectric recorded, and checks that it targets the
        // expected service class.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no service started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Starts the next service the app asked for, of that type, and waits until its work is done. */
    private <T extends Service> ServiceController<T> runNext(Class<T> type) {
        // Runs with start id 1, waits for the service to call stopSelf, then destroys it and idles
        // the looper so its last posts are delivered.
        ServiceController<T> service = Robolectric.buildService(type, nextStarted(type)).create().startCommand(0, 1);
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private AudioCacheService startCacheService(String currentFile) {
        controller = Robolectric.buildService(AudioCacheService.class,
                new Intent("com.mivorio.dev662530.app834156.AudioCache.action.START")).create().startCommand(0, ++startId);
        // Choosing a current file makes the service request an AudioCacheLoader, which is run at
        // once so the index is loaded before the test goes on.
        if (currentFile != null) {
            controller.get().setCurrentFile(currentFile);
            runNext(AudioCacheLoader.class);
        }
        return controller.get();
    }

    private void command(String action, String fromUri) {
        // Reuses the same service instance with a new start id. The track URL travels in the
        // FROM_URI extra.
        controller.withIntent(new Intent("com.mivorio.dev662530.app834156.AudioCache.action." + action)
                .putExtra("com.mivorio.dev662530.app834156.extra.FROM_URI", fromUri)).startCommand(0, ++startId);
    }

    private void download(String url) {
        command("DOWNLOAD", url);
        runNext(FileDownloader.class);
    }

    /** Drops the registered maps, as a new process starts without them. */
    private void newProcess() {
        controller.destroy();
        // Drains the start requests left by the destroyed instance, so the next nextStarted sees
        // only requests from the new one.
        while (shadowOf(app).getNextStartedService() != null) {
            // services the destroyed instance asked for
        }
        AudioCacheService.registerCacheMap(GLOBAL_FILE, null);
        AudioCacheService.registerCacheMap(PLAYLIST_FILE, null);
    }

    @Test
    public void downloadsATrackForOfflinePlayWithAProgressNotification() throws IOException {
        AudioCacheService service = startCacheService(null);
        String url = base + "/track.mp3";
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> progress = new ArrayList<>();
        register(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        }, filter("FileDownloader", "PROGRESS"));

        download(url);

        // One download passes through exactly these three distinct states.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);
        Notification last = progress.get(progress.size() - 1);
        // The last progress notification shows the whole length as done, with the file name as its
        // text.
        assertEquals(TRACK_SIZE, last.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(TRACK_SIZE, last.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("track.mp3", last.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(service.hasCachedCopy(url));
        File copy = new File(service.getCachedPath(url));
        // The copy lies in the map's directory and holds exactly the bytes the server sent.
        assertEquals(new File(service.cacheMap.getDirectory()), copy.getParentFile());
        assertArrayEquals(body(TRACK_SIZE), Files.readAllBytes(copy.toPath()));
        // Asked again, the copy is reported as there without another download.
        command("DOWNLOAD", url);
        // No downloader is requested. READY is broadcast instead, and the service has left the
        // foreground.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("READY", states.get(states.size() - 1));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void withoutANetworkNothingIsQueuedAndOnlyWiFiLetsQueuedDownloadsGoOn() {
        AudioCacheService service = startCacheService(null);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network means the device is offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        command("DOWNLOAD", base + "/track.mp3");

        // Offline, no downloader is asked for, no entry is made and no foreground notification is
        // shown.
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(service.isCached(base + "/track.mp3"));
        assertNull(shadowOf(service).getLastForegroundNotification());

        // A mobile connection counts as available but does not allow downloads; Wi-Fi does.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkState.isAvailable());
        assertFalse(NetworkState.isDownloadAllowed());
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkState.isDownloadAllowed());
    }

    @Test
    public void aTransferEndingShortIsAnErrorAndLeavesNoFile() throws IOException {
        AudioCacheService service = startCacheService(null);
        String url = startShortServer();
        download(url);

        // A body shorter than its announced length ends in ERROR, with neither a map entry nor a
        // file left behind.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "ERROR"), states);
        assertFalse(service.hasCachedCopy(url));
        assertFalse(new File(service.getCachedPath(url)).exists());
    }

    @Test
    public void anHtmlPageIsRefused() {
        AudioCacheService service = startCacheService(null);
        String url = base + "/page.mp3";
        download(url);

        assertEquals(List.of("QUEUED", "DOWNLOADING", "ERROR"), states);
        Intent error = cacheBroadcasts.get(cacheBroadcasts.size() - 1);
        // The error broadcast carries the refusal message and names the URL in FILE.
        assertEquals("Unacceptable content-type.", error.getStringExtra("com.mivorio.dev662530.app834156.extra.ERROR_MESSAGE"));
        assertEquals(url, error.getStringExtra("com.mivorio.dev662530.app834156.extra.FILE"));
        assertFalse(new File(service.getCachedPath(url)).exists());
    }

    @Test
    public void aCancelledDownloadEndsCancelledWithThePartialFileRemoved() {
        AudioCacheService service = startCacheService(null);
        String url = base + "/slow.mp3";
        command("DOWNLOAD", url);
        // Built by hand, not through runNext, so the test can act while the transfer runs.
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, nextStarted(FileDownloader.class)).create().startCommand(0, 1);
        File partial = new File(service.getCachedPath(url));
        // Waits for the first bytes on disk, which shows the transfer really is under way.
        waitFor(() -> partial.length() > 0);
        assertEquals(CacheItem.CacheState.DOWNLOADING, service.getCacheItem(url).state);

        service.cancelDownload(url);
        // The cancel arrives as a new start of FileDownloader. It is delivered as start id 2 to
        // the running instance, because that instance is the one holding the transfer.
        downloader.withIntent(nextStarted(FileDownloader.class)).startCommand(0, 2);
        // Releases the server, so the handler ends and the client's read returns.
        slowRelease.countDown();
        waitFor(() -> !partial.exists());
        downloader.destroy();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("QUEUED", "DOWNLOADING", "CANCELLED"), states);
        assertFalse(service.hasCachedCopy(url));
    }

    @Test
    public void theIndexIsSavedAndLoadedAndMergedByANewInstance() {
        String url = base + "/track.mp3";
        // The first instance downloads under the screen's own index and saves it to that file.
        AudioCacheService first = startCacheService(PLAYLIST_FILE);
        download(url);
        runNext(AudioCacheSaver.class);
        assertTrue(app.getFileStreamPath(PLAYLIST_FILE).exists());

        // A screen's own cache file is merged into the shared one and then deleted.
        newProcess();
        // The new process starts from the shared index only, so it knows nothing of the track
        // until the screen's file is merged in.
        AudioCacheService second = startCacheService(GLOBAL_FILE);
        assertFalse(second.hasCachedCopy(url));
        second.loadAndMerge(PLAYLIST_FILE);
        runNext(AudioCacheLoader.class);
        // After the merge the screen's own file is deleted.
        waitFor(() -> !app.getFileStreamPath(PLAYLIST_FILE).exists());
        assertTrue(second.hasCachedCopy(url));
        // Saving writes the merged entry into the shared file.
        controller.withIntent(new Intent("com.mivorio.dev662530.app834156.AudioCache.action.SAVE_CACHE")).startCommand(0, ++startId);
        runNext(AudioCacheSaver.class);

        newProcess();
        // A third process finds the copy from the shared file alone, and the file it names is
        // still on disk.
        AudioCacheService third = startCacheService(GLOBAL_FILE);
        assertTrue(third.hasCachedCopy(url));
        assertTrue(new File(third.getCachedPath(url)).exists());
        // Merged files are not asked for again.
        third.loadAndMerge(PLAYLIST_FILE);
        // A file already merged starts no loader.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void deletingACachedCopyRemovesTheFileAndItsEntry() {
        String url = base + "/track.mp3";
        AudioCacheService service = startCacheService(GLOBAL_FILE);
        download(url);
        runNext(AudioCacheSaver.class);
        File copy = new File(service.getCachedPath(url));
        assertTrue(copy.exists());

        // Offline, where a local copy matters most, it can be deleted too.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        command("DELETE", url);
        // Waits until DELETED is the latest cache broadcast.
        waitFor(() -> cacheBroadcasts.get(cacheBroadcasts.size() - 1).getAction().endsWith("DELETED"));

        assertFalse(copy.exists());
        assertFalse(service.hasCachedCopy(url));
        // The removal is saved and checked in a fresh process, so the entry stays gone after a
        // reload.
        controller.withIntent(new Intent("com.mivorio.dev662530.app834156.AudioCache.action.SAVE_CACHE")).startCommand(0, ++startId);
        runNext(AudioCacheSaver.class);
        newProcess();
        assertFalse(startCacheService(GLOBAL_FILE).hasCachedCopy(url));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        String url = base + "/track.mp3";
        AudioCacheService service = startCacheService(PLAYLIST_FILE);
        command("DOWNLOAD", url);
        // The downloader request is taken but not run yet, so the switch below happens while the
        // download waits.
        Intent download = nextStarted(FileDownloader.class);
        // The screen switches files while the download waits.
        service.setCurrentFile(GLOBAL_FILE);
        // The switch first saves the screen's map and then loads the shared one.
        runNext(AudioCacheSaver.class);
        runNext(AudioCacheLoader.class);
        // Only now does the download run, after its index is no longer the current one.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
        waitFor(() -> shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();
        // The result goes through an AudioCacheUpdater.
        runNext(AudioCacheUpdater.class);

        // The shared map stays without the track, while the screen's file on disk records it as
        // downloaded and DOWNLOADED is the last broadcast.
        assertFalse(service.hasCachedCopy(url));
        assertTrue(AudioCacheMap.load(app, PLAYLIST_FILE).isDownloaded(url));
        Intent last = cacheBroadcasts.get(cacheBroadcasts.size() - 1);
        assertEquals("com.mivorio.dev662530.app834156.AudioCache.broadcast.DOWNLOADED", last.getAction());
    }
}
