/*
 * Runnable that ends a pending track-info request on Audio277820 and shows dialog 2 filled only
 * from the item. Every field is set before showDialog(2) is called, so nothing from an earlier
 * item is left when it opens.
 */
package com.mivorio.dev710560.app762733;

/**
 * Shows dialog 2 with only the item's title and description, leaving the other track fields empty,
 * after removing dialog 3.
 */
final
class Audio277820_TrackInfoRefresher implements Runnable {
    final Audio277820 audio;
    final AudioItem  item;

    Audio277820_TrackInfoRefresher(Audio277820 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Resets the scroll position so dialog 2 opens at the top for this item.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
