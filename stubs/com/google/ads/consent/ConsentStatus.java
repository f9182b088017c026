/*
 * Stand-in for the consent library's ConsentStatus (com.google.android.ads.consent is not served).
 * Only the constants the app names.
 */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
