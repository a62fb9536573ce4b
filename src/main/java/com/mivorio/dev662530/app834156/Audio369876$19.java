/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev662530.app834156;

import android.widget.Toast;

final class Audio369876$19 implements Runnable {
	final Audio369876 audio;

	Audio369876$19(Audio369876 audioActivity) {
		audio = audioActivity;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
