/*
 * Handles a finished track-info lookup by filling the activity's fields and then swapping dialog 3
 * for dialog 2. Title and description come from the item, artist, album and year come from the
 * TrackInfo, and shoutcast is always blank. The loader and gettingTrackInfo references are cleared
 * and the scroll is reset.
 */
package com.mivorio.dev710560.app762733;

final class TrackInfoReadyListener implements TrackInfoListener {
    final Audio277805 activity;
    final AudioItem item;

    TrackInfoReadyListener(Audio277805 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.trackInfoLoader = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null info still shows the dialog, with empty artist, album and year.
        if(info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.gettingTrackInfo = null;
        this.activity.showDialog(2);
    }
}
