/*
 * Removes the Audio277813 progress dialog 3 and shows a long toast saying the track info could not
 * be fetched.
 */
package com.mivorio.dev710560.app762733;

import android.widget.Toast;

final class Audio277813_TrackInfoErrorToast implements Runnable {
    final Audio277813 outer;

    Audio277813_TrackInfoErrorToast(Audio277813 audio) {
        super();
        outer = audio;
    }

    @Override
	public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
