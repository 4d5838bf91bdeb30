package com.mivorio.dev710560.app762733;

final class TrackInfoDisplayListener implements TrackInfoListener {

	final Audio277801 owner;
	final AudioItem item;
	
	TrackInfoDisplayListener(Audio277801 theOwner, AudioItem theItem) {
		owner = theOwner;
		item = theItem;
	}

	/**
	 * Dialog 3 is removed before dialog 2 is shown. Null info blanks artist, album and genre so
	 * values from an earlier track do not remain. trackInfoReady is set before refreshDisplay
	 * runs.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
    	owner.removeDialog(3);
    	Audio277801.resetTrackDisplay(owner);
    	owner.infoTitle = item.title;
    	if (info != null) {
    		owner.infoArtist = info.artist;
    		owner.infoAlbum = info.album;
    		owner.infoGenre = info.genre;
    	} else {
    		owner.infoArtist = "";
    		owner.infoAlbum = "";
    		owner.infoGenre = "";
    	}
    	owner.infoComment = "";
    	owner.infoDescription = item.description;
    	Audio277801.updateTrackView(owner);
        owner.trackInfoReady = true;
        Audio277801.refreshDisplay(owner);
    	owner.showDialog(2);
	}

}
