/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev710560.app762733;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {

    final Audio277798 audio;

    TrackInfoErrorToast(Audio277798 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
