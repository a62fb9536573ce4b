/*
 * Removes dialog 3 and shows a long toast with the unable-to-get-track-info message.
 */
package com.mivorio.dev662530.app834156;

import android.widget.Toast;

final class Audio369886$19 implements Runnable {
	final Audio369886 audio;

	Audio369886$19(Audio369886 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
