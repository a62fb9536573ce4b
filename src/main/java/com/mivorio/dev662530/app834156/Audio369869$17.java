/*
 * Receives track info for one audio item and turns it into the outer screen's track-info state:
 * the loader and pending item are cleared, title and description come from the item, artist, album
 * and year come from trackInfo or are blank when it is null, scroll resets to the top, and dialog
 * 3 is removed before dialog 2 is shown.
 */
package com.mivorio.dev662530.app834156;

final class Audio369869$17 implements TrackInfoListener {
    final Audio369869 outer;
    final AudioItem item;

    Audio369869$17(Audio369869 audio369869, AudioItem audioItem) {
        this.outer = audio369869;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.trackInfoLoader = null;
        this.outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.pendingTrackInfoItem = null;
        this.outer.showDialog(2);
    }
}
