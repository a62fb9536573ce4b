/*
 * Download listener bound to one owner and item. A loaded track passes its ShoutcastInfo to
 * owner.showTrackInfo for that item. On error, codes -3 and -1 store the string argument in
 * owner.lastBadHtml, and other codes are ignored.
 */
package com.mivorio.dev662530.app834156;

final class Audio369888$16
		implements MetadataFetchTask.DownloadListener2
{
	final Audio369888 owner;
	final AudioItem item;

	Audio369888$16(final Audio369888 audio369888, final AudioItem audioItem)
	{
		owner = audio369888;
		item = audioItem;
	}

	@Override
	public final void onTrackLoaded(final ShoutcastInfo shoutcastInfo)
	{
		owner.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(final String s, final int n)
	{
		switch (n)
		{
			// Falls through into the -1 case.
			case -3:

			case -1:
			owner.lastBadHtml = s;
			break;
		}
	}
}
