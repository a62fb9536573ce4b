/*
 * Track-info listener that removes dialog 3, clears the pending task and fetched track, fills the
 * info fields from the item and the received info, then shows dialog 2.
 */
package com.mivorio.dev662530.app834156;

final class InfoLoadCallback implements TrackInfoListener
{
	private final AudioItem item;
	private final Audio369884 audio;
	
	InfoLoadCallback(Audio369884 audio, AudioItem i)
	{
		this.audio = audio;
		item = i;
	}

	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.infoTitle = item.title;
		// A null info still opens the dialog, with artist, album and year left empty.
		if (info != null)
		{
			audio.infoArtist = info.artist;
			audio.infoAlbum = info.album;
			audio.infoYear = info.year;
		}
		else
		{
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.trackBeingFetched = null;
		audio.showDialog(2);
	}
}
