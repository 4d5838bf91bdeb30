package com.mivorio.dev710560.app762733;

final class TrackResultListener implements TrackLoader2.ItemListener {

	final Audio277801 owner;
	final AudioItem item;
	
	TrackResultListener(Audio277801 theOwner, AudioItem theItem) {
		owner = theOwner;
		item = theItem;
	}
	
	@Override
	public final void onResult(TrackInfo2 info) {
		Audio277801.onTrackResult(owner, item, info);
	}

	@Override
	public final void onError(String error, int code) {
		// Only codes -3 and -1 store the error text on the owner. Other codes are ignored.
		switch (code) {
		case -3:
		case -1:
			owner.trackInfoError = error;
			break;
		}
	}

}
