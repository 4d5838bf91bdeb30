/*
 * Callback for a track-info lookup that copies the result into the owner's fields, clears the
 * pending task and item, and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev710560.app762733;

final class TrackInfoReceiver implements TrackInfoListener {

	final Audio277821 owner;
	final AudioItem item;

	TrackInfoReceiver(Audio277821 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year blank, matching ShowTrackInfoTask.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.trackInfoItem = null;
		owner.showDialog(2);
	}
}
