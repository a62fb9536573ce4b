/*
 * A Runnable that opens the track-info dialog for one AudioItem with no looked-up data. It takes
 * only the item's title and description and blanks the other fields before showing dialog 2.
 */
package com.mivorio.dev662530.app834156;

final class Audio369867$18
    implements Runnable
{

    final Audio369867 audio;
    final com.mivorio.dev662530.app834156.AudioItem item;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.clearTrackInfoDialog();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoDialog();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio369867$18(Audio369867 audio, com.mivorio.dev662530.app834156.AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
