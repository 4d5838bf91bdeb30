/*
 * Passes one TrackLoader result for an AudioItem to Audio277818.showTrackInfo. On error, only
 * codes -3 and -1 keep the returned html in lastBadHtml.
 */
package com.mivorio.dev710560.app762733;

final class Audio277818_TrackLoaderListener implements TrackLoader.ResultListener
{

    Audio277818_TrackLoaderListener(Audio277818 audio277818, AudioItem audioitem)
    {
        audio = audio277818;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        switch(i) {
            case -3:
                audio.lastBadHtml = s;
                return;
            // Code -2, like any code not listed, leaves the owner unchanged.
            case -2:
                return;
            case -1:
                audio.lastBadHtml = s;
                return;
        }
    }

    @Override
    public final void onResult(TrackInfoResult trackinfo2)
    {
        audio.showTrackInfo(item, trackinfo2);
    }

    final Audio277818 audio;
    final AudioItem item;
}
