/*
 * Runnable that shows the info dialog from the item alone. Progress dialog 3 closes, the owner's
 * helpers run, and the title and description come from the item. Artist, album, year and shoutcast
 * become empty, and dialog 2 opens with showingTrackInfo set.
 */
package com.mivorio.dev710560.app762733;

final class Audio277816_TrackInfoRefresher implements Runnable {
	final Audio277816 owner;
	final AudioItem item;

	Audio277816_TrackInfoRefresher(Audio277816 audio277816, AudioItem audioItem) {
		owner = audio277816;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio277816.resetTrackInfo(owner);
		Audio277816.updateTrackInfoState(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio277816.refreshTrackInfoFields(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
