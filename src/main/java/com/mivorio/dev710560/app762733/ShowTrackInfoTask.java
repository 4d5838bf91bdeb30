package com.mivorio.dev710560.app762733;

final class ShowTrackInfoTask implements Runnable {
	final Audio277821 owner;
	final AudioItem item;

	ShowTrackInfoTask(Audio277821 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Shows dialog 2 with blank artist, album and year. Here updateUI runs before showingTrackInfo
	 * is set.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.unregisterForContextMenu(owner.getListView());
		owner.updateUI();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.updateTrackInfoLabels();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
