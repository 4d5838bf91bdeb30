/*
 * Background task that reads a track's tags with MediaMetadataRetriever and hands a TrackInfo to
 * the listener on completion. doInBackground yields the built TrackInfo, or the empty one when the
 * source cannot be read, and the listener is dropped on cancel so a cancelled load reports
 * nothing.
 */
package com.mivorio.dev710560.app762733;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the metadata of a remote file (http/https url) or of a local file path.
 */
public final class RemoteTrackInfoLoader extends TrackInfoTask<String, TrackInfo> {
    private TrackInfoListener listener;

    public RemoteTrackInfoLoader(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected final TrackInfo doInBackground(String... params) {
        String url = params[0];
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                // Urls go through the overload that takes request headers, here none; other
                // strings are taken as file paths.
                mmr.setDataSource(url, new HashMap<String, String>());
            } else {
                mmr.setDataSource(url);
            }
            // Artist falls back to album artist when the artist tag is missing.
            return new TrackInfo.Builder()
                    .title(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                    .artist(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ? mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) : mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                    .album(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    .year(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                    .duration(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                    .genre(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                    .build();
        } catch (RuntimeException re) {
            // Bad or unreachable sources, and a null url, end here and fall through to the empty
            // result.
            re.printStackTrace();
        } finally {
            try {
                // Runs on both paths, after the returned TrackInfo is built, so the retriever is
                // released before the result leaves.
                mmr.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return TrackInfo.empty();
    }

    @Override
    protected final void onCancelled() {
        // Releases the listener so it is not held or called later.
        listener = null;
    }

    @Override
    protected final void onPostExecute(TrackInfo trackInfo) {
        if (!isCancelled() && listener != null) {
            listener.onTrackInfo(trackInfo);
        }
    }
}
