/*
 * Starts SetRingtoneService with an audio item, its asset folder and a ringtone type, then checks
 * the broadcast it sends and the system default that results. A local HTTP server provides the
 * remote track. The media store row behind the new default is read back for its path, name, flag
 * and bytes. setAs blocks until the first broadcast, and each result is recorded as the last
 * segment of its action name, so each test compares the whole results list.
 */
package com.mivorio.dev662530.app834156;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Asset folder the bundled tracks are read from; the same path is opened later to compare
     * bytes.
     */
    private static final String FOLDER = "Audio369861/playlist_834156_662530_369861";
    /**
     * Small body served for the remote track; only its bytes are compared.
     */
    private static final byte[] REMOTE_BYTES = "ID3 remote placeholder audio".getBytes();

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Action suffixes in arrival order, such as RINGTONE_SET or ERROR.
     */
    private final List<String> results = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; url() reads it back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /alarm.mp3 is served, so other paths get a 404 from the server.
        server.createContext("/alarm.mp3", exchange -> {
            exchange.sendResponseHeaders(200, REMOTE_BYTES.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(REMOTE_BYTES);
            }
        });
        server.start();

        // The filter the screens register for the service's outcome.
        IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.mivorio.dev662530.app834156.SetRingtoneService.ERROR");
        // A filter must list every category the intent carries.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // "...SetRingtoneService.RINGTONE_SET" becomes "RINGTONE_SET".
                results.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        // Builds a URL on the loopback address with the port the server was bound to.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Starts the service with the extras a screen's setTrackAs sends, and waits for its broadcast. */
    private void setAs(AudioItem item, int type) throws InterruptedException {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.AUDIO_FOLDER", FOLDER);
        intent.putExtra("com.mivorio.dev662530.app834156.SetRingtoneService.RINGTONE_TYPE", type);
        // create, then a single startCommand with start id 1; each call builds a new service
        // instance.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Polls up to 500 × 10 ms, about five seconds, idling the main looper so the broadcast is
        // delivered. It stops at the first result and does not fail on timeout, leaving that to
        // the caller's assertions.
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The media store row the setting points at: its relative path, name and flag column. */
    private String registered(Uri uri, String flag) {
        // The projection order fixes the indexes read below: path 0, name 1, flag 2.
        try (Cursor row = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.MediaColumns.DISPLAY_NAME, flag}, null, null, null)) {
            // Fails if the default points at no row.
            assertTrue(row.moveToFirst());
            // For example "Ringtones/Tone one.mp3 is_ringtone=1": path and display name joined by
            // a slash, then the flag.
            return row.getString(0) + "/" + row.getString(1) + " " + flag + "=" + row.getInt(2);
        }
    }

    private byte[] content(Uri uri) throws Exception {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void aBundledTrackBecomesTheRingtone() throws Exception {
        setAs(new AudioItem("track1.mp3", "Tone one", "", AudioItem.Type.FILE), RingtoneManager.TYPE_RINGTONE);

        assertEquals("[RINGTONE_SET]", results.toString());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        // The title becomes the display name with .mp3 added, and the file goes under Ringtones.
        assertEquals("Ringtones/Tone one.mp3 is_ringtone=1", registered(ringtone, MediaStore.Audio.Media.IS_RINGTONE));
        try (InputStream asset = context.getAssets().open(FOLDER + "/track1.mp3")) {
            // The stored bytes must equal the asset's, so the copy is complete.
            assertArrayEquals(asset.readAllBytes(), content(ringtone));
        }
        // Setting the ringtone must leave the alarm default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aRemoteTrackIsDownloadedAndBecomesTheAlarm() throws Exception {
        setAs(new AudioItem(url("/alarm.mp3"), "Wake", "", AudioItem.Type.URL), RingtoneManager.TYPE_ALARM);

        assertEquals("[RINGTONE_SET]", results.toString());
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
        // The alarm type puts the file under Alarms and sets is_alarm.
        assertEquals("Alarms/Wake.mp3 is_alarm=1", registered(alarm, MediaStore.Audio.Media.IS_ALARM));
        assertArrayEquals(REMOTE_BYTES, content(alarm));
    }

    @Test
    public void aTrackThatCannotBeFetchedLeavesTheSettingAndReportsAnError() throws Exception {
        // /missing.mp3 has no handler, so the download receives a 404.
        setAs(new AudioItem(url("/missing.mp3"), "Gone", "", AudioItem.Type.URL), RingtoneManager.TYPE_NOTIFICATION);

        assertEquals("[ERROR]", results.toString());
        // On error the notification default stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
    }
}
