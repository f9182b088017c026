package com.mivorio.dev653890.app655689;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.google.ads.consent.ConsentForm;

/**
 * MivorioApplication
 * Main application instance.
 */
public class MivorioApplication extends AirBopApplication {

    public interface ForegroundListener {
        void onForegroundChanged(boolean inForeground);
    }

    /**
     * Number of started activities not yet stopped. Zero means no activity is visible; the
     * listener hears only the 0→1 and 1→0 changes.
     */
    public int activityStartCount = 0;
    public static ForegroundListener foregroundListener = null;

    private static Resources resources;
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    public MivorioApplication() {
        super();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate(), so classes in secondary dex files
        // can load.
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
                // Only the first start reports foreground. Moving between activities keeps the
                // count above zero, because the next activity starts before the previous one
                // stops.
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
                // Background is reported only when the last started activity stops.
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
        // Both statics stay null until this point. getAppContext() returns null before onCreate()
        // reaches here.
        resources = getResources();
        appContext = getApplicationContext();

        StartupTasks.run();
        ApplicationSetup.init(this);
    }

    /**
     * onBackground receives appContext, which is still null if this runs before onCreate().
     */
    static void setForeground(boolean inForeground) {
        if (inForeground) {
            ForegroundPolicy.onForeground();
        } else {
            ForegroundPolicy.onBackground(appContext);
        }
    }

    private final String nullMarker = "null";

    ConsentForm consentForm;
    boolean personalizedAds;


}
