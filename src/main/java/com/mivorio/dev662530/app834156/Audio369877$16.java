package com.mivorio.dev662530.app834156;

/**
 * Passes a received track, with its item, to the owner through showTrackInfo.
 */
final class Audio369877$16
  implements MetadataFetchTask.DownloadListener2
{
  final Audio369877 owner;
  final AudioItem item;

  Audio369877$16(Audio369877 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackLoaded(ShoutcastInfo track)
  {
    this.owner.showTrackInfo(this.item, track);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 store the HTML in lastBadHtml. Other error codes are ignored.
    if ((code != -3) && (code != -1))
      return;
    this.owner.lastBadHtml = html;
  }
}
