/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev662530.app834156;

import android.widget.Toast;

final class Audio369896$19 implements Runnable {

	final Audio369896 activity;

	Audio369896$19(Audio369896 pOuterInstance) {
		activity = pOuterInstance;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
