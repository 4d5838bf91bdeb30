/*
 * Opens track-info dialog 2 with only the item's own title and description, after closing progress
 * dialog 3. Artist, album, year and stream fields are blanked.
 */
package com.mivorio.dev710560.app762733;

final class Audio277794_TrackInfoRefresher
	implements Runnable
{

	Audio277794_TrackInfoRefresher(Audio277794 audio277794, AudioItem audioitem)
	{
		activity = audio277794;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// The task and the pending item are both cleared before any field is set.
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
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

	final Audio277794 activity;
	final AudioItem item;
}
