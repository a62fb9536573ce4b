package com.mivorio.dev662530.app834156;

final class TrackInfoRunnable implements Runnable {

	private final  Audio369892 owner;
	
	private final AudioItem item;
	
	TrackInfoRunnable (Audio369892 a, AudioItem i) {
		owner = a;
		item = i;
	}

	/**
	 * Shows only the item's own title and description, with every other field blank, as
	 * Audio369892_TrackInfoCallback does for a null result.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		/*
		 * No other values are available for this item.
		 */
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
