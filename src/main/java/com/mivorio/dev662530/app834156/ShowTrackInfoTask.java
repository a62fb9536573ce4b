/*
 * Shows the info dialog for one audio item using only its own title and description, with no
 * fetched metadata.
 */
package com.mivorio.dev662530.app834156;

final class ShowTrackInfoTask implements Runnable {
    private final Audio369882 owner;
    private final AudioItem item;

    ShowTrackInfoTask(Audio369882 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown, in the same order as
        // Audio369882_TrackInfoCallback.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // Artist, album, year and stream fields are blanked so values from an earlier item are not
        // shown.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Each new item opens scrolled to the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
