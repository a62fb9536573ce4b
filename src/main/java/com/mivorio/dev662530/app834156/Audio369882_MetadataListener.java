/*
 * Routes a metadata fetch result for one audio item back to its owner, which displays a loaded
 * track.
 */
package com.mivorio.dev662530.app834156;

final class Audio369882_MetadataListener implements MetadataFetchTask.DownloadListener2 {
    private final Audio369882 owner;
    private final AudioItem item;

    Audio369882_MetadataListener(Audio369882 owner,
            AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(ShoutcastInfo track) {
        this.owner.showTrackInfo(this.item, track);
    }

    @Override
    public final void onError(final String response, int code) {
        // Only error codes -3 and -1 record the response; any other code leaves lastBadHtml
        // unchanged.
        if ((code != -3) && (code != -1))
            return;
        this.owner.lastBadHtml = response;
    }
}
