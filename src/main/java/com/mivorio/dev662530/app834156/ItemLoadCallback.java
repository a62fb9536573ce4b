/*
 * Metadata download listener that passes loaded Shoutcast info and its item to showTrackInfo.
 */
package com.mivorio.dev662530.app834156;

final class ItemLoadCallback implements MetadataFetchTask.DownloadListener2
{
	final Audio369884 audio;
	final AudioItem item;

	ItemLoadCallback(Audio369884 a, AudioItem i)
	{
		audio = a;
		item = i;
	}
	
	@Override
	public final void onTrackLoaded(ShoutcastInfo info)
	{
		audio.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String html, int reason) {
		// Only reasons -3 and -1 keep the returned HTML in lastBadHtml; other reasons are ignored.
		switch (reason) {
			case -3:
			case -1:
				audio.lastBadHtml = html;
		}
	}
}
