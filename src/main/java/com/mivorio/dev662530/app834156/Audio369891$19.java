/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev662530.app834156;

import android.widget.Toast;

final class Audio369891$19 implements Runnable
{
	final Audio369891 outer;


	Audio369891$19(Audio369891 outer)
	{
		this.outer = outer;
	}


	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
