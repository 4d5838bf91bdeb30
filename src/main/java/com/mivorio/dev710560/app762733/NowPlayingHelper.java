package com.mivorio.dev710560.app762733;

import android.content.Context;

/**
 * The general text shared when no track is known: the string resource when one is given, else the
 * application label.
 */
final class NowPlayingHelper {
    private NowPlayingHelper() {}

    static String getText(Context context, int resId) {
        if (resId > 0) {
            return context.getString(resId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
