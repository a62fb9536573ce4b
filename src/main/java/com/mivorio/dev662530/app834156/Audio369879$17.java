/*
 * When track info arrives, closes dialog 3 and drops the load task, fills the owner's track-info
 * fields from the item and the result, and then shows dialog 2.
 */
package com.mivorio.dev662530.app834156;

final class Audio369879$17
implements TrackInfoListener
{
	final Audio369879 owner;
	final AudioItem audioItem;

	Audio369879$17(Audio369879 audio369879, AudioItem audioItem)
	{
		owner = audio369879;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.loadTask = null;
		owner.trackInfoTitle = audioItem.title;
		// A null result blanks artist, album and year, so values from an earlier item are not
		// shown.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The Shoutcast field is blanked on this path in every case.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.gettingTrackInfo = null;
		owner.showDialog(2);
	}
}
