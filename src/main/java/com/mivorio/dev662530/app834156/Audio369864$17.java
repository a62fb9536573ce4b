/*
 * Fills the activity's track-info fields from the item and the fetched TrackInfo, then swaps
 * dialog 3 for dialog 2, with each field set before the dialog is updated and shown.
 */
package com.mivorio.dev662530.app834156;

// Callback used to handle track info

final class Audio369864$17 implements TrackInfoListener {

    final AudioItem item;
    final Audio369864 audio;

    Audio369864$17 (final Audio369864 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo (TrackInfo trackInfo) {
        // Dialog 3 is the "getting track info" one, dialog 2 shows the info
        audio.removeDialog(3);
        audio.clearTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // so no values from an earlier track remain.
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
        audio.updateTrackInfoDialog();
        audio.trackInfoShown = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
