/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev662530.app834156;

import android.widget.Toast;

final class Audio369871$19 implements Runnable {
    final Audio369871 owner;

    Audio369871$19(Audio369871 audio369871) {
        owner = audio369871;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
