/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev662530.app834156;

import android.widget.Toast;

final class Audio369879$19
implements Runnable
{
	final Audio369879 owner;

	Audio369879$19(Audio369879 audio369879)
	{
		owner = audio369879;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
