/*
 * Opens track info for an item without fetched metadata: it closes dialog 3, clears infoTask and
 * trackInfoItem, fills only the title and description, blanks the other fields and shows dialog 2.
 */
package com.mivorio.dev662530.app834156;

final class Audio369876$18 implements Runnable {
	final Audio369876 audio;
	final AudioItem item;

	Audio369876$18(Audio369876 audioActivity, AudioItem audioItem) {
		audio = audioActivity;
		item = audioItem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.trackInfoItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
