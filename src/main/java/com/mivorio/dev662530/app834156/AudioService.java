package com.mivorio.dev662530.app834156;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a Playlist. Only the playback state that Playlist carries is here yet; the
 * service itself comes with the playback work (issue 5).
 */
public class AudioService extends Service
{
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	@Override
	public IBinder onBind(Intent intent)
	{
		return (null);
	}
}
