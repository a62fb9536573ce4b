/*
 * Copies looked-up track details for one item into the activity's track info fields, then shows
 * dialog 2. Before that, it removes dialog 3 and clears the previous dialog contents.
 */
package com.mivorio.dev662530.app834156;

final class Audio369875$17
  implements TrackInfoListener
{
  final Audio369875 activity;
  final AudioItem item;

  Audio369875$17(Audio369875 paramAudio369875, AudioItem paramAudioItem)
  {
    this.activity = paramAudio369875;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.clearTrackInfoDialog();
    this.activity.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year set to empty strings;
    // title and description always come from the item.
    if (paramTrackInfo != null)
    {
      this.activity.trackInfoArtist = paramTrackInfo.artist;
      this.activity.trackInfoAlbum = paramTrackInfo.album;
      this.activity.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.updateTrackInfoDialog();
    this.activity.showingTrackInfo = true;
    this.activity.prepareTrackInfoDialog();
    this.activity.showDialog(2);
  }
}
