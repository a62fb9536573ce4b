/*
 * Shows the track-info dialog for an item with only its title and description, blanking artist,
 * album, year and shoutcast. It leaves the same state as Audio369896$17 with null info, closing
 * dialog 3 and showing dialog 2.
 */
package com.mivorio.dev662530.app834156;

final class Audio369896$18 implements Runnable {

	final Audio369896 activity;
	final AudioItem item;

	Audio369896$18(Audio369896 pOuterInstance, AudioItem pAudioItem) {
		activity = pOuterInstance;
		item = pAudioItem;}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.trackInfoItem = null;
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
