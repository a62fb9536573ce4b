package com.mivorio.dev662530.app834156;

// Listener for the metadata retrieved in the background

final class Audio369864$16
        implements MetadataFetchTask.DownloadListener2 {

    final AudioItem item;
    final Audio369864 audio;

    Audio369864$16 (final Audio369864 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded (ShoutcastInfo track) {
        audio.showTrackInfo(item, track);
    }

    /**
     * Remembers the url for the response codes -3 and -1; other codes are
     * ignored.
     */
    @Override
    public final void onError (String url, int responseCode) {
        switch (responseCode) {
            case -3:
            case -1:
                // Falls through, so -3 and -1 both store the url; each new one replaces the last.
                audio.lastBadHtml = url;
        }
    }
}
