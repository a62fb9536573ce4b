package com.mivorio.dev662530.app834156;

/**
 * Handles a finished track-info lookup for one AudioItem: closes dialog 3, clears the pending task
 * and item, fills the outer object's trackInfo fields, and opens dialog 2.
 */
final class Audio369895$17 implements TrackInfoListener {
    
    final Audio369895 outer;
    final AudioItem item;
    
    Audio369895$17(final Audio369895 outer, final AudioItem item) {
        this.outer = outer; this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank and title and
        // description taken from the item.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingTrackItem = null;
        outer.showDialog(2);
    }
}
