/*
 * Opens dialog 2 for one AudioItem with only its title and description. It blanks every other
 * trackInfo field and clears both lookup references.
 */
package com.mivorio.dev710560.app762733;

final class Audio277824_TrackInfoRefresher implements Runnable {
	final Audio277824 outer;
	final AudioItem item;

	Audio277824_TrackInfoRefresher(Audio277824 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.gettingTrackInfo = null;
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
