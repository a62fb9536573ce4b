/*
 * Passes a finished metadata fetch for one item to the owner's showTrackInfo, and on a fetch error
 * stores the returned text in the owner's lastBadHtml for the matching codes below.
 */
package com.mivorio.dev662530.app834156;

final class AudioItemCallback implements
    MetadataFetchTask.DownloadListener2 {
final Audio369878 owner;
final AudioItem item;

AudioItemCallback(Audio369878 owner, AudioItem item)
{
    this.owner = owner;
    this.item = item;
}
@Override
public final void onTrackLoaded(ShoutcastInfo info)
{
    owner.showTrackInfo(item, info);
}
@Override
public final void onError(String bad, int exc)
{
    // Only error codes -3 and -1 keep the response text
    switch (exc) {
    case -3:
            // drop through...
    case -1:
        owner.lastBadHtml = bad;
    default:
        break;
    }
}
}
