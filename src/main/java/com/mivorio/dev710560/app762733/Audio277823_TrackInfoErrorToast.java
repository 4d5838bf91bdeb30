/*
 * Ends a failed track info lookup on Audio277823 by removing dialog 3 and showing a long toast.
 */
package com.mivorio.dev710560.app762733;

import android.widget.Toast;

final class Audio277823_TrackInfoErrorToast implements Runnable {
	final Audio277823 owner;

	Audio277823_TrackInfoErrorToast(Audio277823 theOwner) {
		owner = theOwner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

	}
}
