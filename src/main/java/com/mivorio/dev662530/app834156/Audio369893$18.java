package com.mivorio.dev662530.app834156;

/**
 * Shows track info without a lookup result: title and description come from the item, and every
 * other field is blank.
 */
final class Audio369893$18 implements Runnable {
    final Audio369893 this$0;
    final AudioItem item;

    Audio369893$18(Audio369893 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.pendingTrack = null;
        this$0.trackInfoTitle = this.item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
