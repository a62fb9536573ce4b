/*
 * Runnable that opens the track-info dialog for one item with only the item's title and
 * description, leaving artist, album, year and shoutcast empty.
 */
package com.mivorio.dev662530.app834156;

final class Audio369861$18 implements Runnable
{
	final Audio369861 owner;
	final AudioItem item;

	Audio369861$18(Audio369861 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		AudioItem audioItem = this.item;
		this.owner.removeDialog(3);
		this.owner.stopTrackInfoLoading();
		// Unlike Audio369861$17, this resets the dialog before the fields are filled rather than
		// after refreshTrackInfo.
		this.owner.resetTrackInfoDialog();
		this.owner.trackInfoTitle = audioItem.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = audioItem.description;
		this.owner.refreshTrackInfo();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
