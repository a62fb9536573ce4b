/*
 * Shows dialog 2 with only the item's title and description after dismissing dialog 3, clearing
 * the pending task and item, and blanking the artist, album, year and Shoutcast fields.
 */
package com.mivorio.dev662530.app834156;

final class TrackInfoFallbackRunnable implements Runnable {
	final Audio369868 activity;
	final AudioItem item;

	TrackInfoFallbackRunnable(Audio369868 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run() {
        // Reaches the same end state as TrackInfoCallback given a null TrackInfo, but as a
        // Runnable.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;

        activity.showingTrackInfo = true;
        activity.showDialog(2);
	}
}
