/*
 * Receives track info for one audio item, removes dialog 3, clears the pending task and item,
 * fills the owner's track-info fields and shows dialog 2. Artist, album and year come from the
 * TrackInfo, or become empty strings when it is null, while title and description always come from
 * the item.
 */
package com.mivorio.dev662530.app834156;

final class Audio369887$17 implements TrackInfoListener {
	final Audio369887 owner;
	final AudioItem item;

	Audio369887$17(Audio369887 audio, AudioItem item) {
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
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
