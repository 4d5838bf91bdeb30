/*
 * Ends a track-info lookup for Audio277813 by removing progress dialog 3, dropping the task,
 * filling the info fields and opening dialog 2. Artist, album and year come from the TrackInfo
 * when it is non-null and are empty otherwise. Shoutcast is always empty, and scrolling restarts
 * at zero.
 */
package com.mivorio.dev710560.app762733;

final class Audio277813_TrackInfoDisplayListener implements TrackInfoListener {
    final Audio277813 outer;
    final AudioItem item;

    Audio277813_TrackInfoDisplayListener(Audio277813 audio, AudioItem audioitem) {
        super();
        outer = audio;
        item = audioitem;
    }

    @Override
	public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.task = null;
        outer.trackInfoTitle = item.title;
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingInfoItem = null;
        outer.showDialog(2);
    }
}
