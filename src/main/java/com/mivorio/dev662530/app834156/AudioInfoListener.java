/*
 * Track-info callback for one AudioItem. It closes dialog 3, fills the owner's track-info fields
 * from the result (or blanks artist, album and year when the result is null), always takes title
 * and description from the item, and then shows dialog 2.
 */
package com.mivorio.dev662530.app834156;

final class AudioInfoListener implements TrackInfoListener {
    final Audio369863 owner;
    final AudioItem item;

    AudioInfoListener(Audio369863 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.stopTrackInfoLoading();
        owner.trackInfoTitle = item.title;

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
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfo();
        // The flag and the dialog reset come before showDialog, so dialog 2 opens in its reset,
        // showing state.
        owner.showingTrackInfo = true;
        owner.resetTrackInfoDialog();
        owner.showDialog(2);
    }
}
