/*
 * Passes fetched stream metadata for one item to Audio369880.showTrackInfo.
 */
package com.mivorio.dev662530.app834156;

final class TrackInfoMetadataListener implements MetadataFetchTask.DownloadListener2 {
    final Audio369880 audio;
    final AudioItem item;

    TrackInfoMetadataListener(Audio369880 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(final ShoutcastInfo metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String metaUrl, final int errorStatus) {
        // Only error statuses -3 and -1 record the failing metadata URL in lastUrl; any other
        // status is ignored.
        if ((errorStatus == -3) || (errorStatus == -1)) {
            audio.lastUrl = metaUrl;
        }
    }

}
