/*
 * Shows dialog 2 for the item with no fetched metadata: after removing dialog 3 and clearing the
 * pending task and item, it blanks artist, album, year and Shoutcast fields and keeps only the
 * item's title and description.
 */
package com.mivorio.dev662530.app834156;

final class Audio369886$18 implements Runnable {
	final Audio369886 audio;
	final AudioItem item;

	Audio369886$18(Audio369886 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.pendingTask = null;
		this.audio.pendingItem = null;
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
