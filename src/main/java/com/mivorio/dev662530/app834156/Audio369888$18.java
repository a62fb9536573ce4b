/*
 * Shows the item's track info without fetched metadata. It removes dialog 3, clears the task and
 * pending item, keeps only the title and description, sets every other field to an empty string,
 * resets the scroll position and opens dialog 2.
 */
package com.mivorio.dev662530.app834156;

final class Audio369888$18
		implements Runnable
{
	final Audio369888 owner;
	final AudioItem item;

	Audio369888$18(final Audio369888 audio369888, final AudioItem audioItem)
	{
		owner = audio369888;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
