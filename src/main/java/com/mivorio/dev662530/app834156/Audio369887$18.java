/*
 * Removes dialog 3, clears the pending task and item, then shows dialog 2 with only the item's
 * title and description, leaving artist, album, year and shoutcast text empty and scroll reset to
 * the top.
 */
package com.mivorio.dev662530.app834156;

final class Audio369887$18 implements Runnable {
	final Audio369887 owner;
	final AudioItem item;

	Audio369887$18(Audio369887 audio, AudioItem item) {
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
