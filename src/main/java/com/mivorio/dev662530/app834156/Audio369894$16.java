/*
 * Listens to a metadata fetch for one audio item. A loaded track goes with that item to the
 * owner's showTrackInfo. On an error with code -3 or -1 the URL is stored as the owner's
 * lastFailedUrl, and other codes are ignored.
 */
package com.mivorio.dev662530.app834156;

final class Audio369894$16 implements MetadataFetchTask.DownloadListener2 {
    final Audio369894 owner;
    final AudioItem item;

    Audio369894$16(Audio369894 audio369894, AudioItem audioItem) {
        this.owner = audio369894;
        this.item = audioItem;
    }

    @Override
    public final void onTrackLoaded(ShoutcastInfo track) {
        this.owner.showTrackInfo(this.item, track);
    }

    @Override
    public final void onError(String url, int code) {
        if (code == -3 || code == -1) {
            this.owner.lastFailedUrl = url;
        }
    }
}
