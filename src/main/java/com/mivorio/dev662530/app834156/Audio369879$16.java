/*
 * Passes one metadata fetch for an audio item back to its owner: loaded Shoutcast info is shown,
 * and some errors keep their HTML.
 */
package com.mivorio.dev662530.app834156;

final class Audio369879$16
implements MetadataFetchTask.DownloadListener2
{
	final Audio369879 owner;
	final AudioItem audioItem;

	Audio369879$16(Audio369879 audio369879, AudioItem audioItem)
	{
		owner = audio369879;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackLoaded(ShoutcastInfo info)
	{
		owner.showTrackInfo(audioItem, info);
	}

	@Override
	public final void onError(String html, int eventType)
	{
		// Any other error code leaves lastBadHtml unchanged.
		if (eventType == -3 || eventType == -1)
			owner.lastBadHtml = html;
	}
}
