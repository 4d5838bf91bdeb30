/*
 * Runnable that removes dialog 3 and the progress dialog, then shows dialog 2 with only the item's
 * own title and description. Artist, album, year and shoutcast are cleared, which matches the
 * null-result path of TrackInfoDialogListener.
 */
package com.mivorio.dev710560.app762733;

final class TrackInfoFallback implements Runnable {

    final Audio277798 audio;
    final AudioItem item;

    TrackInfoFallback(Audio277798 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.cancelTrackInfoProgressDialog();
        audio.hidePopupView();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.dismissMainToolbar();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
