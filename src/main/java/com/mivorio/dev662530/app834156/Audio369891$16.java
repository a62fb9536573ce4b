/*
 * Passes loaded Shoutcast track info for one item to outer.showTrackInfo, and keeps the raw
 * response in outer.lastBadHtml when the error code is -1 or -3.
 */
package com.mivorio.dev662530.app834156;

final class Audio369891$16 implements MetadataFetchTask.DownloadListener2
{
	final Audio369891 outer;
	final AudioItem item;

	Audio369891$16(Audio369891 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(ShoutcastInfo track)
	{
		outer.showTrackInfo(item, track);
	}

	@Override
	public final void onError(String response, int error)
	{
		if (error == -3 || error == -1)
			outer.lastBadHtml = response;
	}
}
