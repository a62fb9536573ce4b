package com.mivorio.dev662530.app834156;

/**
 * This shows dialog 2 for the captured item with every looked-up field left blank.
 */
final class Audio369871$18 implements Runnable {
    final Audio369871 this$0;
    final AudioItem val$a;

    Audio369871$18(Audio369871 audio369871, AudioItem audioitem) {
        this$0 = audio369871;
        val$a = audioitem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the fields are set and dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
