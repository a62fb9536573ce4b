/*
 * A download listener for one AudioItem. It passes the fetched Shoutcast info to the owning
 * Audio369867 for display, and it keeps the text of errors with codes -3 or -1.
 */
package com.mivorio.dev662530.app834156;

final class Audio369867$16 implements com.mivorio.dev662530.app834156.MetadataFetchTask.DownloadListener2
{
    final Audio369867 audio;
    final com.mivorio.dev662530.app834156.AudioItem item;

    @Override
    public final void onTrackLoaded(com.mivorio.dev662530.app834156.ShoutcastInfo track)
    {
        audio.showTrackInfo(item, track);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the text in lastBadHtml. Every other code is ignored.
        switch (i)
        {
            default:
                return;

            case -3: 
            case -1: 
                audio.lastBadHtml = s;
                break;
        }
    }

    Audio369867$16(Audio369867 audio, com.mivorio.dev662530.app834156.AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
