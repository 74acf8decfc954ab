package com.dortario.jalakkebo;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences
{
	/**
	 * The player type kept in the app's default preferences under "player_type"; STREAM when unset.
	 */
	public static PlayerType getPlayerType(Context context)
	{
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("player_type", PlayerType.STREAM.name()));
	}
}
