/*
 * Counts activity lifecycle events in static counters that only grow, so every instance shares
 * them: the app counts as visible while starts outnumber stops and as in the foreground while
 * resumes outnumber pauses. Each activity start cancels the notification alarm and records the
 * time in seconds. When the last started activity stops, it registers a local notification,
 * passing the time since that most recent start.
 */
package com.taldarel.mcpeaddons;

import android.app.Activity;
import android.os.Bundle;

import utils.NotificationScheduler;

/**
 * Counts activity lifecycle events to tell whether the application is visible or in the foreground.
 */

class MyLifecycleHandler implements android.app.Application.ActivityLifecycleCallbacks {
    private static int resumed;
    private static int paused;
    private static int started;
    private static int stopped;

    private static long startedTs;

    @Override
    public void onActivityResumed(Activity activity) {
        ++resumed;
        Logger.D(Logger.getTag(), "application is in " +
                "resumed: " + (resumed > paused));
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ++paused;
        Logger.D(Logger.getTag(), "application is in " +
                "paused: " + (resumed > paused));
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ++started;
        Logger.D(Logger.getTag(), "application is " +
                "started: " + (started > stopped));
        NotificationScheduler.getInstance().cancelAlarm(Application.getAppContext());
        startedTs = System.currentTimeMillis() / 1000;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ++stopped;
        Logger.D(Logger.getTag(), "application is " +
                "stopped: " + (started > stopped));
        // Switching between two activities starts the new one before stopping the old one, so the
        // counts only become equal once the app has fully left view.
        if (started <= stopped) {
            Logger.W(Logger.getTag(), "LocalNotification register ");
            // startedTs minus now is zero or negative: a start at 1000 s and a stop at 1300 s
            // gives -300, which is then narrowed to int.
            long t = (startedTs - System.currentTimeMillis() / 1000);
            Logger.W(Logger.getTag(), "DATE AAA :: Running " +t);
            NotificationScheduler.getInstance().registerLocalNotification(Application.getAppContext(), (int) t);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Logger.D(Logger.getTag(), "application is visible destroyed");
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    /**
     * For example, 3 starts and 2 stops gives true; equal counts give false.
     */
    public static boolean isApplicationVisible() {
        return started > stopped;
    }

    public static boolean isApplicationInForeground() {
        return resumed > paused;
    }


}
