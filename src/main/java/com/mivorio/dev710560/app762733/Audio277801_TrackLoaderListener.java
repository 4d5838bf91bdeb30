/*
 * Passes the result of a TrackLoader lookup for one item back to its Audio277801 screen: a result
 * goes to showTrackInfo, and error codes -3 and -1 store the error text in lastBadHtml.
 */
package com.mivorio.dev710560.app762733;

final class Audio277801_TrackLoaderListener implements TrackLoader.ResultListener {

	final Audio277801 owner;
	final AudioItem item;
	
	Audio277801_TrackLoaderListener(Audio277801 theOwner, AudioItem theItem) {
		owner = theOwner;
		item = theItem;
	}
	
	@Override
	public final void onResult(TrackInfoResult info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String error, int code) {
		// Every other error code is ignored and leaves lastBadHtml unchanged.
		switch (code) {
		case -3:
		case -1:
			owner.lastBadHtml = error;
			break;
		}
	}

}
