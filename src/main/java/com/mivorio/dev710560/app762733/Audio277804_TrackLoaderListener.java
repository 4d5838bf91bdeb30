/*
 * Receives a TrackLoader's outcome for one item on an Audio277804 screen. A result goes to
 * owner.showTrackInfo, while an error may record its message in owner.lastBadHtml.
 */
package com.mivorio.dev710560.app762733;

final class Audio277804_TrackLoaderListener implements TrackLoader.ResultListener {
    final Audio277804 owner;
    /**
     * The item is fixed at construction, so each lookup needs its own listener to report the right
     * track.
     */
    final AudioItem item;
    
    Audio277804_TrackLoaderListener(Audio277804 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onResult(TrackInfoResult track) {
        owner.showTrackInfo(item, track);
    }

    @Override
    public final void onError(String message, int errorLevel) {
        // Only error levels -3 and -1 store the message in lastBadHtml. Every other level is
        // ignored.
        switch (errorLevel) {
        case -3:
        case -1:
            owner.lastBadHtml = message;
            break;
        default:
            break;
        }
    }
}
