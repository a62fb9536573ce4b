/*
 * Shows dialog 2 for one AudioItem with only its title and description. It first removes dialog 3,
 * then clears infoTask and pendingItem and blanks the artist, album, year and Shoutcast fields.
 */
package com.mivorio.dev662530.app834156;

final class Audio369873$18 implements Runnable {
    final Audio369873 owner;
    final AudioItem item;
    
    Audio369873$18(Audio369873 activity, AudioItem item)
    {
        this.owner = activity;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        this.owner.infoTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
