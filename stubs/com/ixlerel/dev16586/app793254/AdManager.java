package com.ixlerel.dev16586.app793254;

import android.app.Activity;
import android.widget.LinearLayout;

import com.google.ads.consent.ConsentForm;

/**
 * Stand-in for the ad layer, which is not rebuilt here: no ads are shown. Initializing it asks
 * for consent through the consent form, as the real ad layer does before it loads ads.
 */
public final class AdManager {
    private AdManager() { }

    public static void initialize(AndromoApplication application) {
        application.consentForm = new ConsentForm(application, new ConsentFormCallback(application));
        application.consentForm.load();
    }

    /** No banner is loaded: the ad space stays empty. */
    public static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    public static void refreshAds() {
    }
}
