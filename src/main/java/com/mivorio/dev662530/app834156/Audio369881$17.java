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
		Audio369881.access$5300(audio);
		audio.trackInfoTitle = item.title;
		// A null result still shows track info, with empty artist, album and year instead of
		// failing.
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
		Audio369881.access$5100(audio);
		audio.showingTrackInfo = true;
		Audio369881.access$5500(audio);
		audio.showDialog(2);
	}
}
