package com.mivorio.dev662530.app834156;

/**
 * Opens dialog 2 for one AudioItem showing only its title and description, after closing dialog 3
 * and clearing the pending lookup; artist, album, year and Shoutcast fields are left blank and
 * scrolling starts at the top.
 */
final class Audio369895$18 implements Runnable {
    
    final Audio369895 outer;
    final AudioItem item;
    
    Audio369895$18(final Audio369895 outer, final AudioItem item) {
        this.outer = outer; this.item = item;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
