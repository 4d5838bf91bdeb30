/*
 * Static helpers that build maps holding the package name and pass them with an event name
 * (page_view, banner_ad) to a.a, or call a.b(), each only when a.a() returns true, which isEnabled
 * returns.
 */
package com.mivorio.dev710560.app762733;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

public final class PageTracker {
    public static void logPageView(String activityType) {
        if(a.a()) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("package_name", "com.mivorio.dev710560.app762733");
            // A null or empty activity type is left out of the map.
            if(activityType != null && !activityType.equals("")) {
                params.put("activity_type", activityType);
            }
            a.a("page_view", params);
        }
    }

    public static boolean isEnabled() {
        return a.a();
    }

    public static void endSession() {
        if(a.a()) {
            a.b();
        }
    }

    public static void logBannerAd() {
        if(a.a()) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("package_name", "com.mivorio.dev710560.app762733");
            a.a("banner_ad", params);
        }
    }
}
