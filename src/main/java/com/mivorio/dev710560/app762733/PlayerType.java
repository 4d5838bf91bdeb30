package com.mivorio.dev710560.app762733;

/**
 * How the screens play their tracks; stored by the screens, read from the default preferences
 * by PodcastPreferences.
 */
public enum PlayerType {
	STREAM
}
