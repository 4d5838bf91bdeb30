package com.mivorio.dev710560.app762733;

final class Audio277793$17 implements InfoListener {

	final Audio277793 activity;
	final AudioItem item;

	Audio277793$17(Audio277793 audio277793, AudioItem audioitem) {
		activity = audio277793;
		item = audioitem;
	}

		@Override
		public final void onInfoLoaded(TrackInfo trackinfo) {
			activity.removeDialog(3);
			Audio277793.clearTrackInfo(activity);
			activity.trackInfoTitle = item.title;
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
			Audio277793.updateTrackInfoViews(activity);
			activity.showingTrackInfo = true;
			Audio277793.resetRefreshState(activity);
			activity.showDialog(2);
		}
}
