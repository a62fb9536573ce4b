/*
 * Shows an item's details without fetched data. It closes dialog 3, clears the info task and
 * pending item, and sets the title and description from the item with the other track info fields
 * empty. It then opens dialog 2 with the scroll reset to the top.
 */
package com.mivorio.dev662530.app834156;

final class Audio369894$18 implements Runnable {
    final Audio369894 owner;
    final AudioItem item;

    Audio369894$18(Audio369894 audio369894, AudioItem audioItem) {
        this.owner = audio369894;
        this.item = audioItem;
    }

    @Override
    public final void run() {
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
        this.owner.trackInfoShowing = true;
        this.owner.showDialog(2);
    }
}
