/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast, with the owner as
 * its Context.
 */
package com.mivorio.dev662530.app834156;

import android.widget.Toast;

final class Audio369861$19 implements Runnable
{
	final Audio369861 owner;

	Audio369861$19(Audio369861 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
