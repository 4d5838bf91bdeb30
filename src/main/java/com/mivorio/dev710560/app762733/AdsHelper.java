package com.mivorio.dev710560.app762733;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad library's banner and interstitial calls: a plain stand-in that loads and
 * shows nothing and makes no network call.
 */
public final class AdsHelper {
    private AdsHelper() {}

    public static void attachBanner(Activity activity, LinearLayout layout) {
        // Shows nothing.
    }

    public static void refreshBanner() {
        // Shows nothing.
    }

    public static void onInterstitialHandled() {
        // Nothing to do.
    }
}
