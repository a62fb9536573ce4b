/*
 * Callback for a metadata fetch about one AudioItem. A loaded track opens the activity's
 * track-info dialog for that item, and error statuses -3 and -1 keep the error string in
 * lastBadHtml.
 */
package com.mivorio.dev662530.app834156;

// Inner class for callback methods
final class Audio369896$16 implements MetadataFetchTask.DownloadListener2 {

	final Audio369896 activity;
	final AudioItem item;

	Audio369896$16(Audio369896 pOuterInstance, AudioItem pAudioItem) {
		activity = pOuterInstance;
		item = pAudioItem;}

	@Override
	public final void onError(String pErrorString, int pErrorStatus) {
		switch (pErrorStatus) {
		case -3:
		case -1:
			activity.lastBadHtml = pErrorString;
			break;
		}}

	@Override
	public final void onTrackLoaded(ShoutcastInfo pTrack) {
		activity.showTrackInfoDialog(item, pTrack);}
}
