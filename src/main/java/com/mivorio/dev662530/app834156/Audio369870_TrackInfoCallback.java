/*
 * Delivers a finished track-info lookup for one item into the owner's display fields, clears the
 * owner's lookup state, then opens dialog 2 to show them.
 */
package com.mivorio.dev662530.app834156;

final class Audio369870_TrackInfoCallback implements TrackInfoListener {

    private final Audio369870 owner;

    private final AudioItem item;

    Audio369870_TrackInfoCallback(final Audio369870 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown. A null result gives empty strings, not nulls.
        owner.removeDialog(3);
        // Clearing the task reference marks the lookup as finished on the owner.
        owner.infoTask = null;
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast text is always blank on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Scroll resets to the top for each new item shown.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
