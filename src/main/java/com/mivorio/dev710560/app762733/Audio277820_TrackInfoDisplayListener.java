/*
 * Shows the track info found for one AudioItem on Audio277820. It removes dialog 3 and drops the
 * lookup task and pending item. It then fills the trackInfo fields and shows dialog 2.
 */
package com.mivorio.dev710560.app762733;

final
class Audio277820_TrackInfoDisplayListener implements TrackInfoListener {
    final Audio277820 audio;
    final AudioItem  item;

    Audio277820_TrackInfoDisplayListener(Audio277820 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.trackInfoTitle = this.item.title;
        // With a null result, artist, album and year become empty strings, not null.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Reset so that dialog 2 opens at the top for this item, not at the last track's scroll
        // position.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        // Cleared together with trackInfoTask so that no lookup remains recorded once the dialog
        // is shown.
        this.audio.pendingTrackInfoItem = null;
        this.audio.showDialog(2);
    }
}
