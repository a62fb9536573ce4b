package com.mivorio.dev662530.app834156;

/**
 * Shows the track dialog from the item alone. Every field except title and description is left
 * empty.
 */
final class ShowTrackInfoTask implements Runnable {
    private final Audio369882 owner;
    private final AudioItem item;

    ShowTrackInfoTask(Audio369882 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown, in the same order as
        // Audio369882_TrackInfoCallback.
        owner.removeDialog(3);
        Audio369882.resetTrackInfoState(owner);
        Audio369882.clearTrackInfoViews(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio369882.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
