package com.google.ads.consent;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Stand-in for the consent library, which is not served: a plain dialog that asks whether ads may
 * be personalized and hands the choice to its listener.
 */
public class ConsentForm implements DialogInterface.OnClickListener {
    public enum LoadState { NOT_READY, LOADING, LOADED }

    public final Context context;
    public final ConsentFormListener listener;
    public LoadState loadState = LoadState.NOT_READY;
    public Dialog dialog;

    public ConsentForm(Context context, ConsentFormListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Builds its dialog and reports loaded before returning, whereas the library's load fetches
     * its form asynchronously and reports later.
     */
    public void load() {
        loadState = LoadState.LOADING;
        dialog = new AlertDialog.Builder(context)
                .setMessage("Show personalized ads?")
                .setPositiveButton("Personalized", this)
                .setNegativeButton("Not personalized", this)
                .create();
        loadState = LoadState.LOADED;
        listener.onConsentFormLoaded();
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        listener.onConsentFormClosed(which == DialogInterface.BUTTON_POSITIVE
                ? ConsentStatus.PERSONALIZED : ConsentStatus.NON_PERSONALIZED);
    }
}
