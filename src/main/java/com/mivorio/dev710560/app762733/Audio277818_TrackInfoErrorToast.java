/*
 * Ends a failed track info lookup on Audio277818 by removing dialog 3 and showing a long toast.
 */
package com.mivorio.dev710560.app762733;

import android.widget.Toast;

final class Audio277818_TrackInfoErrorToast implements Runnable
{

    Audio277818_TrackInfoErrorToast(Audio277818 audio277818)
    {
        audio = audio277818;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio277818 audio;
}
