/*
 * Closes dialog 3 on the owner and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev662530.app834156;

import android.widget.Toast;

final class Audio369889$19
  implements Runnable
{
  final Audio369889 owner;
  
  Audio369889$19(Audio369889 audio)
  {
    owner = audio;
  }
  
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
