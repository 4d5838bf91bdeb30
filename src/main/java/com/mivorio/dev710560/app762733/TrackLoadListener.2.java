package com.mivorio.dev710560.app762733;

final class TrackLoadListener implements TrackLoader.ResultListener {

	final Audio277821 owner;
	final AudioItem item;

	TrackLoadListener(Audio277821 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfoResult trackInfo) {
		owner.processTrackInfoResult(item, trackInfo);
	}

	@Override
	public final void onError(String message, int error) {
		// Only codes -3 and -1 record the message in lastError. Other codes are ignored.
		switch (error) {
			case -3:
			case -1:
				owner.lastError = message;
				break;
			default:
				break;
		}
	}
}
