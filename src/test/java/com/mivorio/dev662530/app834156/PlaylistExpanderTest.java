/*
 * Runs Playlist.PlaylistExpander against an in-process HTTP server on the loopback address. One
 * path serves a small m3u list, and another sends headers and then holds the connection until
 * released. The tests cover how list entries become tracks, a failed fetch, and cancelling a fetch
 * that is still blocked.
 */
package com.mivorio.dev662530.app834156;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Expanding m3u entries of a screen's arrays from a local HTTP server, as the EXPAND action does.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistExpanderTest
{
	private HttpServer server;
	/**
	 * Counted down in teardown, or after ten seconds, to let the slow handler close its exchange.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Counted down once the slow handler has sent its headers, telling the test that the fetch is
	 * under way.
	 */
	private final CountDownLatch stalled = new CountDownLatch(1);

	@Before
	public void startServer() throws Exception
	{
		// Port 0 lets the system pick a free port, which url reads back.
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		this.server.createContext("/radio/list.m3u", exchange -> {
			// Two entries: a duration of -1 with a title and an absolute URL, and a duration of
			// 120 with an empty title and a path relative to the list.
			byte[] body = ("#EXTM3U\n#EXTINF:-1,Live one\nhttp://127.0.0.1/live\n"
					+ "#EXTINF:120,\nsongs/two.mp3\n").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		this.server.createContext("/slow.m3u", exchange -> {
			// A length of 0 means a chunked body with no known end, so the client keeps waiting
			// for data until the exchange closes.
			exchange.sendResponseHeaders(200, 0);
			stalled.countDown();
			try
			{
				release.await(10, TimeUnit.SECONDS);
			}
			catch(InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			exchange.close();
		});
		this.server.start();
	}

	@After
	public void stopServer()
	{
		// Releasing first lets a still-blocked slow handler return before the server stops.
		this.release.countDown();
		this.server.stop(0);
	}

	private String url(String path)
	{
		return ("http://127.0.0.1:" + this.server.getAddress().getPort() + path);
	}

	@Test
	public void m3uEntriesBecomeTheirTracks()
	{
		String list = url("/radio/list.m3u");
		Playlist playlist = new Playlist.PlaylistExpander("Audio369861", "Radio").expand(
				new String[] { "track1.mp3", list },
				new String[] { "Tone one", "Station" },
				new String[] { "A short tone", "From the station" },
				new String[] { "file", "m3u" }).build();

		// The file entry stays as one track and the m3u entry becomes its two tracks, giving 3.
		assertEquals(3, playlist.size());
		assertEquals("track1.mp3", playlist.getItem(0).url);
		// The EXTINF title is used when present, and a -1 duration marks the track as live.
		assertEquals("Live one", playlist.getItem(1).title);
		assertTrue(playlist.getItem(1).type.isLive());
		// songs/two.mp3 is resolved against the list's own URL, /radio/list.m3u, giving
		// /radio/songs/two.mp3.
		assertEquals(url("/radio/songs/two.mp3"), playlist.getItem(2).url);
		// With an empty EXTINF title, the array's title and description for the m3u entry are
		// used.
		assertEquals("Station", playlist.getItem(2).title);
		assertEquals("From the station", playlist.getItem(2).description);
		assertFalse(playlist.getItem(2).type.isLive());
		assertTrue(playlist.getItem(2).isDownloadable());
	}

	@Test
	public void anUnreadableListFailsTheExpansion()
	{
		// No context is registered for /missing.m3u, so the server answers 404.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio369861", "Radio").expand(
				new String[] { url("/missing.m3u") }, new String[] { "" }, new String[] { "" }, new String[] { "m3u" });
		// A failed fetch makes build return null without counting as cancelled.
		assertNull(expander.build());
		assertFalse(expander.isCancelled());
	}

	@Test
	public void cancelStopsADownloadInProgress() throws Exception
	{
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio369861", "Radio").expand(
				new String[] { url("/slow.m3u") }, new String[] { "" }, new String[] { "" }, new String[] { "m3u" });
		// Seeded with a non-null playlist, so a null afterwards shows that build really returned
		// null.
		final Playlist[] result = { new Playlist() };
		Thread worker = new Thread(() -> result[0] = expander.build());
		worker.start();
		// Waits until the worker's request has reached the slow handler, so cancel interrupts a
		// download that is actually blocked.
		assertTrue(this.stalled.await(5, TimeUnit.SECONDS));
		Thread.sleep(100);
		assertTrue(expander.isRunning());
		expander.cancel();
		// The worker must finish within three seconds of cancel, well before the server's
		// ten-second release.
		worker.join(3000);
		assertFalse(worker.isAlive());
		assertNull(result[0]);
		assertTrue(expander.isCancelled());
	}
}
