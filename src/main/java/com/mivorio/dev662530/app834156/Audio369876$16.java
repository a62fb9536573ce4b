/*
 * A metadata-fetch listener for one item: a loaded track goes to showTrackInfo, and error codes -1
 * or -3 keep the returned HTML in lastHtml, while any other code is ignored.
 */
package com.mivorio.dev662530.app834156;

final class Audio369876$16 implements MetadataFetchTask.DownloadListener2 {
	final Audio369876 audio;
	final AudioItem item;

	Audio369876$16(Audio369876 audioActivity, AudioItem audioItem) {
		audio = audioActivity;
		item = audioItem;
	}

	@Override
	public final void onError(String html, int errorCode) {
		switch (errorCode) {
		case -1:
		case -3:
			audio.lastHtml = html;
			return;
		}
	}

	@Override
	public final void onTrackLoaded(ShoutcastInfo track) {
		audio.showTrackInfo(item, track);
	}
}
