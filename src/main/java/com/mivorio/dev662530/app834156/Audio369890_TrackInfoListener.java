/*
 * Takes a track-info result for one item and fills the owner's track-info fields from it, using
 * empty artist, album and year when the result is null. It then clears the running metadata task
 * and pending item, resets the scroll position and opens dialog 2 in place of dialog 3.
 */
package com.mivorio.dev662530.app834156;

final class Audio369890_TrackInfoListener implements TrackInfoListener
{
  final Audio369890 owner;
  final AudioItem item;

  Audio369890_TrackInfoListener(Audio369890 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    owner.removeDialog(3);
    owner.metadataTask = null;
    owner.trackInfoTitle = item.title;

    if (trackInfo != null)
    {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }

    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;

    owner.showingTrackInfo = true;
    owner.pendingItem = null;
    owner.showDialog(2);
  }
}
