/*
 * Runnable that closes dialog 3 on the owner and shows a long toast from the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev662530.app834156;

import android.widget.Toast;

final class AudioTrackInfoErrorTask implements Runnable {
    final Audio369863 owner;

    AudioTrackInfoErrorTask(Audio369863 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
