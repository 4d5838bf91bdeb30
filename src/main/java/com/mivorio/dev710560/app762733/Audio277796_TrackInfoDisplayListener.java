/*
 * Fills the Audio277796 screen's track-info fields from a TrackInfo for one item, then swaps the
 * progress dialog (id 3) for the info dialog (id 2). A null TrackInfo leaves artist, album and
 * year empty, while title and description always come from the item itself.
 */
package com.mivorio.dev710560.app762733;

final class Audio277796_TrackInfoDisplayListener implements TrackInfoListener {

	final Audio277796 audio;
	final AudioItem item;

	Audio277796_TrackInfoDisplayListener(Audio277796 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.trackInfoItem = null;
		audio.showDialog(2);
	}

}
