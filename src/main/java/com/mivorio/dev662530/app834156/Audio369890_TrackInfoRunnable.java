package com.mivorio.dev662530.app834156;

/**
 * Shows the track info dialog using only the item's own title and description, with every other
 * field blank.
 */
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
    Audio369890.resetTrackInfo(owner);
    // The dialog is prepared before the fields are set, so refreshTrackInfoViews must run
    // afterwards to show them.
    Audio369890.prepareTrackInfoDialog(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio369890.refreshTrackInfoViews(owner);

    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
