package com.mivorio.dev710560.app762733;

final class ShowTrackInfoTask implements Runnable {

	final Audio277823 owner;
	final AudioItem item;

	ShowTrackInfoTask(Audio277823 theOwner, AudioItem ati) {
		owner = theOwner;
		item = ati;
	}

	/**
	 * Shows the same dialog as TrackInfoCallback without lookup data; only title and description
	 * are filled.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();

		owner.hideRefreshAction();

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
