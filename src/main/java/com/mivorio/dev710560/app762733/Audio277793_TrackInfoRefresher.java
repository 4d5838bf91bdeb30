/*
 * Opens track-info dialog 2 with only the item's own title and description, after closing progress
 * dialog 3. Artist, album, year and stream fields are blanked.
 */
package com.mivorio.dev710560.app762733;

final class Audio277793_TrackInfoRefresher
	implements Runnable
{

	Audio277793_TrackInfoRefresher(Audio277793 audio277793, AudioItem audioitem)
	{
		activity = audio277793;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// The task and the pending item are both cleared before any field is set.
		activity.metadataTask = null;
		activity.gettingTrackInfoItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final Audio277793 activity;
	final AudioItem item;
}
