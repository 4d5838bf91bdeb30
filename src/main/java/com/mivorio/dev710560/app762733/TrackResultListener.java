/*
 * Passes a TrackLoader result, with its item, to showTrackInfo. For error codes -1 and -3 it
 * stores the message in lastBadHtml, and it ignores all other codes.
 */
package com.mivorio.dev710560.app762733;

final class TrackResultListener implements TrackLoader.ResultListener {

    final Audio277798 audio;
    final AudioItem item;

    TrackResultListener(Audio277798 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfoResult trackInfo) {
        audio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String message, int errCode) {
        switch (errCode) {
            case -3:
            case -1:
                audio.lastBadHtml = message;
                break;
            default:
                break;
        }
    }
}
