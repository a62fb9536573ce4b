package com.mivorio.dev662530.app834156;

final class Audio369882_TrackInfoCallback implements TrackInfoListener {
    private final Audio369882 owner;
    private final AudioItem item;

    Audio369882_TrackInfoCallback(Audio369882 owner,
            AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * With no metadata, the artist, album and year are blanked rather than kept from an earlier
     * track.
     */
    @Override
    public final void onTrackInfo(TrackInfo metadata) {
        this.owner.removeDialog(3);
        Audio369882.resetTrackInfoState(this.owner);
        this.owner.trackTitle = this.item.title;
        // Title and description always come from the item, not from the metadata.
        if (metadata != null) {
            this.owner.trackArtist = metadata.artist;
            this.owner.trackAlbum = metadata.album;
            this.owner.trackYear = metadata.year;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = item.description;
        Audio369882.updateTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        Audio369882.clearTrackInfoViews(this.owner);
        this.owner.showDialog(2);
    }
}
