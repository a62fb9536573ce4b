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
        // Dialog 3 is removed before dialog 2 is shown. Every field is set before
        // prepareTrackInfoFields runs. A null result gives empty strings, not nulls.
        owner.removeDialog(3);
        owner.resetTrackInfoState();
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
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfoDisplay();
        owner.showDialog(2);
    }
}
