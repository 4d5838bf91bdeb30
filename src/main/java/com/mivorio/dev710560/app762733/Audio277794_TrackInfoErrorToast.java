/*
 * Reports a failed track-info fetch: run closes progress dialog 3 and shows a long toast.
 */
package com.mivorio.dev710560.app762733;

import android.widget.Toast;

final class Audio277794_TrackInfoErrorToast
	implements Runnable
{

	Audio277794_TrackInfoErrorToast(Audio277794 audio277794)
	{
		activity = audio277794;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio277794 activity;
}
