/*
 * Fills the activity's track-info fields when track info for an item arrives, then replaces dialog
 * 3 with dialog 2. Title and description always come from the item. Artist, album and year come
 * from pTrackInfo, or are blank when it is null. The scroll position is reset to the top.
 */
package com.mivorio.dev662530.app834156;

final class Audio369896$17 implements TrackInfoListener {

	final Audio369896 activity;
	final AudioItem item;

	Audio369896$17(Audio369896 pOuterInstance, AudioItem pAudioItem) {
		activity = pOuterInstance;
		item = pAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo pTrackInfo) {
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.trackInfoTitle = item.title;
		if (pTrackInfo != null) {
			activity.trackInfoArtist = pTrackInfo.artist;
			activity.trackInfoAlbum = pTrackInfo.album;
			activity.trackInfoYear = pTrackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.trackInfoItem = null;
		activity.showDialog(2);
	}
}
