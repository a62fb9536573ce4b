/*
 * Builds small playlists of generated file tracks with PlaylistExpander, then steps through them
 * with advance and previous and reads getCurrentIndex after each step. Automatic and manual
 * advances are compared under each repeat mode. Shuffle is checked for visiting every track once
 * without reordering the rows. The playlist comparison methods and the Parcelable round trip of
 * AudioItem are checked on their own.
 */
package com.mivorio.dev662530.app834156;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Which track comes next and before under each repeat and shuffle mode.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	private static Playlist playlist(int tracks, Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle)
	{
		String[] files = new String[tracks];
		String[] types = new String[tracks];
		for(int i = 0; i < tracks; i++)
		{
			files[i] = "track" + i + ".mp3";
			types[i] = "file";
		}
		// The same names serve as files, titles and descriptions, so track i has the title "track"
		// + i + ".mp3".
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio369861", "Tones").expand(files, files, files, types);
		// Both modes are set on the expander before build.
		expander.repeatMode = repeat;
		expander.shuffleMode = shuffle;
		return (expander.build());
	}

	/**
	 * Records the index after each advance, so the list shows the path taken, with -1 where play
	 * ended.
	 */
	private static List<Integer> advances(Playlist playlist, Playlist.AdvanceReason reason, int count)
	{
		List<Integer> indices = new ArrayList<Integer>();
		for(int i = 0; i < count; i++)
		{
			playlist.advance(reason);
			indices.add(playlist.getCurrentIndex());
		}
		return (indices);
	}

	@Test
	public void sequentialTracksEndAccordingToTheRepeatModeWhileManualStepsGoRound()
	{
		Playlist off = playlist(3, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
		// A new playlist's first advance lands on 0; with repeat off, an automatic advance past
		// the last track ends at -1.
		assertEquals("[0, 1, 2, -1]", advances(off, Playlist.AdvanceReason.AUTOMATIC, 4).toString());
		// Manual steps from -1 restart at 0 and wrap from 2 back to 0, even with repeat off.
		assertEquals("[0, 1, 2, 0]", advances(off, Playlist.AdvanceReason.MANUAL, 4).toString());

		Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
		assertEquals("[0, 1, 2, 0]", advances(all, Playlist.AdvanceReason.AUTOMATIC, 4).toString());

		Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
		one.setCurrentIndex(1);
		// ONE_TRACK repeats the current track on automatic advance, while manual steps still move
		// on and wrap from 2 to 0.
		assertEquals("[1, 1]", advances(one, Playlist.AdvanceReason.AUTOMATIC, 2).toString());
		assertEquals("[2, 0]", advances(one, Playlist.AdvanceReason.MANUAL, 2).toString());

		one.setCurrentIndex(0);
		// previous wraps from the first track to the last, index 2 of 3.
		one.previous();
		assertEquals(2, one.getCurrentIndex());
		one.previous();
		assertEquals(1, one.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEveryTrackOnceFromTheCurrentOneAndPreviousRetracesIt()
	{
		Playlist shuffled = playlist(6, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
		shuffled.setCurrentIndex(4);
		String firstTitle = shuffled.getItem(0).title;
		// shuffle keeps the current index and the row order; only the play order changes.
		shuffled.shuffle();
		assertEquals(4, shuffled.getCurrentIndex());
		assertEquals(firstTitle, shuffled.getItem(0).title); // the rows keep their order

		List<Integer> order = advances(shuffled, Playlist.AdvanceReason.AUTOMATIC, 6);
		// Five automatic steps from track 4 cover the other five tracks, and the sixth ends play
		// at -1.
		assertEquals(-1, (int) order.get(5));
		Set<Integer> played = new HashSet<Integer>(order.subList(0, 5));
		// Adding the starting track gives all six distinct indices.
		played.add(4);
		assertEquals(6, played.size());

		shuffled.setCurrentIndex(order.get(4));
		shuffled.previous();
		// previous follows the shuffled order back, not the row order.
		assertEquals(order.get(3), Integer.valueOf(shuffled.getCurrentIndex()));

		Playlist repeated = playlist(4, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SHUFFLE);
		List<Integer> twice = advances(repeated, Playlist.AdvanceReason.AUTOMATIC, 8);
		// With ALL_TRACKS the second pass repeats the first pass's order, and together they cover
		// each of the four tracks.
		assertEquals(twice.subList(0, 4), twice.subList(4, 8));
		assertEquals(4, new HashSet<Integer>(twice).size());
	}

	@Test
	public void sameOrderFollowsTheShuffleAndItemsSurviveABundle()
	{
		Playlist local = playlist(5, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
		Playlist service = playlist(5, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
		assertTrue(local.matches(service));
		// The Object overload is expected to return false here, while the Playlist overload above
		// returns true.
		assertFalse(local.matches((Object) service));
		// hasSameOrder depends on the shuffle mode; once both playlists are sequential the order
		// matches.
		assertFalse(service.hasSameOrder(local));
		local.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		assertTrue(service.hasSameOrder(local));
		assertEquals(2, local.indexOf(local.getItem(2).url));

		AudioItem item = new AudioItem("http://127.0.0.1/a.mp3", "A", "about A", "artist", "album", "1999", AudioItem.Type.URL);
		Bundle bundle = new Bundle();
		bundle.putParcelable("item", item);
		Parcel parcel = Parcel.obtain();
		bundle.writeToParcel(parcel, 0);
		// Rewinds the parcel so the bundle is read from its start.
		parcel.setDataPosition(0);
		// Reads the bundle back with AudioItem's class loader so the item can be recreated.
		Bundle read = parcel.readBundle(AudioItem.class.getClassLoader());
		AudioItem copy = read.getParcelable("item");
		assertTrue(AudioItem.areSame(item, copy));
		assertEquals("1999", copy.year);
		assertEquals(AudioItem.Type.URL, copy.type);
		// A URL item is expected to count as downloadable.
		assertTrue(copy.isDownloadable());
		// The empty item must not count as the same as a real track.
		assertFalse(AudioItem.areSame(AudioItem.empty(), local.getItem(0)));
	}
}
