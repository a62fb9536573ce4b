/*
 * Forwards the outcome of a metadata download for one audio item to the Audio369869 instance that
 * created it: a loaded track is shown through showTrackInfo, and for error codes -3 and -1 the
 * received html is kept in lastBadHtml, while other codes are ignored.
 */
package com.mivorio.dev662530.app834156;

final class Audio369869$16 implements MetadataFetchTask.DownloadListener2 {
    final Audio369869 outer;
    final AudioItem item;

    Audio369869$16(Audio369869 audio369869, AudioItem audioItem) {
        this.outer = audio369869;
        this.item = audioItem;
    }

    @Override
    public final void onTrackLoaded(ShoutcastInfo track) {
        this.outer.showTrackInfo(this.item, track);
    }

    @Override
    public final void onError(String html, int error) {
        switch (error) {
            case -3:
            case -1:
                this.outer.lastBadHtml = html;
                return;
            default:
                return;
        }
    }
}
