package com.google.ads.consent;

/** Stand-in for the consent library, which is not served: the user's consent choice. */
public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
