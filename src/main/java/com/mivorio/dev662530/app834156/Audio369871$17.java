package com.mivorio.dev662530.app834156;

/**
 * This fills the track info fields from the captured item and the lookup result, then shows dialog
 * 2.
 */
final class Audio369871$17 implements TrackInfoListener {
    final Audio369871 this$0;
    final AudioItem val$a;

    Audio369871$17(Audio369871 audio369871, AudioItem audioitem) {
        this$0 = audio369871;
        val$a = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.trackInfoTitle = val$a.title;
        // With no track info, artist, album and year become empty strings. Title and description
        // always come from the item.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingItem = null;
        // This comes last, so the dialog sees every field already set.
        this$0.showDialog(2);
    }
}
