/*
 * Fills the track-info fields on audio from a TrackInfo result for one AudioItem, then removes
 * dialog 3 and opens dialog 2.
 */
package com.mivorio.dev662530.app834156;

final class Audio369865$17
    implements TrackInfoListener
{
    final Audio369865 audio;
    
    final AudioItem item;
    
    Audio369865$17(Audio369865 audio, AudioItem audioitem)
        {
        this.audio = audio;
        item = audioitem;
        }

        // Caller implements this method to get resulting data

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
        {
        audio.removeDialog(3);
        audio.hideReport();
        audio.trackInfoTitle = item.title;
        // A null result clears artist, album and year rather than keeping earlier values.
        if (trackinfo != null)
            {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
            }
            else
            {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            }
        // No stream data comes with this result, so the shoutcast field is always cleared.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.setTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showReport();
        audio.showDialog(2);
        }
}
