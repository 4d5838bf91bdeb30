/*
 * When track info arrives, this removes dialog 3, clears the pending task, and copies the item's
 * title and description into the owner. It also copies the artist, album and year from the info,
 * or blanks them when the info is null. It then resets the scroll position, clears trackInfoItem
 * and shows dialog 2.
 */
package com.mivorio.dev710560.app762733;

final class TrackInfoResultListener implements TrackInfoListener {
	final Audio277807 owner;
	final AudioItem item;

	TrackInfoResultListener(Audio277807 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo (TrackInfo info) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;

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

		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;
		owner.trackInfoItem = null;

		owner.showDialog(2);
	}
}
