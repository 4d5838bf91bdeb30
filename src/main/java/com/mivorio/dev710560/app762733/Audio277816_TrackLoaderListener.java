/*
 * Passes TrackLoader outcomes to the owner. A result goes to showTrackInfo along with the item.
 * Error codes -3 and -1 store the error string in lastBadHtml, and every other code is ignored.
 */
package com.mivorio.dev710560.app762733;

final class Audio277816_TrackLoaderListener implements TrackLoader.ResultListener {
	final Audio277816 owner;
	final AudioItem item;

	Audio277816_TrackLoaderListener(Audio277816 audio277816, AudioItem audioItem) {
		owner = audio277816;
		item = audioItem;
	}

	@Override
	public final void onResult(TrackInfoResult trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String s, int i) {
		switch (i) {
		default:
			break;

		case -3:
		case -1:
			owner.lastBadHtml = s;
			break;
		}
	}
}
