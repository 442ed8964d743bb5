/*
 * Receives alarm, boot and notification-dismissal broadcasts and turns them into a recommendation
 * notification. An alarm intent carrying the wake extra goes through fireNotification, which
 * starts an AddonFetchThread. That thread's ServerCallback calls showOnMainThread, which posts
 * showNotification to the main looper. showNotification builds a notification whose tap stack
 * leads to MainActivity or to an addon detail screen, plus a delete intent that broadcasts back
 * here with no extras. showNotification and the dismissal branch both end by asking
 * NotificationScheduler to register the next local notification.
 */
package com.taldarel.mcpeaddons;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import java.util.HashMap;
import java.util.Map;

import utils.AnalyticsTracker;
import utils.NotificationScheduler;

public class AlarmReceiver extends BroadcastReceiver {

    private void showNotification(Context context,String title,String contents,Bitmap image,String addonId) {
        try {
            // Clears every key in this preferences file before showing; commit writes the change
            // synchronously.
            SharedPreferences manager = context.getSharedPreferences("LOCAL_NOTIFICATION_MANAGER", Context.MODE_PRIVATE);
            manager.edit().clear().commit();

            Intent mainIntent = new Intent(context, MainActivity.class);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(mainIntent);

            PendingIntent resultPendingIntent = null;

            // Without an addon id, a tap opens MainActivity over its parent stack. With one,
            // AddonDetailActivity is pushed on top, so Back returns to MainActivity. Both use
            // request code 0 with FLAG_UPDATE_CURRENT, so a newer notification replaces the extras
            // of the earlier pending intent.
            if(addonId==null) {
                resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                DebugLog.logWarn(DebugLog.callerTag(), "LocalNotification Direct connect to addonId " + addonId);
                Intent addonIntent = new Intent(context, AddonDetailActivity.class);
                addonIntent.putExtra("ADDONID",addonId);

                stackBuilder.addNextIntent(addonIntent);
                resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }



            // The delete intent carries no extras. When the user swipes the notification away,
            // onReceive therefore takes the no-extras branch, which cancels the alarm and
            // registers the next notification.
            Intent intent = new Intent(context, AlarmReceiver.class);
            PendingIntent delPendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            String channelId = "";
            if (title == null)
                title = "New Addons comes";

            if (contents == null)
                contents = "New Addons comes for you";

            // The package name serves as the channel id, the notification tag and the group key.
            channelId = context.getPackageName();

            HashMap<String, NotificationChannel> pastChannelMap = new HashMap<>();
            NotificationCompat.Builder builder = null;
            // On Android O and later a channel must exist before posting. An existing channel is
            // reused, and createNotificationChannel on it only updates its name to the current
            // title.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
                //channel의 importance를 변경해야 할 경우 새로운 채널에 새로운 아이디로 생성해야한다.

                if (channel == null) {
                    channel = new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_DEFAULT);
                }

                channel.setName(title);
                notificationManager.createNotificationChannel(channel);
                pastChannelMap.put(channelId, channel);

                // Collects the channels of the currently active notifications into pastChannelMap,
                // logging each one's name and description.
                StatusBarNotification[] barNotifis = notificationManager.getActiveNotifications();
                if(barNotifis!=null) {
                    for (StatusBarNotification notifi : notificationManager.getActiveNotifications()) {
                        DebugLog.logWarn(DebugLog.callerTag(), "Notification Channels : " + notifi.getNotification().getChannelId());
                        NotificationChannel channel2 = notificationManager.getNotificationChannel(notifi.getNotification().getChannelId());
                        DebugLog.logWarn(DebugLog.callerTag(), "Notification Channels detail : " + channel2.getName() + " : " + channel2.getDescription());
                        if (!pastChannelMap.containsKey(channel2.getId()))
                            pastChannelMap.put(channel2.getId(), channel2);
                    }
                }

                builder = new NotificationCompat.Builder(context, channelId);
            }
            else {
                // Below Android O, NotificationCompat ignores the channel id passed to the
                // builder.
                builder = new NotificationCompat.Builder(context, channelId);
            }


            builder.setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(title)
                    .setContentText(contents)
                    .setAutoCancel(true)
                    .setGroup(channelId)
                    .setDeleteIntent(delPendingIntent)
                    .setContentIntent(resultPendingIntent);

