/*
 * Robolectric tests of the application object that the manifest starts. They check that it
 * registers itself as the app context, runs StartupHelper and shows a consent dialog. They also
 * check that it keeps the app in the foreground while any started activity remains, and that the
 * consent dialog's buttons set personalizedAds.
 */
package com.ixlerel.dev16586.app793254;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AndromoApplicationTest {
    @Test
    public void startsFromTheManifest() {
        AndromoApplication app = (AndromoApplication) RuntimeEnvironment.getApplication();
        assertSame(app, AndromoApplication.getAppContext());
        assertTrue(StartupHelper.started);
        assertTrue(app.consentForm.dialog.isShowing());
    }

    @Test
    public void startedActivitiesTellForegroundFromBackground() {
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).create().start();
        assertTrue(AdLifecycleManager.appInForeground);
        // With two activities started, stopping one leaves the app in the foreground, and only
        // stopping the last clears the flag.
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).create().start();
        first.stop();
        assertTrue(AdLifecycleManager.appInForeground);
        second.stop();
        assertFalse(AdLifecycleManager.appInForeground);
    }

    @Test
    public void consentChoiceSetsPersonalizedAds() {
        AndromoApplication app = (AndromoApplication) RuntimeEnvironment.getApplication();
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(form);
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The choice takes effect through the main looper, so the queue is run before the
        // assertion.
        ShadowLooper.idleMainLooper();
        assertTrue(app.personalizedAds);
        // Clicking the negative button afterwards shows that the flag follows the latest choice,
        // not the first.
        form.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(app.personalizedAds);
    }
}
