/*
 * Forwards a TrackLoader outcome for one AudioItem to the Audio277794 screen: a result goes to
 * showTrackInfo with that item, and error codes -1 and -3 store the error text in lastBadHtml.
 */
package com.mivorio.dev710560.app762733;

final class Audio277794_TrackLoaderListener implements TrackLoader.ResultListener {

	final Audio277794 activity;
	final AudioItem item;

	Audio277794_TrackLoaderListener(Audio277794 audio277794, AudioItem audioitem) {
		activity = audio277794;
		item = audioitem;
	}

		@Override
		public final void onResult(TrackInfoResult trackinforesult) {
			activity.showTrackInfo(item, trackinforesult);
		}

		@Override
		public final void onError(String s, int i) {
			switch (i) {
			case -3: 
			case -1: 
				activity.lastBadHtml = s;
				break;
			default:
				break;
			}
		}
}
