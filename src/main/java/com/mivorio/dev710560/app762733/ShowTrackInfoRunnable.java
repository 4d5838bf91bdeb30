/*
 * Fills the activity's track-info fields from the item alone, taking its title and description and
 * blanking artist, album, year and shoutcast. It also clears the pending lookup references and
 * resets the scroll, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev710560.app762733;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio277805 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio277805 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoLoader = null;
        this.activity.gettingTrackInfo = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        // All fields are set before showDialog, so the dialog is built from the values set above.
        this.activity.showDialog(2);
    }
}
