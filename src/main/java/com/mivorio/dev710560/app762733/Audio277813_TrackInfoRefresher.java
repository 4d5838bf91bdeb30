/*
 * Shows dialog 2 for one item with only its title and description, clearing artist, album, year
 * and shoutcast. It first removes progress dialog 3 and drops the task and the pending item, as
 * the display listener does for a null result.
 */
package com.mivorio.dev710560.app762733;

final class Audio277813_TrackInfoRefresher implements Runnable {
    final Audio277813 outer;
    final AudioItem item;

    Audio277813_TrackInfoRefresher(Audio277813 audio, AudioItem audioitem) {
        super();
        outer = audio;
        item = audioitem;
    }

    @Override
	public final void run() {
        outer.removeDialog(3);
        outer.task = null;
        outer.pendingInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
