/*
 * Counts activity lifecycle callbacks in static fields shared by every instance, to tell when the
 * app comes to the foreground or goes to the background. Each activity start cancels the pending
 * alarm and stamps a start time in seconds. When the stop count catches up with the start count,
 * the elapsed seconds are passed on to schedule a local notification.
 */
package com.taldarel.mcpeaddons;

import android.app.Activity;
import android.os.Bundle;

import utils.NotificationScheduler;

class LifecycleTracker implements android.app.Application.ActivityLifecycleCallbacks {
    private static int resumed;
    private static int paused;
    private static int started;
    private static int stopped;
    /**
     * Seconds since the epoch at the latest activity start; each start overwrites it, so switching
     * activities moves it forward.
     */
    private static long startTime;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        utils.DebugLog.logDebug(utils.DebugLog.getCallerTag(), "application is visible destroyed");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // resumed greater than paused means some activity is still in the foreground.
        ++paused;
        utils.DebugLog.logDebug(utils.DebugLog.getCallerTag(), "application is in paused: " + (resumed > paused));
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ++resumed;
        utils.DebugLog.logDebug(utils.DebugLog.getCallerTag(), "application is in resumed: " + (resumed > paused));
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ++started;
        utils.DebugLog.logDebug(utils.DebugLog.getCallerTag(), "application is started: " + (started > stopped) + " : " + activity);
        NotificationScheduler.getInstance().cancelAlarm(Application.getContext());
        startTime = System.currentTimeMillis()/1000;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ++stopped;
        utils.DebugLog.logDebug(utils.DebugLog.getCallerTag(), "application is stopped: " + (started > stopped));
        // No started activity is left: the application went to background
        if (started <= stopped) {
            utils.DebugLog.logWarning(utils.DebugLog.getCallerTag(), "LocalNotification register ");
            long stopTime = System.currentTimeMillis()/1000;
            // Counts from the latest start only, e.g. a start at 1000 s and a stop at 1090 s gives
            // 90.
            long runTime = stopTime - startTime;

            DebugLog.logWarn(DebugLog.callerTag(), "DATE AAA :: Running " + runTime);

            NotificationScheduler.getInstance().registerLocalNotification(Application.getContext(), (int)runTime);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

}
