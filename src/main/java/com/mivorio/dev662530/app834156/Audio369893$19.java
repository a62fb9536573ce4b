package com.mivorio.dev662530.app834156;

import android.widget.Toast;

/**
 * Removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
final class Audio369893$19 implements Runnable {
    final Audio369893 owner;

    Audio369893$19(Audio369893 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
