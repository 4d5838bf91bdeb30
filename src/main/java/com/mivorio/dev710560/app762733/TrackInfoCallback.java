/*
 * Receives track details for one AudioItem and fills the owner's track-info fields from the item
 * and the result, then clears the pending task and item, removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev710560.app762733;

final class TrackInfoCallback implements TrackInfoListener {

	final Audio277823 owner;
	final AudioItem item;

	TrackInfoCallback(Audio277823 theOwner, AudioItem ati) {
		owner = theOwner;
		item = ati;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;

		// Title and description always come from the item; a null result blanks artist, album and
		// year.
		owner.trackInfoTitle = item.title;
		if(trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackInfoItem = null;
		owner.showDialog(2);

	}

}
