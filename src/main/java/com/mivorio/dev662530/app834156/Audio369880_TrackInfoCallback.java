/*
 * Receives a track-info lookup result for one AudioItem, copies it into Audio369880's track-info
 * fields, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev662530.app834156;

final class Audio369880_TrackInfoCallback implements TrackInfoListener {
    final Audio369880 audio;
    final AudioItem item;

    Audio369880_TrackInfoCallback(Audio369880 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;

        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Every field is assigned before applyTrackInfo runs; the flag, the view refresh and
        // dialog 2 come after it.
        audio.applyTrackInfo();
        audio.showingTrackInfo = true;
        audio.updateTrackInfoViews();
        audio.showDialog(2);
    }
}
