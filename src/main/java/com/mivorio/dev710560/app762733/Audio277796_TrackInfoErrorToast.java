/*
 * Removes the Audio277796 progress dialog (id 3) and shows a long toast saying the track info
 * could not be had.
 */
package com.mivorio.dev710560.app762733;

import android.widget.Toast;

final class Audio277796_TrackInfoErrorToast implements Runnable {

	final Audio277796 audio;

	Audio277796_TrackInfoErrorToast(Audio277796 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
