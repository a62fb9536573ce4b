package com.mivorio.dev662530.app834156;

/**
 * Shows dialog 2 with only the item's own title and description: it removes dialog 3, clears the
 * pending task and track, blanks artist, album, year and shoutcast, and resets the scroll offset.
 */
final class Audio369893$18 implements Runnable {
    final Audio369893 owner;
    final AudioItem item;

    Audio369893$18(Audio369893 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.pendingTrack = null;
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
