/*
 * Fills the Audio277804 track-info fields when a lookup for one item ends, then swaps progress
 * dialog 3 for dialog 2. A non-null TrackInfo supplies artist, album and year. A null one leaves
 * those fields empty, so the dialog shows only the item's title and description. Either way the
 * task and the pending item are cleared, shoutcast is emptied and scrolling starts from the top.
 */
package com.mivorio.dev710560.app762733;

final class Audio277804_TrackInfoDisplayListener implements TrackInfoListener {
    final Audio277804 owner;
    final AudioItem item;
    
    Audio277804_TrackInfoDisplayListener(Audio277804 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        // Dropping the task reference marks the lookup as finished for the owner.
        owner.trackInfoTask = null;
        
        if (trackInfo != null) {
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            // The pending item is cleared before showDialog(2) in both branches.
            owner.pendingTrackInfoItem = null;
            owner.showDialog(2);
        } else {
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.pendingTrackInfoItem = null;
            owner.showDialog(2);
        }
    }
}
