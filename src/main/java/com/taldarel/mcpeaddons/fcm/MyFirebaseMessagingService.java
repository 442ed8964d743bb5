/*
 * Receives Firebase Cloud Messaging callbacks and turns them into local notifications. onNewToken
 * passes a refreshed registration token to AddonsApiClient. onMessageReceived pulls the title,
 * body and data map out of a message and hands them to showPushNotification. That method takes one
 * of three paths, chosen by the data keys: a "url" push opens a web view, a "retention_interval"
 * push compares the server's addon count with counts kept in shared preferences, and any other
 * push shows its "message" text through showNotification. Both notification paths post with id 0,
 * so each new notification replaces the one shown before.
 */
package com.taldarel.mcpeaddons.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.taldarel.mcpeaddons.AddonsApiClient;
import com.taldarel.mcpeaddons.Application;
import com.taldarel.mcpeaddons.DebugLog;
import com.taldarel.mcpeaddons.HelpActivity;
import com.taldarel.mcpeaddons.MainActivity;
import com.taldarel.mcpeaddons.R;
import com.taldarel.mcpeaddons.SplashActivity;

import java.util.HashMap;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private void showNotification(String message) {
        // Posts a plain notification with the app name as title and message as its text; a tap
        // opens SplashActivity.
        DebugLog.logWarn(DebugLog.callerTag(), ("Firebase : "+message));

        Intent i = new Intent(this, SplashActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching PendingIntent. Android 12
        // and later require a mutability flag such as FLAG_IMMUTABLE.
        PendingIntent pi = PendingIntent.getActivity(this, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getPackageName())
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(defaultSoundUri)
                .setContentIntent(pi);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O a notification shows only on a channel: the app's own, as AlarmReceiver's.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not change its importance, so
            // repeating this on every call is harmless.
            notificationManager.createNotificationChannel(new NotificationChannel(getPackageName(), getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }

        // Id 0 is also used by showPushNotification, so either path replaces the other's
        // notification.
        notificationManager.notify(0, notificationBuilder.build());
    }

    private void updateUserData(String token) {
        HashMap _params = new HashMap();
        // The client's stored device token and the new registration token. The response is only logged.
        _params.put("android_id", AddonsApiClient.getInstance().getDeviceToken());
        _params.put("registration_token", token);

        DebugLog.logWarn(DebugLog.callerTag(), "Update User Data.. Params :: "+_params);

        AddonsApiClient.getInstance().updateUser(_params,
                new AddonsApiClient.ResponseCallback() {
                    @Override
                    public void onResult(boolean success, String message, Object result) {
                        DebugLog.logWarn(DebugLog.callerTag(), "Update User Data.. " + success+" :: "+result);

                    }
                });
    }

    private String getStringValue(Map data, String key) {
        // Never returns null: a missing key gives "" and a key mapped to null gives "null".
        if (data.containsKey(key) == false) return "";

        return data.get(key) instanceof String ? (String) data.get(key) : String.valueOf(data.get(key));
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map _data = null;
        String _title = null;
        String _message = null;


        DebugLog.logWarn(DebugLog.callerTag(), "Firebase Received : "+remoteMessage.getData());
        DebugLog.logWarn(DebugLog.callerTag(), "From: "+remoteMessage.getFrom());

        if (remoteMessage.getData().size() > 0) {
            DebugLog.logWarn(DebugLog.callerTag(), "Message data payload: "+remoteMessage.getData());
        }

        if (remoteMessage.getNotification() != null) {
            DebugLog.logWarn(DebugLog.callerTag(), "Message Notification Body: "+remoteMessage.getNotification().getBody());
        }


        // Each read has its own try, so a failure in one, such as getNotification() returning null, leaves only
        // that value null.
        try {
            _title = remoteMessage.getNotification().getTitle();
        }catch (Exception e) {}

        try {
            _message = remoteMessage.getNotification().getBody();
        }catch (Exception e) {}

        try {
            _data = remoteMessage.getData();
        }catch (Exception e) {}

        // Any of the three values may be null here; showPushNotification ignores the call only
        // when all three are null.
        showPushNotification(_title, _message, _data);
    }

    @Override
    public void onNewToken(String token) {
        Log.d("MyFirebaseMsgService", "Refreshed token: " + token);

        updateUserData(token);
    }

    public void showPushNotification(String _title, String _message, Map _data) {
        // Nothing to show when the message had no title, no body and no data.
        if (_title == null && _message == null && _data == null) return;

        if (_data.containsKey("url") == true) {
            String _url = getStringValue(_data, "url");


            // Builds a back stack: MainActivity's manifest parents, then MainActivity, then
            // HelpActivity with the url. Pressing back from the web view therefore returns to
            // MainActivity.
            Intent resultIntent = new Intent(this, MainActivity.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent( resultIntent );

            PendingIntent resultPending;
            if (_url == null) {
                resultPending = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }
            else {
                DebugLog.logWarn(DebugLog.callerTag(), "LocalNotification Direct connect to news " + _url);

                resultIntent = new Intent(this, HelpActivity.class);
                resultIntent.putExtra("WEBVIEW_TITLE", "News");
                resultIntent.putExtra("WEBVIEW_URL", _url);

                stackBuilder.addNextIntent( resultIntent );
                resultPending = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }

            try {
                // Data values win over the notification payload. A "message_format" holding
                // [COUNT], with "count" present, wins over both: "[COUNT] new addons" with count
                // "12" becomes "12 new addons".
                _message = _data.containsKey("message") ? getStringValue(_data, "message") : _message;
                if (_data.containsKey("message_format") == true && _data.containsKey("count") == true && getStringValue(_data, "message_format").contains("[COUNT]") == true) {
                    _message = getStringValue(_data, "message_format").replace("[COUNT]", getStringValue(_data, "count"));
                }

                // Same rule for the title, using "title_format", [TITLE_COUNT] and
                // "title_format_count".
                _title = _data.containsKey("title") ? getStringValue(_data, "title") : _title;
                if (_data.containsKey("title_format") == true && _data.containsKey("title_format_count") == true && getStringValue(_data, "title_format").contains("[TITLE_COUNT]") == true) {
                    _title = getStringValue(_data, "title_format").replace("[TITLE_COUNT]", getStringValue(_data, "title_format_count"));
                }

                // Get an instance of the Notification manager
                NotificationManager mNotifyManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

                // Keyed by channel id: this push's url first, then the channel of each active
                // notification, each added once.
                Map<String, NotificationChannel> _channels = new HashMap();

                // Android Oreo Notification System
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Create a Notification channel, keyed by the url
                    NotificationChannel mChannel = mNotifyManager.getNotificationChannel(_url);
                    if (mChannel == null) {
                        mChannel = new NotificationChannel(_url, _title, NotificationManager.IMPORTANCE_DEFAULT);
                    }
                    // The name is reset to the latest title on every push, and
                    // createNotificationChannel then updates the existing channel's name. Each
                    // distinct url therefore gets its own channel in system settings.
                    mChannel.setName(_title);
                    mNotifyManager.createNotificationChannel(mChannel);
                    _channels.put(_url, mChannel);

                    if (mNotifyManager.getActiveNotifications() != null) {
                        for (StatusBarNotification active : mNotifyManager.getActiveNotifications()) {
                            DebugLog.logWarn(DebugLog.callerTag(), "Notification Channels : " + active.getNotification().getChannelId());
                            NotificationChannel activeChannel = mNotifyManager.getNotificationChannel(active.getNotification().getChannelId());
                            DebugLog.logWarn(DebugLog.callerTag(), "Notification Channels detail : " + activeChannel.getName() +" : " +activeChannel.getDescription());
                            if (_channels.containsKey(activeChannel.getId()) == false) {
                                _channels.put(activeChannel.getId(), activeChannel);
                            }
                        }
                    }
                }

                // The channel id must equal the url so that, on Android O and later, the
                // notification lands on the channel created above.
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, _url);

                mBuilder.setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(_title)
                        .setContentText(_message)
                        .setAutoCancel(true)
                        .setGroup(this.getPackageName())
                        .setContentIntent(resultPending);

                mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);

                // Priority only matters before Android O; from O onward the channel's importance
                // decides.
                mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

                // A null message throws here and the catch swallows it, so nothing is shown. Only
                // messages over 50 characters get the big text style.
                if (_message.length() > 50) {
                    NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
                    bigText.bigText(_message);

                    mBuilder.setStyle(bigText);
                }

                mNotifyManager.notify(0, mBuilder.build());
                DebugLog.logWarn(DebugLog.callerTag(), "Push send..");
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (_data.containsKey("retention_interval") == true) {
            // There is no catch in this branch. A missing "addons_count" or "retention_interval"
            // makes getStringValue give "", and the parse throws NumberFormatException out of the
            // method.
            int _addons = Integer.parseInt(getStringValue(_data, "addons_count"));
            long _interval = Long.parseLong(getStringValue(_data, "retention_interval"));


            String _format = getStringValue(_data, "message_format");
            // Only version 1 (written "1" or "1.0") uses the count logic. Any other value, such as
            // "2", shows the plain "message" text instead.
            double _version = Double.valueOf(getStringValue(_data, "message_format_version"));

            if (_version != 1) {
                showNotification(getStringValue(_data, "message"));
                return;
            }

            SharedPreferences sharedPrefs = Application.getInstance().getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE);
            // Stored in seconds, to match _now and _interval. A missing value reads as 0, so the
            // time check passes for any interval smaller than the current epoch seconds.
            long _last_time = sharedPrefs.getLong("PREF_LAST_TIME_SEC", 0);

            int _local_count = sharedPrefs.getInt("PREF_ADDON_COUNT", 0);
            // Example: server 120, local 100 gives a delta of 20, and "[COUNT] new addons" becomes
            // "20 new addons".
            int _delta = _addons - _local_count;

            String _retentionMessage = _format.replace("[COUNT]", String.valueOf(_delta));

            long _now = (System.currentTimeMillis() / 1000);

            DebugLog.logWarn(DebugLog.callerTag(), "STAT ::: "+_now+" :: "+_last_time+" :: "+_interval+" :: "+((_last_time+_interval) < _now));

            // Shown only after the interval has elapsed and there are new addons. For example,
            // last 1000, interval 3600 and now 5000 give 4600 < 5000, so the message shows when
            // the delta is positive.
            if (((_last_time+_interval) < _now) && _delta > 0) {
                showNotification(_retentionMessage);
            }

        }
        else {
            // A push without a "message" key still posts a notification, with empty text.
            showNotification(getStringValue(_data, "message"));
        }
    }

}
