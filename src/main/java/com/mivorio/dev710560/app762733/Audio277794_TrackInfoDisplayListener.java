/*
 * Turns a fetched TrackInfo into the fields the activity's info dialog reads: it closes progress
 * dialog 3, fills the trackInfo fields from the item and the result, then opens dialog 2.
 */
package com.mivorio.dev710560.app762733;

final class Audio277794_TrackInfoDisplayListener implements TrackInfoListener {

	final Audio277794 activity;
	final AudioItem item;

	Audio277794_TrackInfoDisplayListener(Audio277794 audio277794, AudioItem audioitem) {
		activity = audio277794;
		item = audioitem;
	}

		@Override
		public final void onTrackInfo(TrackInfo trackinfo) {
			activity.removeDialog(3);
			activity.trackInfoTask = null;
			activity.trackInfoTitle = item.title;
			// A null result still opens dialog 2 with blank artist, album and year. Title and
			// description always come from the item.
			if (trackinfo != null) {
				activity.trackInfoArtist = trackinfo.artist;
				activity.trackInfoAlbum = trackinfo.album;
				activity.trackInfoYear = trackinfo.year;
			} else {
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.trackInfoItem = null;
			activity.showDialog(2);
		}
}
