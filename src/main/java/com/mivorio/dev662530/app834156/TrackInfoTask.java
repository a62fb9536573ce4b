package com.mivorio.dev662530.app834156;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import java.io.IOException;

/**
 * A fetch behind the track info dialog: the ID3 tags of a bundled or remote file (AssetInfoTask,
 * RemoteMetadataTask) or the statistics of a live stream (MetadataFetchTask). The screens keep the
 * running one under this type, and cancel it when the progress dialog is cancelled or the screen
 * goes away.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Released all the same.
        }
    }
}
