/*
 * Receives track details for one audio item, fills the owner's track-info fields from them and
 * swaps dialog 3 for dialog 2 so the details are shown.
 */
package com.mivorio.dev662530.app834156;

final class Audio369882_TrackInfoCallback implements TrackInfoListener {
    private final Audio369882 owner;
    private final AudioItem item;

    Audio369882_TrackInfoCallback(Audio369882 owner,
            AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo metadata) {
        this.owner.removeDialog(3);
        // The lookup is finished, so the owner no longer holds its task.
        this.owner.trackInfoTask = null;
        this.owner.trackInfoTitle = this.item.title;
        if (metadata != null) {
            this.owner.trackInfoArtist = metadata.artist;
            this.owner.trackInfoAlbum = metadata.album;
            this.owner.trackInfoYear = metadata.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingItem = null;
        this.owner.showDialog(2);
    }
}
