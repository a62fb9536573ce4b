/*
 * When track info arrives, closes dialog 3, clears the owner's pending task and item, fills the
 * owner's track-info fields from the stored item and the result, and opens dialog 2.
 */
package com.mivorio.dev662530.app834156;

final class Audio369871$17 implements TrackInfoListener {
    final Audio369871 owner;
    final AudioItem item;

    Audio369871$17(Audio369871 audio369871, AudioItem audioitem) {
        owner = audio369871;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // so no values are left from an earlier item.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
