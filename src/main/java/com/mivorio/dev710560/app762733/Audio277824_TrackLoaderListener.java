/*
 * Passes a TrackLoader result for one AudioItem to Audio277824.showTrackInfo. On error, it stores
 * the html for codes -3 and -1.
 */
package com.mivorio.dev710560.app762733;

final class Audio277824_TrackLoaderListener implements TrackLoader.ResultListener { 
	final Audio277824 outer;
	final AudioItem item;

	Audio277824_TrackLoaderListener(Audio277824 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onResult(TrackInfoResult trackInfoResult) {
		outer.showTrackInfo(item, trackInfoResult);
	}

	@Override
	public final void onError(String s, int i) {
		switch (i) {
			// Codes other than -3 and -1 change nothing.
			default:
				break;

			case -3:
			case -1:
				outer.lastBadHtml = s;
				break;
		}
	}
}
