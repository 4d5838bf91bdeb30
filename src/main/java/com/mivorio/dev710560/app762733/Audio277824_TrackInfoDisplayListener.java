/*
 * Shows track info for one AudioItem on Audio277824. It removes dialog 3 and clears trackInfoTask
 * and gettingTrackInfo. It then fills the trackInfo fields and shows dialog 2.
 */
package com.mivorio.dev710560.app762733;

final class Audio277824_TrackInfoDisplayListener implements TrackInfoListener {
	final Audio277824 outer;
	final AudioItem item;

	Audio277824_TrackInfoDisplayListener(Audio277824 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;

		// A null result blanks artist, album and year but still shows the dialog.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.gettingTrackInfo = null;
		outer.showDialog(2);
	}
}
