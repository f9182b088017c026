/*
 * Stand-in for the consent library's show listener (not served): tells the form's listener nothing,
 * since the stand-in form is never shown.
 */
package com.google.ads.consent;

import android.content.DialogInterface;

public class ConsentForm$3 implements DialogInterface.OnShowListener {
    private final ConsentForm form;

    public ConsentForm$3(ConsentForm form) {
        this.form = form;
    }

    @Override
    public void onShow(DialogInterface dialog) {
    }
}
