/*
 * Handles the track info lookup for one item by closing dialog 3, filling the screen's trackInfo
 * fields and opening dialog 2.
 */
package com.mivorio.dev662530.app834156;

final class Audio369881$17 implements TrackInfoListener {
	final Audio369881 audio;
	final AudioItem item;
	Audio369881$17(Audio369881 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.pendingTask = null;
		audio.trackInfoTitle = item.title;
		// Null info still opens the dialog, with artist, album and year left blank, while title
		// and description always come from the item.
		if(trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingTrack = null;
		audio.showDialog(2);
	}
}
