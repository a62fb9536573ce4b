/*
 * A Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev662530.app834156;

import android.widget.Toast;

final class Audio369867$19
    implements Runnable
{

    final Audio369867 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio369867$19(Audio369867 audio)
    {
        this.audio = audio;
    }
}
