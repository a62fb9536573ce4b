/*
 * Shows track info built only from an AudioItem, with no fetched metadata: it closes dialog 3,
 * clears the owner's infoTask and pendingItem, fills title and description, blanks the other
 * fields, resets the scroll position and opens dialog 2.
 */
package com.mivorio.dev662530.app834156;

final class ShowTrackInfoRunnable implements Runnable {

    private final Audio369870 owner;

    private final com.mivorio.dev662530.app834156.AudioItem item;

    ShowTrackInfoRunnable(final Audio369870 context, final AudioItem item) {
        this.owner = context;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's title and description.
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
