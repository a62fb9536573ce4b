/*
 * Fallback that closes dialog 3 and shows dialog 2 with only the item's title and description,
 * blanking the other fields and resetting the scroll.
 */
package com.mivorio.dev662530.app834156;

final class Audio369879$18
implements Runnable
{
	final Audio369879 owner;
	final AudioItem audioItem;

	Audio369879$18(Audio369879 audio369879, AudioItem audioItem)
	{
		owner = audio369879;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Both pending references are nulled here, just as the track-info listener does.
		owner.loadTask = null;
		owner.gettingTrackInfo = null;
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
