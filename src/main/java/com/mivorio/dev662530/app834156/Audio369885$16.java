/*
 * Listener bound to one Audio369885 and AudioItem: a loaded track goes to owner.showTrackInfo, and
 * for error codes -3 or -1 the message is kept in owner.lastBadHtml, while other errors are
 * ignored.
 */
package com.mivorio.dev662530.app834156;

final class Audio369885$16 implements MetadataFetchTask.DownloadListener2 {
    final Audio369885 owner;
    final AudioItem item;

    @Override
    public final void onTrackLoaded(ShoutcastInfo track) {
        owner.showTrackInfo(item, track);
    }

    @Override
    public final void onError(String message, int errorCode) {
        if (errorCode != -3 && errorCode != -1) {
            return;
        } else {
            owner.lastBadHtml = message;
        }
    }

    Audio369885$16(final Audio369885 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
}
