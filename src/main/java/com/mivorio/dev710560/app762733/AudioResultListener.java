/*
 * Passes track-loader results for one item to the owner's showTrackInfo. An error's status text is
 * kept in owner.lastBadHtml only for levels -3 and -1; errors at any other level are dropped.
 */
package com.mivorio.dev710560.app762733;

final class AudioResultListener implements TrackLoader.ResultListener {
	final Audio277807 owner;
	final AudioItem item;

	AudioResultListener(Audio277807 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onResult (TrackInfoResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError (String status, int level) {
		switch (level) {
			// only these levels keep the message
			case -3:
			case -1:
				owner.lastBadHtml = status;
				break;
		}
	}

}
