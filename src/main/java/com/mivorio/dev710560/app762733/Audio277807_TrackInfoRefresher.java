package com.mivorio.dev710560.app762733;

/**
 * Shows only the item's title and description. Unlike the listener, this clears the pending item
 * before setting the fields.
 */
final class Audio277807_TrackInfoRefresher implements Runnable {
	final Audio277807 owner;
	final AudioItem item;

	Audio277807_TrackInfoRefresher(Audio277807 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;

		owner.trackInfoItem = null;

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;

		owner.showDialog(2);
	}
}
