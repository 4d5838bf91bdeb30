/*
 * Removes the Audio277807 progress dialog 3 and shows a long toast saying the track info could not
 * be fetched.
 */
package com.mivorio.dev710560.app762733;

import android.widget.Toast;

final class Audio277807_TrackInfoErrorToast implements Runnable {
    final Audio277807 owner;

    Audio277807_TrackInfoErrorToast(Audio277807 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
