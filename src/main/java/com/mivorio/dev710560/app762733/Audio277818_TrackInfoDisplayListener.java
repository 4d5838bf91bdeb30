/*
 * Shows the track info found for one AudioItem on the owning Audio277818. It removes dialog 3 and
 * clears the pending lookup. It then fills the trackInfo fields from the item and the result, and
 * shows dialog 2.
 */
package com.mivorio.dev710560.app762733;

final class Audio277818_TrackInfoDisplayListener implements TrackInfoListener
{

    Audio277818_TrackInfoDisplayListener(Audio277818 audio277818, AudioItem audioitem)
    {
        audio = audio277818;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.clearPendingTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog. Artist, album and year are left empty, so only the
        // item's own title and description show.
        if(trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll position is reset before dialog 2 is shown, so it opens at the top of this
        // item.
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }

    final Audio277818 audio;
    final AudioItem item;
}
