/*
 * Closes dialog 3 and shows a long toast saying track info couldn't be fetched.
 */
package com.mivorio.dev662530.app834156;

import android.widget.Toast;

final class Audio369881$19 implements Runnable {
	final Audio369881 audio;
	Audio369881$19(Audio369881 audio) {
		this.audio = audio;
	}
	@Override public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
