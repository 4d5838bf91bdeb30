/*
 * Callback handed a track's metadata once reading it finishes.
 */
package com.mivorio.dev710560.app762733;

public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
