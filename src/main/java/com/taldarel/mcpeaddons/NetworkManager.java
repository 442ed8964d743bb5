/*
 * Wraps the app's HTTP API, its stored settings and its push notifications behind one lazily
 * created instance, while the shared state (context, user id, device token, user agent) lives in
 * static fields. Public endpoint methods only build a URL and an optional body, then hand off to
 * GetData or SendData. Those block on HttpURLConnection, add identifying and signing headers,
 * unwrap the server's success/data/cursor/error envelope, and report through an OnCompleteListener
 * on the calling thread. Login fetches a provider-specific profile, posts the collected fields on
 * a background thread, and stores the returned user id and provider on the main thread.
 * pushProcess and sendNotification turn incoming message payloads into system notifications.
 */
package com.taldarel.mcpeaddons;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.iid.FirebaseInstanceId;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import utils.AnalyzeManager;

public class NetworkManager {
    /**
     * Package name, version name, device model, OS name and OS release. SetUserAgent fills all
     * five together and the user agent getters join them into one string.
     */
    public static String bundleName;
    public static String bundleVersion;
    public static String model;
    public static String osName;
    public static String osVersion;

    /**
     * Key in the NETWORK_PREF file that holds the device token, which setDeviceToken fills with
     * ANDROID_ID.
     */
    private static final String PREF_DEVICE_TOKEN = "PREF_DEVICE_TOKEN";
    /**
     * Name of the preferences file holding the device token, user id, user agent, base URL, policy
     * and consent values. The login provider and the notification counters are kept in the
     * separate PREF_MCPE_ADDONS file.
     */
    private static final String PREF_NETWORK = "NETWORK_PREF";
    private static final String PREF_USERID = "PREF_USERID";
    private static final String PREF_ENDPOINT_ARN = "PREF_ENDPOINT_ARN";

    /**
     * Base of the signed API: only requests whose URL starts with this value get the timestamp and
     * token headers.
     */
    private static final String mBaseURL =  "https://api.example/5";

    private static NetworkManager ourInstance = null;

    /**
     * Builds the instance on the first call. On every call it also replaces the calling thread's
     * StrictMode policy with permitAll, which lifts the network-on-main-thread check for that
     * thread. Because of this, the blocking request methods below do not throw when they are
     * invoked from a thread that fetched the instance here.
     */
    public static NetworkManager getInstance() {
        if (ourInstance == null)
        {
            ourInstance = new NetworkManager();
        }

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        return ourInstance;
    }

    /**
     * Process-wide caches of values stored in NETWORK_PREF. Null means not loaded yet, or, for
     * mUserId, that no user is signed in.
     */
    private static String mDeviceToken = null;
    private static String mUserAgent = null;
    private static String mUserId = null;

    /**
     * Supplied through setGoogleApiClient. logout can sign out of Google only while this client
     * exists and is connected.
     */
    private GoogleApiClient mGoogleApiClient = null;
    OnCompleteListener mOnCompleteListener;

    /**
     * Static, so static helpers and the instance share it. It is filled lazily from
     * Application.getAppContext() when still null, or replaced outright by setContext.
     */
    private static Context mContext = null;

    /**
     * Null or empty input is ignored, leaving the earlier value or the built-in default that
     * getPolicy falls back to.
     */
    public void setPolicy(String url) {
        if (url == null || url.length() == 0)
            return ;
        mContext.getSharedPreferences(NetworkManager.PREF_NETWORK, Context.MODE_PRIVATE).edit().putString("policy_url", url).commit();
    }

    /**
     * Returns the built-in default until setPolicy has stored a non-empty value.
     */
    public String getPolicy() {
        return mContext.getSharedPreferences(NetworkManager.PREF_NETWORK, Context.MODE_PRIVATE).getString("policy_url", "https://site.example/privacy.html");
    }

    /**
     * Same rules as setPolicy, but under the admob_consent_url key.
     */
    public void setAdMobConsent(String url) {
        if (url == null || url.length() == 0)
            return ;
        mContext.getSharedPreferences(NetworkManager.PREF_NETWORK, Context.MODE_PRIVATE).edit().putString("admob_consent_url", url).commit();
    }

    public String getAdMobConsent() {
        return mContext.getSharedPreferences(NetworkManager.PREF_NETWORK, Context.MODE_PRIVATE).getString("admob_consent_url", "https://site.example/consentform.html");
    }

    /**
     * Fills mContext only if setContext or a static helper has not already set it.
     */
    private NetworkManager() {
        if (mContext == null)
            mContext = Application.getAppContext();

        Logger.W(Logger.getTag(), "Application Context " + mContext);
    }

    public void setContext(Context mContext) {
        NetworkManager.mContext = mContext;
    }

    /**
     * Overrides the base used by the recommend and translate calls. getBaseURL is unaffected, so
     * those requests are signed only if the stored value happens to begin with getBaseURL.
     */
    public void setPrefBaseURL(Context context, String URL) {
        context.getSharedPreferences(NetworkManager.PREF_NETWORK, Context.MODE_PRIVATE).edit().putString("PREF_BASE_URL", URL).commit();
    }

    /**
     * Default base for getRecommendItemWithParameters and getTranslatedDescription until
     * setPrefBaseURL stores another one.
     */
    private String getPrefBaseURL() {
        return mContext.getSharedPreferences(NetworkManager.PREF_NETWORK, Context.MODE_PRIVATE).getString("PREF_BASE_URL", "https://userapi.example/1");
    }

