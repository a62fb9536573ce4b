/*
 * Download callback for one AudioItem. A loaded ShoutcastInfo is passed with that item to the
 * owner's showTrackInfo, while errors only record content.
 */
package com.mivorio.dev662530.app834156;

final class AudioItemLoadListener implements MetadataFetchTask.DownloadListener2 {
    final Audio369863 owner;
    final AudioItem item;

    AudioItemLoadListener(Audio369863 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackLoaded(ShoutcastInfo track) {
        owner.showTrackInfo(item, track);
    }

    @Override
    public final void onError(String content, int errorCode) {
        // Only these error codes keep the downloaded content.
        if (errorCode == -3 || errorCode == -1) {
            // Other codes drop the content and leave the previous lastBadHtml in place.
            owner.lastBadHtml = content;
        }
    }
}
