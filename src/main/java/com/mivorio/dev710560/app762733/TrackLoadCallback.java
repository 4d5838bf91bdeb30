/*
 * Routes a track loader's outcome for one AudioItem back to the owner: a result goes to
 * showTrackInfo, and on error only codes -3 and -1 keep the response text in lastBadHtml.
 */
package com.mivorio.dev710560.app762733;

final class TrackLoadCallback implements TrackLoader.ResultListener {

	final Audio277823 owner;
	final AudioItem item;

	TrackLoadCallback(Audio277823 theOwner, AudioItem ati) {
		owner = theOwner;
		item = ati;
	}

	@Override
	public final void onResult(TrackInfoResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String response, int errorCode) {
		//For these error codes keep the response text
		switch(errorCode) {
			case -3:
			case -1:
				owner.lastBadHtml = response;
				break;
			default:
				break;
		}//switch(errorCode)
	}

}
