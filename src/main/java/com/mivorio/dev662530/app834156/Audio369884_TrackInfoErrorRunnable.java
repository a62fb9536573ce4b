/*
 * Runnable that removes dialog 3 from the given Audio369884 and shows a long toast saying track
 * info is unavailable.
 */
package com.mivorio.dev662530.app834156;

import android.widget.Toast;

final class Audio369884_TrackInfoErrorRunnable implements Runnable
{
	final Audio369884 audio;
	
	Audio369884_TrackInfoErrorRunnable(Audio369884 a)
	{
		audio = a;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
