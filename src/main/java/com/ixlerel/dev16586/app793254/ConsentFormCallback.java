/*
 * Listens to the application's consent form: it shows the form full-screen once it has loaded and
 * records the user's choice in the application's personalizedAds flag. The loaded form is read
 * from application.consentForm, so that field must be set before the load callback arrives. Any
 * error leaves ads non-personalized.
 */
package com.ixlerel.dev16586.app793254;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentFormShowListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

final class ConsentFormCallback extends ConsentFormListener {
    final AndromoApplication application;

    ConsentFormCallback(final AndromoApplication application) {
        this.application = application;
    }

    @Override
    public final void onConsentFormLoaded() {
        // Show the loaded form full-screen, reporting to its listener when it cannot be shown
        ConsentForm form = application.consentForm;
        // A form that has not finished loading is never shown; the listener's onConsentFormError()
        // is told instead.
        if (form.loadState != ConsentForm.LoadState.LOADED) {
            form.listener.onConsentFormError();
            return;
        }
        // Users tagged as under the age of consent get an error instead of the form.
        if (ConsentInformation.getInstance(form.context).isTaggedForUnderAgeOfConsent()) {
            form.listener.onConsentFormError();
            return;
        }
        // The dialog's window fills the screen with a transparent background.
        form.dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        form.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The show listener is attached before show() so that it receives the show event.
        form.dialog.setOnShowListener(new ConsentFormShowListener(form));
        form.dialog.show();
        // If show() leaves the dialog hidden, the listener is told of an error.
        if (!form.dialog.isShowing()) {
            form.listener.onConsentFormError();
        }
    }

    @Override
    public final void onConsentFormClosed(final ConsentStatus status) {
        // Any status other than PERSONALIZED, including NON_PERSONALIZED and UNKNOWN, clears the
        // flag.
        if (status.equals(ConsentStatus.PERSONALIZED)) {
            application.personalizedAds = true;
        } else {
            application.personalizedAds = false;
        }
    }

    @Override
    public final void onConsentFormError() {
        // An error falls back to non-personalized ads.
        application.personalizedAds = false;
    }
}
