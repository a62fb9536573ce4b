/*
 * Handles a track-info result for one item. It removes dialog 3, clears the pending task and item,
 * and fills outer's trackInfo fields from the item's title and description and from the result's
 * artist, album and year. Those three are set to empty strings when the result is null. It then
 * resets the scroll position and shows dialog 2.
 */
package com.mivorio.dev662530.app834156;

final class Audio369891$17 implements TrackInfoListener
{
	final Audio369891 outer;
	final AudioItem item;

	Audio369891$17(Audio369891 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		outer.pendingTask = null;
		outer.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingItem = null;
		outer.showDialog(2);
	}
}
