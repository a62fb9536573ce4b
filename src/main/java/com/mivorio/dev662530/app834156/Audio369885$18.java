/*
 * Runnable that closes dialog 3, clears the pending task and item, and opens dialog 2 with only
 * the item's title and description, blanking artist, album, year and the Shoutcast field.
 */
package com.mivorio.dev662530.app834156;

final class Audio369885$18 implements Runnable {
    final Audio369885 owner;
    final AudioItem item;

    Audio369885$18(final Audio369885 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.pendingTask = null;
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
