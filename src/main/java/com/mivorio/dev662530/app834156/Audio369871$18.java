/*
 * Closes dialog 3, clears the pending task and item, and opens dialog 2 for the stored item with
 * only its title and description filled in and every other track-info field blank.
 */
package com.mivorio.dev662530.app834156;

final class Audio369871$18 implements Runnable {
    final Audio369871 owner;
    final AudioItem item;

    Audio369871$18(Audio369871 audio369871, AudioItem audioitem) {
        owner = audio369871;
        item = audioitem;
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
