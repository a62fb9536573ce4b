/*
 * Shows track info for an item when no fetched metadata is available: it closes dialog 3, drops
 * the metadata task and pending item, takes title and description from the item, blanks the other
 * fields, resets the scroll position and opens dialog 2.
 */
package com.mivorio.dev662530.app834156;

final class Audio369890_TrackInfoRunnable implements Runnable
{
  final Audio369890 owner;
  final AudioItem item;

  Audio369890_TrackInfoRunnable(Audio369890 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.metadataTask = null;
    owner.pendingItem = null;
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;

    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
