/*
 * Robolectric tests of the recommendation notification that is scheduled when the app leaves view.
 * Before each test, the process lifecycle initializer is started and a remote config with a
 * one-day delay, a title and a body is written. leaveApp runs the splash and MainActivity, stops
 * MainActivity and returns the alarm it set. ringADayLater moves the stored set-time back a day,
 * fires that alarm and idles the looper. The tests check the shown notification and its tap, the
 * delay added by time spent in the app, rescheduling after boot or an early ring, and the opt-out
 * switch.
 */
package com.taldarel.mcpeaddons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;
import android.widget.Switch;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/** The recommended add-on notification, from the app leaving view to the tap on it. */
public class RecommendNotificationTest extends AppTestCase {
    /**
     * 24 × 60 × 60 × 1000 milliseconds.
     */
    private static final long DAY_MS = 86400000L;

    private AlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void newProcess() throws Exception {
        // Registers the lifecycle-process initializer under the app's authority, so each test
        // starts with process-level lifecycle observation set up.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.taldarel.mcpeaddons.lifecycle-process");
        alarms = app.getSystemService(AlarmManager.class);
        notifications = app.getSystemService(NotificationManager.class);
        // Remote config: the notification comes a day after the app was left.
        File config = File.createTempFile("remoteconfig", ".json");
        config.deleteOnExit();
        // local_noti_term_day of 1 is the one-day delay that leaveApp's assertion expects.
        Files.write(config.toPath(), "{\"local_noti_term_day\": 1, \"local_noti_title\": \"New add-ons\", \"local_noti_body\": \"Come and see\"}"
                .getBytes(StandardCharsets.UTF_8));
        System.setProperty("remoteconfig.file", config.getPath());
    }

    /** The launcher (which finishes before it starts) and the main screen, then home pressed: the alarm it sets. */
    private ShadowAlarmManager.ScheduledAlarm leaveApp() {
        // Only create is called on the splash, as its javadoc says it finishes before start; its
        // started intent still feeds MainActivity.
        Robolectric.buildActivity(SplashActivity.class).create();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // Pause and stop stand in for pressing home, and the alarm must be set by then.
        main.pause().stop();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // Allows 60 s of slack: an alarm set at time T must trigger between T + 86,340,000 and T +
        // 86,460,000 ms.
        assertTrue(Math.abs(alarm.triggerAtTime - (System.currentTimeMillis() + DAY_MS)) < 60000);
        return alarm;
    }

    /** The alarm rings a day after it was set (the time it was set is kept in files/notification.json). */
    private void ringADayLater(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // The store must already exist, written when the alarm was set; otherwise readAllBytes
        // throws.
        File store = new File(app.getFilesDir(), "notification.json");
        JSONObject values = new JSONObject(new String(Files.readAllBytes(store.toPath()), StandardCharsets.UTF_8));
        // Subtracting a day makes the stored set-time look a day older, e.g. 1,000,000,000,000
        // becomes 999,913,600,000, so firing now counts as a day later.
        values.put("CURRENT_MS", values.getLong("CURRENT_MS") - DAY_MS);
        Files.write(store.toPath(), values.toString().getBytes(StandardCharsets.UTF_8));
        shadowOf(alarms).fireAlarm(alarm);
        // Idling runs the work the fired alarm posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void leavingTheAppBringsARecommendationThatOpensItsDetail() throws Exception {
        ringADayLater(leaveApp());
        // Exactly one notification is expected; any other count keeps waiting.
        waitFor("the notification", () -> shadowOf(notifications).size() == 1);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Picked for you", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("You may like Dragon Mounts", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Sending the content intent can start more than one activity, so the loop drains every
        // start and keeps the ADDONID of the last AddonDetailActivity.
        shown.contentIntent.send();
        String opened = null;
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (next.getComponent().getClassName().equals(AddonDetailActivity.class.getName())) {
                opened = next.getStringExtra("ADDONID");
            }
        }
        assertEquals("a108", opened);
    }

    @Test
    public void timeSpentInTheAppIsAddedToTheDelay() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).create();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // Three seconds spent in the app must push the trigger past now plus a full day.
        Thread.sleep(3000);
        main.pause().stop();
        assertTrue(shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime > System.currentTimeMillis() + DAY_MS);
    }

    @Test
    public void rebootAndTooEarlyAlarmReschedule() {
        long due = leaveApp().triggerAtTime;
        // With the alarm taken out, the only alarm checked next is the one the boot broadcast
        // sets.
        shadowOf(alarms).getNextScheduledAlarm(); // a reboot drops the alarm
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The same trigger time shows the alarm is rebuilt from the kept set-time, not from the
        // boot moment.
        assertEquals(due, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);

        // Rung within the hour it was set: the server answers 550 with the seconds to wait (3600).
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        // A trigger earlier than half a day before due tells the one-hour retry apart from the
        // original day-later alarm.
        waitFor("rescheduled", () -> shadowOf(alarms).peekNextScheduledAlarm() != null
                && shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime < due - DAY_MS / 2);
        // 3600 seconds from the reply is 3,600,000 ms, checked within 60 s of now.
        assertTrue(Math.abs(shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime - (System.currentTimeMillis() + 3600000)) < 60000);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void optOutStopsIt() throws Exception {
        // The recommend switch starts checked; one click turns it off, and the settings screen is
        // destroyed before the app is left.
        ActivityController<NotificationsActivity> settings = Robolectric.buildActivity(NotificationsActivity.class).setup();
        Switch recommend = settings.get().findViewById(R.id.switch_recommend);
        assertTrue(recommend.isChecked());
        recommend.performClick();
        settings.pause().stop().destroy();

        // Counting the logged events first lets subList scan only those logged after the alarm
        // rang.
        int before = FirebaseAnalytics.getInstance(app).getLoggedEvents().size();
        ringADayLater(leaveApp());
        List<Pair<String, Bundle>> events = FirebaseAnalytics.getInstance(app).getLoggedEvents();
        boolean off = false;
        for (Pair<String, Bundle> event : events.subList(before, events.size())) {
            // Accumulated with |=, so one custom_local_noti_off event anywhere in the slice is
            // enough.
            off |= event.first.equals("custom_local_noti_off");
        }
        assertTrue(off);
        assertEquals(0, shadowOf(notifications).size());
    }
}
