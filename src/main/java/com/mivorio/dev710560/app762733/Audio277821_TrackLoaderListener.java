/*
 * Forwards a lookup result to the owning Audio277821 with the item captured at construction, so a
 * later change of selection cannot alter which item the result is shown against.
 */
package com.mivorio.dev710560.app762733;

final class Audio277821_TrackLoaderListener implements TrackLoader.ResultListener {

	final Audio277821 owner;
	final AudioItem item;

	Audio277821_TrackLoaderListener(Audio277821 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfoResult trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String message, int error) {
		// Only codes -3 and -1 record the message in lastBadHtml. Other codes are ignored.
		switch (error) {
			case -3:
			case -1:
				owner.lastBadHtml = message;
				break;
			default:
				break;
		}
	}
}
