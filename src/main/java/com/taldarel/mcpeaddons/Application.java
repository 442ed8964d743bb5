package com.taldarel.mcpeaddons;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.taldarel.mcpeaddons.addonlist.AddonListAdapter;

/**
 * The application: sets up the image loader and the activity trackers, and is the process
 * lifecycle observer whose onStart Application_LifecycleAdapter calls when the app comes to the
 * foreground.
 */
public class Application extends android.app.Application implements LifecycleObserver {
    private static Application instance;
    private static Activity currentActivity;

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static Context getContext() {
        return instance;
    }

    public static Application getInstance() {
        return instance;
    }

    /**
     * The last started activity, or null once it stopped.
     */
    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static boolean isTablet(Context context) {
        return AddonListAdapter.isLargeScreen(context);
    }

    public static boolean isLargeScreen(Context context) {
        return AddonListAdapter.isLargeScreen(context);
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Phones are locked to portrait, tablets may rotate.
     */
    public static boolean isRotationAllowed(Context context) {
        return isTablet(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        Fresco.initialize(this);

        registerActivityLifecycleCallbacks(new LifecycleTracker());
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // The next activity starts before the previous one stops, so only the last stop
                // clears it.
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });

        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    /**
     * The app came to the foreground: list ads whose loads all failed are requested again.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onStart() {
        if (Constants.USE_AD) {
            AdsManager.getInstance().reloadIfNeeded(this);
        }
    }
}
