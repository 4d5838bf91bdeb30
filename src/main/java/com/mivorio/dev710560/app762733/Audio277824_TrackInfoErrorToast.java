/*
 * Closes dialog 3 on the owning Audio277824 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.mivorio.dev710560.app762733;

import android.widget.Toast;

final class Audio277824_TrackInfoErrorToast implements Runnable {
	final Audio277824 outer;

	Audio277824_TrackInfoErrorToast(Audio277824 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
