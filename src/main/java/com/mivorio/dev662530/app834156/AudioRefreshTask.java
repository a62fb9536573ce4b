/*
 * Runnable that shows dialog 2 for one item using only its title and description. It closes dialog
 * 3 and stops track-info loading first, then clears the artist, album, year and shoutcast fields
 * so nothing from an earlier item remains.
 */
package com.mivorio.dev662530.app834156;

final class AudioRefreshTask implements Runnable {
    final Audio369863 owner;
    final AudioItem item;

    AudioRefreshTask(Audio369863 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopTrackInfoLoading();
        owner.resetTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
