/*
 * Passes a metadata fetch result for one item back to Audio369881: a loaded track shows its info,
 * and errors -1 and -3 keep the returned HTML.
 */
package com.mivorio.dev662530.app834156;

final class Audio369881$16 implements MetadataFetchTask.DownloadListener2 {
	final Audio369881 audio;
	final AudioItem item;
	Audio369881$16(Audio369881 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override public final void onTrackLoaded(ShoutcastInfo shoutcastInfo) {
		audio.showTrackInfo(item, shoutcastInfo);
	}
	@Override public final void onError(String html, int errorCode) {
		switch(errorCode) {
			// Any other error code is ignored.
			case -3: case -1:
				audio.lastBadHtml = html;
				return;
		}
	}
}
