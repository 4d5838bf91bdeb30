package com.mivorio.dev710560.app762733;

/**
 * When InterstitialHelperBase runs its pending action, as returned by its getState().
 */
final class InterstitialTiming {
    private InterstitialTiming() {}

    static final int BEFORE_SHOW = 0;
    static final int AFTER_SHOW = 1;
    static final int ON_CLOSE = 2;
    static final int ON_CLOSE_OR_FAIL = 3;
}
