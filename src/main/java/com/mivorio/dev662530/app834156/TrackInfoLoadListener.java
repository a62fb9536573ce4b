/*
 * Callback that writes a TrackInfo result into the owner's fields and shows dialog 2 after
 * removing dialog 3. Title and description always come from the track itself; artist, album and
 * year come from the result, or become empty strings when it is null. The shoutcast field is
 * always cleared, and the view is refreshed after the fields are set.
 */
package com.mivorio.dev662530.app834156;

final class TrackInfoLoadListener implements TrackInfoListener
{
  final AudioItem track;
  final Audio369866 owner;
  
  TrackInfoLoadListener(final Audio369866 owner, final AudioItem track)
  {
    this.owner = owner;
    this.track = track;
  }
  
  @Override
  public final void onTrackInfo(final TrackInfo info)
  {
    owner.removeDialog(3);
    owner.resetTrackInfo();
    owner.infoTitle = track.title;
    if (info != null)
    {
      owner.infoArtist = info.artist;
      owner.infoAlbum = info.album;
      owner.infoYear = info.year;
    }
    else
    {
      owner.infoArtist = "";
      owner.infoAlbum = "";
      owner.infoYear = "";
    }
    owner.infoShoutcast = "";
    owner.infoDescription = track.description;
    owner.updateTrackInfoFields();
    owner.trackInfoShowing = true;
    owner.refreshTrackInfoView();
    owner.showDialog(2);
  }
}
