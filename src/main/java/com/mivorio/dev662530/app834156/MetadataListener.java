/*
 * Receives a metadata fetch result for one AudioItem; a loaded track goes to the owner's
 * showTrackInfo together with that item, while an error with code -3 or -1 records its URL in the
 * owner's lastFailedUrl.
 */
package com.mivorio.dev662530.app834156;

final class MetadataListener implements MetadataFetchTask.DownloadListener2 {

    private final Audio369870 owner;

    private final AudioItem item;

    MetadataListener(final Audio369870 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(final ShoutcastInfo newTrack) {
        owner.showTrackInfo(item, newTrack);
    }

    @Override
    public final void onError(final String url, final int errorId) {
        // Only these error codes record the failed URL.
        switch (errorId) {
            case -3:
            case -1:
                break;

            default:
                return;
        }

        owner.lastFailedUrl = url;
    }
}
