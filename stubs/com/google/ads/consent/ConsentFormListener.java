package com.google.ads.consent;

/**
 * Stand-in for the consent library, which is not served: told when the form has loaded, when it
 * was closed with a choice and when it failed.
 */
public abstract class ConsentFormListener {
    public void onConsentFormLoaded() { }

    /**
     * Takes only the status here; the library's callback also passes whether the user prefers an
     * ad-free option.
     */
    public void onConsentFormClosed(ConsentStatus status) { }

    public void onConsentFormError() { }
}
