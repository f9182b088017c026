package com.mivorio.dev653890.app655689;

import android.graphics.drawable.ColorDrawable;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentForm$3;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

/**
 * Consent callbacks that record in the application whether ads may be personalized.
 */
final class MivorioApplication$1 extends ConsentFormListener {
    final MivorioApplication application;

    MivorioApplication$1(MivorioApplication mivorioApplication) {
        super();
        this.application = mivorioApplication;
    }

    @Override
    public final void a(ConsentStatus consentStatus) {
        // Every status other than PERSONALIZED turns personalized ads off.
        if (consentStatus.equals(ConsentStatus.PERSONALIZED)) {
            this.application.personalizedAds = true;
        } else {
            this.application.personalizedAds = false;
        }
    }

    @Override
    public final void a() {
        ConsentForm consentForm = this.application.consentForm;
        // If the form is not loaded, or the consent check passes, the form is not shown and
        // listener b() runs instead.
        if (consentForm.loadState != ConsentForm.LoadState.LOADED) {
            consentForm.listener.b();
            return;
        }
        if (ConsentInformation.getInstance(consentForm.context).b()) {
            consentForm.listener.b();
            return;
        }
        // Show the consent form full screen with a transparent background
        consentForm.dialog.getWindow().setLayout(-1, -1);
        consentForm.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        consentForm.dialog.setOnShowListener(new ConsentForm$3(consentForm));
        consentForm.dialog.show();
        // If the dialog failed to appear, this falls back to listener b().
        if (!consentForm.dialog.isShowing()) {
            consentForm.listener.b();
        }
    }

    @Override
    public final void b() {
        // Failure leaves ads non-personalized.
        this.application.personalizedAds = false;
    }
}
