/*
 * Passes loaded metadata to the owner's showTrackInfo and keeps the error message for codes -3 and
 * -1.
 */
package com.mivorio.dev662530.app834156;

final class TrackMetadataListener implements
		MetadataFetchTask.DownloadListener2 {

	private final Audio369892 owner;
	
	private final AudioItem item;
	
	TrackMetadataListener(Audio369892 parent, AudioItem i) {
		owner = parent;
		item = i;
	}

	@Override
	public final void onTrackLoaded(ShoutcastInfo result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String message, int cancellingException) {
		// Codes -3 and -1 both store the message in lastBadHtml. Any other code is ignored.
		if (cancellingException == -3) {
			owner.lastBadHtml = message;
			return;
		}
		if (cancellingException == -1) {
			owner.lastBadHtml = message;
		}
	}

}
