/*
 * Runnable that closes the owner's dialog 3 and then shows a long toast saying track info could
 * not be fetched.
 */
package com.mivorio.dev710560.app762733;

import android.widget.Toast;

final class Audio277801_TrackInfoErrorToast implements Runnable {

	final Audio277801 owner;
	
	Audio277801_TrackInfoErrorToast(Audio277801 theOwner) {
		owner = theOwner;
	}
	
	@Override
	public final void run() {
    	owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
