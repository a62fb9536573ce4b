/*
 * Removes dialog 3 on the owner and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev662530.app834156;

import android.widget.Toast;

final class Audio369873$19 implements Runnable {
    final Audio369873 owner;
    
    Audio369873$19(Audio369873 activity)
    {
        this.owner = activity;
    }
    
    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
