/*
 * Metadata listener for one item: a loaded result goes with the item to the owner's showTrackInfo,
 * and for status codes -3 and -1 the html is stored in lastLoadedHtml.
 */
package com.mivorio.dev662530.app834156;

final class Audio369862$16 implements MetadataFetchTask.DownloadListener2
{
	final Audio369862 owner;
	final AudioItem item;

	Audio369862$16(Audio369862 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(ShoutcastInfo info)
	{
		this.owner.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String html, int statusCode)
	{
		// Any other status code leaves lastLoadedHtml unchanged.
		switch(statusCode)
		{
			case -3:
			case -1:
				this.owner.lastLoadedHtml = html;
		}
	}
}
