/*
 * Removes the owner's dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev662530.app834156;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {

	private final Audio369892 owner;
	
	TrackInfoFailureRunnable (Audio369892 parent) {
		owner = parent;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
