/*
 * Dismisses dialog 3 and shows the unable_to_get_track_info string as a long toast; as a Runnable
 * it can be posted to run on the UI thread.
 */
package com.mivorio.dev662530.app834156;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio369868 activity;

	TrackInfoErrorRunnable(Audio369868 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
        activity.removeDialog(3);
        
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
	}
}
