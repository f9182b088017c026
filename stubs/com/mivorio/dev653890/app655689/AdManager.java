/*
 * Stand-in for the ad service (not rebuilt here): it shows no ad.
 */
package com.mivorio.dev653890.app655689;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: the screens call it where they would show or refresh an ad.
 * It shows no ad and leaves the layout as it is.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would load a content ad into layout (which may be null); shows nothing. */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    /** Would refresh the ads on returning to a screen; does nothing. */
    public static void refresh() {
    }
}
