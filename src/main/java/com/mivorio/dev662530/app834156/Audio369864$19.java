/*
 * Removes dialog 3 and shows a long toast that track info could not be fetched, without opening
 * dialog 2.
 */
package com.mivorio.dev662530.app834156;

import android.widget.Toast;

final class Audio369864$19 implements Runnable {

    final Audio369864 audio;

    Audio369864$19 (final Audio369864 audio) {
        this.audio = audio;
    }

    @Override
    public final void run () {
        // Dialog 3 is the "getting track info" one
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
