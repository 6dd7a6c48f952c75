package com.google.ads.consent;

import android.content.Context;

/**
 * Stand-in for the consent library, which is not served: the consent state of this app, and
 * whether the user is tagged as under the age of consent, to whom the form is never shown.
 */
public class ConsentInformation {
    private static ConsentInformation instance;
    /**
     * There is no setter here, unlike the library's setTagForUnderAgeOfConsent, so this stays
     * false unless set directly.
     */
    boolean underAgeOfConsent;

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    public boolean isTaggedForUnderAgeOfConsent() {
        return underAgeOfConsent;
    }
}
