package com.mivorio.dev710560.app762733;

final class Audio277796_TrackInfoRefresher implements Runnable {

	final Audio277796 audio;
	final AudioItem item;

	Audio277796_TrackInfoRefresher(Audio277796 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Opens the same dialog with only the item's title and description. Here the pending item is cleared
	 * before the fields are set.
	 */
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
