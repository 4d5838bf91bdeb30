/*
 * Runnable that removes dialog 3 and shows the owner's dialog 2 for an item with only its title
 * and description, blanking artist, album, year and Shoutcast text.
 */
package com.mivorio.dev710560.app762733;

final class TrackInfoRefresher implements Runnable {

	final Audio277801 owner;
	final AudioItem item;
	
	TrackInfoRefresher(Audio277801 theOwner, AudioItem theItem) {
		owner = theOwner;
		item = theItem;
	}
	
	@Override
	public final void run() {
    	owner.removeDialog(3);
		owner.trackInfoTask = null;
		// Both pending-lookup references are cleared before the dialog opens.
		owner.gettingTrackInfo = null;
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
