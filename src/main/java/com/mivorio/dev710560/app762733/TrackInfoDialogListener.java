/*
 * Fills the activity's track-info fields from a TrackInfo result, with blank artist, album and
 * year when it is null, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev710560.app762733;

final class TrackInfoDialogListener implements TrackInfoListener {

    final Audio277798 audio;
    final AudioItem item;

    TrackInfoDialogListener(Audio277798 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.cancelTrackInfoProgressDialog();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast field is cleared in both branches, so a value left from an earlier item is
        // not shown.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.dismissMainToolbar();
        audio.showingTrackInfo = true;
        audio.hidePopupView();
        audio.showDialog(2);
    }
}
