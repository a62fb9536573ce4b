/*
 * Once track info arrives for one item, closes dialog 3, stops the owner's loading, copies the
 * item's title and description and the result's artist, album and year into the owner's fields,
 * and shows dialog 2.
 */
package com.mivorio.dev662530.app834156;

final class Audio369861$17 implements TrackInfoListener
{
	final Audio369861 owner;
	final AudioItem item;

	Audio369861$17(Audio369861 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.owner.removeDialog(3);
		this.owner.stopTrackInfoLoading();
		this.owner.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with empty artist, album and year.
		if(trackInfo != null)
		{
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}

		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.refreshTrackInfo();
		this.owner.showingTrackInfo = true;
		this.owner.resetTrackInfoDialog();
		this.owner.showDialog(2);
	}
}
