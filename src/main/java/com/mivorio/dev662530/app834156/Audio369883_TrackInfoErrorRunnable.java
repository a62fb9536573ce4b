/*
 * Removes dialog 3 from the activity and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.mivorio.dev662530.app834156;

import android.widget.Toast;

final class Audio369883_TrackInfoErrorRunnable implements Runnable {

	final Audio369883 audio;

	Audio369883_TrackInfoErrorRunnable(Audio369883 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
