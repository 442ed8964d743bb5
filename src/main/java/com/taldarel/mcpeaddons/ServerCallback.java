/*
 * Handles the recommendation reply for an AddonFetchThread. On success it takes the title and body
 * from the reply, falling back to the thread's defaults. It also reads an addon id and, when a url
 * is present, downloads and decodes a picture. It then asks the thread's AlarmReceiver to show the
 * notification, even if parsing failed partway. On failure, a code of 550 reschedules the alarm
 * after the number of seconds in message; any other error goes to analytics and nothing is shown.
 */
package com.taldarel.mcpeaddons;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import utils.AnalyticsTracker;
import utils.NotificationScheduler;

class ServerCallback implements AddonsApiClient.ResponseCallback {

    final AddonFetchThread addonFetchThread;

    ServerCallback(AddonFetchThread addonFetchThread) {
        this.addonFetchThread = addonFetchThread;
    }

    @Override
    public void onResult(boolean success, String channel, Object data) {
        DebugLog.logWarn(DebugLog.callerTag(), "LocalNotification Result : " + data);

        String title = addonFetchThread.title;
        String content = addonFetchThread.body;
        // Stays null when no url is given or the download fails, and the notification then has no
        // picture.
        Bitmap image = null;

        if (success) {
                String addonId = null;
                try {
                    // The cast expects the reply to be a JSONObject. Any other type throws into
                    // the catch below, which keeps whatever title and content were set before the
                    // failure.
                    Map<String, Object> map = JsonUtils.jsonObjectToMap((JSONObject) data);

                    if (map.containsKey("title"))
                        title = String.valueOf(map.get("title"));
                    if (map.containsKey("body"))
                        content = String.valueOf(map.get("body"));

                    if (map.containsKey("content")) {
                        Map<String, Object> subMap = (Map<String, Object>) map.get("content");
                        if (subMap.containsKey("id"))
                            addonId = String.valueOf(subMap.get("id"));

                        // The addon's own title becomes the body only when the reply had no
                        // top-level body.
                        if (subMap.containsKey("title") && !map.containsKey("body"))
                            content = String.valueOf(subMap.get("title"));
                        if (subMap.containsKey("url")) {
                            // The download runs synchronously inside onResult. The finally block
                            // disconnects even if decoding throws.
                            URL url = new URL(String.valueOf(subMap.get("url")));
                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                            try {
                                connection.setDoInput(true);
                                connection.connect();
                                // decodeStream returns null for data that is not an image, leaving
                                // the notification without a picture.
                                image = BitmapFactory.decodeStream(connection.getInputStream());
                            } finally {
                                connection.disconnect();
                            }
                        }
                    }
                } catch (Exception e) {
                    Map<String, Object> errorParams = new HashMap<>();
                    errorParams.put("error", String.valueOf(e.getLocalizedMessage()));
                    AnalyticsTracker.getInstance().logCustomEvent("local_noti_exception_parsing", errorParams);
                    e.printStackTrace();
                }
            // Sits outside the try, so a notification is shown even when parsing or the image
            // download failed.
            addonFetchThread.receiver.showOnMainThread(addonFetchThread.context, title, content, image, addonId);
        } else {
            DebugLog.logWarn(DebugLog.callerTag(), "Fallback.. " + data);
            try {
                Map<String,Object> map = JsonUtils.jsonObjectToMap((JSONObject) data);
                // Code 550 carries a retry delay in seconds in message; message 3600 schedules the
                // alarm 3,600,000 ms from now. after*1000 is computed in int, so delays above
                // about 2,147,483 seconds overflow before being added to the current time.
                if(map.containsKey("code") && Integer.parseInt(String.valueOf(map.get("code")))==550 ) {
                    // rule fallback..
                    int after = Integer.parseInt(String.valueOf(map.get("message")));
                    NotificationScheduler.getInstance().scheduleAlarm(addonFetchThread.context, System.currentTimeMillis()+(after*1000));
                    // The event map is built by parsing a small JSON string, so after is logged as
                    // a string value.
                    AnalyticsTracker.getInstance().logCustomEvent("Local Notification Fallback", new Gson().fromJson("{'after':" + "'" + after + "'" + "}", Map.class));
                    return;
                } else {
                    // For any other code, or a map without a code, the whole reply map is logged,
                    // and no notification is shown or alarm rescheduled.
                    AnalyticsTracker.getInstance().logCustomEvent("local_noti_server_error", map);
                }
            } catch (Exception e) {
                // Reached when the reply is not a JSONObject, or when its code or message is not a
                // number.
                AnalyticsTracker.getInstance().logCustomEvent("local_noti_server_error_exception", null);
                e.printStackTrace();
            }

        }
    }
}
