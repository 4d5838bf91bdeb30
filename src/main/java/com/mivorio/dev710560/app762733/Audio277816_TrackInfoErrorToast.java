/*
 * Runnable that closes the owner's progress dialog 3 and shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev710560.app762733;

import android.widget.Toast;

final class Audio277816_TrackInfoErrorToast implements Runnable {
	final Audio277816 owner;

	Audio277816_TrackInfoErrorToast(Audio277816 audio277816) {
		owner = audio277816;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
