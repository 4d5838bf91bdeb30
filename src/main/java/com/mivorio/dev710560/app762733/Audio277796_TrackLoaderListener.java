/*
 * Forwards a TrackLoader outcome for one AudioItem to Audio277796: a result goes to showTrackInfo,
 * and error codes -1 and -3 store the content string in lastBadHtml.
 */
package com.mivorio.dev710560.app762733;

final class Audio277796_TrackLoaderListener implements TrackLoader.ResultListener {

	final Audio277796 audio;
	final AudioItem item;

	Audio277796_TrackLoaderListener(Audio277796 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackInfoResult trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(final String content, final int responseCode) {
		switch (responseCode) {
			case -1 : // fall through
			case -3 :
				audio.lastBadHtml = content;
		}
	}

}
