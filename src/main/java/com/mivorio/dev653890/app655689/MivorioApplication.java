/*
 * Tracks whether the app is in the foreground by counting started activities, and tells a static
 * listener when the count moves between zero and one. onCreate also keeps the resources and
 * application context in static fields before running StartupTasks and ApplicationSetup.
 * ConsentListener handles consent form events: it records in personalizedAds whether ads may be
 * personalized and shows the consent dialog once the form has loaded.
 */
package com.mivorio.dev653890.app655689;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentForm$3;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

/**
 * MivorioApplication
 * Main application instance.
 */
public class MivorioApplication extends AirBopApplication {

    public interface ForegroundListener {
        void onForegroundChanged(boolean inForeground);
    }

    /**
     * Rises in onActivityStarted and falls in onActivityStopped. While moving from activity A to
     * B, B starts (count 2) before A stops (count 1), so no background event fires.
     */
    public int activityStartCount = 0;
    /**
     * Static, so only one listener is notified at a time; null turns notifications off.
     */
    public static ForegroundListener foregroundListener = null;

    private static Resources resources;
    private static Context appContext;

    /**
     * Returns null until onCreate has run.
     */
    public static Context getAppContext() {
        return appContext;
    }

    public MivorioApplication() {
        super();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext so classes in secondary dex files can load before
        // onCreate uses them.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Count started activities to tell when the app enters or leaves the foreground
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

            @Override
            public void onActivityStarted(Activity activity) {
                activityStartCount += 1;
                // Fires only on the change from zero to one started activity.
                if (activityStartCount == 1 && foregroundListener != null) {
                    MivorioApplication.foregroundListener.onForegroundChanged(true);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {}

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                activityStartCount -= 1;
                // Fires only when the last started activity stops.
                if (activityStartCount == 0 && foregroundListener != null) {
                    MivorioApplication.foregroundListener.onForegroundChanged(false);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        // Both statics are set before StartupTasks.run and ApplicationSetup.init, so getAppContext
        // is non-null while they run.
        resources = getResources();
        appContext = getApplicationContext();

        StartupTasks.run();
        ApplicationSetup.init(this);
    }

    static void setForeground(boolean inForeground) {
        if (inForeground) {
            ForegroundPolicy.onForeground();
        } else {
            // appContext is null if this runs before onCreate.
            ForegroundPolicy.onBackground(appContext);
        }
    }

    private final String nullMarker = "null";

    ConsentForm consentForm;
    /**
     * Written by ConsentListener; true only after a PERSONALIZED status.
     */
    boolean personalizedAds;

    static final class ConsentListener extends ConsentFormListener {
        final MivorioApplication application;

        ConsentListener(MivorioApplication mivorioApplication) {
            super();
            this.application = mivorioApplication;
        }

        @Override
        public final void a(ConsentStatus consentStatus) {
            // Any other status clears the flag.
            if (consentStatus.equals(ConsentStatus.PERSONALIZED)) {
                this.application.personalizedAds = true;
            } else {
                this.application.personalizedAds = false;
            }
        }

        /**
         * Shows the dialog only when the form has LOADED and ConsentInformation's b() returns
         * false; in every other case it calls the form listener's b() and returns.
         */
        @Override
        public final void a() {
            ConsentForm consentForm = this.application.consentForm;
            if (consentForm.loadState != ConsentForm.LoadState.LOADED) {
                consentForm.listener.b();
                return;
            }
            if (ConsentInformation.getInstance(consentForm.context).b()) {
                consentForm.listener.b();
                return;
            }
            // Show the consent form full screen with a transparent background
            consentForm.dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            consentForm.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            consentForm.dialog.setOnShowListener(new ConsentForm$3(consentForm));
            consentForm.dialog.show();
            // If show() did not make the dialog visible, the listener's b() is called, as in the
            // early returns.
            if (!consentForm.dialog.isShowing()) {
                consentForm.listener.b();
            }
        }

        @Override
        public final void b() {
            // Clears the flag, so ads stay non-personalized.
            this.application.personalizedAds = false;
        }
    }
}
