package com.mivorio.dev662530.app834156;

final class Audio369881$18 implements Runnable {
	final Audio369881 audio;
	final AudioItem item;
	Audio369881$18(Audio369881 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	/**
	 * Shows track info with only the item's title and description; all other fields are left
	 * empty.
	 */
	@Override public final void run() {
		audio.removeDialog(3);
		Audio369881.access$5300(audio);
		Audio369881.access$5500(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio369881.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
