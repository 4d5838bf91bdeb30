package com.mivorio.dev710560.app762733;

/**
 * Shows dialog 2 with only the item's title and description, leaving the other track fields empty,
 * after removing dialog 3.
 */
final
class Audio277820$18 implements Runnable {
    final Audio277820 audio;
    final AudioItem  item;

    Audio277820$18(Audio277820 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio277820.clearTrackInfo(this.audio);
        Audio277820.prepareTrackInfoDialog(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio277820.updateTrackInfoViews(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
