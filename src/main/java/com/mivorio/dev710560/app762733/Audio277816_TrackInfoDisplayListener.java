/*
 * Fills the owner's track-info fields from a finished lookup and opens the info dialog. Progress
 * dialog 3 closes and the owner's static helpers run. The item supplies the title and description,
 * and the result supplies artist, album and year, which become empty strings when the result is
 * null.
 */
package com.mivorio.dev710560.app762733;

final class Audio277816_TrackInfoDisplayListener implements TrackInfoListener {
	final Audio277816 owner;
	final AudioItem item;

	Audio277816_TrackInfoDisplayListener(Audio277816 audio277816, AudioItem audioItem) {
		owner = audio277816;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio277816.resetTrackInfo(owner);
		owner.trackInfoTitle = item.title;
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
		Audio277816.refreshTrackInfoFields(owner);
		owner.showingTrackInfo = true;
		Audio277816.updateTrackInfoState(owner);
		owner.showDialog(2);
	}
}
