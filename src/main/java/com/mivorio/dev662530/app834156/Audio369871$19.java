package com.mivorio.dev662530.app834156;

import android.widget.Toast;

/**
 * This removes dialog 3 and reports that the track info could not be fetched.
 */
final class Audio369871$19 implements Runnable {
    final Audio369871 this$0;

    Audio369871$19(Audio369871 audio369871) {
        this$0 = audio369871;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
