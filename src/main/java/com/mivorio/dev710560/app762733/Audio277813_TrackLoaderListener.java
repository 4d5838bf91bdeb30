/*
 * Passes the result of a TrackLoader lookup for one item back to Audio277813. A result goes to
 * showTrackInfo, error codes -3 and -1 store the error string in lastBadHtml, and every other code
 * is ignored.
 */
package com.mivorio.dev710560.app762733;

final class Audio277813_TrackLoaderListener implements TrackLoader.ResultListener {
    final Audio277813 outer;
    final AudioItem item;

    Audio277813_TrackLoaderListener(Audio277813 audio, AudioItem audioitem) {
        super();
        outer = audio;
        item = audioitem;
    }

    @Override
	public final void onResult(TrackInfoResult trackinfo) {
        outer.showTrackInfo(item, trackinfo);
    }

    @Override
	public final void onError(String s, int i) {
        switch (i) {
            case -3:
            case -1:
                outer.lastBadHtml = s;
                break;
            default:
                break;
        }
    }
}
