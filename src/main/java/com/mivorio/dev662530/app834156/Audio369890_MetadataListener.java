/*
 * Passes metadata-fetch results to the owner: loaded Shoutcast info goes to showTrackInfo for the
 * item, and for error codes -3 and -1 the returned HTML is kept in owner.lastBadHtml, while other
 * error codes are ignored.
 */
package com.mivorio.dev662530.app834156;

final class Audio369890_MetadataListener implements MetadataFetchTask.DownloadListener2
{
  final Audio369890 owner;
  final AudioItem item;

  Audio369890_MetadataListener(Audio369890 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackLoaded(ShoutcastInfo shoutcastInfo)
  {
    owner.showTrackInfo(item, shoutcastInfo);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    if ( (errorCode == -3) || (errorCode == -1) )
    {
      owner.lastBadHtml = html;
    }
  }
}
