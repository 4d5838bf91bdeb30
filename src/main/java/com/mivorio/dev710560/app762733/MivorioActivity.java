/*
 * Base lifecycle for the app's screens: onCreate has the subclass inflate its layout, installs the
 * toolbar and turns on the Up arrow when isParentReachable says so, then onPostCreate hands the
 * toolbar color to onToolbarSwatchReady. onStart logs a page view with the screen's analytics type
 * and onStop ends the tracking session, so each visible period is bracketed by the two calls.
 * Subclasses steer it through the overridable flags, and Up reopens the first loadable Activity
 * class named by getParentClassNamesArray.
 */
package com.mivorio.dev710560.app762733;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.StringRes;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the layout and the toolbar, shows the Up arrow when a parent screen
 * can be reached, and reports the screen to analytics.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be inflated first, since the toolbar is looked up in it and
        // setSupportActionBar needs it.
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        }
        // Read back after the toolbar step, so it is the toolbar when enabled, else whatever the
        // theme gives, possibly null.
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Passes the theme's colorPrimary as the swatch, or -1 without a toolbar; the text color
        // is always -1 here.
        onToolbarSwatchReady(isToolbarEnabled() ? ThemeUtils.resolveColor(this, R.attr.colorPrimary) : -1, -1);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        com.flurry.android.a.a(this, new AppLaunchListener());
        PageTracker.logPageView(getActivityTypeForAnalytics());
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        PageTracker.endSession();
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    protected String getActivityTitleForAnalytics()
    {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics()
    {
        return "";
    }

    public String[] getParentClassNamesArray()
    {
        return new String[0];
    }

    protected boolean isParentReachable()
    {
        return false;
    }

    protected void onToolbarSwatchReady(@ColorInt int swatchColor, @ColorInt int textColor)
    {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag)
    {
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(@StringRes int resId)
    {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            // Without an action bar the window title is set instead.
            setTitle(resId);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            final Class<?> parent = ParentChecker.firstActivityClass(getParentClassNamesArray());
            if (parent != null) {
                // CLEAR_TOP with SINGLE_TOP brings back an existing parent instance and drops the
                // screens above it instead of stacking a new copy; this screen then finishes. When
                // no class loads, the click goes on to super.
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether one of a screen's parent classes can be opened. The answer is kept after the first call.
     */
    public static class ParentChecker
    {
        private Boolean reachable;

        /**
         * The first call decides and caches the answer, so later calls return it even for another
         * activity.
         */
        public boolean isReachable(MivorioActivity activity, String style)
        {
            if (reachable == null) {
                reachable = firstActivityClass(activity.getParentClassNamesArray()) != null;
            }
            return reachable;
        }

        static Class<?> firstActivityClass(String[] classNames)
        {
            // Names are tried in order; a class that does not load or is not an Activity is
            // skipped, and an empty array gives null.
            for (String className : classNames) {
                try {
                    final Class<?> cls = Class.forName(className);
                    if (android.app.Activity.class.isAssignableFrom(cls)) {
                        return cls;
                    }
                } catch (ClassNotFoundException e) {
                    // Not in this build; try the next one.
                }
            }
            return null;
        }
    }
}
