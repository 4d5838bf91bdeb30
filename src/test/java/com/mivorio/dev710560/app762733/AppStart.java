package com.mivorio.dev710560.app762733;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The app's start under Robolectric (README): opens the launcher Activity named in the manifest and prints
 * what its screen shows. With -Dopen=N it then chooses entry N and prints the screen that opens.
 * AppHost plays the system's part. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost().start();
        try {
            Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
            Activity home = Robolectric.buildActivity(Activity000.class, launch).setup().get();
            print(home);
            String open = System.getProperty("open");
            if (open == null || open.isEmpty()) {
                return;
            }
            int position = Integer.parseInt(open);
            ((ListView) home.findViewById(R.id.list)).performItemClick(null, position, position);
            Intent next = Shadows.shadowOf(home).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                System.out.println("(entry " + position + " opened no screen of the app: " + next + ")");
                return;
            }
            Activity screen = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // Let the services and the playlist manager answer the screen.
            for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(50)) {
                host.idle();
            }
            print(screen);
        } finally {
            host.stop();
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
