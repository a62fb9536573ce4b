/*
 * Runnable that opens dialog 2 for one item with only its title and description, blanking artist,
 * album, year and shoutcast, after removing dialog 3.
 */
package com.mivorio.dev662530.app834156;

final class Audio369875$18
  implements Runnable
{
  final Audio369875 activity;
  final AudioItem item;

  Audio369875$18(Audio369875 paramAudio369875, AudioItem paramAudioItem)
  {
    this.activity = paramAudio369875;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.clearTrackInfoDialog();
    // Unlike the TrackInfo callback, this runnable calls prepareTrackInfoDialog before the fields
    // are assigned rather than after.
    this.activity.prepareTrackInfoDialog();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.updateTrackInfoDialog();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
