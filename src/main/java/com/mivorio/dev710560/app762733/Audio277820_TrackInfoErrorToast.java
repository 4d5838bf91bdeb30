/*
 * Ends a failed track info lookup on Audio277820 by removing dialog 3 and showing a long toast.
 */
package com.mivorio.dev710560.app762733;

import android.widget.Toast;

final
class Audio277820_TrackInfoErrorToast implements Runnable {
    final Audio277820 audio;

    Audio277820_TrackInfoErrorToast(Audio277820 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
