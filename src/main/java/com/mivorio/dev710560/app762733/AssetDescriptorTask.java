/*
 * Reads title, artist, album, year, duration and genre tags from an asset file descriptor and
 * hands the resulting TrackInfo to a listener. doInBackground delegates to readMetadata;
 * onPostExecute passes the result to the listener unless the task was cancelled, and onCancelled
 * drops the listener so nothing is delivered afterwards.
 */
package com.mivorio.dev710560.app762733;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

public final class AssetDescriptorTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private TrackInfoListener listener;

    public AssetDescriptorTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    /**
     * Only the first descriptor is read and any extra ones are ignored; a null first descriptor,
     * or a RuntimeException while reading, yields TrackInfo.empty().
     */
    private static TrackInfo readMetadata(AssetFileDescriptor... afds) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        if (afds[0] != null) {
            try {
                // Offset and length limit reading to this asset's own bytes, since asset
                // descriptors can point into a larger shared file.
                mmr.setDataSource(afds[0].getFileDescriptor(), afds[0].getStartOffset(), afds[0].getLength());
                // Artist falls back to the album-artist tag when the artist tag is null.
                return new TrackInfo.Builder()
                        .title(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                        .artist(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ? mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) : mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                        .album(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                        .year(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                        .duration(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                        .genre(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                        .build();
            } catch (IllegalArgumentException iae) {
                iae.printStackTrace();
            } catch (RuntimeException re) {
                re.printStackTrace();
            } finally {
                // The retriever is released after a read attempt whether it succeeded or threw.
                try { mmr.release(); } catch (IOException e) { e.printStackTrace(); }
            }
        }
        return TrackInfo.empty();
    }

    @Override
    protected final TrackInfo doInBackground(AssetFileDescriptor... afds) {
        return readMetadata(afds);
    }

    @Override
    protected final void onCancelled() {
        listener = null;
    }

    @Override
    protected final void onPostExecute(TrackInfo trackInfo) {
        if (!isCancelled() && listener != null) {
            listener.onTrackInfo(trackInfo);
        }
    }
}
