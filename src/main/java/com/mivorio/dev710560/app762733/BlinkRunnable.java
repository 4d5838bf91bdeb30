package com.mivorio.dev710560.app762733;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its action on the main thread every 500 ms between start() and stop(). The screens use it
 * to blink the time view while playback is paused; the action flips the view on each run.
 */
public final class BlinkRunnable implements Runnable {
    private static final long INTERVAL_MS = 500;

    private final Handler handler;
    private final Runnable action;
    private boolean blinking;

    public BlinkRunnable(Runnable action) {
        this.action = action;
        this.handler = new Handler(Looper.getMainLooper());
    }

    public void start() {
        handler.removeCallbacks(this);
        blinking = true;
        handler.postDelayed(this, INTERVAL_MS);
    }

    public void stop() {
        blinking = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        action.run();
        if (blinking) {
            handler.postDelayed(this, INTERVAL_MS);
        }
    }
}
