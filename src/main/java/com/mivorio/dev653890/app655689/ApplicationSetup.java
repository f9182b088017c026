package com.mivorio.dev653890.app655689;

import com.google.ads.consent.ConsentForm;

/**
 * Joins the application's parts once it has a Context: the foreground listener and the consent form.
 */
final class ApplicationSetup {

    private ApplicationSetup() {
    }

    static void init(MivorioApplication application) {
        MivorioApplication.foregroundListener = MivorioApplication::setForeground;
        // The form reports to MivorioApplication.ConsentListener, which records whether ads may be personalized.
        application.consentForm = new ConsentForm(application, new MivorioApplication.ConsentListener(application));
        application.consentForm.load();
    }
}
