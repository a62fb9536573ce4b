/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev662530.app834156;

import android.widget.Toast;

final class Audio369895$19 implements Runnable {
    
    final Audio369895 outer;
    
    Audio369895$19(final Audio369895 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
