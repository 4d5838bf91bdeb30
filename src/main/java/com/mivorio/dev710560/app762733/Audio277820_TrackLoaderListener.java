/*
 * Passes a TrackLoader result for one AudioItem to Audio277820.showTrackInfo. On error, it keeps
 * the html for codes -3 and -1.
 */
package com.mivorio.dev710560.app762733;

final
class Audio277820_TrackLoaderListener implements TrackLoader.ResultListener {
    final Audio277820 audio;
    final AudioItem  item;

    Audio277820_TrackLoaderListener(Audio277820 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfoResult result) {
        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int error) {
        // Every other code, such as -2, is ignored.
        switch (error) {
            case -3:
            case -1:
                this.audio.lastBadHtml = html;
                break;
        }
    }
}
