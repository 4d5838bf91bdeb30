package com.mivorio.dev710560.app762733;

/**
 * One entry of the audio cache: its state, whether its file is downloaded, the stored file path and
 * the stored int (the saved playback position).
 */
public final class CacheItem {
    public enum CacheItemState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public CacheItemState state = CacheItemState.NONE;
    public boolean downloaded;
    String path = "";
    int position;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
