/*
 * Stand-in for the consent library's ConsentInformation (not served). b() tells whether the user is tagged
 * under the age of consent; this stand-in knows no user and answers false.
 */
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {
    private static ConsentInformation instance;

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    public boolean b() {
        return false;
    }
}
