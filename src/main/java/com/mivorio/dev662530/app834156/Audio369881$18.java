/*
 * Opens dialog 2 for an item with no looked-up details, using only the item's title and
 * description.
 */
package com.mivorio.dev662530.app834156;

final class Audio369881$18 implements Runnable {
	final Audio369881 audio;
	final AudioItem item;
	Audio369881$18(Audio369881 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override public final void run() {
		audio.removeDialog(3);
		audio.pendingTask = null;
		audio.pendingTrack = null;
		audio.trackInfoTitle = item.title;
		// Blanked so values from an earlier track don't show in the dialog.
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
