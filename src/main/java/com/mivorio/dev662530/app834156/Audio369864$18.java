/*
 * Opens dialog 2 for an item with only its title and description, setting artist, album, year and
 * Shoutcast to empty; unlike the track-info listener, prepareTrackInfoDialog runs before the
 * fields are filled.
 */
package com.mivorio.dev662530.app834156;

final class Audio369864$18 implements Runnable {

    final AudioItem item;
    final Audio369864 audio;

    Audio369864$18 (final Audio369864 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run () {
        // Dialog 3 is the "getting track info" one, dialog 2 shows the info
        audio.removeDialog(3);
        audio.clearTrackInfoDialog();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle =
                item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription =
                item.description;
        audio.updateTrackInfoDialog();
        audio.trackInfoShown = true;

        audio.showDialog(2);
    }
}
