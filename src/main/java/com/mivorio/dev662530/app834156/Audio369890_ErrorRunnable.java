/*
 * A Runnable that closes the owner's dialog 3 and shows a long toast saying track info could not
 * be fetched.
 */
package com.mivorio.dev662530.app834156;

import android.widget.Toast;

final class Audio369890_ErrorRunnable implements Runnable
{
  final Audio369890 owner;

  Audio369890_ErrorRunnable(Audio369890 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);

    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
