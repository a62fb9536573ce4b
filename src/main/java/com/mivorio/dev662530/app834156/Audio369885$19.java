/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string on
 * the owner.
 */
package com.mivorio.dev662530.app834156;

import android.widget.Toast;

final class Audio369885$19 implements Runnable {
    final Audio369885 owner;

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio369885$19(final Audio369885 owner) {
        this.owner = owner;
    }
}
