/*
 * Receives the result of a metadata fetch for one track and passes it to its owner: a loaded
 * result goes to showTrackInfo with the track, while error codes -3 and -1 store the message in
 * owner.lastFailedHtml and every other code is ignored.
 */
package com.mivorio.dev662530.app834156;

final class MetadataDownloadListener implements MetadataFetchTask.DownloadListener2
{
  final AudioItem track;
  final Audio369866 owner;
  
  MetadataDownloadListener(final Audio369866 owner, final AudioItem track)
  {
    this.owner = owner;
    this.track = track;
  }
  
  @Override
  public final void onTrackLoaded(final ShoutcastInfo streamInfo)
  {
    owner.showTrackInfo(track, streamInfo);
  }
  
  @Override
  public final void onError(final String errorMessage, final int errorCode)
  {
    switch (errorCode)
    {
      case -3:
      case -1:
        owner.lastFailedHtml = errorMessage;
        break;
    }
  }
}
