package com.mivorio.dev662530.app834156;

final class AudioInfoRunnable implements
    Runnable {
final Audio369878 owner;
final AudioItem item;

AudioInfoRunnable(Audio369878 owner, AudioItem item)
{
    this.owner = owner;
    this.item = item;
}
@Override
public final void run()
{
    owner.removeDialog(3);
    owner.pendingTask = null;
    owner.pendingItem = null;
    // Default to the title of this item
    owner.trackInfoTitle = item.title;
    // Default the track info view contents
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    // Default the description to the default for this item
    owner.trackInfoDescription = item.description;

    owner.trackInfoScrollY = 0;
    
    owner.showingTrackInfo = true;
    owner.showDialog(2);
}
}
