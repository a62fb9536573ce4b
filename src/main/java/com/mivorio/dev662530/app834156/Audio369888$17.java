/*
 * Handles fetched track info for one item. It removes dialog 3 and clears the metadata task and
 * pending item, then fills the owner's track-info fields from the result, using empty strings for
 * artist, album and year when the result is null. Finally it resets the scroll position and shows
 * dialog 2.
 */
package com.mivorio.dev662530.app834156;

final class Audio369888$17
		implements TrackInfoListener
{
	final Audio369888 owner;
	final AudioItem item;

	Audio369888$17(final Audio369888 audio369888, final AudioItem audioItem)
	{
		owner = audio369888;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.trackInfoTitle = item.title;

		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);
	}
}
