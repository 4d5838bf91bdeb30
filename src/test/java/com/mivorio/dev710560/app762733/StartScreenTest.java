/*
 * Checks the start screen Activity000: its list of playlist screens with a final store entry, the
 * events it records at launch, and how the store entry opens the market link, falls back to the
 * web link, and shows a toast when neither link resolves. Each test starts the screen from the
 * package's launch intent through startLauncher().
 */
package com.mivorio.dev710560.app762733;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    /**
     * Runs before each test so that the recorded event list starts empty and index 0 is this
     * launch's first event.
     */
    @Before
    public void clearAnalytics() {
        com.flurry.android.a.events.clear();
        com.flurry.android.a.b();
    }

    private static Activity000 startLauncher() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.mivorio.dev710560.app762733");
        // Fails early if the manifest declares no launcher activity for the package.
        assertNotNull(launch);
        return (Activity000) Robolectric.buildActivity(Activity000.class, launch).setup().get();
    }

    @Test
    public void launcherListsScreensAndStoreAndLogsLaunch() {
        Activity000 activity = startLauncher();
        ListView list = activity.findViewById(R.id.list);
        // Sixteen entries: the fifteen screens, with Audio277793 first, and the store entry last
        // at index 15.
        assertEquals(16, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.Audio277793_activity_title), list.getAdapter().getItem(0));
        assertEquals(activity.getString(R.string.Market235180_title), list.getAdapter().getItem(15));
        // The launch event comes first, then a page view whose parameters mark it as Home.
        assertEquals("app_launch", com.flurry.android.a.events.get(0));
        assertEquals("page_view", com.flurry.android.a.events.get(1));
        assertEquals("Home", com.flurry.android.a.eventParams.get(1).get("activity_type"));
    }

    @Test
    public void storeEntryOpensMarketLink() {
        Activity000 activity = startLauncher();
        ListView list = activity.findViewById(R.id.list);
        // With activity checks off, which is Robolectric's default, the market intent is recorded
        // whether or not anything handles it.
        list.performItemClick(null, 15, 15);
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.mivorio.dev710560.app762733", started.getDataString());
    }

    /**
     * Only the package name matters here, because the removal below matches on "browser".
     */
    private static ResolveInfo browser() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "browser";
        info.activityInfo.name = "Browser";
        info.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = "browser";
        return info;
    }

    @Test
    public void storeEntryFallsBackToTheWebLinkThenToAToast() {
        Activity000 activity = startLauncher();
        ListView list = activity.findViewById(R.id.list);
        // With checks on, starting an intent that nothing resolves throws
        // ActivityNotFoundException, so the market link fails and the screen tries the web link.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.mivorio.dev710560.app762733")), browser());
        list.performItemClick(null, 15, 15);
        assertEquals("http://play.google.com/store/apps/details?id=com.mivorio.dev710560.app762733",
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // Removing the only handler leaves neither link resolvable, so the screen must show the
        // unable_to_open_market_link toast.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeResolveInfosForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.mivorio.dev710560.app762733")), "browser");
        list.performItemClick(null, 15, 15);
        assertEquals(activity.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }
}
