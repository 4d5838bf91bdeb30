/*
 * Runs on request to fill the owner's track-info fields from the item alone, clearing
 * trackInfoTask and trackInfoItem, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev710560.app762733;

final class ShowTrackInfoTask implements Runnable {
	final Audio277821 owner;
	final AudioItem item;

	ShowTrackInfoTask(Audio277821 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Shows dialog 2 with blank artist, album and year.
	 */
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
