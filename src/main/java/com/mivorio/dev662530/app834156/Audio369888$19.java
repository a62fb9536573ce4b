/*
 * Removes dialog 3 and shows a long toast using the unable_to_get_track_info string.
 */
package com.mivorio.dev662530.app834156;

import android.widget.Toast;

final class Audio369888$19
		implements Runnable
{
	final Audio369888 owner;

	Audio369888$19(final Audio369888 audio369888)
	{
		owner = audio369888;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
