/*
 * Hands a loaded ShoutcastInfo to the activity's showTrackInfo for the captured item; error codes
 * -3 and -1 record the URL in lastBadUrl, and other codes are ignored.
 */
package com.mivorio.dev662530.app834156;

final class TrackInfoDownloadListener implements MetadataFetchTask.DownloadListener2 {
	final Audio369868 activity;
	final AudioItem item;

	TrackInfoDownloadListener(Audio369868 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	// for DownloadListener2
	@Override
	public void onTrackLoaded(ShoutcastInfo trackInfo) {
        activity.showTrackInfo(item, trackInfo);
	}

	// for DownloadListener2
	@Override
	public void onError(String url, int descCode) {
		switch(descCode) {
			case -3:
			case -1:
		        activity.lastBadUrl = url;
			break;
		}
	}
}
