/*
 * Shows the track-info dialog for one AudioItem with only its title and description, clearing the
 * artist, album, year and shoutcast fields.
 */
package com.mivorio.dev662530.app834156;

final class Audio369865$18
    implements Runnable
{
    final Audio369865 audio;
    final AudioItem item;
    
    Audio369865$18(Audio369865 audio, AudioItem audioitem)
        {
        this.audio = audio;
        item = audioitem;
        }

    @Override
    public final void run()
        {
        audio.removeDialog(3);
        audio.hideReport();
        // Unlike the TrackInfoListener path, showReport is called here before the fields are set.
        audio.showReport();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.setTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        }
}
