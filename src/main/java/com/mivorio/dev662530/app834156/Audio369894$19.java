/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message, without
 * opening the track info dialog.
 */
package com.mivorio.dev662530.app834156;

import android.widget.Toast;

final class Audio369894$19 implements Runnable {
    final Audio369894 owner;

    Audio369894$19(Audio369894 audio369894) {
        this.owner = audio369894;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
