/*
 * Stand-in for the consent library's ConsentForm (not served). It never shows a form: load() reports to the
 * listener without reaching LOADED, so the listener falls back to non-personalized ads.
 */
package com.google.ads.consent;

import android.app.Dialog;
import android.content.Context;

public class ConsentForm {
    public enum LoadState {
        NOT_READY,
        LOADING,
        LOADED
    }

    public final Context context;
    public final ConsentFormListener listener;
    public final Dialog dialog = null;
    public LoadState loadState = LoadState.NOT_READY;

    public ConsentForm(Context context, ConsentFormListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void load() {
        listener.a();
    }
}
