/*
 * Drives one screen's playlist manager through the outcomes of LOAD, SAVE and EXPAND that are not
 * plain success. It checks each result in two places: the broadcast's action and STATUS extra, and
 * the status the manager keeps for getStatus. Every case goes through
 * PlaylistManagerTestSupport.send, which starts the intent on the service and waits for the given
 * number of broadcasts. The status read afterwards is the one the last call left behind, so the
 * steps within a test depend on their order.
 */
package com.mivorio.dev662530.app834156;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The outcomes of LOAD, SAVE and EXPAND other than success, on one screen's PlaylistManager: the
 * broadcast it sends and the status it keeps for getStatus.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerStatusTest
{
	/**
	 * Full extra key under which each broadcast carries the status name, built on the same prefix
	 * as the keys sent to the manager.
	 */
	private static final String STATUS = PlaylistManagerTestSupport.EXTRA + "STATUS";

	/**
	 * Builds a LOAD intent; a max age of zero is the case the first test expects to skip the age
	 * check.
	 */
	private Intent load(PlaylistManagerTestSupport pm, String filename, long maxAgeMillis)
	{
		Intent load = pm.action("LOAD");
		load.putExtra(PlaylistManagerTestSupport.EXTRA + "FILENAME", filename);
		load.putExtra(PlaylistManagerTestSupport.EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
		return (load);
	}

	private void assertOutcome(PlaylistManagerTestSupport pm, List<Intent> sent, String broadcast, PlaylistStatus status)
	{
		// Exactly one broadcast is allowed, and the extra wait in send gives a second, unwanted
		// one time to arrive and fail here.
		assertEquals(1, sent.size());
		assertEquals(broadcast, pm.action(sent.get(0)));
		assertEquals(status.name(), sent.get(0).getStringExtra(STATUS));
		// The status must also be kept in the manager for later readers, not only sent.
		assertEquals(status, Audio369861_PlaylistManager.getStatus(pm.app));
	}

	@Test
	public void loadReportsMissingStaleAndBrokenFilesAndZeroMaxAgeSkipsTheAgeCheck() throws Exception
	{
		PlaylistManagerTestSupport pm = new PlaylistManagerTestSupport("Audio369861");
		assertOutcome(pm, pm.send(load(pm, "missing.json", 0L), 1), "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

		Playlist playlist = new Playlist.PlaylistExpander(pm.app).withResources(pm.app, pm.array("files"), pm.array("titles"), pm.array("descriptions"), pm.array("types")).build();
		new Playlist.PlaylistLoader(playlist).save(pm.app, "old.json");
		File old = pm.app.getFileStreamPath("old.json");
		// Backdates the saved file by two days (2 × 86,400,000 ms), twice the one-day limit used
		// on the next line, so the load is expected to report STALE.
		assertTrue(old.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
		assertOutcome(pm, pm.send(load(pm, "old.json", 86400000L), 1), "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);

		// Same two-day-old file with max age 0: the load is expected to succeed, leave FRESH and
		// give the two tracks built from the resources.
		List<Intent> sent = pm.send(load(pm, "old.json", 0L), 1);
		assertEquals("PLAYLIST_LOADED", pm.action(sent.get(0)));
		assertEquals(PlaylistStatus.FRESH, Audio369861_PlaylistManager.getStatus(pm.app));
		assertEquals(2, Audio369861_PlaylistManager.getCurrentPlaylist().size());

		FileOutputStream out = pm.app.openFileOutput("broken.json", 0);
		// The tracks array is opened but never closed, so the JSON cannot be parsed and the load
		// is expected to end in ERROR_LOADING.
		out.write("{\"id\": \"Audio369861\", \"tracks\": [".getBytes("UTF-8"));
		out.close();
		assertOutcome(pm, pm.send(load(pm, "broken.json", 0L), 1), "PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
		// A failed load must still clear the loading flag.
		assertFalse(Audio369861_PlaylistManager.isLoadingOrExpanding(pm.app));
	}

	@Test
	public void saveAndExpandWithoutAPlaylistReportErrors() throws Exception
	{
		PlaylistManagerTestSupport pm = new PlaylistManagerTestSupport("Audio369861");
		// With no current playlist there is nothing to save or expand.
		Audio369861_PlaylistManager.setCurrentPlaylist(null);
		Intent save = pm.action("SAVE");
		save.putExtra(PlaylistManagerTestSupport.EXTRA + "FILENAME", "none.json");
		assertOutcome(pm, pm.send(save, 1), "ERROR", PlaylistStatus.ERROR_SAVING);
		// A failed save must leave no file behind.
		assertFalse(pm.app.getFileStreamPath("none.json").exists());

		assertOutcome(pm, pm.send(pm.expandIntent("none.json"), 1), "ERROR", PlaylistStatus.ERROR_EXPANDING);
		assertFalse(Audio369861_PlaylistManager.isSavingOrExpanding(pm.app));
	}

	@Test
	public void cancelEndsTheLoadAndTheExpandThatFollow() throws Exception
	{
		PlaylistManagerTestSupport pm = new PlaylistManagerTestSupport("Audio369861");
		Audio369861_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(pm.app).build());
		// The cancel is sent before any work and is expected to apply both to this load and to the
		// expand that follows.
		pm.cancel();
		assertOutcome(pm, pm.send(load(pm, "missing.json", 0L), 1), "ERROR", PlaylistStatus.CANCELLED_LOADING);
		// A cancelled expand that never started is also reported as ERROR_EXPANDING, which is what
		// stops the screen's refresh indicator.
		List<Intent> sent = pm.send(pm.expandIntent("cancelled.json"), 2);
		// Of the two broadcasts awaited, only the first is checked, and it must carry
		// CANCELLED_EXPANDING.
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), sent.get(0).getStringExtra(STATUS));
		// expandIntent sets SAVE_AFTER_EXPANDING, yet the cancelled expand must write no file.
		assertFalse(pm.app.getFileStreamPath("cancelled.json").exists());
	}
}
