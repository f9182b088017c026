/*
 * Stand-in for the consent library's ConsentFormListener (not served), under the names the app calls:
 * a(ConsentStatus) when the form closes, a() when it has loaded, b() when it fails.
 */
package com.google.ads.consent;

public abstract class ConsentFormListener {
    public void a(ConsentStatus consentStatus) {
    }

    public void a() {
    }

    public void b() {
    }
}
