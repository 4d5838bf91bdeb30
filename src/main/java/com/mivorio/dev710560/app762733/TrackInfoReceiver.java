package com.mivorio.dev710560.app762733;

final class TrackInfoReceiver implements InfoListener {

	final Audio277821 owner;
	final AudioItem item;

	TrackInfoReceiver(Audio277821 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Swaps dialog 3 for dialog 2. Title and description always come from the item. A null
	 * trackInfo blanks artist, album and year.
	 */
	@Override
	public final void onInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.unregisterForContextMenu(owner.getListView());
		owner.trackTitle = item.title;
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.updateTrackInfoLabels();
		owner.showingTrackInfo = true;
		owner.updateUI();
		owner.showDialog(2);
	}
}
