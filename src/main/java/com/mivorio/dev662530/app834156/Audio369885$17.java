package com.mivorio.dev662530.app834156;

/**
 * Fills the owner's track info fields from the lookup result and shows dialog 2 after removing
 * dialog 3.
 */
final class Audio369885$17 implements ResultCallback {
    final Audio369885 owner;
    final AudioItem item;

    Audio369885$17(final Audio369885 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio369885.clearTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null, so the
        // views show blanks.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio369885.refreshTrackInfoViews(owner);
        // Fields and views are filled before the dialog is prepared and shown.
        owner.showingTrackInfo = true;
        Audio369885.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
