/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev662530.app834156;

import android.widget.Toast;

final class Audio369887$19 implements Runnable {
	final Audio369887 owner;

	Audio369887$19(Audio369887 audio) {
		this.owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
