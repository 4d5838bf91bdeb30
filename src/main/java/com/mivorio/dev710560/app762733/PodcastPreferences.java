/*
 * Reads the player type from the default preferences, falling back to STREAM.
 */
package com.mivorio.dev710560.app762733;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app-wide playback settings kept in the default SharedPreferences.
 */
public final class PodcastPreferences {

	public static PlayerType getPlayerType(Context c) {
		try {
			return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(c)
					.getString("player_type", PlayerType.STREAM.name()));
		} catch (RuntimeException e) {
			// An unknown stored name or a non-string value throws, and also gives STREAM.
			return PlayerType.STREAM;
		}
	}
}
