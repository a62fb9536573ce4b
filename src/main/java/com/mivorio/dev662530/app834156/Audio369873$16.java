/*
 * Passes metadata fetch results to the owning Audio369873: a loaded track goes to showTrackInfo
 * with the stored item, while error codes -3 and -1 record the failing URL in lastBadHtml; all
 * other codes are ignored.
 */
package com.mivorio.dev662530.app834156;

final class Audio369873$16 implements MetadataFetchTask.DownloadListener2 {
    final Audio369873 owner;
    final AudioItem item;
    
    Audio369873$16(Audio369873 activity, AudioItem item)
    {
        this.owner = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackLoaded(ShoutcastInfo track)
    {
        this.owner.showTrackInfo(this.item, track);
    }
    
    @Override
    public final void onError(String url, int errorCode)
    {
        switch (errorCode) {
        case -3:
        case -1:
            this.owner.lastBadHtml = url;
            break;
        default:
            break;
        }
    }
}
