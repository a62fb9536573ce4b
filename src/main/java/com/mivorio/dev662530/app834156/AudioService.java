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

	/**
	 * A PlaylistManager hands over each playlist it loaded fresh. Issue 5 gives this its work.
	 */
	static void onPlaylistLoaded(Playlist playlist)
	{
	}

	/**
	 * A PlaylistManager hands over the playlist it has just expanded, as it was before expanding.
	 * Issue 5 gives this its work.
	 */
	static void onPlaylistExpanded(Playlist playlist)
	{
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return (null);
	}
}
