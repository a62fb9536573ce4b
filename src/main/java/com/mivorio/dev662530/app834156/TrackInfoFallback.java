/*
 * Opens dialog 2 using only the item's own title and description, with artist, album, year and the
 * shoutcast field left empty.
 */
package com.mivorio.dev662530.app834156;

final class TrackInfoFallback implements Runnable {
    final Audio369880 audio;
    final AudioItem item;

    TrackInfoFallback(Audio369880 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        // Views are refreshed here before the fields are set, whereas the success callback
        // refreshes them after applyTrackInfo.
        audio.updateTrackInfoViews();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.applyTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
