/*
 * Listener that passes a fetched track to the owner's showTrackInfo for the stored item, and
 * records the failing URL in the owner only for error status -1 or -3.
 */
package com.mivorio.dev662530.app834156;

final class Audio369871$16 implements MetadataFetchTask.DownloadListener2 {
    final Audio369871 owner;
    final AudioItem item;

    Audio369871$16(Audio369871 audio369871, AudioItem audioitem) {
        owner = audio369871;
        item = audioitem;
    }

    @Override
    public final void onTrackLoaded(ShoutcastInfo track) {
        owner.showTrackInfo(item, track);
    }

    @Override
    public final void onError(String url, int status) {
        if (status != -3 && status != -1) {
            return;
        }
        owner.lastUrl = url;
    }
}
