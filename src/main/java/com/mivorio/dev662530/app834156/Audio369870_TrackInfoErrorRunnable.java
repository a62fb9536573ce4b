/*
 * Closes the owner's dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev662530.app834156;

import android.widget.Toast;

final class Audio369870_TrackInfoErrorRunnable implements Runnable {

    private final Audio369870 owner;

    Audio369870_TrackInfoErrorRunnable(final Audio369870 context) {
        this.owner = context;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
