/*
 * Runnable that removes dialog 3, clears the pending task and fetched track, and shows dialog 2
 * with only the item's title and description, all other info fields blank.
 */
package com.mivorio.dev662530.app834156;

final class ShowItemRunnable implements Runnable
{
	final AudioItem item;
	final Audio369884 audio;
	
	ShowItemRunnable(Audio369884 a, AudioItem i)
	{
		audio = a;
		item = i;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.trackBeingFetched = null;
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
