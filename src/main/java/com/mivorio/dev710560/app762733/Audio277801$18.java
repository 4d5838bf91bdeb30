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
		Audio277801.resetTrackDisplay(owner);
		Audio277801.refreshDisplay(owner);
    	owner.infoTitle = item.title;
    	owner.infoArtist = "";
    	owner.infoAlbum = "";
    	owner.infoGenre = "";
    	owner.infoComment = "";
    	owner.infoDescription = item.description;
		Audio277801.updateTrackView(owner);
        owner.trackInfoReady = true;
		owner.showDialog(2);
	}
	
}
