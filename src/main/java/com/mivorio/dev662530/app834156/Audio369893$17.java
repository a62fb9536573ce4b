package com.mivorio.dev662530.app834156;

/**
 * Fills the track info fields from a lookup result, then shows dialog 2 with showingTrackInfo set.
 */
final class Audio369893$17 implements TrackInfoListener {
    final Audio369893 this$0;
    final AudioItem item;

    Audio369893$17(Audio369893 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings rather than null. Title and
        // description always come from the item.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingTrack = null;
        this$0.showDialog(2);
    }
}
