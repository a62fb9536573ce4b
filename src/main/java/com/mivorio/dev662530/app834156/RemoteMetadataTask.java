/*
 * Reads the title, artist, album and year tags of the track at one remote address on a worker
 * thread, then hands them to the listener on the main thread, or hands it null when the address
 * cannot be read.
 */
package com.mivorio.dev662530.app834156;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;

/**
 * Reads the ID3 tags of a track at a remote address.
 */
final class RemoteMetadataTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    RemoteMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // An address that cannot be opened or parsed surfaces here as a RuntimeException, and
            // null is how the listener learns that no tags were read.
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
