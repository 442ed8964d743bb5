package com.taldarel.mcpeaddons;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.facebook.FacebookSdk;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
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

        FacebookSdk.sdkInitialize(this);
        // Images are pooled in Java memory and decoded by the platform, so no native library is
        // needed.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .build());

        // LifecycleTracker schedules the recommendation alarm when the app leaves view; this one
        // also keeps the started activity.
        registerActivityLifecycleCallbacks(new LifecycleTracker() {
            @Override
            public void onActivityStarted(Activity activity) {
                super.onActivityStarted(activity);
                currentActivity = activity;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                super.onActivityStopped(activity);
                // The next activity starts before the previous one stops, so only the last stop
                // clears it.
                if (currentActivity == activity) {
                    currentActivity = null;
                }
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
