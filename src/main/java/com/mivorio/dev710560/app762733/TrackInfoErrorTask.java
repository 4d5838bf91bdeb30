/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev710560.app762733;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	final Audio277821 owner;

	TrackInfoErrorTask(Audio277821 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
