package com.mivorio.dev710560.app762733;

/**
 * Shows only the item's title and description. Unlike the listener, this refreshes the display
 * before setting the fields.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final Audio277807 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio277807 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.hideRefreshButton();

		owner.updateTrackInfoDisplay();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.updateTrackInfoViews();

		owner.showingTrackInfo = true;

		owner.showDialog(2);
	}
}
