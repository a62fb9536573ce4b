package com.mivorio.dev662530.app834156;

import android.widget.Toast;

final class Audio369878_TrackInfoErrorRunnable implements
    Runnable {
final Audio369878 owner;

Audio369878_TrackInfoErrorRunnable(Audio369878 owner)
{
    this.owner = owner;
}
// Tells the user that the track info could not be fetched
@Override
public final void run()
{
    // Dialog 3 is removed on every outcome: here and in both success paths.
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
