/*
 * Forwards a fetched track to audio.showTrackInfo for the given item; on error code -3 or -1 it
 * stores the message in audio.lastBadHtml and ignores other codes.
 */
package com.mivorio.dev662530.app834156;

final class Audio369886$16 implements MetadataFetchTask.DownloadListener2 {
	final Audio369886 audio;
	final AudioItem item;

	Audio369886$16(Audio369886 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(ShoutcastInfo track) {
		audio.showTrackInfo(item, track);
	}

	@Override
	public final void onError(String message, int code) {
		switch (code) {
		case -3:
		case -1:
			audio.lastBadHtml = message;
			break;
		}
	}
}
