/*
 * Fallback that shows dialog 2 with only the item's title and description. It first removes dialog
 * 3, clears the pending task and item, blanks the artist, album, year and Shoutcast fields, and
 * resets the scroll position.
 */
package com.mivorio.dev662530.app834156;

final class Audio369891$18 implements Runnable
{
	final Audio369891 outer;
	final AudioItem item;

	Audio369891$18(Audio369891 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.pendingTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
