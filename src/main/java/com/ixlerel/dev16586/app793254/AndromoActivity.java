/*
 * Gives the app's screens a shared startup: each subclass supplies its layout and the flags that
 * onCreate reads. The base class then installs the toolbar as the action bar and adds an Up button
 * only when isParentReachable agrees. After creation it hands the theme's primary color to
 * onToolbarSwatchReady, then calls onDelayedAdLoad, and it answers Up by finishing the screen.
 */
package com.ixlerel.dev16586.app793254;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The app's screens: each sets its own content, gets the layout's toolbar as its action bar, an Up
 * button when one of its parent screens is in the app, and the toolbar color once created.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen can go up to one of its parents. */
    public static class ParentChecker {
        /**
         * Whether one of the screen's parent classes is a screen of this app. The theme family
         * names the parents' look, which is the same for all the app's screens.
         */
        public boolean isReachable(AndromoActivity activity, String themeFamily) {
            // Parents are tried in array order, and the first one the package manager knows ends
            // the search; an empty array returns false.
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    // The component names the class within this app's package, so getActivityInfo
                    // throws NameNotFoundException for a class not declared as an activity here.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not a screen of this app
                }
            }
            return false;
        }
    }

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /**
     * Called once the screen is created with the toolbar's color, and -1 for the color of its
     * text, which the screen then takes from the toolbar theme.
     */
    protected void onToolbarSwatchReady(int primaryColor, int primaryColorValue) {
    }

    /** Called after creation, when the screen's ads may load. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, or the toolbar lookup below returns null.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without a toolbar view leaves whatever action bar the theme provides, which
            // may be none.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is null when neither a toolbar nor the theme gives one, so Up is
        // skipped then.
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate and state restore have finished, so subclasses can style views that
        // already exist; the color comes from the theme's colorPrimary attribute.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        onDelayedAdLoad();
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /** Ends the options menu that a screen inflated; the search action is not offered. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean searchEnabled) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this screen, returning to whatever lies below it in the back stack rather
        // than starting the parent again.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
