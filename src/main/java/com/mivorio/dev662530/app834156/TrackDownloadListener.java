/*
 * Passes a loaded track and the captured item to the activity's showTrackInfo. On error, only
 * codes -3 and -1 store the message in downloadErrorMessage. Any other code is ignored.
 */
package com.mivorio.dev662530.app834156;

import com.mivorio.dev662530.app834156.MetadataFetchTask.DownloadListener2;

final class TrackDownloadListener implements DownloadListener2 {

	final Audio369883 audio;
	final AudioItem item;

	TrackDownloadListener(Audio369883 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(ShoutcastInfo track) {
		this.audio.showTrackInfo(this.item, track);
	}

	@Override
	public final void onError(String message, int code) {
		if ((code != -3) && (code != -1))
			return;
		this.audio.downloadErrorMessage = message;
	}
}
