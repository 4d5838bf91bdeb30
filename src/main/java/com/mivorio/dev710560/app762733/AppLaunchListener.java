/*
 * Implements b's a() by passing the package name to a.a twice, first as a plain key-value pair,
 * then inside a one-entry map under app_launch.
 */
package com.mivorio.dev710560.app762733;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

final class AppLaunchListener implements com.flurry.android.b {
    @Override
    public final void a() {
        a.a("package_name", "com.mivorio.dev710560.app762733");
        Map<String, String> params = new HashMap<String, String>();
        params.put("package_name", "com.mivorio.dev710560.app762733");
        a.a("app_launch", params);
    }
}
