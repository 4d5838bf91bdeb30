package com.mivorio.dev710560.app762733;

final class Audio277813$18 implements Runnable {
    final Audio277813 outer;
    final AudioItem item;

    Audio277813$18(Audio277813 audio, AudioItem audioitem) {
        super();
        outer = audio;
        item = audioitem;
    }

    @Override
	public final void run() {
        // Fallback with no track info. Every field except title and description is cleared so
        // nothing from an earlier track remains.
        outer.removeDialog(3);
        Audio277813.access$5100(outer);
        Audio277813.access$5300(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio277813.access$4900(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
