/*
 * Receives the result of a MetadataFetchTask for one AudioItem: a loaded track opens the
 * track-info dialog on audio, and some error codes keep the error text.
 */
package com.mivorio.dev662530.app834156;

final class Audio369865$16
    implements MetadataFetchTask.DownloadListener2
{
    final Audio369865 audio;
    final AudioItem item;
    
    Audio369865$16(Audio369865 audio, AudioItem audioitem)
        {
        this.audio = audio;
        item = audioitem;
        }

        // Caller implements this method to get resulting data

    @Override
    public final void onTrackLoaded(ShoutcastInfo shoutcastinfo)
        {
        audio.showTrackInfoDialog(item, shoutcastinfo);
        }

    @Override
    public final void onError(String s, int i)
        {
        switch (i)
            {
            // -2, like any code not listed, is ignored.
            case -2: 
                break;

            // -3 and -1 both store the error text in lastBadHtml.
            case -3:
                case -1:
                audio.lastBadHtml = s;
                return;
            }
        }
}