    /**
     * Reads ANDROID_ID on every call with no caching. GetData and SendData send its result as the
     * android_id header.
     */
    public static String getVendorId() {
        return Settings.Secure.getString(Application.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Looks in three places in order: the memory cache, then NETWORK_PREF, then the current
     * ANDROID_ID written through setDeviceToken. After the first success the stored value is
     * returned even if ANDROID_ID later changes.
     */
    public static String getDeviceToken() {
        if (mContext == null)
            mContext = Application.getAppContext();

        if (mDeviceToken == null)
        {
            mDeviceToken = mContext.getSharedPreferences(PREF_NETWORK, Context.MODE_PRIVATE).getString(PREF_DEVICE_TOKEN, null);
            if (mDeviceToken == null) {
                setDeviceToken();
            }
        }
        return mDeviceToken;
    }

    /**
     * Overwrites both the stored and the cached token with the current ANDROID_ID, using a
     * synchronous commit.
     */
    public static void setDeviceToken()
    {
        if (mContext == null)
            mContext = Application.getAppContext();

        String vendorId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        mContext.getSharedPreferences(PREF_NETWORK, Context.MODE_PRIVATE).edit().putString(PREF_DEVICE_TOKEN, vendorId).commit();
        mDeviceToken = vendorId;
    }

    /**
     * When offline, hands the listener a code 0 error object and returns false, so the caller can
     * stop before opening a connection.
     */
    private boolean checkNetworkConnection(OnCompleteListener listener)
    {
        if (!isOnline(mContext)) {
            listener.onComplete(false,null,makeError(0, "Connect : Network is unreachable"));
            return false;
        }
        return true;
    }

    /**
     * Null means no signed-in user. GetData and SendData then omit the userid header and pass
     * three values instead of four to CreateToken.
     */
    public String getUserId()
    {
        if (mContext == null)
            mContext = Application.getAppContext();

        if (mUserId == null)
            mUserId = mContext.getSharedPreferences(PREF_NETWORK, Context.MODE_PRIVATE).getString(PREF_USERID, null);
        Logger.W(Logger.getTag(), "GET USER ID :: " + mUserId);
        return mUserId;
    }

    /**
     * Null removes the stored key instead of writing a value, so getUserId still returns null
     * after a restart. resetUser relies on this.
     */
    public void setUserId(final String userId)
    {
        if (mContext == null)
            mContext = Application.getAppContext();

        mUserId = userId;

        if (mUserId == null) {
            mContext.getSharedPreferences(PREF_NETWORK, Context.MODE_PRIVATE).edit().remove(PREF_USERID).commit();
        }
        else
        {
            mContext.getSharedPreferences(PREF_NETWORK, Context.MODE_PRIVATE).edit().putString(PREF_USERID, mUserId).commit();
        }

        Logger.W(Logger.getTag(), "SET USER ID :: " + mUserId);
    }

    /**
     * success is true only when the server envelope says so, and cursor is the envelope's cursor
     * or null. data is the envelope's data on success. On failure it is the server's error object,
     * a makeError object, or null for transport and parse failures.
     */
    public interface OnCompleteListener
    {
        public void onComplete(boolean success, String cursor, Object data);
    }

    public String encodeURL(String url)
    {
        return Uri.encode(url);
    }

    /**
     * Fills all five public fields. If the package lookup throws, bundleName is already set, but
     * bundleVersion and the fields after it keep their earlier values, which may still be null.
     */
    private static void SetUserAgent(Context context)
    {
        try {
            bundleName = context.getPackageName();
            PackageManager manager = context.getPackageManager();
            bundleVersion = manager.getPackageInfo(bundleName, 0).versionName;
            model = getDeviceName();
            osName = "Android";
            osVersion = Build.VERSION.RELEASE;
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Avoids repeating the brand when the model already starts with it, using a case-sensitive
     * check. Manufacturer "Google" with model "Pixel 5" gives "Google Pixel 5". Manufacturer
     * "samsung" with model "samsung-x" gives "Samsung-x".
     */
    private static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Upper-cases only the first character and keeps the rest, so "samsung" becomes "Samsung".
     * Null or empty input gives an empty string.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }


    /**
     * Looks for the value in three places: the memory cache, the PREF_USER_AGENT preference, then
     * a freshly built string shaped like package/version (model; Android release). The result is
     * written back whenever the cache was empty. A stored value is reused as it is, so a later
     * change of version name does not alter it. This overload takes an explicit context and logs
     * the value.
     */
    public static String getUserAgent(Context context)
    {
        if ( mUserAgent == null
        || mUserAgent.length() == 0
        ) {
            SharedPreferences pref = context.getSharedPreferences(PREF_NETWORK, Context.MODE_PRIVATE);
            mUserAgent = pref.getString("PREF_USER_AGENT",null);
            if (mUserAgent == null) {
                if (bundleName == null || bundleVersion == null || model == null || osName == null || osVersion == null)
                    SetUserAgent(context);
                mUserAgent = bundleName + "/" + bundleVersion + " (" + model + "; " + osName + " " + osVersion + ")";
            }
            pref.edit().putString("PREF_USER_AGENT", mUserAgent).commit();
        }

        Logger.W(Logger.getTag(), "USER AGENT>> " + mUserAgent);
        return mUserAgent;
    }

    /**
     * Same lookup as the static overload, but it uses the shared mContext and fills it first if
     * needed. SyncData, SendData and GetData call this one.
     */
    public String getUserAgent() {
        if ( mUserAgent == null
                || mUserAgent.length() == 0
                ) {
            if (mContext == null)
                mContext = Application.getAppContext();

            SharedPreferences pref = mContext.getSharedPreferences(PREF_NETWORK, Context.MODE_PRIVATE);
            mUserAgent = pref.getString("PREF_USER_AGENT",null);
            if (mUserAgent == null) {
                if (bundleName == null || bundleVersion == null || model == null || osName == null || osVersion == null)
                    SetUserAgent(mContext);
                mUserAgent = bundleName + "/" + bundleVersion + " (" + model + "; " + osName + " " + osVersion + ")";
            }
            pref.edit().putString("PREF_USER_AGENT", mUserAgent).commit();
        }

        return mUserAgent;
    }

    /**
     * True while the active network is connected or still connecting. False when there is no
     * active network at all.
     */
    public static boolean isOnline(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Joins URL-encoded key=value pairs with "&" in the map's iteration order, which a HashMap
     * leaves unspecified. For example, {page=2, sort=new} can give page=2&sort=new. Non-String
     * keys are skipped. Non-String values go through String.valueOf, so Integer 2 becomes "2" and
     * a null value becomes the text "null".
     */
    private String queryString(HashMap params)
    {
        String paramStr ="";
        try {
            Iterator<Object> keys = params.keySet().iterator();
            while(keys.hasNext()) {
                Object aKey = keys.next();
                if (!(aKey instanceof String)) continue;
                String value;
                if ((params.get(aKey) instanceof String))
                {
                    value = params.get(aKey).toString();
                }
                else {
                    value = String.valueOf(params.get(aKey));
                }

                String key = URLEncoder.encode(aKey.toString(), "UTF-8");
                String encodedValue = URLEncoder.encode(value == null ? "" : value, "UTF-8");

                // pairs with an empty key or value are skipped
                if (key.length() > 0 && encodedValue.length() > 0)
                    paramStr += "&" + key + "=" + encodedValue;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Each pair was appended with a leading "&", so the first one is dropped here to form a
        // valid query string.
        if (paramStr.startsWith("&"))
            paramStr = paramStr.substring(1, paramStr.length());
        return paramStr;
    }

    /**
     * Sends params as a JSON body with the given method and returns the parsed response object on
     * HTTP 200 or 301. For other statuses the error body is read only for logging and null is
     * returned. A malformed URL, an I/O failure or a non-JSON body is caught and also yields null.
     * Unlike SendData, it returns the whole response without unwrapping the envelope.
     */
    private JSONObject SyncData(JSONObject params, String method, String strURL)
    {
        JSONObject responseData = null;
        try
        {
            URL aUrl = new URL(strURL);
            String strParam = params.toString();
            Logger.D(Logger.getTag(), "Sync BODY " + strParam + "LENGTH : " + strParam.length() + ", " + strParam.getBytes("UTF-8").length);

            HttpURLConnection aConn = (HttpURLConnection) aUrl.openConnection();
            aConn.setConnectTimeout(10000);
            aConn.setRequestMethod(method);
            aConn.setDoInput(true);
            aConn.setDoOutput(true);
            aConn.setRequestProperty("User-Agent", getUserAgent());
            aConn.setRequestProperty("Content-Type", "application/json");
            // Content-Length is the UTF-8 byte count, not the character count, so a non-ASCII
            // character such as "é" counts as 2.
            aConn.setRequestProperty("Content-Length", Integer.toString(strParam.getBytes("UTF-8").length));

            // Signs only URLs under getBaseURL. The part after the base (path plus any query), the
            // Unix time in seconds and the method go to CreateToken, followed by the user id when
            // one is signed in. The timestamp header carries the same seconds value that went into
            // the token. For example, base + "/addon/42/review" is signed over "/addon/42/review".
            if (strURL.startsWith(getBaseURL())) {
                String timestamp = Long.toString(Calendar.getInstance().getTimeInMillis() / 1000);
                String urlPart = strURL.replaceFirst(getBaseURL(), "");
                String token = null;

                if (getUserId() != null)
                    token = Native.instance().CreateToken(new String[]{urlPart, timestamp, method, getUserId()});
                else
                    token = Native.instance().CreateToken(new String[]{urlPart, timestamp, method});
                aConn.setRequestProperty("timestamp", timestamp);
                aConn.setRequestProperty("token", token);
            }

            OutputStream aOut = aConn.getOutputStream();
            aOut.write(strParam.getBytes("UTF-8"));
            aOut.flush();
            int responseCode = aConn.getResponseCode();
            if (
                    responseCode == HttpURLConnection.HTTP_OK ||
                            responseCode == HttpURLConnection.HTTP_MOVED_PERM)
            {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                BufferedInputStream aBufferedIn = new BufferedInputStream(aConn.getInputStream());
                byte[] buf = new byte[1024];
                int len;
                // Copies the body in 1024-byte chunks until read returns -1.
                while (0 < (len = aBufferedIn.read(buf))) {
                    buffer.write(buf, 0, len);
                }

                // Decodes with the platform default charset, which is UTF-8 on Android.
                String responseBody = new String(buffer.toByteArray());
                JSONObject responseObj = new JSONObject(responseBody);
                Logger.D(Logger.getTag(), "Sync Response : " + responseObj);
                return responseObj;
            }
            else
            {
                String responseBody = "";
                InputStream error = aConn.getErrorStream();
                BufferedReader reader = null;
                String line = null;

                reader = new BufferedReader(new InputStreamReader(
                        error, "UTF-8"), 1024);

                while ((line = reader.readLine()) != null) {
                    responseBody += line;
                }
                Logger.D(Logger.getTag(), "FAIL : " + responseBody);
            }

        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return responseData;
    }

    /**
     * Runs the whole request on the calling thread, and the listener is normally invoked before
     * this method returns, on that same thread. An offline device gets a code 0 error object
     * without a connection being opened. Transport and parse failures produce success false with
     * null data.
     */
    private void SendData(JSONObject params, String method, String strURL, final OnCompleteListener listener) {

        if (!isOnline(mContext)) {
            listener.onComplete(false,null,makeError(0, "Not reachable connection.."));
            return;
        }

        try
        {
            URL aUrl = new URL(strURL);
            String strParam = null;
            if (params != null) {
                strParam = params.toString();
                Logger.D(Logger.getTag(), "BODY " + strParam + "LENGTH : " + strParam.length() + ", " + strParam.getBytes("UTF-8").length);
            }

            HttpURLConnection aConn = (HttpURLConnection) aUrl.openConnection();
            aConn.setConnectTimeout(10000);
            aConn.setRequestMethod(method);
            Logger.D(Logger.getTag(), method + "] URL : " + strURL);

            // The signed-in user is identified by this header. Anonymous requests simply leave it
            // out.
            if (getUserId() != null) {
                aConn.setRequestProperty("userid", getUserId());
            }

            if (strURL.startsWith(getBaseURL())) {
                String timestamp = Long.toString(Calendar.getInstance().getTimeInMillis() / 1000);
                String urlPart = strURL.replaceFirst(getBaseURL(), "");
                String token = null;

                if (getUserId() != null)
                    token = Native.instance().CreateToken(new String[]{urlPart, timestamp, method, getUserId()});
                else
                    token = Native.instance().CreateToken(new String[]{urlPart, timestamp, method});
                aConn.setRequestProperty("timestamp", timestamp);
                aConn.setRequestProperty("token", token);
            }
            // Sent on every SendData request, whether or not the URL is signed.
            aConn.setRequestProperty("android_id", getVendorId());

            // DELETE only sets the content type and writes no body, so any params passed with
            // DELETE never reach the server.
            if (method.equalsIgnoreCase("DELETE")) {
                aConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            }
            else if (method.equalsIgnoreCase("POST") || method.equalsIgnoreCase("PUT")) {
                aConn.setDoInput(true);
                aConn.setDoOutput(true);    /* must set DoOutput, enable to aOut post data */
                aConn.setRequestProperty("User-Agent", getUserAgent());

                if (strParam != null) {
                    aConn.setRequestProperty("Content-Type", "application/json");
                    aConn.setRequestProperty("Content-Length", Integer.toString(strParam.getBytes("UTF-8").length));
                    OutputStream aOut = aConn.getOutputStream();
                    aOut.write(strParam.getBytes("UTF-8"));
                    aOut.flush();
                }
            }

            int responseCode = aConn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK ||
                    responseCode == HttpURLConnection.HTTP_MOVED_PERM)
            {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                BufferedInputStream aBufferedIn = new BufferedInputStream(aConn.getInputStream());
                byte[] buf = new byte[1024];
                int len;
                try {
                    // A failure partway through the body reports a bare failure and returns before
                    // any JSON parsing.
                    while (0 < (len = aBufferedIn.read(buf))) {
                        buffer.write(buf, 0, len);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onComplete(false, null, null);
                    return;
                }
                String responseBody = new String(buffer.toByteArray());
                JSONObject responseObj = new JSONObject(responseBody);
                Logger.D(Logger.getTag(), "Response : " + responseObj);

                // The server envelope holds cursor for paging, a success flag, and either data or
                // an error object. opt is used for data because it may be any JSON type, not only
                // an object.
                String cursor = responseObj.optString("cursor", null);

                // optBoolean treats a missing or non-boolean success as false. Such responses take
                // the error branch, with null data when no error object is present.
                if (responseObj.optBoolean("success")) {
                    listener.onComplete(true, cursor, responseObj.opt("data"));
                } else {
                    listener.onComplete(false, cursor, responseObj.optJSONObject("error"));
                }

            }
            else
            {
                // Statuses other than 200 and 301 report failure with null data, and the server's
                // error text is only logged. If there is no error stream, the reader throws
                // NullPointerException, which is caught so the listener still hears of the
                // failure.
                String responseBody = "";
                try {
                    InputStream error = aConn.getErrorStream();
                    BufferedReader reader = null;
                    String line = null;

                    reader = new BufferedReader(new InputStreamReader(
                            error, "UTF8"), 1024);

                    while ((line = reader.readLine()) != null) {
                        responseBody += line;
                    }
                    Logger.D(Logger.getTag(), "FAIL : " + responseBody);
                    listener.onComplete(false,null, null);
                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                    listener.onComplete(false,null, null);
                }
            }

        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
            listener.onComplete(false,null, null);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            listener.onComplete(false,null, null);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            listener.onComplete(false,null, null);
        }


    }

    /**
     * GET counterpart of SendData, with the same threading and envelope handling. The query string
     * is appended before signing, so the token covers it: base + "/addons" with {page=2} is signed
     * over "/addons?page=2".
     */
    private void GetData(String strURL, HashMap params, final OnCompleteListener listener) {

        if (!isOnline(mContext)) {
            listener.onComplete(false,null,makeError(0, "Connect : Network is unreachable"));
            return;
        }

        // A null map becomes empty, so queryString yields "" and no "?" is added.
        if (params == null)
            params = new HashMap();

        String paramStr = queryString(params);
        if (paramStr != null && paramStr.length() > 0)
        {
            strURL += "?" + paramStr;
        }


        Logger.D(Logger.getTag(), "GetData URL : " + strURL);
        try
        {
            URL aUrl = new URL(strURL);
            HttpURLConnection aConn = (HttpURLConnection) aUrl.openConnection();
            aConn.setConnectTimeout(10000);
            aConn.setRequestMethod("GET");

            if (getUserId() != null) {
                aConn.setRequestProperty("userid", getUserId());
            }

            if (strURL.startsWith(getBaseURL())) {
                String timestamp = Long.toString(Calendar.getInstance().getTimeInMillis() / 1000);
                String urlPart = strURL.replaceFirst(getBaseURL(), "");
                String token = null;

                if (getUserId() != null)
                    token = Native.instance().CreateToken(new String[]{urlPart, timestamp, "GET", getUserId()});
                else
                    token = Native.instance().CreateToken(new String[]{urlPart, timestamp, "GET"});
                aConn.setRequestProperty("timestamp", timestamp);
                aConn.setRequestProperty("token", token);
            }
            aConn.setRequestProperty("android_id", getVendorId());

            aConn.setDoInput(true);
            // GET requests always carry the User-Agent header, while SendData adds it only for
            // POST and PUT.
            aConn.setRequestProperty("User-Agent", getUserAgent());


            int responseCode = aConn.getResponseCode();
            if (
                    responseCode == HttpURLConnection.HTTP_OK ||
                            responseCode == HttpURLConnection.HTTP_MOVED_PERM
                    )
            {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                BufferedInputStream aBufferedIn = new BufferedInputStream(aConn.getInputStream());
                byte[] buf = new byte[1024];
                int len;
                while (0 < (len = aBufferedIn.read(buf))) {
                    buffer.write(buf, 0, len);
                }

                String responseBody = new String(buffer.toByteArray());
                JSONObject responseObj = new JSONObject(responseBody);
                Logger.D(Logger.getTag(), "Response : " + responseObj);

                String cursor = responseObj.optString("cursor", null);

                if (responseObj.optBoolean("success")) {
                    listener.onComplete(true, cursor, responseObj.opt("data"));
                } else {
                    listener.onComplete(false, cursor, responseObj.optJSONObject("error"));
                }

            }
            else
            {
                String responseBody = "Unknown.. ";
                try {
                    InputStream error = aConn.getErrorStream();
                    BufferedReader reader = null;
                    String line = null;
                    responseBody = "";

                    reader = new BufferedReader(new InputStreamReader(
                            error, "UTF8"), 1024);

                    while ((line = reader.readLine()) != null) {
                        responseBody += line;
                    }
                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                }
                Logger.D(Logger.getTag(), "FAIL : " + responseBody);
                listener.onComplete(false, null, null);
            }


        } catch (MalformedURLException e) {
            e.printStackTrace();
            listener.onComplete(false, null, null);
        } catch (IOException e) {
            e.printStackTrace();
            listener.onComplete(false, null, null);
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onComplete(false,null, null);
        } catch (NegativeArraySizeException ex) {
            ex.printStackTrace();
            listener.onComplete(false, null, null);
        } catch (Exception exp) {
            exp.printStackTrace();
            listener.onComplete(false, null, null);
        }
    }


    /**
     * Builds a {message, code} object by joining strings. A message containing a quote or a
     * backslash fails to parse, and then null is returned. The messages passed in this class are
     * plain literals.
     */
    private JSONObject makeError(int code, String message)
    {
        JSONObject jObject  = null;
        try {
            jObject = new JSONObject("{\"message\":\"" + message + "\", \"code\":" + code + "}");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jObject;
    }

    /**
     * Reads the stored provider and defers to checkIsValid. Returns false when no provider is
     * stored.
     */
    public boolean isValidSession()
    {
        String provider = getSignInProvider();
        Logger.W(Logger.getTag(), "Valid Session " + provider);
        return checkIsValid(provider);
    }

    public void setGoogleApiClient(GoogleApiClient mGoogleApiClient) {
        this.mGoogleApiClient = mGoogleApiClient;
    }

    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }

    /**
     * Only Facebook is checked. With no current access token, the SDK login is cleared and the
     * session counts as invalid. Otherwise a token refresh is started in the background and true
     * is returned without waiting for it. Twitter, Google and any other non-null provider are
     * accepted as valid.
     */
    private boolean checkIsValid(String singInProvider)
    {
        if (singInProvider == null)
            return false;

        if (singInProvider.equalsIgnoreCase("facebook")) {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if (accessToken == null) {
                Logger.W(Logger.getTag(), "Not valid " + singInProvider + "  Logout!!!!");
                LoginManager.getInstance().logOut();
                return false;
            } else {
                AccessToken.refreshCurrentAccessTokenAsync();
                Logger.W(Logger.getTag(), "Refresh Access Token " + singInProvider);
            }
        }
        else if (singInProvider.equalsIgnoreCase("twitter")) {
            // no session check for twitter
        }
        else if (singInProvider.equalsIgnoreCase("google")) {
            // no session check for google
        }

        return true;
    }

    /**
     * Written to the PREF_MCPE_ADDONS file by sendDataToServer after a successful login. Null
     * means nobody has signed in.
     */
    public String getSignInProvider()
    {
        return Application.getAppContext().getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE).getString("LOGIN_PROVIDER", null);
    }

    public void resetProvider()
    {
        Application.getAppContext().getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE).edit().remove("LOGIN_PROVIDER").commit();
    }

    public void resetUser()
    {
        setUserId(null);
    }

    /**
     * Steps run in this order: analytics event, provider SDK sign-out, then clearing the stored
     * provider and user id. A provider must be stored before calling, because equalsIgnoreCase is
     * called on it. For Google without a connected client, only the local state is cleared.
     */
    public void logout()
    {
        AnalyzeManager.instance().loginOrLogoutEvent(false);

        String singInProvider = getSignInProvider();
        if (singInProvider.equalsIgnoreCase("facebook"))
        {
            LoginManager.getInstance().logOut();
        }
        else if (singInProvider.equalsIgnoreCase("twitter"))
        {
            Twitter.logOut();
        }
        else if (singInProvider.equalsIgnoreCase("google"))
        {
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
                Auth.GoogleSignInApi.signOut(mGoogleApiClient);
        }

        resetProvider();
        resetUser();
    }

    /**
     * Uses the preference-backed base rather than getBaseURL. The map becomes the JSON body
     * unchanged.
     */
    public void getRecommendItemWithParameters(HashMap parameters, final OnCompleteListener listener)
    {
        String strURL = getPrefBaseURL() +  "/recommend";
        JSONObject jObject = new JSONObject(parameters);

        SendData(jObject, "POST", strURL, listener);
    }

    public void getAddons(final OnCompleteListener listener)
    {
        String strURL = getBaseURL() + "/addons";
        GetData(strURL, null, listener);
    }

    /**
     * The parameters become the query string. Null is allowed and sends no query.
     */
    public void getAddonsWithParameters(HashMap parameters, final OnCompleteListener listener)
    {
        String strURL = getBaseURL() + "/addons";
        GetData(strURL, parameters, listener);
    }

    /**
     * addonId is appended without encoding, so it must already be a valid path segment. The same
     * holds for the ids in the other endpoint methods.
     */
    public void getAddonWithId(String addonId, final OnCompleteListener listener)
    {
        String strURL = getBaseURL() + "/addon/" + addonId;
        GetData(strURL, null, listener);
    }

    public void getRelatedAddonsWithId(String addonId, final OnCompleteListener listener)
    {
        String strURL = getBaseURL() + "/addon/" + addonId + "/related";
        GetData(strURL, null, listener);
    }

    /**
     * Unlike getAddonsWithParameters, a null map is rejected with a code 400 error object before
     * any network use.
     */
    public void getReviewsWithParameters(String addonId, HashMap parameters, final OnCompleteListener listener)
    {
        if (parameters == null)
        {
            listener.onComplete(false,null,makeError(HttpURLConnection.HTTP_BAD_REQUEST, "Not found addons" ));
            return;
        }
        String strURL = getBaseURL() + "/addon/" + addonId +"/reviews";
        GetData(strURL, parameters, listener);
    }

    public void setReviewWithParams(String addonId, HashMap params, final OnCompleteListener listener)
    {
        if (params == null)
        {
            listener.onComplete(false,null,makeError(HttpURLConnection.HTTP_BAD_REQUEST, "Not found addons" ));
            return;
        }

        String strURL = getBaseURL() + "/addon/" + addonId + "/review";
        JSONObject jObject = new JSONObject(params);
        SendData(jObject, "POST", strURL, listener);
    }

    /**
     * Both ids must be non-empty, otherwise a code 400 error is reported. The reply text is the
     * only field of the JSON body.
     */
    public void setReplyReview(String addonId, String reviewerId, String reply, final OnCompleteListener listener) {
        if (addonId == null || addonId.length() == 0) {
            listener.onComplete(false, null, makeError(HttpURLConnection.HTTP_BAD_REQUEST, "Not found addon" ));
            return;
        }

        if (reviewerId == null || reviewerId.length() == 0) {
            listener.onComplete(false, null, makeError(HttpURLConnection.HTTP_BAD_REQUEST, "Not found review" ));
            return;
        }

        String strURL = getBaseURL() + "/addon/" + addonId +"/reviewer/" + reviewerId + "/reply";
        HashMap params = new HashMap();
        params.put("reply", reply);
        JSONObject jObject = new JSONObject(params);
        SendData(jObject, "POST", strURL, listener);
    }

    /**
     * Sends a POST with no body. Its id checks mirror those of setReplyReview.
     */
    public void askReviewDelete(String addonId, String reviewerId, final OnCompleteListener listener)
    {
        if (addonId == null || addonId.length() == 0) {
            listener.onComplete(false, null, makeError(HttpURLConnection.HTTP_BAD_REQUEST, "Not found addon" ));
            return;
        }

        if (reviewerId == null || reviewerId.length() == 0) {
            listener.onComplete(false, null, makeError(HttpURLConnection.HTTP_BAD_REQUEST, "Not found review" ));
            return;
        }

        String strURL = getBaseURL() + "/addon/" + addonId + "/reviewer/" + reviewerId + "/askdelete";
        SendData(null, "POST", strURL, listener);

    }

    /**
     * Requires a signed-in user. Without one, the listener gets a plain failure with null data and
     * no request is made.
     */
    public void getUserMessage(final OnCompleteListener listener)
    {
        if (getUserId() == null) {
            listener.onComplete(false,null,null);
            return;
        }

        String strURL = getBaseURL() + "/user/message";
        GetData(strURL, null, listener);
    }

    /**
     * Marks a message read with a body-less DELETE. Needs both a message id and a signed-in user.
     */
    public void setUserMessageRead(String messageId, final OnCompleteListener listener)
    {
        if (messageId == null) {
            listener.onComplete(false,null,null);
            return;
        }

        if (getUserId() == null) {
            listener.onComplete(false,null,null);
            return;
        }

        String strURL = getBaseURL() + "/user/message/read/" + messageId;
        SendData(null, "DELETE", strURL, listener);
    }

    /**
     * POSTs the user map to /user. sendDataToServer routes every login through here with the map
     * built by loginToServer.
     */
    public void loginWithParams(HashMap params, final OnCompleteListener listener)
    {
        if (params == null) {
            listener.onComplete(false,null,makeError(HttpURLConnection.HTTP_BAD_REQUEST, "Login failed." ));
            return;
        }

        String strURL = getBaseURL() + "/user";

        JSONObject jObject = new JSONObject(params);
        SendData(jObject, "POST", strURL, listener);
    }

    /**
     * Same /user endpoint as loginWithParams, but with PUT to update the existing user.
     */
    public void updateUserWithParams(HashMap params, final OnCompleteListener listener)
    {
        if (params == null) {
            listener.onComplete(false,null,makeError(HttpURLConnection.HTTP_BAD_REQUEST, "Login failed." ));
            return;
        }

        String strURL = getBaseURL() + "/user";

        JSONObject jObject = new JSONObject(params);
        SendData(jObject, "PUT", strURL, listener);
    }

    /**
     * Deletes the server user at /user/ followed by the current user id. When present,
     * registration_id is added as a URL-encoded query parameter, which is then part of what gets
     * signed. params must not be null, since containsKey is called on it.
     */
    public void logoutWithParams(HashMap params, final OnCompleteListener listener)
    {
        String strURL = getBaseURL() + "/user/"+ getUserId() ;
        if (params.containsKey("registration_id"))
        {
            String RegistrationID = params.get("registration_id").toString();
            try {
                strURL += "?registration_id=" + URLEncoder.encode(RegistrationID, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        SendData(null, "DELETE", strURL, listener);
    }

    /**
     * favor true adds the bookmark with POST. false removes it with DELETE on the same URL.
     */
    public void setBookmarkWithId(String addonId, boolean favor, final OnCompleteListener listener)
    {
        if (addonId == null) {
            listener.onComplete(false,null,makeError(HttpURLConnection.HTTP_BAD_REQUEST, "Failed to " + (favor ? "add" : "remove") + " bookmark" ));
            return;
        }

        String strURL = getBaseURL() + "/addon/" + addonId + "/bookmark";
        SendData(null, (favor ? "POST" : "DELETE"), strURL, listener);
    }

    public void getBookmarksWithParams(HashMap params, final OnCompleteListener listener)
    {
        String strURL = getBaseURL() + "/bookmarks";
        GetData(strURL, params, listener);
    }

    /**
     * Both addonId and params are required. The map becomes the report body.
     */
    public void sendReportWithAddonId(String addonId, HashMap params, final OnCompleteListener listener)
    {
        if (addonId == null || params == null) {
            listener.onComplete(false,null,makeError(HttpURLConnection.HTTP_BAD_REQUEST, "Failed to report" ));
            return;
        }

        String strURL = getBaseURL() + "/addon/" + addonId + "/report";
        JSONObject jObject = new JSONObject(params);
        SendData(jObject, "POST", strURL, listener);
    }

    public void sendReportWithAddonIdAndReviewerId(String addonId, String reviewId, HashMap params, final OnCompleteListener listener)
    {
        if (addonId == null || reviewId == null || params == null) {
            listener.onComplete(false,null,makeError(HttpURLConnection.HTTP_BAD_REQUEST, "Failed to report" ));
            return;
        }

        String strURL = getBaseURL() + "/addon/" + addonId + "/reviewer/" +reviewId+ "/report";
        JSONObject jObject = new JSONObject(params);
        SendData(jObject, "POST", strURL, listener);
    }

    /**
     * action becomes the last path segment, so the caller chooses the endpoint. Only reviewId is
     * checked for null.
     */
    public void sendReviewReportWithParams(String addonId, String reviewId, String action, final OnCompleteListener listener)
    {
        if (reviewId == null) {
            listener.onComplete(false, null, makeError(HttpURLConnection.HTTP_BAD_REQUEST, "Not found review" ));
            return;
        }

        String strURL = getBaseURL() + "/addon/" + addonId + "/reviewer/" + reviewId + "/" + action;
        SendData(null, "POST", strURL, listener);
    }

    public void getStat(final OnCompleteListener listener) {
        String strURL = getBaseURL() + "/addons/stat";

        GetData(strURL, null, listener);
    }

    public void getTrending(final OnCompleteListener listener)
    {
        String strURL = getBaseURL() + "/addons/stat/search";

        GetData(strURL, null, listener);
    }

    public void getAddonRequests(HashMap params, final OnCompleteListener listener)
    {
        String strURL = getBaseURL() + "/addon/requests";
        GetData(strURL, params, listener);
    }

    /**
     * isLiked true sends POST and false sends DELETE to the same like URL. The id is not checked.
     */
    public void likeOrUnlikeAddonRequests(String addonRequestId, boolean isLiked, final OnCompleteListener listener)
    {
        String strURL = getBaseURL() + "/addon/request/" + addonRequestId + "/like";
        String method = "POST";
        if (!isLiked) {
            method = "DELETE";
        }

        SendData(null, method, strURL, listener);
    }

    /**
     * Same checks as sendReportWithAddonId, but for an addon request instead of an addon.
     */
    public void sendReportWithRequestId(String requestId, HashMap params, final OnCompleteListener listener)
    {
        if (requestId == null || params == null) {
            listener.onComplete(false, null, makeError(HttpURLConnection.HTTP_BAD_REQUEST, "Failed to report" ));
            return;
        }

        String strURL = getBaseURL() + "/addon/request/" + requestId + "/report";
        JSONObject jObject = new JSONObject(params);
        SendData(jObject, "POST", strURL, listener);
    }


    public void addRequest(HashMap params, final OnCompleteListener listener)
    {
        String strURL = getBaseURL() + "/addon/request";
        JSONObject jObject = new JSONObject(params);
        SendData(jObject, "POST", strURL, listener);
    }

    /**
     * delete selects DELETE instead of PUT. With DELETE, SendData writes no body, so data reaches
     * the server only for an update.
     */
    public void updateRequestWithRequestId(String requestId, HashMap data, boolean delete, OnCompleteListener listener)
    {
        if (requestId == null) {
            listener.onComplete(false, null, makeError(HttpURLConnection.HTTP_BAD_REQUEST, "Failed to " + (delete ? "delete" :"update") ));
            return;
        }

        String strURL = getBaseURL() + "/addon/request/" + requestId;
        String method = "PUT";
        if (delete)
        {
            method = "DELETE";
        }



        if (data != null)
        {
            JSONObject jObject = new JSONObject(data);
            SendData(jObject, method, strURL, listener);
        }
        else
            SendData(null, method, strURL, listener);

    }

    /**
     * Reports each addon's download once, using a per-id boolean in the DOWNLOADED preferences
     * file. The POST runs on a new thread, and its callback stores the outcome. A failed report
     * therefore leaves false and is retried on the next call, while a stored true skips the
     * request.
     */
    public void checkDownloaded(Context mContext, final String addonId)
    {
        if (addonId == null)
            return;

        final SharedPreferences sp = mContext.getSharedPreferences("DOWNLOADED", Context.MODE_PRIVATE);
        boolean result = sp.getBoolean(addonId, false);
        Logger.W(Logger.getTag(), "Send download " + addonId + " : " + result);
        if (result)
        {
            return;
        }

        Thread aThread =new Thread()
        {
            @Override
            public void run() {
                String strURL = getBaseURL() + "/addon/" + addonId + "/downloaded";
                SendData(null, "POST", strURL, new OnCompleteListener() {
                    @Override
                    public void onComplete(boolean success, String cursor, Object data) {
                        sp.edit().putBoolean(addonId, success).commit();
                    }
                });
            }
        };
        aThread.start();
    }

    /**
     * Sent to the preference-backed base. Language and id travel as the lan and addonid query
     * parameters.
     */
    public void getTranslatedDescription(String addonId, String language, final OnCompleteListener listener) {
        String strURL = getPrefBaseURL() + "/translate";

        HashMap params = new HashMap();
        params.put("lan", language);
        params.put("addonid", addonId);

        GetData(strURL, params, listener);
    }

    /**
     * Collects a map of provider, userid, username, email, profile_picture, credentials and
     * android_id, plus registration_id when FCM already has a token, then passes it to
     * sendDataToServer. Google data is all local, so it is sent at once. Facebook and Twitter
     * first fetch profile fields asynchronously and send from their callbacks. Unknown credential
     * types and failed fetches report failure, but only when completion is non-null.
     */
    public void loginToServer(Object credential, final OnCompleteListener completion)
    {
        final HashMap info = new HashMap();
        String token =FirebaseInstanceId.getInstance().getToken();
        if (token != null) {
            info.put("registration_id", token);
        }
        info.put("android_id", NetworkManager.getInstance().getDeviceToken());

        if (credential instanceof GoogleSignInAccount) {
            GoogleSignInAccount account = (GoogleSignInAccount)credential;
            Logger.W(Logger.getTag(), "LOGIN MANAGER :: Google Login Flow..." + account.getDisplayName());

            info.put("provider", "google");
            info.put("userid", account.getId());
            info.put("username", account.getDisplayName());
            info.put("email", account.getEmail());
            // profile_picture is {url} when a photo exists, otherwise {is_silhouette: true}. The
            // Facebook and Twitter branches build the same shape.
            final HashMap profileMap = new HashMap();
            if (account.getPhotoUrl() != null) {
                profileMap.put("url", account.getPhotoUrl().toString());
            }
            else
            {
                profileMap.put("is_silhouette", true);
            }
            info.put("profile_picture", profileMap);
            final HashMap credentialMap = new HashMap();
            credentialMap.put("id_token", account.getIdToken());
            info.put("credentials", credentialMap);

            sendDataToServer(info, completion);
        }
        else if (credential instanceof AccessToken)
        {
            AccessToken accessToken = (AccessToken) credential;
            Logger.W( Logger.getTag(), "LOGIN MANAGER :: Facebook Login Flow..." + accessToken.getUserId());

            info.put("provider", "facebook");
            info.put("userid", accessToken.getUserId());
            final HashMap credentialMap = new HashMap();
            credentialMap.put("access_token", accessToken.getToken());
            info.put("credentials", credentialMap);

            // Graph "me" request, limited to name, picture and email by the fields parameter set
            // below before executeAsync.
            GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject jsonObject, GraphResponse response) {
                    try {

                        if (jsonObject == null) {
                            if (completion != null) {
                                completion.onComplete(false, null, null);
                            }
                            return;
                        }

                        Logger.W(Logger.getTag(), "JSON :: " + jsonObject + " :: " + response.getError());

                        // getString and getJSONObject throw when a field is missing, for instance
                        // when the user did not grant email. That lands in the catch below, which
                        // logs out of Facebook and fails the login.
                        info.put("username", jsonObject.getString("name"));
                        final HashMap profileMap = new HashMap();

                        if (jsonObject.getJSONObject("picture").getJSONObject("data").has("url"))
                        {
                            profileMap.put("url", jsonObject.getJSONObject("picture").getJSONObject("data").getString("url"));
                        }
                        else
                        {
                            profileMap.put("is_silhouette",true);
                        }

                        info.put("profile_picture", profileMap);
                        info.put("email", jsonObject.getString("email"));

                        sendDataToServer(info, completion);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        LoginManager.getInstance().logOut();
                        if (completion != null) {
                            completion.onComplete(false, null, null);
                        }
                    }
                }
            });
            Bundle aParams = new Bundle();
            aParams.putString("fields", "name,picture,email");
            request.setParameters(aParams);
            request.executeAsync();
        }
        else if (credential instanceof TwitterSession)
        {
            TwitterSession session = (TwitterSession) credential;
            Logger.W(Logger.getTag(), "LOGIN MANAGER :: Twitter Login Flow..." + session.getUserName() + " :: " + session.getUserId());

            info.put("provider", "twitter");
            info.put("userid", String.valueOf(session.getUserId()));
            info.put("username", session.getUserName());

            final HashMap credentialMap = new HashMap();
            credentialMap.put("access_token", session.getAuthToken().token);
            credentialMap.put("access_token_secret", session.getAuthToken().secret);
            info.put("credentials", credentialMap);

            // Fetches the Twitter account to obtain the profile image URL and the email. The email
            // may be null, and it is stored in the map as it is.
            Twitter.getApiClient().getAccountService().verifyCredentials(false, false).enqueue(new Callback<com.twitter.sdk.android.core.models.User>() {
                @Override
                public void success(Result<com.twitter.sdk.android.core.models.User> result) {

                    com.twitter.sdk.android.core.models.User user = result.data;
                    final HashMap profileMap = new HashMap();

                    if (user.profileImageUrl != null)
                    {
                        profileMap.put("url", user.profileImageUrl);
                    }
                    else
                    {
                        profileMap.put("is_silhouette", true);
                    }

                    info.put("profile_picture", profileMap);
                    info.put("email", user.email);

                    sendDataToServer(info,completion);
                }

                @Override
                public void failure(TwitterException exception) {
                    if (completion != null) {
                        completion.onComplete(false, null, null);
                    }
                }
            });

        }
        else
        {
            if (completion != null) {
                completion.onComplete(false, null, null);
            }
        }
    }

    /**
     * Runs loginWithParams on a new thread because SendData blocks. The result is then posted to
     * the main looper, so completion and the preference writes happen on the main thread.
     */
    private void sendDataToServer(final HashMap info, final OnCompleteListener completion)
    {
        Logger.W(Logger.getTag(), "SEND Server Data INFO :: " + info.get("provider"));

        Thread tThread =new Thread()
        {
            @Override
            public void run() {
                NetworkManager.getInstance().loginWithParams(info, new OnCompleteListener() {

                    @Override
                    public void onComplete(final boolean success, String cursor, final Object data) {
                        Handler mainHandler = new Handler(mContext.getMainLooper());

                        Runnable myRunnable = new Runnable() {

                            @Override
                            public void run() {
                                // A failure passes the server's error object, or null, straight to
                                // completion.
                                if (success == false) {
                                    completion.onComplete(false,null,data);
                                    return;
                                }

                                try {
                                    // On success, data is the envelope's data object. Its userid
                                    // becomes the stored user id, and the provider from info
                                    // becomes LOGIN_PROVIDER, which isValidSession and logout
                                    // later read. A success whose data is not a JSONObject still
                                    // reports success but stores nothing.
                                    if (data instanceof JSONObject) {
                                        Logger.W(Logger.getTag(), "Login Result :: " + data);
                                        Map map = JsonHelper.toMap((JSONObject)data);
                                        String userId = map.get("userid").toString();
                                        NetworkManager.getInstance().setUserId(userId);

                                        String signInProvider = info.get("provider").toString();
                                        mContext.getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE).edit().putString("LOGIN_PROVIDER", signInProvider).commit();

                                        AnalyzeManager.instance().loginEvent();
                                    }

                                    if (completion != null)
                                        completion.onComplete(true, null, null);
                                    return;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    completion.onComplete(false, null, null);
                                }

                            }

                        };
                        mainHandler.post(myRunnable);
                    }
                });
            }
        };
        tThread.start();
    }

    //=> Firebase
    private String toStringValue(Map data, String key)
    {
        // A missing key gives "". A present value goes through String.valueOf, so Integer 5 gives
        // "5" and a stored null gives "null".
        if (data.containsKey(key))
        {
            return data.get(key) instanceof String ? (String)data.get(key) : String.valueOf(data.get(key));
        }
        return "";
    }

    /**
     * Chooses among three payload shapes. A "url" key builds a tappable notification leading to
     * HelpActivity on that URL, with text and title possibly overridden from the payload. A
     * "retention_interval" key builds a new-addons reminder gated by elapsed time. Anything else
     * shows the payload's message through sendNotification. Only the url branch uses the title and
     * message arguments.
     */
    public void pushProcess(String title, String message, Map payLoad)
    {
        // Check if message contains a data payload.
        if (title != null ||
                message != null ||
                payLoad != null) {

            if (payLoad.containsKey("url")) // direct intent
            {
                String url = toStringValue(payLoad, "url");
                // PendingIntent stuff so you can launch your app after
                // having clicked the notification as with all notifications
                final Intent intent = new Intent(mContext, MainActivity.class);

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
                stackBuilder.addParentStack(MainActivity.class);
                stackBuilder.addNextIntent(intent);

                PendingIntent pi = null;
                if (url == null)
                    pi = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                else {
                    Logger.W(Logger.getTag(), "LocalNotification Direct connect to news " + url);
                    Intent aNewsIntent = new Intent(mContext, HelpActivity.class);
                    aNewsIntent.putExtra("WEBVIEW_TITLE", "News");
                    aNewsIntent.putExtra("WEBVIEW_URL", url);
                    // The back stack becomes MainActivity's declared parents, then MainActivity,
                    // then HelpActivity, so backing out of the page lands in MainActivity.
                    stackBuilder.addNextIntent(aNewsIntent);
                    pi = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                try {

                    String msg = message;
                    String tit = title;
                    // Text precedence runs from the message argument, to the payload message, to
                    // message_format when it contains [COUNT] and count exists. For example,
                    // "[COUNT] new addons" with count 7 gives "7 new addons".
                    if (payLoad.containsKey("message")) { // force new contents message
                        msg = toStringValue(payLoad, "message");
                    }

                    if (payLoad.containsKey("message_format") && payLoad.containsKey("count")) {
                        String format = toStringValue(payLoad, "message_format");
                        if (format.contains("[COUNT]")) {
                            format = format.replace("[COUNT]", toStringValue(payLoad, "count"));
                            msg = format;
                        }
                    }

                    if (payLoad.containsKey("title")) { // force new contents message
                        tit = toStringValue(payLoad, "title");
                    }

                    // Same rule for the title, using title_format, [TITLE_COUNT] and
                    // title_format_count.
                    if (payLoad.containsKey("title_format") && payLoad.containsKey("title_format_count")) {
                        String format = toStringValue(payLoad, "title_format");
                        if (format.contains("[TITLE_COUNT]")) {
                            format = format.replace("[TITLE_COUNT]",  toStringValue(payLoad, "title_format_count"));
                            tit = format;
                        }
                    }

                    final NotificationManager notificationManager = (NotificationManager) mContext
                            .getSystemService(Context.NOTIFICATION_SERVICE);

                    final HashMap channels = new HashMap();

                    NotificationCompat.Builder notiBuilder = null;
                    // On Android O and later, the URL is the channel id and the title is the
                    // channel's visible name. Each distinct URL gets its own channel, and a
                    // repeated URL renames the existing one.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                        // create android channel
                        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(url);
                        if (notificationChannel == null) {
                            notificationChannel = new NotificationChannel(url, tit, NotificationManager.IMPORTANCE_DEFAULT);
                        }
                        notificationChannel.setName(tit);
                        notificationManager.createNotificationChannel(notificationChannel);
                        channels.put(url, notificationChannel);


                        // collect channels of the active notifications
                        if (notificationManager.getActiveNotifications() != null) {
                            for (StatusBarNotification n : notificationManager.getActiveNotifications()) {

                                Logger.W(Logger.getTag(), "Notification Channels : " + n.getNotification().getChannelId());

                                NotificationChannel old = notificationManager.getNotificationChannel(n.getNotification().getChannelId());
                                Logger.W(Logger.getTag(), "Notification Channels detail : " + old.getName() + " : " + old.getDescription());

                                if (!channels.containsKey(old.getId())) {
                                    channels.put(old.getId(), old);
                                }
                            }
                        }



                        notiBuilder = new NotificationCompat.Builder(mContext,url);
                    }
                    else {
                        // Below O the platform has no channels, and the id passed here is ignored.
                        notiBuilder = new NotificationCompat.Builder(mContext, url);
                    }

                    notiBuilder.setSmallIcon(R.drawable.ic_notification)
                            .setContentTitle(tit)
                            .setContentText(msg)
                            .setAutoCancel(true)
                            .setGroup(mContext.getPackageName())
                            .setContentIntent(pi);

                    notiBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
                    notiBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                    // Messages over 50 characters switch to BigTextStyle so the full text can be
                    // expanded. Notification id 0 means each new push replaces the previous one,
                    // including those shown by sendNotification.
                    if (msg.length() > 50) // long message style
                        notiBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
                    notificationManager.notify(0, notiBuilder.build());

                    Logger.W(Logger.getTag(), "Push send..");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }


            } // have stat
            else if (payLoad.containsKey("retention_interval")) {

                // Payload values arrive as strings and are parsed here into the current addon
                // total, the waiting period in seconds, the template and its version.
                int addons_count = Integer.parseInt(toStringValue(payLoad, "addons_count"));
                long retention_interval = Long.parseLong(toStringValue(payLoad, "retention_interval"));
                String message_format = toStringValue(payLoad, "message_format");
                double message_format_version = Double.valueOf(toStringValue(payLoad, "message_format_version"));

                // Only format version 1.0 gets count substitution. Any other version shows the
                // payload's plain message instead.
                if (message_format_version != 1.0f){
                    sendNotification(toStringValue(payLoad, "message"));
                    return;
                }

                long now_time = System.currentTimeMillis() / 1000;

                SharedPreferences pref = Application.getAppContext().getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE);
                long pref_last_time = pref.getLong("PREF_LAST_TIME_SEC", 0);
                int pref_addion_count = pref.getInt("PREF_ADDON_COUNT", 0);
                // Stored count 100 with addons_count 120 gives count 20, so "[COUNT] new addons"
                // becomes "20 new addons". With nothing stored, both the last time and the stored
                // count default to 0.
                int count = addons_count - pref_addion_count;
                String new_message = message_format.replace("[COUNT]", String.valueOf(count));

                Logger.W(Logger.getTag(), "STAT ::: " + now_time + " :: " + pref_last_time + " :: " + retention_interval + " :: " + ((pref_last_time + retention_interval) < now_time));
                // Fires only after the interval has passed and when there are new addons. Last
                // time 1000 plus interval 86400 is 87400, which is before now at 90000, so with
                // count 20 the notification is shown. Both times are Unix seconds.
                if ((pref_last_time + retention_interval) < now_time && count > 0)
                {
                    sendNotification(new_message);
                }
            }
            else {
                String msg = toStringValue(payLoad, "message");
                sendNotification(msg);
            }
        }
    }

    /**
     * Shows a generic notification titled with the app name that opens SplashActivity, with
     * CLEAR_TOP removing activities above an existing instance. FLAG_ONE_SHOT lets the pending
     * intent fire only once. Notification id 0 replaces whatever notification this class showed
     * last.
     */
    private void sendNotification(String messageBody) {
        Logger.W(Logger.getTag(), "Firebase : " + messageBody);
        Intent intent = new Intent(mContext, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =  new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(mContext.getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                .setContentText(messageBody)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Fixed base for the signed endpoints. Unlike getPrefBaseURL, it does not read preferences.
     */
    private String getBaseURL()
    {
        return mBaseURL;
    }
}
