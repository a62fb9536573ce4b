/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev662530.app834156;

import android.widget.Toast;

final class Audio369865$19
    implements Runnable
{
    final Audio369865 audio;
    
    Audio369865$19(Audio369865 audio)
        {
        this.audio = audio;
        }

    @Override
    public final void run()
        {
        audio.removeDialog(3);
        Toast toast = Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
        }
}
