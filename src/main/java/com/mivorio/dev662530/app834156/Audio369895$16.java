/*
 * Download listener for one AudioItem: loaded Shoutcast metadata is handed to the outer
 * Audio369895 for that item.
 */
package com.mivorio.dev662530.app834156;

final class Audio369895$16 implements MetadataFetchTask.DownloadListener2 {
    
    final Audio369895 outer;
    final AudioItem item;
    
    Audio369895$16(final Audio369895 outer, final AudioItem item) {
        this.outer = outer; this.item = item;
    }
    
    @Override
    public final void onTrackLoaded(final ShoutcastInfo metadata) {
        outer.showShoutcastInfo(item, metadata);
    }
    
    @Override
    public final void onError(final String html, final int downloadStatus) {
        // Only statuses -3 and -1 keep the HTML in lastBadHtml; any other status leaves it as
        // before.
        switch (downloadStatus) {
        case -3:
        case -1:
            outer.lastBadHtml = html;
            break;
        // no default
        }
    }
}
