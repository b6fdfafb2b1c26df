package com.mivorio.dev794332.app1074802;

import android.content.Context;
import android.preference.PreferenceManager;

// The user's playback preferences, kept in the default shared preferences
public class PodcastPreferences {

	static final String PLAYER_TYPE = "player_type";

	// The stored player type, or STREAM when none (or an unknown one) is stored
	public static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, null);
		for (PlayerType type : PlayerType.values()) {
			if (type.name().equals(name)) {
				return type;
			}
		}
		return PlayerType.STREAM;
	}

}
