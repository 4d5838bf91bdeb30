/*
 * Opens dialog 2 for one AudioItem with only its title and description. It first removes dialog 3
 * and clears the lookup task and pending item.
 */
package com.mivorio.dev710560.app762733;

final class Audio277823_TrackInfoRefresher implements Runnable {

	final Audio277823 owner;
	final AudioItem item;

	Audio277823_TrackInfoRefresher(Audio277823 theOwner, AudioItem ati) {
		owner = theOwner;
		item = ati;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;

		owner.pendingTrackInfoItem = null;

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// Scroll is reset so the dialog opens at the top for this item.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);

	}

}
