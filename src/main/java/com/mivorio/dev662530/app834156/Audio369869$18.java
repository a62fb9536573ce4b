/*
 * Fills the outer screen's track-info state from the audio item alone, leaving artist, album, year
 * and the Shoutcast text blank, then removes dialog 3 and shows dialog 2; the end state matches
 * the track-info listener when it is given no data.
 */
package com.mivorio.dev662530.app834156;

final class Audio369869$18 implements Runnable {
    final Audio369869 outer;
    final AudioItem item;

    Audio369869$18(Audio369869 audio369869, AudioItem audioItem) {
        this.outer = audio369869;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.trackInfoLoader = null;
        // Only the item's title and description are shown.
        this.outer.pendingTrackInfoItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // Resetting scroll makes the dialog open at the top.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
