/*
 * Runs every screen's PlaylistManager through its intents with Robolectric and checks the
 * broadcasts each one sends back. Each run uses the same parameterized screen id for the files it
 * writes, the service it starts and the resource arrays it reads. The round trip saves a collapsed
 * playlist, loads it, expands it from the screen's arrays while a waiting AudioService picks up
 * the result, reloads the saved file and saves a copy. It then checks that the copy keeps the
 * playlist's metadata and every track from the arrays. A second test sends loads that must fail
 * and checks each reported status.
 */
package com.mivorio.dev662530.app834156;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

/**
 * Each of the 34 PlaylistManagers, driven by intents as its screen sends them: LOAD of the
 * collapsed playlist, EXPAND from the screen's four arrays with saving, LOAD of the saved file,
 * and SAVE of what was loaded.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerRoundTripTest
{
	/**
	 * n runs from 61 to 96 and skips 72 and 74, leaving 34 ids from Audio369861 to Audio369896.
	 */
	@Parameters(name = "{0}")
	public static List<Object[]> screens()
	{
		List<Object[]> screens = new ArrayList<Object[]>();
		for(int n = 61; n <= 96; n++)
		{
			if(n != 72 && n != 74)
				screens.add(new Object[] { "Audio3698" + n });
		}
		return (screens);
	}

	private final String screen;

	public PlaylistManagerRoundTripTest(String screen)
	{
		this.screen = screen;
	}

	@Test
	public void expandsFromArraysThenSavesAndLoadsBack() throws Exception
	{
		PlaylistManagerTestSupport pm = new PlaylistManagerTestSupport(this.screen);
		// substring(5) drops "Audio", so Audio369861 gives the folder
		// "Audio369861/playlist_834156_662530_69861".
		String folder = this.screen + "/playlist_834156_662530_" + this.screen.substring(5);

		// The collapsed playlist, as the screen builds it before asking for EXPAND.
		Playlist.PlaylistExpander collapsed = new Playlist.PlaylistExpander(this.screen, "Tones");
		collapsed.path = folder;
		collapsed.author = "Mivorio";
		new Playlist.PlaylistLoader(collapsed.build()).save(pm.app, "collapsed.json");
		// isExpandable is false for this screen's arrays, yet EXPAND is still sent below, and the
		// end of the test expects every track as FILE.
		assertFalse(Playlist.isExpandable(pm.app, pm.array("types"), pm.array("files")));

		Intent load = new Intent(pm.action("LOAD"));
		load.putExtra(PlaylistManagerTestSupport.EXTRA + "FILENAME", "collapsed.json");
		// A maximum age of 0 applies no age limit here: the file just written loads, even though
		// it is already some milliseconds old.
		load.putExtra(PlaylistManagerTestSupport.EXTRA + "MAX_AGE_MILLISECS", 0L);
		List<Intent> sent = pm.send(load, 1);
		assertEquals("PLAYLIST_LOADED", pm.action(sent.get(0)));

		// A start waiting in the service for this playlist begins on the expanded tracks.
		Intent play = new Intent("com.mivorio.dev662530.app834156.audio.action.PLAY")
				.putExtra("com.mivorio.dev662530.app834156.extra.PLAYLIST_ID", this.screen);
		// Started with PLAY for this playlist id before any tracks exist, so the check after
		// EXPAND shows that the expanded tracks reach the service.
		AudioService service = Robolectric.buildService(AudioService.class, play).create().startCommand(0, 1).get();
		String file = this.screen + "_playlist.json";
		// EXPAND must send two broadcasts, EXPANDED carrying the playlist id and then SAVED.
		sent = pm.send(pm.expandIntent(file), 2);
		assertEquals(pm.app.getResources().getStringArray(pm.array("files")).length, service.getPlaylist().size());
		assertEquals(2, sent.size());
		assertEquals("PLAYLIST_EXPANDED", pm.action(sent.get(0)));
		assertEquals(this.screen, sent.get(0).getStringExtra(PlaylistManagerTestSupport.EXTRA + "PLAYLIST_ID"));
		assertEquals("PLAYLIST_SAVED", pm.action(sent.get(1)));

		// putExtra replaces the earlier filename, so the same LOAD intent now reads the file
		// EXPAND saved.
		load.putExtra(PlaylistManagerTestSupport.EXTRA + "FILENAME", file);
		sent = pm.send(load, 1);
		assertEquals("PLAYLIST_LOADED", pm.action(sent.get(0)));
		// This action overload returns an Intent for the given action name, while the one taking
		// an Intent returns the action's short name as a String.
		Intent save = pm.action("SAVE");
		save.putExtra(PlaylistManagerTestSupport.EXTRA + "FILENAME", "copy.json");
		sent = pm.send(save, 1);
		assertEquals("PLAYLIST_SAVED", pm.action(sent.get(0)));

		// Reads the copy directly, outside the manager, so the checks see what SAVE actually
		// wrote.
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(pm.app, "copy.json");
		Playlist saved = loader.getPlaylist(pm.app);
		assertNotNull(saved);
		assertEquals(this.screen, saved.id);
		assertEquals("Tones", saved.name);
		assertEquals(folder, saved.folder);
		assertEquals("Mivorio", saved.author);
		String[] files = pm.app.getResources().getStringArray(pm.array("files"));
		String[] titles = pm.app.getResources().getStringArray(pm.array("titles"));
		assertEquals(files.length, saved.size());
		for(int i = 0; i < files.length; i++)
		{
			assertEquals(files[i], saved.getItem(i).url);
			assertEquals(titles[i], saved.getItem(i).title);
			assertEquals(AudioItem.Type.FILE, saved.getItem(i).type);
		}
	}

	/**
	 * Each manager's copy of the load rules: missing, too old, broken, and cancelled.
	 */
	@Test
	public void reportsEachFailedLoad() throws Exception
	{
		PlaylistManagerTestSupport pm = new PlaylistManagerTestSupport(this.screen);
		Playlist playlist = new Playlist.PlaylistExpander(this.screen, "Tones").build();
		new Playlist.PlaylistLoader(playlist).save(pm.app, "old.json");
		// The file is two days old against a one-day limit, so it counts as STALE.
		pm.app.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
		java.io.FileOutputStream out = pm.app.openFileOutput("broken.json", 0);
		// Valid JSON with a number where the tracks belong, so it fails as ERROR_LOADING, not
		// NOT_FOUND.
		out.write("{\"tracks\": 3}".getBytes("UTF-8"));
		out.close();

		assertLoad(pm, "missing.json", 0L, "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
		assertLoad(pm, "old.json", 86400000L, "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
		assertLoad(pm, "broken.json", 0L, "PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
		// After cancel, a load that has no age limit on an existing file still fails, reported as
		// an ERROR broadcast with CANCELLED_LOADING.
		pm.cancel();
		assertLoad(pm, "old.json", 0L, "ERROR", PlaylistStatus.CANCELLED_LOADING);
	}

	/**
	 * Passing the filename as each assertion's message shows which case failed.
	 */
	private void assertLoad(PlaylistManagerTestSupport pm, String filename, long maxAge, String broadcast, PlaylistStatus status) throws Exception
	{
		Intent load = pm.action("LOAD");
		load.putExtra(PlaylistManagerTestSupport.EXTRA + "FILENAME", filename);
		load.putExtra(PlaylistManagerTestSupport.EXTRA + "MAX_AGE_MILLISECS", maxAge);
		List<Intent> sent = pm.send(load, 1);
		assertEquals(filename, 1, sent.size());
		assertEquals(filename, broadcast, pm.action(sent.get(0)));
		assertEquals(filename, status.name(), sent.get(0).getStringExtra(PlaylistManagerTestSupport.EXTRA + "STATUS"));
	}
}
