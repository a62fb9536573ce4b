/*
 * Runnable that removes dialog 3, resets the owner's track info and refreshes its view, then fills
 * in only the title and description from the track, with the other fields blank, and shows dialog
 * 2 marked as showing. Unlike TrackInfoLoadListener, it refreshes the view before the fields are
 * set.
 */
package com.mivorio.dev662530.app834156;

final class TrackInfoFallbackTask implements Runnable
{
  final AudioItem track;
  final Audio369866 owner;
  
  TrackInfoFallbackTask(final Audio369866 owner, final AudioItem track)
  {
    this.owner = owner;
    this.track = track;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.resetTrackInfo();
    owner.refreshTrackInfoView();
    owner.infoTitle = track.title;
    owner.infoArtist = "";
    owner.infoAlbum = "";
    owner.infoYear = "";
    owner.infoShoutcast = "";
    owner.infoDescription = track.description;
    owner.updateTrackInfoFields();
    owner.trackInfoShowing = true;
    owner.showDialog(2);
  }
}
