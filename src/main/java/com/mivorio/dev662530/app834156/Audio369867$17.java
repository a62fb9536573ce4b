/*
 * A TrackInfoListener for one AudioItem. It fills the owning Audio369867's track-info fields from
 * the item and the result, then shows dialog 2.
 */
package com.mivorio.dev662530.app834156;

final class Audio369867$17
    implements com.mivorio.dev662530.app834156.TrackInfoListener
{
    final Audio369867 audio;
    final com.mivorio.dev662530.app834156.AudioItem item;

    @Override
    public final void onTrackInfo(com.mivorio.dev662530.app834156.TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the info dialog is filled and shown.
        audio.removeDialog(3);
        audio.clearTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values from an earlier track do not
        // remain.
        if (trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoDialog();
        // The flag is set before showDialog opens the dialog.
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }

    Audio369867$17(Audio369867 audio, com.mivorio.dev662530.app834156.AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
