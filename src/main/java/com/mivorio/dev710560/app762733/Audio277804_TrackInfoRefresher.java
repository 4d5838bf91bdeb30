package com.mivorio.dev710560.app762733;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast are
 * cleared, as a null result in Audio277804_TrackInfoDisplayListener does.
 */
final class Audio277804_TrackInfoRefresher implements Runnable {
    final Audio277804 owner;
    final AudioItem item;
    
    Audio277804_TrackInfoRefresher(Audio277804 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
