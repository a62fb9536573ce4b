package com.mivorio.dev662530.app834156;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's settings for playing tracks.
 */
public final class PodcastPreferences
{
	private static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

	private PodcastPreferences()
	{
	}

	/**
	 * The player type kept by name in the app's default preferences; STREAM when none is kept or
	 * the name is unknown.
	 */
	public static PlayerType getPlayerType(Context context)
	{
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
		for(PlayerType type : PlayerType.values())
		{
			if(type.name().equals(name))
				return (type);
		}
		return (PlayerType.STREAM);
	}
}
