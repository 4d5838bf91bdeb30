package com.mivorio.dev710560.app762733;

/**
 * Statistics of a Shoutcast stream, in the order of its 7.html page.
 */
public final class TrackInfoResult {
    private static final TrackInfoResult EMPTY = new TrackInfoResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    TrackInfoResult(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The shared result of a failed lookup; callers compare with ==. */
    public static TrackInfoResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
