/*
 * Base for interstitial ad helpers; subclasses supply readiness, timing state, showing and
 * loading. show stores a caller action and runs it at the moment getState selects: before showing,
 * after showing, on close, or on close or failure. onClosed and onFailed are the callbacks that
 * release the action for the close-based timings. The action is cleared once run, so later
 * callbacks do not repeat it. A single static receiver, shared with the static fields, updates the
 * current audio item from playback state broadcasts.
 */
package com.mivorio.dev710560.app762733;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    /**
     * Static, so every helper instance and the receiver share these values.
     */
    static boolean awaitingItem;
    static AudioItem currentItem;
    static boolean paused;
    static Context context;
    boolean enabled = true;
    private Runnable pendingAction;
    private static AudioServiceReceiver stateReceiver;

    static void registerStateReceiver(Context context) {
        // The null check stops a second registration; a single receiver serves all helpers.
        if (stateReceiver == null) {
            IntentFilter updateIntentFilter = new IntentFilter("com.mivorio.dev710560.app762733.broadcast.STATE_CHANGED");
            updateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, updateIntentFilter);
        }
    }

    static void unregisterStateReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException iae) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(iae.getMessage());
                iae.printStackTrace();
            }
            // Cleared even when unregistering threw, so the next register call creates a fresh
            // receiver.
            stateReceiver = null;
        }
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            // Cleared after running so a later close or fail callback cannot run the same action
            // again.
            pendingAction = null;
        }
    }

    protected abstract boolean isReady();

    protected abstract int getState();

    public final boolean show(final Activity activity, Runnable pendingAction) {
        this.pendingAction = pendingAction;

        // Run the pending action before the interstitial is shown.
        if (getState() == InterstitialTiming.BEFORE_SHOW) {
            runPendingAction();
            AdsHelper.onInterstitialHandled();
        }

        boolean shown = tryShow(activity);
        // When no ad appears, the action runs at once whatever the timing, so it does not wait for
        // a close that will not come.
        if (!shown || getState() == InterstitialTiming.AFTER_SHOW) {
            runPendingAction();
            AdsHelper.onInterstitialHandled();
        }

        return shown;
    }

    protected abstract boolean tryShow(final Activity activity);

    protected abstract void load();

    protected void onDismissed() {
        // Do nothing
    }

    protected abstract boolean canShow(Activity activity);

    protected final void onClosed() {
        // Both close-based timings run the action here, and every close reports the interstitial
        // handled.
        if (getState() == InterstitialTiming.ON_CLOSE || getState() == InterstitialTiming.ON_CLOSE_OR_FAIL) {
            runPendingAction();
        }
        AdsHelper.onInterstitialHandled();
    }

    protected final void onFailed() {
        // Only ON_CLOSE_OR_FAIL runs the action on failure; with ON_CLOSE it stays pending until
        // the next show replaces it.
        if (getState() == InterstitialTiming.ON_CLOSE_OR_FAIL) {
            runPendingAction();
        }
        AdsHelper.onInterstitialHandled();
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !"com.mivorio.dev710560.app762733.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                return;
            }

            String state = intent.getStringExtra("com.mivorio.dev710560.app762733.extra.STATE");
            // valueOf throws on a missing or unknown state name, for example NullPointerException
            // when the STATE extra is absent.
            switch (AudioService.PlaybackState.valueOf(state)) {
                case Paused:
                    // The item is taken only while paused is set, and clearing the flag means one
                    // Paused broadcast is consumed per setting.
                    if (paused) {
                        currentItem = intent.getParcelableExtra("com.mivorio.dev710560.app762733.extra.CURRENT_ITEM");
                        paused = false;
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
