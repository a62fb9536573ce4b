/*
 * Shows track info for one AudioItem using only its title and description, leaving artist, album,
 * year and shoutcast blank, after closing dialog 3 and clearing the pending task and item.
 */
package com.mivorio.dev662530.app834156;

final class Audio369889$18
  implements Runnable
{
  final Audio369889 owner;
  final AudioItem item;
  
  Audio369889$18(Audio369889 audio, AudioItem audioItem)
  {
    owner = audio;
    item = audioItem;
  }
  
  public final void run()
  {
    owner.removeDialog(3);
    owner.infoTask = null;
    owner.pendingTrackItem = null;
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    // Set before showDialog(2), in the same order as Audio369889$17.
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
