/*
 * Takes the track info result for one AudioItem, fills the owner's track-info fields from it and
 * the item, and then shows dialog 2.
 */
package com.mivorio.dev662530.app834156;

final class Audio369873$17 implements TrackInfoListener {
    final Audio369873 owner;
    final AudioItem item;
    
    Audio369873$17(Audio369873 activity, AudioItem item)
    {
        this.owner = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed and infoTask cleared first, so the owner keeps no reference to the
        // finished lookup.
        this.owner.removeDialog(3);
        this.owner.infoTask = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens the dialog with artist, album and year blanked, so the title
        // and description are shown either way.
        if (trackInfo != null)
        {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingItem = null;
        this.owner.showDialog(2);
    }
}
