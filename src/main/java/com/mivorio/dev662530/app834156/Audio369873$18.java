package com.mivorio.dev662530.app834156;

final class Audio369873$18 implements Runnable {
    final Audio369873 this$0;
    final AudioItem item;
    
    Audio369873$18(Audio369873 activity, AudioItem item)
    {
        this.this$0 = activity;
        this.item = item;
    }
    
    /**
     * Shows the same dialog as a null lookup result: artist, album, year and shoutcast cleared,
     * title and description from the item.
     */
    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