            // A downloaded image is shown as a big picture with the contents as its summary.
            // Without an image, text longer than 50 characters gets the expandable big-text style:
            // a 60-character body expands, while a 40-character one stays on a single line.
            if (image !=null) {
                builder.setLargeIcon(image);
                    builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(image)
                        .bigLargeIcon(null)
                        .setSummaryText(contents));
            } else if(contents.length()>50) {
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(contents));
            }

            builder.setDefaults(Notification.DEFAULT_ALL);

            builder.setPriority(NotificationCompat.PRIORITY_MAX);

            // Tag channelId with id 0 makes each new notification replace the previous one instead
            // of stacking.
            notificationManager.notify(channelId, 0, builder.build());

            Map<String, Object> sendParams = new HashMap<>();
            sendParams.put("title", title);
            sendParams.put("desc", contents);
            // String.valueOf turns a null id into the text "null", so the analytics map always
            // gets a value.
            sendParams.put("addonId", String.valueOf(addonId));
            AnalyticsTracker.getInstance().logCustomEvent("local_noti_send_real", sendParams);

        } catch(Exception e) {
            e.printStackTrace();
            Map<String, Object> errorParams = new HashMap<>();
            errorParams.put("error", String.valueOf(e.getLocalizedMessage()));
            AnalyticsTracker.getInstance().logCustomEvent("local_noti_send_real_xception", errorParams);
        }
        // Runs after both the success and the failure path, queuing the next local notification.
        NotificationScheduler.getInstance().registerLocalNotification(context, 0);
    }

    /**
     * Returns early when the user's OVERVIEW_DISABLE setting is on; otherwise it starts the
     * background fetch. Only if starting the thread throws does it show the default title and
     * contents directly, and only when both are non-null.
     */
    private void fireNotification(final Context context,final String title,final String contents) {
        try {
            SharedPreferences settings = context.getSharedPreferences("NOTIFICATIONS", Context.MODE_PRIVATE);

            boolean isOffRecommend = settings.getBoolean("OVERVIEW_DISABLE",false);
            if(isOffRecommend) {
                DebugLog.logWarn(DebugLog.callerTag(), "Not send recommend notification.. because off..");
                AnalyticsTracker.getInstance().logCustomEvent("local_noti_off", null);
                return;
            }

            AddonFetchThread fetchThread = new AddonFetchThread(this,context, title, contents);
            fetchThread.start();
        } catch (Exception e) {
            e.printStackTrace();
            Map<String, Object> errorParams = new HashMap<>();
            errorParams.put("error", String.valueOf(e.getLocalizedMessage()));
            AnalyticsTracker.getInstance().logCustomEvent("local_noti_fired_exception", errorParams);

            if(title!=null && contents!=null) {
                showNotification(context, title, contents, null,null);
            }
        }
    }

    /**
     * Posting to the main looper makes showNotification run on the main thread, whichever thread
     * the server callback arrives on.
     */
    final void showOnMainThread(final Context context, final String title, final String contents, final Bitmap image,final String addonId) {
        final Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                showNotification(context, title, contents, image, addonId);
            }
        });
    }

    /**
     * Handles three cases: boot completed, an intent without extras (the delete intent from a
     * dismissed notification), and an intent flagged WAKE_FROM_ADDON_ALARM. Any other intent that
     * has extras is ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        if(intent==null)  return;

        // The defaults are read before branching and become the fallback text when the server
        // reply has no title or body.
        String title = NotificationScheduler.getInstance().getDefaultTitle(context);
        String contents = NotificationScheduler.getInstance().getDefaultBody(context);

        if(intent.getAction()!=null && intent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")) {
            String identifier = "local_noti_restart";
            // A saved future time is scheduled again. A time that passed while the device was off
            // fires now. A saved value of zero or less cancels the alarm. For example, a saved
            // time 90000 ms ahead is re-registered and logs 90 seconds left.
            long savedAlarm = NotificationScheduler.getInstance().getAlarmMs(context);
            if (savedAlarm > 0) {
                if(System.currentTimeMillis()< savedAlarm) {
                    NotificationScheduler.getInstance().scheduleAlarm(context, savedAlarm);
                    long secondsLeft = (savedAlarm-System.currentTimeMillis()) / 1000;
                    AnalyticsTracker.getInstance().logCustomEvent(identifier+"_register", null);
                    DebugLog.logWarn(DebugLog.callerTag(), "Alarm Test.. Re-register .. after " + (int)secondsLeft);
                } else {
                    AnalyticsTracker.getInstance().logCustomEvent(identifier+"_fire", null);
                    DebugLog.logWarn(DebugLog.callerTag(), "Alarm Test.. Fire now.. ");
                    fireNotification(context, title, contents);
                }
            } else {
                AnalyticsTracker.getInstance().logCustomEvent(identifier+"_reset", null);
                NotificationScheduler.getInstance().cancelAlarm(context);
            }
            return;
        } else if(intent.getExtras() == null){
            AnalyticsTracker.getInstance().logCustomEvent("local_noti_fired_cancel_by_user", null);
            // Cancels the pending alarm and then registers a fresh local notification with
            // argument 0.
            NotificationScheduler.getInstance().cancelAlarm(context);
            NotificationScheduler.getInstance().registerLocalNotification(context, 0);
            return;
        } else {

            boolean isFromAlarm = intent.getBooleanExtra("WAKE_FROM_ADDON_ALARM", false);
            if(isFromAlarm) {
                // A term day of -999 or a negative saved alarm time ends this path without firing
                // or rescheduling. Unlike the boot branch, a saved time of exactly zero still
                // fires here.
                if (NotificationScheduler.getInstance().getTermDay(context) == -999) return;

                long savedAlarm = NotificationScheduler.getInstance().getAlarmMs(context);
                if (savedAlarm < 0) return;

                AnalyticsTracker.getInstance().logCustomEvent("local_noti_fire", null);
                fireNotification(context, title, contents);
            }
            return;
        }
    }
}
