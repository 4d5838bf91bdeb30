package com.mivorio.dev710560.app762733;

/**
 * Fills the owner's track-info fields for one item, then replaces dialog 3 with dialog 2.
 */
final class TrackInfoResultListener implements InfoListener {
	final Audio277807 owner;
	final AudioItem item;

	TrackInfoResultListener(Audio277807 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded (TrackInfo info) {
		owner.removeDialog(3);
		owner.hideRefreshButton();

		owner.trackInfoTitle = item.title;

		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.updateTrackInfoViews();

		owner.showingTrackInfo = true;
		owner.updateTrackInfoDisplay();

		owner.showDialog(2);
	}
}
