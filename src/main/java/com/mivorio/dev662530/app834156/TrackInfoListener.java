package com.mivorio.dev662530.app834156;

/**
 * Receives, on the main thread, the tags AssetInfoTask or RemoteMetadataTask read; null when the
 * file could not be read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
