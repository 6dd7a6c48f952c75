/*
 * Installs MultiDex, keeps the application context in a static field for getAppContext(), then
 * starts StartupHelper and AdManager. It registers lifecycle callbacks that count started
 * activities, and it reports each switch between foreground and background through the static
 * foregroundListener to AdLifecycleManager. The listener is assigned before the callbacks are
 * registered, so the first activity start already has a target.
 */
package com.ixlerel.dev16586.app793254;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import com.google.ads.consent.ConsentForm;

public class AndromoApplication extends AirBopApplication {
    private final String placeholder;
    /**
     * Stays null until onCreate assigns it, so getAppContext() returns null before then.
     */
    private static Context appContext;
    @SuppressWarnings("UnusedDeclaration")
    private static Resources resources;

    boolean personalizedAds;
    ConsentForm consentForm;
    /**
     * Rises on every activity start and falls on every stop; only the 0 to 1 and 1 to 0
     * transitions are reported.
     */
    public int activeActivityCount = 0;
    public static ForegroundListener foregroundListener;

    public AndromoApplication() {
        placeholder = "null";
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext so classes from secondary dex files can load before onCreate.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        foregroundListener = AndromoApplication::onForegroundChanged;

        // Counts started activities to tell when the app enters or leaves the foreground
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) { }
            @Override
            public void onActivityStarted(Activity activity) {
                activeActivityCount++;
                // Moving between activities starts the new one before stopping the old one, so the
                // count stays at least 1 and no false background is reported.
                if (activeActivityCount == 1) {
                    if (foregroundListener != null) {
                        foregroundListener.onForegroundChanged(true);
                    }
                }
            }
            @Override
            public void onActivityResumed(Activity activity) { }
            @Override
            public void onActivityPaused(Activity activity) { }
            @Override
            public void onActivityStopped(Activity activity) {
                activeActivityCount--;
                if (activeActivityCount == 0) {
                    if (foregroundListener != null) {
                        foregroundListener.onForegroundChanged(false);
                    }
                }
            }
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) { }
            @Override
            public void onActivityDestroyed(Activity activity) { }
        });

        resources = getResources();

        // Assigned before the startup and ad calls below, so getAppContext() already returns it
        // while they run.
        appContext = getApplicationContext();

        StartupHelper.start();

        AdManager.initialize(this);
    }

    public static Context getAppContext() { return appContext; }

    public interface ForegroundListener {
        void onForegroundChanged(boolean inForeground);
    }

    /**
     * Only the background path passes the stored context on.
     */
    static void onForegroundChanged(boolean inForeground) {
        if (inForeground) {
            AdLifecycleManager.onAppForeground();
        }
        else {
            AdLifecycleManager.onAppBackground(appContext);
        }
    }
}
