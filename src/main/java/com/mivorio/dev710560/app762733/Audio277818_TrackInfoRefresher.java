/*
 * Opens dialog 2 for one AudioItem without using any looked-up info. It removes dialog 3 and
 * clears the pending lookup.
 */
package com.mivorio.dev710560.app762733;

final class Audio277818_TrackInfoRefresher implements Runnable
{

    Audio277818_TrackInfoRefresher(Audio277818 audio277818, AudioItem audioitem)
    {
        audio = audio277818;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.clearPendingTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked, so nothing from an earlier track stays in
        // the dialog.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio277818 audio;
    final AudioItem item;
}
