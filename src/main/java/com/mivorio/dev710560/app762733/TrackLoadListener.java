/*
 * Passes a loaded TrackInfoResult, together with its item, to activity.showTrackInfo.
 */
package com.mivorio.dev710560.app762733;

final class TrackLoadListener implements TrackLoader.ResultListener {
    final Audio277805 activity;
    final AudioItem item;

    TrackLoadListener(Audio277805 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfoResult info) {
        this.activity.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String html, int code) {
        // Only error codes -3 and -1 keep the returned html in lastBadHtml; any other code is
        // ignored.
        switch(code) {
        case -3:
        case -1:
            this.activity.lastBadHtml = html;
            break;
        default:
            break;
        }
    }
}
