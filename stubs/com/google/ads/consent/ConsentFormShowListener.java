package com.google.ads.consent;

import android.content.DialogInterface;

/** Stand-in for the consent library, which is not served: marks the form's dialog as shown. */
public class ConsentFormShowListener implements DialogInterface.OnShowListener {
    private final ConsentForm form;

    public ConsentFormShowListener(ConsentForm form) {
        this.form = form;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        form.dialog.setCancelable(false);
    }
}
