/*
 * Fills the owner's track-info fields for one AudioItem and shows dialog 2 after removing dialog 3
 * and clearing the pending task and track. Title and description come from the item, and artist,
 * album and year come from the result.
 */
package com.mivorio.dev662530.app834156;

final class Audio369893$17 implements TrackInfoListener {
    final Audio369893 owner;
    final AudioItem item;

    Audio369893$17(Audio369893 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        // Every display starts scrolled to the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrack = null;
        owner.showDialog(2);
    }
}
