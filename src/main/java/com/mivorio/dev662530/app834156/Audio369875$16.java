package com.mivorio.dev662530.app834156;

/**
 * Stream statistics callbacks bound to one activity and the item they were asked for.
 */
final class Audio369875$16
  implements MetadataFetchTask.DownloadListener2
{
  final Audio369875 activity;
  final AudioItem item;

  Audio369875$16(Audio369875 paramAudio369875, AudioItem paramAudioItem)
  {
    this.activity = paramAudio369875;
    this.item = paramAudioItem;
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -1 and -3 fall through to store the string; every other code is ignored.
    switch (paramInt)
    {
    default:
      return;
    case -1:
    case -3:
    }
    this.activity.lastBadHtml = paramString;
  }

  @Override
  public final void onTrackLoaded(ShoutcastInfo paramTrack)
  {
    this.activity.showTrackInfo(this.item, paramTrack);
  }
}
