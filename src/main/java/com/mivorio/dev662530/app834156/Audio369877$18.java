/*
 * Dismisses dialog 3 and shows dialog 2 with only the item's title and description, blanking the
 * other track fields.
 */
package com.mivorio.dev662530.app834156;

final class Audio369877$18
  implements Runnable
{
  final Audio369877 owner;
  final AudioItem item;

  Audio369877$18(Audio369877 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.clearTrackInfoDialog();
    // Unlike Audio369877$17, the dialog is prepared here before its fields are filled.
    this.owner.prepareTrackInfoDialog();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.updateTrackInfoDialog();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
