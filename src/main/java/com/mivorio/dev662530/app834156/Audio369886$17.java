/*
 * When track info arrives, removes dialog 3, clears the pending task and item, and fills audio's
 * track-info fields from the item and the info, using empty strings when info is null, before
 * showing dialog 2 scrolled to the top.
 */
package com.mivorio.dev662530.app834156;

final class Audio369886$17 implements TrackInfoListener {
	final Audio369886 audio;
	final AudioItem item;

	Audio369886$17(Audio369886 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.pendingTask = null;
		audio.trackInfoTitle = item.title;

		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingItem = null;
		audio.showDialog(2);
	}
}
