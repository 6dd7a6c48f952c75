package com.google.ads.consent;

/**
 * Stand-in for the consent library, which is not served: told when the form has loaded (a()),
 * when it was closed with a choice (a(ConsentStatus)) and when it failed (b()).
 */
public abstract class ConsentFormListener {
    public void a() { }

    public void a(ConsentStatus status) { }

    public void b() { }
}
