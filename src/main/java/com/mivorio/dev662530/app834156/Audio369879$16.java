package com.mivorio.dev662530.app834156;

/**
 * Forwards metadata fetched for one audio item back to the owner.
 */
final class Audio369879$16
implements MetadataFetchTask.Listener
{
	final Audio369879 owner;
	final AudioItem audioItem;

	Audio369879$16(Audio369879 audio369879, AudioItem audioItem)
	{
		owner = audio369879;
		this.audioItem = audioItem;
	}

	@Override
	public final void onMetadata(ShoutcastInfo info)
	{
		Audio369879.access$3300(owner, audioItem, info);
	}

	@Override
	public final void onError(String html, int eventType)
	{
		// Keeps the raw HTML only for event types -3 and -1; other errors are dropped.
		if (eventType == -3 || eventType == -1)
			owner.lastBadHtml = html;
	}
}
