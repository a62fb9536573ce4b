/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev662530.app834156;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    private final Audio369882 owner;

    TrackInfoErrorTask(Audio369882 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
