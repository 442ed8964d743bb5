/*
 * Runs one time-limited referral event. It holds the event definition passed to setEventData and
 * uses its enabled flag and its from/to Unix seconds to decide whether the event is active, ended
 * or due to be shown. Per-event state (invite link, completed actions, host user id, next show
 * time) is kept in the EVENT_PREF preferences, keyed by event code. Joining creates an invite link
 * through InviteLinkTask and InviteLinkListener, which call back into submitLink. Actions and
 * submissions are POSTed, and rankings fetched with GET, through blocking HttpURLConnection
 * helpers that sign event-API requests and report through ResponseCallback. One lazily created
 * instance is shared, and its advertising-based tracking id is resolved in the background and
 * cached in preferences.
 */
package com.taldarel.mcpeaddons.event;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.gson.Gson;
import com.taldarel.mcpeaddons.AddonUtils;
import com.taldarel.mcpeaddons.AddonsApiClient;
import com.taldarel.mcpeaddons.Application;
import com.taldarel.mcpeaddons.DebugLog;
import com.taldarel.mcpeaddons.JsonUtils;
import com.taldarel.mcpeaddons.Native;
import com.taldarel.mcpeaddons.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EventManager {

    /**
     * Receives the outcome of the event calls: the success flag, the response's optional cursor
     * string, and a data value. On success the data is the response's data field; on failure it is
     * the server error object, an errorJson object, a plain message string or null, depending on
     * which path failed.
     */
    public interface ResponseCallback {
        void onResult(boolean success, String cursor, Object data);
    }

    /**
     * Static, so it is shared by every instance; the constructor, getUserId and getUserAgent each
     * fill it from Application.getAppContext when it is still null.
     */
    private static Context appContext;
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static EventManager instance;
    /**
     * EVENT_PREF store holding EVENT_ADID, EVENT_SHOW_TS, EVENT_HOST_USERID and the per-event keys
     * EVENT_{code}_LINK and EVENT_{code}_{actionId}.
     */
    private SharedPreferences prefs;

    /**
     * Null until setEventData runs; isEnabled and isEventActive report false while it is null.
     */
    private EventData eventData;
    /**
     * Cached User-Agent header value, built once by getUserAgent.
     */
    private String userAgent;
    /**
     * Overwritten on every getUserId call with the value held by AddonsApiClient.
     */
    private String userId;

    /**
     * Filled asynchronously by initTrackingId, so its id can be null for a while after start;
     * getTrackingId then falls back to the EVENT_ADID value saved by an earlier lookup.
     */
    private TrackingIdHolder trackingHolder;

    /**
     * The me entry from the last successful fetchRanking response.
     */
    private Map rankingMe;

    /**
     * Filled by loadAppInfo; these fields only feed the User-Agent string built in getUserAgent.
     */
    public String packageName;
    public String appVersion;
    public String deviceName;
    public String osName;
    public String osVersion;

    /**
     * The system property events.base.url overrides the built-in API root. Requests whose URL
     * starts with this value get the timestamp and token headers, and it is also the prefix
     * stripped off before signing.
     */
    private String getBaseUrl() {
        return System.getProperty("events.base.url", "https://api.backend.example/6");
    }


    /**
     * prefs must be opened before initTrackingId, because the background lookup writes the
     * resolved id into it.
     */
    private EventManager() {
        if (appContext == null)
            appContext = Application.getAppContext();

        DebugLog.logWarn(DebugLog.callerTag(), "Application Context " + appContext);

        prefs = appContext.getSharedPreferences("EVENT_PREF", Context.MODE_PRIVATE);

        initTrackingId();
    }

    /**
     * Sent as the android_id header on every GET and JSON request.
     */
    public static String getAndroidId() {
        return Settings.Secure.getString(Application.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Installs an empty holder and resolves the id on AsyncTask's background executor. The method
     * returns at once, so the id may still be null right after this call.
     */
    private void initTrackingId() {
        trackingHolder = new TrackingIdHolder();
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                AdvertisingIdClient.Info adInfo = null;
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(Application.getAppContext());

                    // When the user limits ad tracking, a device id from AddonUtils replaces the
                    // advertising id. Otherwise the advertising id is taken only if it is present;
                    // if it is absent, the holder stays null.
                    if (adInfo.isLimitAdTrackingEnabled()) {
                        String trackingId = AddonUtils.getDeviceId();
                        DebugLog.logWarn(DebugLog.callerTag(), "Tracking ID Generated " + trackingId);

                        trackingHolder.setTrackingId(trackingId);
                    } else {
                        DebugLog.logWarn(DebugLog.callerTag(), "Tracking ID ENABLED" + trackingHolder.getTrackingId());

                        if (adInfo.getId() != null)
                            trackingHolder.setTrackingId(adInfo.getId());
                    }


                    // Persisting the id lets getTrackingId answer from EVENT_ADID on later
                    // launches, before this lookup completes.
                    if (trackingHolder.getTrackingId() != null)
                        prefs.edit().putString("EVENT_ADID", trackingHolder.getTrackingId()).commit();
                    DebugLog.logWarn(DebugLog.callerTag(), "Tracking ID " + trackingHolder.getTrackingId() + " :: " + getTrackingId());
                } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The thread asks the dynamic-link helper for a short link. InviteLinkListener then either
     * submits it through submitLink or reports failure to the same callback.
     */
    private void createInviteLink(EventManager.ResponseCallback callback) {
        new InviteLinkTask(this, callback).start();
    }

    /**
     * Reports success without a request whenever a link is already saved for the active event; a
     * link the server accepts is saved before the callback runs. The POST runs on a new thread, so
     * the callback fires on that thread.
     */
    final void submitLink(String link, ResponseCallback callback) {
        if (getSavedLink() != null) {
            if (callback != null)
                callback.onResult(true, null, null);

            return;
        }

        new Thread() {
            @Override
            public void run() {
                Map params = new HashMap();
                params.put("link", link);
                submitEventData(params, new ResponseCallback() {
                    @Override
                    public void onResult(boolean success, String cursor, Object data) {
                        // Only a link the server accepted is stored, so after a failed submit the
                        // next joinEvent finds no saved link and creates a new one.
                        if (success)
                            saveEventLink(link);
                        if (callback != null)
                            callback.onResult(success, cursor, data);
                    }
                });
            }
        }.start();

    }

    /**
     * With no active event no action counts as done. Otherwise, an action is done when
     * markActionDone has stored the key EVENT_{code}_{actionId}.
     */
    private boolean isActionDone(String actionId) {
        if (getEventCode() == null)
            return false;

        return prefs.contains("EVENT_" + getEventCode() + "_" + actionId);
    }

    /**
     * Check internet
     */
    private boolean isNetworkAvailable(Context context) {
        // A network that is still connecting also counts as available.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();

        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Builds the message/code object by string concatenation. If the text cannot be parsed, the
     * JSONException is only printed and null is returned, so callers may receive null as error
     * data.
     */
    private JSONObject errorJson(int code, String message) {
        JSONObject object = null;
        try {
            object = new JSONObject("{\"message\":\"" + message + "\", \"code\":" + code + "}");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * URL-encodes each String key and its value as UTF-8 and joins the pairs with &, in the map's
     * iteration order. For example, page 2 and q "a b" give page=2&q=a+b. Keys that are not
     * Strings are skipped, and a null value becomes the text null.
     */
    private String buildQueryString(Map params) {

        String queryString = "";

        try {
            Iterator iter = params.keySet().iterator();
            while (iter.hasNext()) {
                Object key = iter.next();
                if (!(key instanceof String)) {
                    continue;
                }

                String val;
                if (params.get(key) instanceof String)
                    val = params.get(key).toString();
                else
                    val = String.valueOf(params.get(key));

                String encodedKey = URLEncoder.encode((key == null) ? "" : key.toString(), "UTF-8");
                val = URLEncoder.encode((val == null) ? "" : val, "UTF-8");

                // A pair whose encoded value is empty is left out entirely rather than sent as
                // key=.
                if (encodedKey.length() > 0 && val.length() > 0)
                    queryString += "&" + encodedKey + "=" + val;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Every pair is prefixed with &, so the first one is stripped to give a valid query.
        if (queryString.startsWith("&")) {
            queryString = queryString.substring(1);
        }
        return queryString;
    }

    /* Http */
    private void requestGet(String url, Map params, EventManager.ResponseCallback callback) {
        if (!isNetworkAvailable(appContext)) {

            if (callback != null) {
                callback.onResult(false, null, errorJson(0, "Connect : Network is unreachable"));
            }
            return;
        }

        // A null map means no query parameters.
        if (params == null) {
            params = new HashMap();
        }

        String queryString = buildQueryString(params);

        try {

            if (queryString != null && queryString.length() > 0) {
                url += "?" + queryString;
            }

            DebugLog.logDebug(DebugLog.callerTag(), "GetData URL : " + url);

            URL requestUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();

            conn.setConnectTimeout(10 * 1000);

            conn.setRequestMethod("GET");

            // The userid header is only sent while a user is logged in; getUserId is re-read for
            // each use.
            if (getUserId() != null)
                conn.setRequestProperty("userid", getUserId());

            // Requests to the own API are signed with a timestamp and a token
            if (url.startsWith(getBaseUrl())) {
                String timestamp = Long.toString((Calendar.getInstance().getTimeInMillis() / 1000));
                // The signed path is the full URL minus the base, query included. For example,
                // base plus /events/abc?page=2 signs /events/abc?page=2; the timestamp is whole
                // Unix seconds.
                String uri = url.replaceFirst(getBaseUrl(), "");
                String token;
                if (getUserId() != null) {
                    // The user id is part of the signed values only when logged in, matching
                    // whether the userid header is sent.
                    token = Native.getInstance().generateToken(new String[]{uri, timestamp, "GET", getUserId()});
                } else {
                    token = Native.getInstance().generateToken(new String[]{uri, timestamp, "GET"});
                }
                conn.setRequestProperty("timestamp", timestamp);
                conn.setRequestProperty("token", token);
            }

            conn.setRequestProperty("android_id", getAndroidId());
            conn.setDoInput(true);

            conn.setRequestProperty("User-Agent", getUserAgent());

            String answer = "";
            int responseCode = conn.getResponseCode();
            // Both 200 and 301 are treated as a JSON response body.
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
                JSONObject jObject;
                String s;

                // Without a Content-Length the body is read line by line. With one, the body is
                // copied chunk by chunk into an array of exactly that size.
                if (conn.getContentLength() < 0) {

                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    while ((s = br.readLine()) != null) {
                        sb.append(s + "\n");
                    }
                    br.close();
                    s = sb.toString();

                } else {
                    byte[] bytes = new byte[conn.getContentLength()];
                    BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
                    byte[] buffer = new byte[1024];
                    int bytesRead = 0;
                    int offset = 0;
                    while ((bytesRead = bis.read(buffer)) > 0) {
                        System.arraycopy(buffer, 0, bytes, offset, bytesRead);
                        offset += bytesRead;
                    }
                    bis.close();
                    // new String(bytes) decodes with the platform default charset.
                    s = new String(bytes);

                }

                jObject = new JSONObject(s);

                DebugLog.logDebug(DebugLog.callerTag(), "Response : " + jObject);

                // cursor is null when the response has no cursor field; it is passed to the
                // callback unchanged.
                String cursor = jObject.optString("cursor", null);

                // The body's success flag decides the outcome, not the HTTP status. A missing flag
                // counts as failure, and a missing error object is passed as null.
                if (jObject.optBoolean("success")) {
                    if (callback != null) {
                        callback.onResult(true, cursor, jObject.opt("data"));
                    }
                } else {
                    if (callback != null) {
                        callback.onResult(false, cursor, jObject.optJSONObject("error"));
                    }
                }

            } else {
                // For other statuses the error body is only logged, and the callback gets no
                // details. A null error stream makes the reader throw NullPointerException, which
                // is caught here.
                InputStream inputStream = conn.getErrorStream();
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8), 1024);

                    String line;
                    while ((line = in.readLine()) != null) {
                        answer += line;
                    }
                    in.close();
                } catch (NullPointerException e) {
                    answer = "Unknown.. ";
                    e.printStackTrace();
                }

                DebugLog.logDebug(DebugLog.callerTag(), "FAIL : " + answer);

                if (callback != null)
                    callback.onResult(false, null, null);
            }

        } catch (Exception e) {
            // Malformed URLs, I/O errors and unparsable JSON all end here as a failure with null
            // cursor and data.
            e.printStackTrace();
            if (callback != null)
                callback.onResult(false, null, null);
        }
    }

    /**
     * Blocking JSON request used for the event POSTs; it runs on the calling thread. It signs with
     * the given method, writes a body only for POST and PUT, and parses the response the same way
     * requestGet does.
     */
    private void sendRequest(JSONObject json, String method, String url, EventManager.ResponseCallback callback) {
        if (!isNetworkAvailable(appContext)) {

            if (callback != null) {
                callback.onResult(false, null, errorJson(0, "Not reachable connection.."));
            }
            return;
        }

        URL requestUrl = null;
        try {
            requestUrl = new URL(url);

            String s;
            String data;

            // A null body is allowed; POST or PUT then sends neither a Content-Type nor a payload.
            if (json != null) {
                data = json.toString();
                DebugLog.logDebug(DebugLog.callerTag(), "BODY " + data + "LENGTH : " + data.length() + ", " + data.getBytes(StandardCharsets.UTF_8).length);
            } else {
                data = null;
            }

            HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();
            conn.setConnectTimeout(10 * 1000);

            conn.setRequestMethod(method);
            DebugLog.logDebug(DebugLog.callerTag(), method + "] URL : " + url);

            if (getUserId() != null)
                conn.setRequestProperty("userid", getUserId());

            // Requests to the own API are signed with a timestamp and a token
            if (url.startsWith(getBaseUrl())) {
                String timestamp = Long.toString((Calendar.getInstance().getTimeInMillis() / 1000));
                // For an action POST the signed path is, for example,
                // /events/abc/actions/download.
                String uri = url.replaceFirst(getBaseUrl(), "");
                String token;
                if (getUserId() != null) {
                    token = Native.getInstance().generateToken(new String[]{uri, timestamp, method, getUserId()});
                } else {
                    token = Native.getInstance().generateToken(new String[]{uri, timestamp, method});
                }

                conn.setRequestProperty("timestamp", timestamp);
                conn.setRequestProperty("token", token);
            }

            conn.setRequestProperty("android_id", getAndroidId());

            // Asks for an uncompressed body, so the Content-Length read below can be used to size
            // the byte array.
            conn.setRequestProperty("Accept-Encoding", "identity");

            // DELETE sends a form Content-Type and no body, and unlike POST and PUT it sends no
            // User-Agent header.
            if (method.equalsIgnoreCase("DELETE")) {
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            } else if (method.equalsIgnoreCase("POST") || method.equalsIgnoreCase("PUT")) {
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestProperty("User-Agent", getUserAgent());
                // Content-Length is the UTF-8 byte count, which exceeds data.length() when the
                // text has non-ASCII characters.
                if (data != null) {
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Content-Length", Integer.toString(data.getBytes(StandardCharsets.UTF_8).length));

                    OutputStream os = conn.getOutputStream();
                    os.write(data.getBytes(StandardCharsets.UTF_8));
                    os.flush();
                    os.close();
                }
            }

            String answer = "";
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_MOVED_PERM) {


                JSONObject jObject;
                if (conn.getContentLength() < 0) {

                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    while ((s = br.readLine()) != null) {
                        sb.append(s + "\n");
                    }
                    br.close();
                    s = sb.toString();

                } else {
                    int length = conn.getContentLength() < 0 ? 8 * 1024 : conn.getContentLength();
                    byte[] bytes = new byte[length];
                    BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
                    byte[] buffer = new byte[1024];
                    int bytesRead = 0;
                    int offset = 0;

                    // A read failure reports a plain failure and returns without parsing anything.
                    try {
                        while ((bytesRead = bis.read(buffer)) > 0) {
                            System.arraycopy(buffer, 0, bytes, offset, bytesRead);
                            offset += bytesRead;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                        if (callback != null)
                            callback.onResult(false, null, null);
                        return;
                    }
                    bis.close();

                    s = new String(bytes);

                }

                jObject = new JSONObject(s);

                DebugLog.logDebug(DebugLog.callerTag(), "Response : " + jObject);

                String cursor = jObject.optString("cursor", null);

                if (jObject.optBoolean("success")) {
                    if (callback != null) {
                        callback.onResult(true, cursor, jObject.opt("data"));
                    }
                } else {
                    if (callback != null) {
                        callback.onResult(false, cursor, jObject.optJSONObject("error"));
                    }
                }

            } else {
                // Error-status bodies are only logged. A null error stream throws
                // NullPointerException, which is caught so that the callback still runs.
                try {
                    InputStream inputStream = conn.getErrorStream();
                    BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8), 1024);

                    String line;
                    while ((line = in.readLine()) != null) {
                        answer += line;
                    }
                    in.close();

                    DebugLog.logDebug(DebugLog.callerTag(), "FAIL : " + answer);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                if (callback != null)
                    callback.onResult(false, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null)
                callback.onResult(false, null, null);
        }

    }



    /*************************************
     * Package Util
     *************************************/
    private void loadAppInfo(Context context) {

        // packageName is assigned before the package lookup, so if getPackageInfo throws,
        // packageName is still set while the version, device and OS fields keep their earlier
        // values.
        try {
            packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            appVersion = info.versionName;

            deviceName = deviceModelName();

            osName = "Android";
            osVersion = Build.VERSION.RELEASE;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ignored when no event is active. The stored key is what isActionDone checks, so sendAction
     * skips repeating this action for the same event code.
     */
    private void markActionDone(String actionId) {
        if (getEventCode() == null)
            return;

        prefs.edit().putBoolean("EVENT_" + getEventCode() + "_" + actionId, true).commit();
    }

    /*************************************
     * Util
     *************************************/

    private static String capitalize(String string) {
        // Null or empty input yields an empty string. Otherwise only the first character is
        // upper-cased, for example samsung becomes Samsung.
        if (string == null || string.length() == 0) {
            return "";
        }
        char first = string.charAt(0);
        if (Character.isUpperCase(first)) {
            return string;
        } else {
            return Character.toUpperCase(first) + string.substring(1);
        }
    }

    /**
     * Unix time in whole seconds, narrowed to int to match the int EVENT_SHOW_TS preference.
     */
    private int currentTimeSeconds() {
        return (int) (Calendar.getInstance().getTimeInMillis() / 1000);
    }

    /**
     * Avoids repeating the maker when the model already starts with it. Manufacturer acme with
     * model X1 gives Acme X1, and with model acme X1 also gives Acme X1; the prefix check is
     * case-sensitive.
     */
    private static String deviceModelName() {
        String MANUFACTURER = Build.MANUFACTURER;
        String MODEL = Build.MODEL;

        if (MODEL.startsWith(MANUFACTURER)) {
            return capitalize(MODEL);
        } else {
            return capitalize(MANUFACTURER) + " " + MODEL;
        }
    }


    /*************************************
     * Public Functions
     *************************************/
    public static EventManager getInstance() {

        // Lazily creates the shared instance; there is no locking around this check.
        if (instance == null)
            instance = new EventManager();

        // Permits all operations on the calling thread, which lets the blocking requestGet and
        // sendRequest paths do network I/O on it, even on the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Restarts the lookup whenever neither the holder nor EVENT_ADID has an id, for example
        // after an earlier lookup failed.
        if (instance.getTrackingId() == null)
            instance.initTrackingId();

        return instance;
    }

    /**
     * Prefers the in-memory id and falls back to EVENT_ADID. It can still return null on a first
     * run, before the background lookup finishes.
     */
    private String getTrackingId() {
        if (trackingHolder == null)
            initTrackingId();

        String trackingId = trackingHolder.getTrackingId();

        if (trackingId == null)
            trackingId = prefs.getString("EVENT_ADID", null);

        return trackingId;
    }

    /**
     * Reads the current id from AddonsApiClient on every call, so logins and logouts are seen at
     * once. Null means not logged in, which blocks joining, actions and submissions.
     */
    public String getUserId() {
        if (appContext == null)
            appContext = Application.getAppContext();
        userId = AddonsApiClient.getInstance().getUserId();
        DebugLog.logWarn(DebugLog.callerTag(), "GET USER ID :: " + userId);
        return userId;
    }

    /**
     * Guards run in order. An ended event only shows a toast and never calls back; an inactive one
     * shows a toast and reports failure; a missing login reports the string Login first. After
     * that, a saved link goes to submitLink, which reports success without a request, and
     * otherwise a new invite link is created.
     */
    public void joinEvent(Context context, ResponseCallback callback) {
        if (isEventEnded()) {
            Toast.makeText(context, "Event Ended", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!isEventActive()) {
            Toast.makeText(context, "Not available", Toast.LENGTH_SHORT).show();

            if (callback != null)
                callback.onResult(false, null, null);
            return;
        }

        if (getUserId() == null) {
            if (callback != null) {
                callback.onResult(false, null, "Login first");
            }

            return;
        }

        String link = getSavedLink();
        if (link == null) {
            createInviteLink(callback);
        } else
            submitLink(link, callback);
    }

    /**
     * Reflects only the server's enabled flag, regardless of dates; it gates the ranking screen
     * and the title.
     */
    public boolean isEnabled() {
        if (eventData == null)
            return false;

        return eventData.enabled;
    }

    /**
     * Active means enabled and strictly between from and to, all in Unix seconds. For example,
     * from 100 and to 200 is active at 150 but not at 100 or 200.
     */
    public boolean isEventActive() {

        if (eventData == null)
            return false;

        if (eventData.enabled) {
            long now = Calendar.getInstance().getTimeInMillis() / 1000;
            if (eventData.from < now && eventData.to > now) {
                return true;
            }
        }

        return false;
    }

    public boolean shouldShowEvent() {

        if (!isEventActive())
            return false;

        // EVENT_SHOW_TS defaults to 0, so an active event shows until postponeShow moves this time
        // forward.
        return prefs.getInt("EVENT_SHOW_TS", 0) <= currentTimeSeconds();
    }

    /**
     * Replaces the event definition; from then on, status checks and per-event preference keys use
     * the new eventCode.
     */
    public void setEventData(Map data) {
        DebugLog.logWarn(DebugLog.callerTag(), "Data :: " + data);
        eventData = new EventData(data);
    }

    /**
     * Stored under EVENT_{code}_LINK, so each event code keeps its own link; null removes it.
     * Nothing happens while no event is active.
     */
    public void saveEventLink(String link) {
        if (getEventCode() == null)
            return;

        if (link == null) {
            prefs.edit().remove("EVENT_" + getEventCode() + "_LINK").commit();
        } else {
            prefs.edit().putString("EVENT_" + getEventCode() + "_LINK", link).commit();
        }
    }

    public void postponeShow(int days) {
        // Hides the event for the given number of days; for example, days 2 sets EVENT_SHOW_TS to
        // now plus 172800 seconds.
        int ts = currentTimeSeconds() + 60 * 60 * 24 * days;
        prefs.edit().putInt("EVENT_SHOW_TS", ts).commit();
    }

    /**
     * sendAction requires this id and sends it as host_userid; null clears it.
     */
    public void saveHostUserId(String userId) {
        if (userId != null) {
            prefs.edit().putString("EVENT_HOST_USERID", userId).commit();
        } else {
            prefs.edit().remove("EVENT_HOST_USERID").commit();
        }
    }

    /**
     * Falls back to the saved link of the active event; when neither link exists nothing is
     * shared.
     */
    public void shareEventLink(Activity activity, String link) {
        if (link == null)
            link = getSavedLink();

        if (link == null) {
            DebugLog.logWarn(DebugLog.callerTag(), "Share link is null");
            return;
        }

        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, link);
        activity.startActivity(Intent.createChooser(sharingIntent, "Share.."));
    }

    /**
     * Only shown after the event has ended; context must be an Activity and the ranking list must
     * hold at least three entries. It fills three fixed rows from result.ranking in order and
     * masks each name. It then aligns the rows to the one with the longest shown name and writes a
     * personal message from result.me.
     */
    public void showRankingDialog(Context context, Map result) {
        if (!isEventEnded())
            return;

        final Dialog dialog = new Dialog(context);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        dialog.setContentView(((Activity) context).getLayoutInflater().inflate(R.layout.dialog_event_ended, null));

        dialog.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ArrayList<LinearLayout> userViews = new ArrayList<>();
        userViews.add(dialog.findViewById(R.id.user_1));
        userViews.add(dialog.findViewById(R.id.user_2));
        userViews.add(dialog.findViewById(R.id.user_3));

        int longestUserIdx = 0;
        int longestUserLength = 0;
        List rankingResult = (List) result.get("ranking");
        int idx = 0;
        for (LinearLayout userView : userViews) {


            // Each row's image, name and prize views are found by the tags 1, 2 and 3.
            ImageView img = userView.findViewWithTag(String.valueOf(1));
            TextView txt = userView.findViewWithTag(String.valueOf(2));
            TextView txtPrize = userView.findViewWithTag(String.valueOf(3));


            Map item = (Map) rankingResult.get(idx);

            DebugLog.logWarn(DebugLog.callerTag(), "RANK :: RESULT :: " + item);

            if (item.containsKey("n")) {
                // Grades other than 1, 2 and 3 leave the row's image unchanged.
                int grade = (int) item.get("n");
                if (grade == 1) {
                    img.setImageResource(R.drawable.grade_1);
                } else if (grade == 2) {
                    img.setImageResource(R.drawable.grade_2);
                } else if (grade == 3) {
                    img.setImageResource(R.drawable.grade_3);
                }
            }

            // Mask the end of the user name
            String username = String.valueOf(item.get("username"));
            if (username.length() == 0)
                username = "Unknown";
            else if (username.length() != 1) {
                // Shows the length minus 3 characters, at least 1 and at most 5, and replaces the
                // rest with stars. alice becomes al***, bob becomes b**, alexander becomes
                // alexa****; single-character names stay as they are.
                int showingLength = username.length() - 3;
                if (showingLength < 1)
                    showingLength = 1;
                if (username.length() > 5)
                    showingLength = 5;

                int maskLength = username.length() - showingLength;
                username = username.substring(0, showingLength);
                for (int i = 0; i < maskLength; i++) {
                    username = username + "*";
                }
            }
            txt.setText(username);

            // The row with the longest masked name becomes the width reference; on a tie the
            // earlier row is kept.
            if (longestUserLength < username.length()) {
                longestUserLength = username.length();
                longestUserIdx = idx;
            }


            if (item.containsKey("prize")) {
                txtPrize.setText(String.valueOf(item.get("prize")));
            } else {
                // Without a prize field, the grade picks a built-in prize text; other grades leave
                // the prize view unchanged.
                int grade = (int) item.get("n");
                if (grade == 1) {
                    txtPrize.setText("$300");
                } else if (grade == 2) {
                    txtPrize.setText("$200");
                } else if (grade == 3) {
                    txtPrize.setText("$100");
                }
            }

            idx++;
        }

        DebugLog.logWarn(DebugLog.callerTag(), "MAX LENGTH IDX : " + longestUserIdx + " :: " + longestUserLength);

        LinearLayout topUser = userViews.get(longestUserIdx);

        idx = 0;
        // The widest row drops its left and right alignment rules, and the other rows are aligned
        // to both of its edges, so all three rows get its width.
        for (LinearLayout userView : userViews) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) userView.getLayoutParams();
            if (idx == longestUserIdx) {
                lp.removeRule(RelativeLayout.ALIGN_LEFT);
                lp.removeRule(RelativeLayout.ALIGN_RIGHT);
            } else {
                lp.addRule(RelativeLayout.ALIGN_LEFT, topUser.getId());
                lp.addRule(RelativeLayout.ALIGN_RIGHT, topUser.getId());
            }

            userView.setLayoutParams(lp);

            idx++;
        }

        TextView txtMyRank = dialog.findViewById(R.id.txt_rank_on);
        if (result.containsKey("me")) {
            Map me = (Map) result.get("me");

            DebugLog.logWarn(DebugLog.callerTag(), "MY RANK :: " + me);

            // n is the user's rank. Above 30 shows the not-ranked text, 1 to 30 the ranked text,
            // and 0 or below the not-joined text; server texts replace the defaults when present.
            int rankingOn = (int) me.get("n");

            if (rankingOn > 30) {

                String msg = eventData.endNotRanked;
                if (msg == null)
                    msg = "Your rank was below 30. May be nex time :)";

                // A [COUNT] placeholder in the server text is replaced with the formatted rank.
                if (msg.contains("[COUNT]")) {
                    msg = msg.replace("[COUNT]", AddonUtils.formatCount(rankingOn, false));
                }

                txtMyRank.setText(msg);
            } else if (rankingOn > 0) {
                String msg = "Congratulation! You ranked on " + rankingOn;

                String title = eventData.endRankedOn;

                if (title != null)
                    msg = title;

                if (msg.contains("[COUNT]")) {
                    msg = msg.replace("[COUNT]", AddonUtils.formatCount(rankingOn, false));
                }

                // [PRIZE] becomes me.prize, or an empty string when the server sent none.
                if (msg.contains("[PRIZE]")) {
                    String prize;
                    if (me.containsKey("prize"))
                        prize = String.valueOf(me.get("prize"));
                    else
                        prize = "";

                    msg = msg.replace("[PRIZE]", prize);
                }
                txtMyRank.setText(msg);
            } else {
                String title = eventData.endNotJoined;
                if (title != null)
                    txtMyRank.setText(title);
                else
                    txtMyRank.setText("You are not joined this event.");
            }
        }

        dialog.show();
    }

    public void showEventDetail(Context context) {
        startEventActivity(context, false);
    }

    public void startEventActivity(Context context, boolean showRanking) {
        // Launches only when shouldShowEvent allows it. The activity gets the event data as Gson
        // JSON in DATA and the flag in FROM_DETAIL.
        if (!shouldShowEvent())
            return;

        Intent intent = new Intent(context, EventActivity.class);
        Gson gson = new Gson();
        intent.putExtra("DATA", gson.toJson(eventData));
        intent.putExtra("FROM_DETAIL", showRanking);
        context.startActivity(intent);
    }

    public void startRankingActivity(Context context) {
        // Needs only the enabled flag, so unlike the detail screen it can open after the end date.
        if (!isEnabled())
            return;

        Intent intent = new Intent(context, EventRankingActivity.class);
        Gson gson = new Gson();
        intent.putExtra("DATA", gson.toJson(eventData));
        context.startActivity(intent);
    }

    public boolean isEventEnded() {
        // Expects setEventData to have run. A disabled event never counts as ended; otherwise the
        // event has ended once the current second is past to.
        if (!eventData.enabled)
            return false;

        return eventData.to < currentTimeSeconds();
    }

    /**
     * Checks login, an active event, a host id and a tracking id in that order, each failing with
     * an errorJson code of -1. The body copies params and adds event_code, trackingid, action_id
     * (download by default) and host_userid unless already given. The POST runs on the calling
     * thread.
     */
    public void sendAction(Map params, ResponseCallback callback) {

        if (getUserId() == null) {
            if (callback != null) {
                callback.onResult(false, null, errorJson(-1, "Login first"));
            }

            return;
        }

        if (!isEventActive()) {
            if (callback != null) {
                callback.onResult(false, null, errorJson(-1, "Not available"));
            }

            return;
        }

        if (getHostUserId() == null) {
            if (callback != null) {
                callback.onResult(false, null, errorJson(-1, "No Host ID"));
            }

            return;
        }

        if (getTrackingId() == null) {
            if (callback != null) {
                callback.onResult(false, null, errorJson(-1, "No Tracking ID"));
            }

            return;
        }

        Map data = new HashMap(params);
        data.put("event_code", eventData.eventCode);
        data.put("trackingid", getTrackingId());
        if (!data.containsKey("action_id"))
            data.put("action_id", "download");
        if (getHostUserId() != null && !data.containsKey("host_userid"))
            data.put("host_userid", getHostUserId());

        // For event code abc and no action_id, the URL ends in /events/abc/actions/download.
        String url = getBaseUrl() + "/events/" + eventData.eventCode + "/actions/" + data.get("action_id");

        // An action already marked done for this event reports success with null data and sends no
        // request.
        if (isActionDone(String.valueOf(data.get("action_id")))) {
            if (callback != null)
                callback.onResult(true, null, null);

            return;
        }

        DebugLog.logWarn(DebugLog.callerTag(), "Event Action Params :: " + data + " :: " + getUserId());

        JSONObject json = new JSONObject(data);
        sendRequest(json, "POST", url, new ResponseCallback() {
            @Override
            public void onResult(boolean result, String cursor, Object response) {

                // The action id echoed in the response is the one marked done. If the response
                // cannot be converted to a map, the requested action_id is marked instead.
                if (result && response != null) {

                    try {
                        Map map = JsonUtils.jsonObjectToMap((JSONObject) response);

                        if (map.containsKey("action")) {
                            Map action = (Map) map.get("action");
                            if (action.containsKey("id")) {
                                markActionDone(String.valueOf(action.get("id")));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        markActionDone(String.valueOf(data.get("action_id")));
                    }

                }

                if (callback != null) {
                    callback.onResult(result, cursor, response);
                }
            }
        });
    }

    /**
     * POSTs params as JSON to the event's own URL after the login and active-event checks;
     * submitLink uses it to send the link field.
     */
    public void submitEventData(Map params, EventManager.ResponseCallback callback) {
        if (getUserId() == null) {
            if (callback != null)
                callback.onResult(false, null, errorJson(-1, "Login first"));
            return;
        }

        if (!isEventActive()) {
            if (callback != null)
                callback.onResult(false, null, errorJson(-1, "Not available"));
            return;
        }

        String url = getBaseUrl() + "/events/" + eventData.eventCode;

        JSONObject json = new JSONObject(params);
        sendRequest(json, "POST", url, callback);
    }

    /**
     * Null whenever the event is not active, which turns off all per-event preference reads and
     * writes outside the event window.
     */
    public String getEventCode() {
        if (!isEventActive())
            return null;

        return eventData.eventCode;
    }

    /**
     * Only the active event's link is returned; links stored for other event codes stay in prefs
     * but are not read.
     */
    public String getSavedLink() {
        if (getEventCode() == null)
            return null;

        return prefs.getString("EVENT_" + getEventCode() + "_LINK", null);
    }

    public String getEventTitle() {
        if (!isEnabled())
            return null;

        return eventData.title;
    }

    public String getHostUserId() {
        return prefs.getString("EVENT_HOST_USERID", null);
    }

    /**
     * GETs the event with params as the query string, on the calling thread. With null params the
     * active check is skipped, so rankings can be read after the end; eventData must still be set.
     * A successful response with a me entry syncs the saved link to me.link, clearing it when
     * absent, but only while the event is active.
     */
    public void fetchRanking(final Map params, EventManager.ResponseCallback callback) {

        if (params != null && !isEventActive()) {
            if (callback != null) {
                callback.onResult(false, null, errorJson(-1, "Not avaliable"));
            }
            return;
        }


        String url = getBaseUrl() + "/events/" + eventData.eventCode;
        requestGet(url, params, new ResponseCallback() {
            @Override
            public void onResult(boolean result, String cursor, Object data) {

                if (result && data != null) {

                    DebugLog.logWarn(DebugLog.callerTag(), "Rank :: " + data);

                    try {
                        Map map = JsonUtils.jsonObjectToMap((JSONObject) data);

                        if (map.containsKey("me")) {
                            rankingMe = (Map) map.get("me");
                            DebugLog.logWarn(DebugLog.callerTag(), "Rank ME :: " + rankingMe);

                            if (rankingMe.containsKey("link")) {
                                saveEventLink(String.valueOf(rankingMe.get("link")));
                                DebugLog.logWarn(DebugLog.callerTag(), "Rank My Link :: " + getSavedLink());
                            } else {
                                saveEventLink(null);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (callback != null) {
                    callback.onResult(result, cursor, data);
                }
            }
        });
    }

    public String getUserAgent() {
        // Built once in the form package/version (device; Android release) and cached both in
        // memory and under PREF_USER_AGENT in NETWORK_PREF; a value already stored there is used
        // instead of rebuilding.
        if (userAgent == null || userAgent.length() == 0) {

            if (appContext == null)
                appContext = Application.getAppContext();

            SharedPreferences prefs = appContext.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);
            userAgent = prefs.getString("PREF_USER_AGENT", null);

            if (userAgent == null) {
                // Device and app fields are loaded only if one of them is still missing; if the
                // package lookup failed, the missing ones appear as null in the string.
                if (packageName == null || appVersion == null || deviceName == null || osName == null || osVersion == null)
                    loadAppInfo(appContext);

                userAgent = packageName + "/" + appVersion + " (" + deviceName + "; " + osName + " " + osVersion + ")";
            }

            prefs.edit().putString("PREF_USER_AGENT", userAgent).apply();
        }

        return userAgent;
    }

    /**
     * Inner class holding the tracking id; the background lookup in initTrackingId writes it and
     * getTrackingId reads it.
     */
    class TrackingIdHolder {
        String trackingId;

        public String getTrackingId() {
            return trackingId;
        }

        public void setTrackingId(String trackingId) {
            this.trackingId = trackingId;
        }
    }
}
