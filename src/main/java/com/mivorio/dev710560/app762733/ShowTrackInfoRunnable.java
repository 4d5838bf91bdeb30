package com.mivorio.dev710560.app762733;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio277805 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio277805 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Same steps as the listener with no track info: only the title and description come from the
     * item, and all other fields are cleared.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio277805.access$5100(this.activity);
        Audio277805.access$5300(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio277805.access$4900(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
