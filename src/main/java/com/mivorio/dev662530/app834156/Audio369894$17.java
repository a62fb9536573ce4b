/*
 * Receives the track info looked up for one audio item. It closes dialog 3, clears the owner's
 * info task and pending item, fills the owner's track info fields, and opens dialog 2 to show
 * them.
 */
package com.mivorio.dev662530.app834156;

final class Audio369894$17 implements TrackInfoListener {
    final Audio369894 owner;
    final AudioItem item;

    Audio369894$17(Audio369894 audio369894, AudioItem audioItem) {
        this.owner = audio369894;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.infoTask = null;
        this.owner.trackInfoTitle = this.item.title;
        // With no info, artist, album and year are set to empty strings, so the dialog never shows
        // values left from an earlier item.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.trackInfoShowing = true;
        this.owner.pendingItem = null;
        this.owner.showDialog(2);
    }
}
