package com.ixlerel.dev16586.app793254;

import android.graphics.drawable.ColorDrawable;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentForm$3;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

/**
 * Turns the consent form's outcomes into the application's personalizedAds flag.
 */
final class ConsentFormCallback extends ConsentFormListener {
    final AndromoApplication application;

    ConsentFormCallback(final AndromoApplication application) {
        this.application = application;
    }

    @Override
    public final void a() {
        // Show the loaded form full-screen, reporting to its listener when it cannot be shown
        ConsentForm form = application.consentForm;
        // A form that has not finished loading is never shown; the listener's b() is told instead.
        if (form.loadState != ConsentForm.LoadState.LOADED) {
            form.listener.b();
            return;
        }
        if (ConsentInformation.a(form.context).b()) {
            form.listener.b();
            return;
        }
        // -1 is MATCH_PARENT for both dimensions, and ColorDrawable(0) is fully transparent.
        form.dialog.getWindow().setLayout(-1, -1);
        form.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        form.dialog.setOnShowListener(new ConsentForm$3(form));
        form.dialog.show();
        // show() can return without the dialog appearing, and the listener is told in that case
        // too.
        if (!form.dialog.isShowing()) {
            form.listener.b();
        }
    }

    @Override
    public final void a(final ConsentStatus status) {
        // Every status other than PERSONALIZED clears the flag. A null status throws here.
        if (status.equals(ConsentStatus.PERSONALIZED)) {
            application.personalizedAds = true;
        } else {
            application.personalizedAds = false;
        }
    }

    @Override
    public final void b() {
        application.personalizedAds = false;
    }
}
