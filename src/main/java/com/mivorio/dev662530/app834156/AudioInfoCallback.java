/*
 * Takes fetched track info for one item, closes dialog 3, fills the owner's track-info fields and
 * opens dialog 2 with the scroll reset to the top. Title and description always come from the
 * item; artist, album and year are blank when info is null.
 */
package com.mivorio.dev662530.app834156;

final class AudioInfoCallback implements
    TrackInfoListener {
final Audio369878 owner;
final AudioItem item;

AudioInfoCallback(Audio369878 owner, AudioItem item)
{
    this.owner = owner;
    this.item = item;
}
@Override
public final void onTrackInfo(TrackInfo info)
{
    owner.removeDialog(3);

    owner.pendingTask = null;
    owner.trackInfoTitle = item.title;
    if (info != null) {
        owner.trackInfoArtist = info.artist;
        owner.trackInfoAlbum = info.album;
        owner.trackInfoYear = info.year;
    }
    else {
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
