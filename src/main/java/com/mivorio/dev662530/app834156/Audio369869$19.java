/*
 * Removes dialog 3 on the outer screen and reports, in a long toast, that track info could not be
 * fetched.
 */
package com.mivorio.dev662530.app834156;

import android.widget.Toast;

final class Audio369869$19 implements Runnable {
    final Audio369869 outer;

    Audio369869$19(Audio369869 audio369869) {
        this.outer = audio369869;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
