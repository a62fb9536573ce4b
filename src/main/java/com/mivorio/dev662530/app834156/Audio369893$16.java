/*
 * Handles a metadata download for one AudioItem: a loaded track goes to the owner's showTrackInfo,
 * and on status -1 or -3 the returned html is kept in lastBadHtml; other error statuses are
 * ignored.
 */
package com.mivorio.dev662530.app834156;

final class Audio369893$16 implements MetadataFetchTask.DownloadListener2 {
    final Audio369893 owner;
    final AudioItem item;

    Audio369893$16(Audio369893 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onTrackLoaded(ShoutcastInfo info) {
        owner.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String html, int status) {
        if (status == -1 || status == -3) {
            owner.lastBadHtml = html;
        }
    }
}
