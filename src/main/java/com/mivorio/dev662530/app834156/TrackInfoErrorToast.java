/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying track info could not be
 * obtained.
 */
package com.mivorio.dev662530.app834156;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable
{
  final Audio369866 owner;
  
  TrackInfoErrorToast(final Audio369866 owner)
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
