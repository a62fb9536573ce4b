/*
 * Passes a loaded ShoutcastInfo for one audio item to owner.showTrackInfo; on errors it keeps the
 * result text in lastBadHtml only for codes -3 and -1, ignoring all others.
 */
package com.mivorio.dev662530.app834156;

final class Audio369887$16 implements MetadataFetchTask.DownloadListener2 {
	final Audio369887 owner;
	final AudioItem item;

	Audio369887$16(Audio369887 audio, AudioItem item) {
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(ShoutcastInfo track) {
		owner.showTrackInfo(item, track);
	}

	@Override
	public final void onError(String result, int code) {
		if (code != -3 && code != -1) {
			return;
		}
		owner.lastBadHtml = result;
	}
}
