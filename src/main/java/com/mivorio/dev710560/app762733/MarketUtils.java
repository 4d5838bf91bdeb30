/*
 * Helpers for app-store links; openLink tries the given uri, then the fallback, and shows a short
 * toast when no installed app can open either.
 */
package com.mivorio.dev710560.app762733;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

final class MarketUtils {
    private MarketUtils() {}

    static boolean isAmazonMarket() {
        return false;
    }

    static boolean isOtherMarket() {
        return false;
    }

    /**
     * Rewrites a details link to the android?p= form, e.g. "details?id=com.example.app" becomes
     * "android?p=com.example.app"; any other input gives an empty string.
     */
    static String toAmazonLink(String link) {
        return link.startsWith("details?id=") ? "android?p=" + link.substring("details?id=".length()) : "";
    }

    static String getOtherMarketLink(Context context, String link) {
        return null;
    }

    static void openLink(Context context, String uri, String fallbackUri) {
        try {
            // NEW_TASK lets the start work from any Context, not only from an Activity.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
