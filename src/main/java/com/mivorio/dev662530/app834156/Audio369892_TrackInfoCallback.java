/*
 * Sets the owner's track-info fields from the result, or blanks the artist, album and year when
 * the result is null. It then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev662530.app834156;

final class Audio369892_TrackInfoCallback implements TrackInfoListener {

	private final Audio369892 owner;

	private final AudioItem item;

	Audio369892_TrackInfoCallback(Audio369892 parent, AudioItem i) {
		owner = parent;
		item = i;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		// Removing the pending dialog and clearing the task and item come first, so dialog 2 opens
		// with fresh fields scrolled to the top.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.trackInfoItem = null;
		owner.showDialog(2);
	}

}
