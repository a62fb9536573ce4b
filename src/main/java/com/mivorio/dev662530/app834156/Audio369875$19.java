/*
 * Runnable that removes dialog 3 of the activity and shows a long toast built from the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev662530.app834156;

import android.widget.Toast;

final class Audio369875$19
  implements Runnable
{
  final Audio369875 activity;

  Audio369875$19(Audio369875 paramAudio369875)
  {
    this.activity = paramAudio369875;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
