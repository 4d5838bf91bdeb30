/*
 * Requests music-stream audio focus and turns focus changes into FocusCallback calls: a gain calls
 * onFocusGained, a duckable transient loss calls onFocusLost(true), and a plain transient or
 * permanent loss calls onFocusLost(false).
 */
package com.mivorio.dev710560.app762733;

import android.content.Context;
import android.media.AudioManager;

public final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    AudioManager audioManager;
    FocusCallback callback;

    public AudioFocusHelper(Context context, FocusCallback callback) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.callback = callback;
    }

    /**
     * Returns true only when the request result is granted; any other result returns false.
     */
    public final boolean requestFocus(int focusGain) {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, focusGain);
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        // With a null callback every focus change is a no-op.
        if (callback == null)
            return;

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                callback.onFocusGained();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                callback.onFocusLost(true);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                callback.onFocusLost(false);
                break;
            // Any other focus code is ignored.
            default:
                break;
        }
    }
}
