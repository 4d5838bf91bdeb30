package com.mivorio.dev710560.app762733;

final class TrackInfoDisplayListener implements TrackInfoListener {

	final Audio277801 owner;
	final AudioItem item;
	
	TrackInfoDisplayListener(Audio277801 theOwner, AudioItem theItem) {
		owner = theOwner;
		item = theItem;
	}

	/**
	 * Dialog 3 is removed before dialog 2 is shown. Null info blanks artist, album and year so
	 * values from an earlier track do not remain. showingTrackInfo is set before the pending
	 * item is cleared.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
    	owner.removeDialog(3);
    	owner.trackInfoTask = null;
    	owner.trackInfoTitle = item.title;
    	if (info != null) {
    		owner.trackInfoArtist = info.artist;
    		owner.trackInfoAlbum = info.album;
    		owner.trackInfoYear = info.year;
    	} else {
    		owner.trackInfoArtist = "";
    		owner.trackInfoAlbum = "";
    		owner.trackInfoYear = "";
    	}
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
    	owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.gettingTrackInfo = null;
    	owner.showDialog(2);
	}

}
