/*
 * Audio focus events, implemented by AudioService and passed to its AudioFocusHelper.
 */
package com.mivorio.dev710560.app762733;

interface FocusCallback {
    void onFocusGained();

    void onFocusLost(boolean canDuck);
}
