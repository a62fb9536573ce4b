/*
 * Receives track info for one AudioItem, fills the owner's track-info fields from the result and
 * the item, clears the pending task and item, resets the scroll, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev662530.app834156;

final class Audio369889$17
  implements TrackInfoListener
{
  final Audio369889 owner;
  final AudioItem item;
  
  Audio369889$17(Audio369889 audio, AudioItem audioItem)
  {
    owner = audio;
    item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    owner.removeDialog(3);
    owner.infoTask = null;
    owner.trackInfoTitle = item.title;
    // A null result leaves artist, album and year empty, the same as the Runnable in
    // Audio369889$18.
    if (info != null)
    {
      owner.trackInfoArtist = info.artist;
      owner.trackInfoAlbum = info.album;
      owner.trackInfoYear = info.year;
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
    owner.pendingTrackItem = null;
    owner.showDialog(2);
  }
}
