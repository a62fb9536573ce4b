/*
 * Passes a metadata fetch result for one AudioItem to its Audio369889 owner: a loaded track goes
 * to showTrackInfo, while an error only stores its html for codes -3 and -1.
 */
package com.mivorio.dev662530.app834156;

final class Audio369889$16
  implements MetadataFetchTask.DownloadListener2
{
  final Audio369889 owner;
  final AudioItem item;
  
  Audio369889$16(Audio369889 audio, AudioItem audioItem)
  {
    owner = audio;
    item = audioItem;
  }
  
  @Override
  public final void onTrackLoaded(ShoutcastInfo track)
  {
    owner.showTrackInfo(item, track);
  }
  
  @Override
  public final void onError(String html, int code)
  {
    switch (code)
    {
    case -3: 
    case -1: 
      break;
    default: 
      return;
    }
    owner.lastBadHtml = html;
  }
}
