/*
 * Opens track-info dialog 2 for an item using only its title and URL, after removing dialog 3 and
 * clearing the activity's pending fetch fields.
 */
package com.mivorio.dev662530.app834156;

final class Audio369883_ShowTrackInfoRunnable implements Runnable {

	final Audio369883 audio;
	final AudioItem item;

	Audio369883_ShowTrackInfoRunnable(Audio369883 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.pendingTask = null;
		this.audio.pendingItem = null;
		this.audio.trackInfoTitle = this.item.title;
		// Blanked rather than left alone, so fields from an earlier track do not show.
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoComment = "";
		this.audio.trackInfoUrl = this.item.url;
		this.audio.trackInfoScrollY = 0;
		this.audio.trackInfoChanged = true;
		this.audio.showDialog(2);
	}
}
