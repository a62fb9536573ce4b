/*
 * When track info arrives, removes dialog 3 and copies the item's title and url, plus artist,
 * album and year, into the activity's fields. Those three are empty when info is null. It then
 * resets the comment and scroll, marks the info changed, clears the pending task and item, and
 * shows dialog 2.
 */
package com.mivorio.dev662530.app834156;

final class Audio369883_TrackInfoCallback implements TrackInfoListener {

	final Audio369883 audio;
	final AudioItem item;

	Audio369883_TrackInfoCallback(Audio369883 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.audio.removeDialog(3);
		this.audio.pendingTask = null;
		this.audio.trackInfoTitle = this.item.title;
		if (info != null) {
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
			this.audio.trackInfoYear = info.year;
		}else{
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoComment = "";
		this.audio.trackInfoUrl = this.item.url;
		this.audio.trackInfoScrollY = 0;
		this.audio.trackInfoChanged = true;
		this.audio.pendingItem = null;
		this.audio.showDialog(2);
	}
}
