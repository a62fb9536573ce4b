package com.mivorio.dev662530.app834156;

final class Audio369873$17 implements TrackInfoListener {
    final Audio369873 this$0;
    final AudioItem item;
    
    Audio369873$17(Audio369873 activity, AudioItem item)
    {
        this.this$0 = activity;
        this.item = item;
    }
    
    /**
     * A null result blanks artist, album and year so values from an earlier track are not shown;
     * title and description always come from the item, and shoutcast is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
        this.this$0.trackInfoTitle = this.item.title;
        if (trackInfo != null)
        {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingItem = null;
        this.this$0.showDialog(2);
    }
}
