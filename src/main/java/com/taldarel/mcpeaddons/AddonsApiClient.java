/*
 * Sends the app's requests to two servers, a signed API server and a user server, over
 * HttpURLConnection, and hands each outcome to a ResponseCallback. Public endpoint methods check
 * their arguments and build a URL from getApiBaseUrl or getBaseUrl. They then call sendRequest for
 * JSON bodies and non-GET methods, or doGet for query-string reads. Both block the calling thread,
 * add signing headers only for API-server URLs, and unpack the reply's success, cursor, data and
 * error fields. Static fields cache the user id, device token, user agent and app info, backed by
 * the NETWORK_PREF preferences. Login gathers profile data from Google, Facebook or Twitter, posts
 * it to /user on a background thread, and reports back on the main looper.
 */
package com.taldarel.mcpeaddons;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.iid.FirebaseInstanceId;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.User;
import com.twitter.sdk.android.core.services.AccountService;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.social.twitter.login.TwitterLoginHelper;
import utils.AnalyticsTracker;

/**
 * Handle API calls to server.
 */
public class AddonsApiClient {
  /**
   * Receives each outcome. On success it gets the reply's cursor (null when absent) and its data
   * value. On failure it gets the reply's error object, an object from buildErrorResponse, or null
   * when nothing more is known.
   */
  public interface ResponseCallback {
    void onResult(boolean success, String cursor, Object responseObject);
  }

  /**
   * Default API root. getApiBaseUrl lets the api.base.url system property replace it, and
   * sendRequest and doGet sign only URLs that start with the resolved root.
   */
  private static final String API_BASE_URL = "https://api.example/6";

  /**
   * Shared client, created on the first getInstance call.
   */
  private static AddonsApiClient instance;
  /**
   * Cached copy of PREF_USERID. Null means either not yet read or nobody logged in, so getUserId
   * rereads preferences on every call while it stays null.
   */
  private static String userId;
  /**
   * Context used for preferences and connectivity checks. It is filled from
   * Application.getAppContext when still null, or replaced through setAppContext; static and
   * instance methods share it.
   */
  private static Context appContext;
  /**
   * Cached User-Agent header, persisted under PREF_USER_AGENT once built.
   */
  private static String userAgent;
  /**
   * Cached ANDROID_ID, persisted under PREF_DEVICE_TOKEN by storeDeviceId.
   */
  private static String deviceToken;
  /**
   * App and device facts filled by initAppInfo and joined into the User-Agent string; public, so
   * other code can read them after the first build.
   */
  public static String packageName;
  public static String versionName;
  public static String deviceModel;
  public static String osName;
  public static String osVersion;
  /**
   * Counts consecutive replies carrying error code 203, shared by sendRequest and doGet. Any
   * success resets it to 0, as does the fourth such reply in a row. That gives at most four
   * attempts per request.
   */
  private int retryCount = 0;

  /**
   * Reachable only through getInstance; makes sure appContext exists before any preferences are
   * read.
   */
  private AddonsApiClient() {
    if (appContext == null) {
      appContext = Application.getAppContext();
    }
    DebugLog.logWarn(DebugLog.callerTag(), "Application Context " + appContext);
  }

  /**
   * Resolves the header in three tiers: the static cache, then PREF_USER_AGENT, then a string
   * built from the app-info fields. Example: packageName a.b, versionName 1.2, deviceModel "Acme
   * X1", osVersion 13 give "a.b/1.2 (Acme X1; Android 13)".
   */
  public String getUserAgent() {
    if (userAgent == null || userAgent.length() == 0) {
      if (appContext == null) {
        appContext = Application.getAppContext();
      }
      SharedPreferences prefs = appContext.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);
      userAgent = prefs.getString("PREF_USER_AGENT", null);

      if (userAgent == null) {
        // initAppInfo runs only when at least one of the five fields is still null, so fields set
        // earlier are reused.
        if (packageName == null || versionName == null || deviceModel == null || osName == null || osVersion == null) {
          initAppInfo(appContext);
        }
        //<app name>/<version> (<device name>; <os name> <os version>)
        userAgent = packageName + "/" + versionName + " (" + deviceModel + "; " + osName + " " + osVersion + ")";
      }
      // Also writes back a value just read from preferences, keeping the cache and the stored key
      // equal; commit writes synchronously.
      prefs.edit().putString("PREF_USER_AGENT", userAgent).commit();
    }

    return userAgent;
  }

  /**
   * Static form of getUserAgent for callers holding their own Context. It shares the same cache
   * and preference key, so whichever of the two runs first fixes the value for both.
   */
  public static String resolveUserAgent(Context context) {
    if (userAgent == null || userAgent.length() == 0) {
      SharedPreferences prefs = context.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);
      userAgent = prefs.getString("PREF_USER_AGENT", null);

      if (userAgent == null) {
        if (packageName == null || versionName == null || deviceModel == null || osName == null || osVersion == null) {
          initAppInfo(context);
        }
        //<app name>/<version> (<device name>; <os name> <os version>)
        userAgent = packageName + "/" + versionName + " (" + deviceModel + "; " + osName + " " + osVersion + ")";
      }
      prefs.edit().putString("PREF_USER_AGENT", userAgent).commit();
    }

    DebugLog.logWarn(DebugLog.callerTag(), "USER AGENT>> " + userAgent);
    return userAgent;
  }

  /**
   * Reads ANDROID_ID on every call through Application's context, bypassing the deviceToken cache;
   * sendRequest and doGet send it as the android_id header.
   */
  public static String getAndroidId() {
    return Settings.Secure.getString(Application.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  /**
   * True only when an active network exists and is connected or connecting; no active network
   * gives false.
   */
  public static boolean isNetworkAvailable(Context context) {
    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
    return networkInfo != null && networkInfo.isConnectedOrConnecting();
  }

  /**
   * Stores ANDROID_ID both in preferences and in the static cache, so later getDeviceToken calls
   * return without touching preferences.
   */
  public static void storeDeviceId() {
    if (appContext == null)
      appContext = Application.getAppContext();
    SharedPreferences preferences = appContext.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);
    String android_id = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    preferences.edit().putString("PREF_DEVICE_TOKEN", android_id).commit();
    deviceToken = android_id;
  }

  /**
   * Builds a JSON object describing an error.
   *
   * @return JSONObject of error info
   */
  private JSONObject buildErrorResponse(int code, String message) {
    // Builds the object by parsing JSON text assembled from the arguments. Example: code 400 and
    // "Failed to report" give {"message":"Failed to report","code":400}. When parsing throws, null
    // is returned, so callers may pass a null error object to the callback.
    try {
      return new JSONObject("{\"message\":\"" + message + "\", \"code\":" + code + "}");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Fills the five static app-info fields. If the package lookup throws, packageName is already
   * set while versionName and the later fields keep their previous values.
   */
  private static void initAppInfo(Context context) {
    try {
      packageName = context.getPackageName();
      versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
      deviceModel = getDeviceName();
      osName = "Android";
      osVersion = Build.VERSION.RELEASE;

    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();

    }
  }

  /**
   * Upper-cases only the first character. Null or empty input gives "", and input already starting
   * upper-case is returned unchanged; example "acme" gives "Acme".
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
   * Avoids printing the manufacturer twice when the model already starts with it; the startsWith
   * test is case-sensitive. Example: manufacturer "acme" with model "X9" gives "Acme X9", while
   * model "acme X9" gives "Acme X9" through the first branch.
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
   * A null provider is invalid. For facebook, a missing current token forces a Facebook logout and
   * returns false. A present token starts an asynchronous refresh and returns true without waiting
   * for it. Any other non-null name, twitter and google included, returns true.
   */
  private boolean validateProvider(String provider) {
    if (provider == null) {
      return false;
    }
    boolean valid = true;
    if (provider.equalsIgnoreCase("facebook")) {
      if (AccessToken.getCurrentAccessToken() == null) {
        valid = false;
        DebugLog.logWarn(DebugLog.callerTag(), "Not valid " + provider + "  Logout!!!!");
        LoginManager.getInstance().logOut();
      } else {
        AccessToken.refreshCurrentAccessTokenAsync();
        DebugLog.logWarn(DebugLog.callerTag(), "Refresh Access Token " + provider);
      }

    } else if (provider.equalsIgnoreCase("twitter")) {

    } else if (provider.equalsIgnoreCase("google")) {

    }
    return valid;
  }

  /**
   * Tries the cache first, then PREF_DEVICE_TOKEN, then storeDeviceId, which reads ANDROID_ID and
   * fills both the cache and preferences.
   */
  public static String getDeviceToken() {
    if (appContext == null)
      appContext = Application.getAppContext();
    if (deviceToken == null) {
      SharedPreferences prefs = appContext.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);
      deviceToken = prefs.getString("PREF_DEVICE_TOKEN", null);

      if (deviceToken == null) {
        storeDeviceId();
      }
    }
    return deviceToken;
  }

  /**
   * Creates the client on first use. Every call also sets the calling thread's StrictMode policy
   * to permitAll, so the blocking network code in sendRequest and doGet raises no StrictMode
   * violation even when called from the main thread.
   */
  public static AddonsApiClient getInstance() {
    if (instance == null) {
      instance = new AddonsApiClient();
    }

    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
    StrictMode.setThreadPolicy(policy);

    return instance;
  }

  /**
   * A system property api.base.url, when set, replaces the built-in root for both URL building and
   * the signing prefix test.
   */
  private String getApiBaseUrl() {
    return System.getProperty("api.base.url", API_BASE_URL);
  }

  /**
   * User-server root, looked up on every call: PREF_BASE_URL if stored by setBaseUrl, else the
   * userapi.base.url property, else the built-in default. URLs under it are not signed unless they
   * also start with the API root.
   */
  private String getBaseUrl() {
    SharedPreferences prefs = appContext.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);
    return prefs.getString("PREF_BASE_URL", System.getProperty("userapi.base.url", "https://userapi.example/1"));
  }

  /**
   * Persists an override that getBaseUrl picks up on its next call; commit writes synchronously.
   */
  public void setBaseUrl(Context context, String url) {
    SharedPreferences prefs = context.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);
    prefs.edit().putString("PREF_BASE_URL", url).commit();
  }

  /**
   * Set by outside code and used only by logout to sign out of Google; may be null, which logout
   * tolerates.
   */
  private GoogleApiClient googleApiClient;

  public void setGoogleApiClient(GoogleApiClient googleApiClient) {
    this.googleApiClient = googleApiClient;
  }

  public GoogleApiClient getGoogleApiClient() {
    return googleApiClient;
  }

  //-------------------------------------------------------------
  // Report, Bookmark, stat
  //-------------------------------------------------------------
  public void reportAddon(String id, HashMap params, final ResponseCallback callback) {
    // Missing id or params fail at once with a 400-coded error object, with no network access.
    if (id == null || params == null) {
      callback.onResult(false, null, buildErrorResponse(HttpURLConnection.HTTP_BAD_REQUEST, "Failed to report"));
      return;
    }
    String url = getApiBaseUrl() + "/addon/" + id + "/report";
    // The params map is converted into the JSON body; sendRequest sends it with a Content-Type of
    // application/json.
    sendRequest(new JSONObject(params), "POST", url, callback);
  }

  /**
   * Same rules as reportAddon; the review id forms the reviewer segment of the path.
   */
  public void reportReview(String id, String reviewId, HashMap params, final ResponseCallback callback) {
    if (id == null || reviewId == null || params == null) {
      callback.onResult(false, null, buildErrorResponse(HttpURLConnection.HTTP_BAD_REQUEST, "Failed to report"));
      return;
    }
    String url = getApiBaseUrl() + "/addon/" + id + "/reviewer/" + reviewId + "/report";
    sendRequest(new JSONObject(params), "POST", url, callback);
  }

  /**
   * Reports an addon request, not an addon; the path sits under /addon/request/.
   */
  public void reportAddonRequest(String requestId, HashMap params, final ResponseCallback callback) {
    if (requestId == null || params == null) {
      callback.onResult(false, null, buildErrorResponse(HttpURLConnection.HTTP_BAD_REQUEST, "Failed to report"));
      return;
    }
    String url = getApiBaseUrl() + "/addon/request/" + requestId + "/report";
    sendRequest(new JSONObject(params), "POST", url, callback);
  }

  /**
   * One path serves both directions: on sends POST and off sends DELETE. The error message also
   * reflects the direction.
   */
  public void setBookmark(String id, boolean on, final ResponseCallback callback) {
    if (id == null) {
      callback.onResult(false, null, buildErrorResponse(HttpURLConnection.HTTP_BAD_REQUEST, "Failed to " + (on ? "add bookmark" : "remove bookmark")));
      return;
    }
    String method = on ? "POST" : "DELETE";
    String url = getApiBaseUrl() + "/addon/" + id + "/bookmark";
    sendRequest(null, method, url, callback);
  }

  /**
   * GET with no query parameters, so doGet appends no query string.
   */
  public void getAddonStats(final ResponseCallback callback) {
    String url = getApiBaseUrl() + "/addons/stat";
    doGet(url, null, callback);
  }

  public void getSearchStats(final ResponseCallback callback) {
    String url = getApiBaseUrl() + "/addons/stat/search";
    doGet(url, null, callback);
  }

  /**
   * Goes to the user server through getBaseUrl, so no signing headers are added; the language and
   * addon id travel as the lan and addonid query parameters.
   */
  public void translateAddon(String id, String lang, final ResponseCallback callback) {
    String url = getBaseUrl() + "/translate";
    HashMap<String, String> params = new HashMap<>();
    params.put("lan", lang);
    params.put("addonid", id);
    doGet(url, params, callback);
  }

  /**
   * Like or unlike an addon request
   */
  public void likeAddon(String id, boolean like, final ResponseCallback callback) {
    // like sends POST, unlike sends DELETE; neither carries a body.
    String method = like ? "POST" : "DELETE";
    String url = getApiBaseUrl() + "/addon/request/" + id + "/like";
    sendRequest(null, method, url, callback);
  }

  //-------------------------------------------------------------
  // Get data
  //-------------------------------------------------------------
  public void getRecommendations(HashMap query, final ResponseCallback callback) {
    // Posts the query map as a JSON body to the user server, not as a query string.
    String url = getBaseUrl() + "/recommend";
    sendRequest(new JSONObject(query), "POST", url, callback);
  }

  /**
   * The query map becomes the URL query string via encodeParams; a null map means no query.
   */
  public void getAddons(HashMap query, final ResponseCallback callback) {
    String url = getApiBaseUrl() + "/addons";
    doGet(url, query, callback);
  }

  public void getAddonRequests(HashMap query, final ResponseCallback callback) {
    String url = getApiBaseUrl() + "/addon/requests";
    doGet(url, query, callback);
  }

  public void getBookmarks(HashMap query, final ResponseCallback callback) {
    String url = getApiBaseUrl() + "/bookmarks";
    doGet(url, query, callback);
  }

  /**
   * Get the reviews of an addon
   */
  public void getReviews(String addonId, HashMap query, final ResponseCallback callback) {
    // Requires a query map even though doGet would accept null; the addon id is not checked.
    if (query == null) {
      callback.onResult(false, null, buildErrorResponse(HttpURLConnection.HTTP_BAD_REQUEST, "Not found addons"));
      return;
    }
    String url = getApiBaseUrl() + "/addon/" + addonId + "/reviews";
    doGet(url, query, callback);
  }

  public void addReview(String addonId, HashMap params, final ResponseCallback callback) {
    // Without params the request is refused; the addon id itself is not checked.
    if (params == null) {
      callback.onResult(false, null, buildErrorResponse(HttpURLConnection.HTTP_BAD_REQUEST, "Not found addons"));
      return;
    }
    String url = getApiBaseUrl() + "/addon/" + addonId + "/review";
    sendRequest(new JSONObject(params), "POST", url, callback);
  }

  public void replyToReview(String addonId, String reviewId, String reply, final ResponseCallback callback) {
    // Both ids must be non-null and non-empty, and the error message names whichever one is
    // missing; the reply text is sent as {"reply": ...}.
    if (addonId == null || addonId.length() == 0) {
      callback.onResult(false, null, buildErrorResponse(HttpURLConnection.HTTP_BAD_REQUEST, "Not found addon"));
      return;
    }
    if (reviewId == null || reviewId.length() == 0) {
      callback.onResult(false, null, buildErrorResponse(HttpURLConnection.HTTP_BAD_REQUEST, "Not found review"));
      return;
    }

    String url = getApiBaseUrl() + "/addon/" + addonId + "/reviewer/" + reviewId + "/reply";
    HashMap<String, String> params = new HashMap<>();
    params.put("reply", reply);
    sendRequest(new JSONObject(params), "POST", url, callback);
  }

  /**
   * The rate string becomes the last path segment unchanged. Example: addon a1, review r1, rate x
   * give /addon/a1/reviewer/r1/x.
   */
  public void rateReview(String addonId, String reviewId, String rate, final ResponseCallback callback) {
    if (reviewId == null) {
      callback.onResult(false, null, buildErrorResponse(HttpURLConnection.HTTP_BAD_REQUEST, "Not found review"));
      return;
    }
    String url = getApiBaseUrl() + "/addon/" + addonId + "/reviewer/" + reviewId + "/" + rate;
    sendRequest(null, "POST", url, callback);
  }

  public void requestReviewDelete(String addonId, String reviewId, final ResponseCallback callback) {
    // Same two id checks as replyToReview; the request carries no body.
    if (addonId == null || addonId.length() == 0) {
      callback.onResult(false, null, buildErrorResponse(HttpURLConnection.HTTP_BAD_REQUEST, "Not found addon"));
      return;
    }
    if (reviewId == null || reviewId.length() == 0) {
      callback.onResult(false, null, buildErrorResponse(HttpURLConnection.HTTP_BAD_REQUEST, "Not found review"));
      return;
    }

    String url = getApiBaseUrl() + "/addon/" + addonId + "/reviewer/" + reviewId + "/askdelete";
    sendRequest(null, "POST", url, callback);
  }

  public void createAddonRequest(HashMap params, final ResponseCallback callback) {
    // Sends the params map as the JSON body with no argument check.
    String url = getApiBaseUrl() + "/addon/request";
    sendRequest(new JSONObject(params), "POST", url, callback);
  }

  /**
   * delete selects DELETE, otherwise PUT. sendRequest writes a body only for POST and PUT, so
   * params given with delete are not transmitted.
   */
  public void updateAddonRequest(String requestId, HashMap params, boolean delete, final ResponseCallback callback) {
    if (requestId == null) {
      callback.onResult(false, null, buildErrorResponse(HttpURLConnection.HTTP_BAD_REQUEST, "Failed to " + (delete ? "delete" : "update")));
      return;
    }
    String url = getApiBaseUrl() + "/addon/request/" + requestId;
    String method = delete ? "DELETE" : "PUT";
    if (params == null) {
      sendRequest(null, method, url, callback);
    } else {
      sendRequest(new JSONObject(params), method, url, callback);
    }

  }

  //-------------------------------------------------------------
  // Login and logout
  //-------------------------------------------------------------
  public void login(Object loginObj, final ResponseCallback callback) {
    // Shared with the asynchronous provider callbacks below, which add the profile fields before
    // submitLogin sends the map.
    final HashMap<String, Object> params = new HashMap<>();

    // registration_id is included only when Firebase already has a token.
    if (FirebaseInstanceId.getInstance().getToken() != null)
      params.put("registration_id", FirebaseInstanceId.getInstance().getToken());

    params.put("android_id", AddonsApiClient.getInstance().getDeviceToken());

    // Google branch: every field comes from the account object, so submitLogin runs right away on
    // the calling thread's turn.
    if (loginObj instanceof GoogleSignInAccount) {
      GoogleSignInAccount account = (GoogleSignInAccount) loginObj;
      DebugLog.logWarn(DebugLog.callerTag(), "LOGIN MANAGER :: Google Login Flow..." + account.getDisplayName());
      params.put("provider", "google");
      params.put("userid", account.getId());
      params.put("username", account.getDisplayName());
      params.put("email", account.getEmail());

      // profile_picture is {"url": ...} when a photo exists, else {"is_silhouette": true}; all
      // three providers use this shape.
      HashMap<String, Object> image = new HashMap<>();
      if (account.getPhotoUrl() != null) {
        image.put("url", account.getPhotoUrl().toString());
      } else {
        image.put("is_silhouette", true);
      }
      params.put("profile_picture", image);

      HashMap<String, String> credentials = new HashMap<>();
      credentials.put("id_token", account.getIdToken());
      params.put("credentials", credentials);

      submitLogin(params, callback);

    } else if (loginObj instanceof AccessToken) {
      // Facebook branch: the token and user id are known now, but name, picture and email come
      // from a Graph "me" request, so submitLogin runs only from its callback.
      final AccessToken token = (AccessToken) loginObj;
      //get user info
      DebugLog.logWarn(DebugLog.callerTag(), "LOGIN MANAGER :: Facebook Login Flow..." + token.getUserId());
      params.put("provider", "facebook");
      params.put("userid", token.getUserId());

      HashMap<String, Object> credentials = new HashMap<>();
      credentials.put("access_token", token.getToken());
      params.put("credentials", credentials);

      GraphRequest request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
        @Override
        public void onCompleted(JSONObject object, GraphResponse response) {
          try {
            // A null result object reports failure with no error detail.
            if (object == null) {
              if (callback != null) {
                callback.onResult(false, null, null);
              }
            } else {
              DebugLog.logWarn(DebugLog.callerTag(), "JSON :: " + object + " :: " + response.getError());
              // getString and getJSONObject throw when a field is absent, for example an account
              // with no email. The catch below then logs out of Facebook and reports failure.
              params.put("username", object.getString("name"));
              HashMap<String, Object> image = new HashMap<>();
              if (object.getJSONObject("picture").getJSONObject("data").has("url")) {
                image.put("url", object.getJSONObject("picture").getJSONObject("data").getString("url"));
              } else {
                image.put("is_silhouette", true);
              }
              params.put("profile_picture", image);
              params.put("email", object.getString("email"));
              submitLogin(params, callback);
            }

          } catch (JSONException e) {
            e.printStackTrace();
            LoginManager.getInstance().logOut();
            if (callback != null) {
              callback.onResult(false, null, null);
            }
          }
        }
      });
      // The requested fields must cover everything the callback reads: name, picture and email.
      Bundle parameters = new Bundle();
      parameters.putString("fields", "name,picture,email");
      request.setParameters(parameters);
      request.executeAsync();
    } else if (loginObj instanceof TwitterSession) {
      // Twitter branch: the token and secret come from the session; the picture and email need a
      // verifyCredentials call, and submitLogin runs from its success callback.
      final TwitterSession session = (TwitterSession) loginObj;
      DebugLog.logWarn(DebugLog.callerTag(), "LOGIN MANAGER :: Twitter Login Flow..." + session.getUserName() + " :: " + session.getUserId());
      params.put("provider", "twitter");
      params.put("userid", String.valueOf(session.getUserId()));
      params.put("username", session.getUserName());

      HashMap<String, Object> credentials = new HashMap<>();
      credentials.put("access_token", session.getAuthToken().token);
      credentials.put("access_token_secret", session.getAuthToken().secret);
      params.put("credentials", credentials);

      AccountService service = TwitterLoginHelper.getApiClient().getAccountService();
      service.verifyCredentials(false, false).enqueue(new Callback<User>() {
        @Override
        public void success(Result<User> modelResult) {
          User model = modelResult.data;

          HashMap<String, Object> image = new HashMap<>();
          if (model.profileImageUrl != null) {
            image.put("url", model.profileImageUrl);
          } else {
            image.put("is_silhouette", true);
          }
          params.put("profile_picture", image);
          // The email is stored as returned, which can be null.
          params.put("email", model.email);
          submitLogin(params, callback);
        }

        @Override
        public void failure(TwitterException exception) {
          if (callback != null) {
            callback.onResult(false, null, null);
          }
        }
      });

    } else {
      // Any other login object type fails at once.
      if (callback != null) {
        callback.onResult(false, null, null);
      }
    }
  }

  /**
   * registerUser blocks inside sendRequest, so it runs on a new thread. Its result is posted to
   * the main looper so the caller's callback runs on the UI thread.
   */
  private void submitLogin(final HashMap params, final ResponseCallback callback) {
    DebugLog.logWarn(DebugLog.callerTag(), "SEND Server Data INFO :: " + params);

    Thread t = new Thread() {
      @Override
      public void run() {
        getInstance().registerUser(params, new AddonsApiClient.ResponseCallback() {
          @Override
          public void onResult(final boolean success, String cursor, final Object data) {
            Handler mainHandler = new Handler(appContext.getMainLooper());
            Runnable myRunnable = new Runnable() {
              @Override
              public void run() {
                // On failure the server's error object, or null, passes straight through.
                if (!success) {
                  callback.onResult(false, null, data);
                } else {
                  try {
                    if (data instanceof JSONObject) {
                      DebugLog.logWarn(DebugLog.callerTag(), "Login Result :: " + data);
                      // Converting the data may throw JSONException, which the catch below turns
                      // into a failure result.
                      HashMap<String, Object> map = new HashMap<>(JsonUtils.jsonObjectToMap((JSONObject) data));
                      String userid = map.get("userid").toString();
                      getInstance().setUserId(userid);
                      String provider = params.get("provider").toString();
                      // The provider is kept in PREF_MCPE_ADDONS, where getLoginProvider reads it
                      // for logout and hasValidSession.
                      appContext.getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE).edit().putString("LOGIN_PROVIDER", provider).commit();
                      AnalyticsTracker.getInstance().logLogin();
                    }
                    if (callback != null) {
                      // On success the callback gets null data; the server reply is not forwarded.
                      callback.onResult(true, null, null);
                    }
                  } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onResult(false, null, null);
                  }
                }
              }
            };
            mainHandler.post(myRunnable);
          }
        });
      }
    };
    t.start();
  }

  /**
   * POSTs the login map to /user; a null map fails at once with a 400-coded error.
   */
  public void registerUser(HashMap userParams, final ResponseCallback callback) {
    if (userParams == null) {
      callback.onResult(false, null, buildErrorResponse(HttpURLConnection.HTTP_BAD_REQUEST, "Login failed."));
      return;
    }
    String url = getApiBaseUrl() + "/user";
    sendRequest(new JSONObject(userParams), "POST", url, callback);
  }

  /**
   * Same path as registerUser but with PUT.
   */
  public void updateUser(HashMap userParams, final ResponseCallback callback) {
    if (userParams == null) {
      callback.onResult(false, null, buildErrorResponse(HttpURLConnection.HTTP_BAD_REQUEST, "Login failed."));
      return;
    }
    String url = getApiBaseUrl() + "/user";
    sendRequest(new JSONObject(userParams), "PUT", url, callback);
  }

  /**
   * The stored user id is placed in the path. An optional registration_token is URL-encoded into a
   * registration_id query parameter; if encoding throws, the URL goes out without it.
   */
  public void deleteUser(HashMap userParams, final ResponseCallback callback) {
    String url = getApiBaseUrl() + "/user/" + getUserId();
    if (userParams.containsKey("registration_token")) {
      try {
        String token = URLEncoder.encode(userParams.get("registration_token").toString(), "UTF-8");
        url += "?registration_id=" + token;
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }
    sendRequest(null, "DELETE", url, callback);
  }

  /**
   * Signs out of the SDK matching the stored provider, with Google only when a client is set and
   * connected. The local provider and user id are then cleared in every case.
   */
  public void logout() {
    AnalyticsTracker.getInstance().logLoginState(false);
    String provider = getLoginProvider();
    if ("facebook".equalsIgnoreCase(provider)) {
      LoginManager.getInstance().logOut();
    } else if ("twitter".equalsIgnoreCase(provider)) {
      TwitterLoginHelper.logout();
    } else if ("google".equalsIgnoreCase(provider)) {
      GoogleApiClient mGoogleSignInClient = this.googleApiClient;
      if (mGoogleSignInClient != null) {
        if (mGoogleSignInClient.isConnected()) {
          Auth.GoogleSignInApi.signOut(this.googleApiClient);
        }
      }
    }
    clearLoginProvider();
    clearUserId();
  }

  //-------------------------------------------------------------
  // Messages and user
  //-------------------------------------------------------------
  public void markMessageRead(String messageId, final ResponseCallback callback) {
    // A null message id or no logged-in user fails with null error data. The user id is not in the
    // URL; sendRequest sends it as the userid header.
    if (messageId == null) {
      callback.onResult(false, null, null);
      return;
    }
    String userId = getUserId();
    if (userId == null) {
      callback.onResult(false, null, null);
      return;
    }
    String url = getApiBaseUrl() + "/user/message/read/" + messageId;
    sendRequest(null, "DELETE", url, callback);
  }

  public void getMessages(final ResponseCallback callback) {
    // Needs a logged-in user only as a gate; the id travels in the userid header that doGet adds.
    String userId = getUserId();
    if (userId == null) {
      callback.onResult(false, null, null);
      return;
    }
    String url = getApiBaseUrl() + "/user/message";
    doGet(url, null, callback);
  }

  /**
   * Loads PREF_USERID lazily into the static cache and logs every lookup.
   */
  public String getUserId() {
    if (appContext == null)
      appContext = Application.getAppContext();
    if (userId == null) {
      SharedPreferences prefs = appContext.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);
      userId = prefs.getString("PREF_USERID", null);
    }
    DebugLog.logWarn(DebugLog.callerTag(), "GET USER ID :: " + userId);
    return userId;
  }

  /**
   * null removes PREF_USERID rather than storing an empty value, so getUserId returns null
   * afterwards.
   */
  public void setUserId(String userId) {
    if (appContext == null)
      appContext = Application.getAppContext();
    AddonsApiClient.userId = userId;
    if (userId != null) {
      appContext.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE).edit().putString("PREF_USERID", AddonsApiClient.userId).commit();
    } else {
      appContext.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE).edit().remove("PREF_USERID").commit();
    }

    DebugLog.logWarn(DebugLog.callerTag(), "SET USER ID :: " + AddonsApiClient.userId);
  }

  /**
   * Performs a blocking HTTP request on the caller's thread and reports through the callback.
   * Statuses other than 200 or 301 and unreadable or unparsable bodies give null error data. A
   * parsed reply with success false gives the reply's error object after up to three retries on
   * code 203.
   */
  private void sendRequest(final JSONObject reqObj, final String method, final String sURL, final ResponseCallback callback) {
    // Checked first; code 0 in the error object marks "no network" as distinct from an HTTP
    // status.
    if (!isNetworkAvailable(appContext)) {
      callback.onResult(false, null, buildErrorResponse(0, "Not reachable connection.."));
      return;
    }

    try {
      URL url = new URL(sURL);
      String body = null;
      if (reqObj != null) {
        body = reqObj.toString();
      }
      // Only the connect timeout is set, at 10 seconds.
      HttpURLConnection con = (HttpURLConnection) url.openConnection();
      con.setConnectTimeout(10 * 1000);
      con.setRequestMethod(method);
      DebugLog.logDebug(DebugLog.callerTag(), method + "] URL : " + sURL);
      // The userid header is sent only when someone is logged in.
      if (getUserId() != null) {
        con.setRequestProperty("userid", getUserId());
      }
      //Requests to the API server are signed with skey, timestamp and token headers.
      if (sURL.startsWith(getApiBaseUrl())) {
        // Whole seconds since the epoch, cast to int; for example 1,000,000,123 ms gives 1000000.
        // The same value feeds Native and the timestamp header.
        int timestamp = (int) (System.currentTimeMillis() / 1000L);
        String sTimestamp = Integer.toString(timestamp);
        // The skey, timestamp and token headers go together: the token comes from Native using
        // this skey and timestamp string.
        String skey = Native.getInstance().getSkey(timestamp);
        con.setRequestProperty("skey", skey);
        //Token generated by native code from skey and timestamp
        String[] params = {skey, sTimestamp};
        String token = Native.getInstance().getToken(appContext, params);
        con.setRequestProperty("timestamp", sTimestamp);
        con.setRequestProperty("token", token);
      }
      con.setRequestProperty("android_id", getAndroidId());
      // Asks for an unencoded body, so the Content-Length header describes the bytes read further
      // down.
      con.setRequestProperty("Accept-Encoding", "identity");
      // DELETE gets a form content type and never a body. The User-Agent header is set only for
      // POST and PUT in this method.
      if (method.equalsIgnoreCase("DELETE")) {
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      } else if (method.equalsIgnoreCase("POST") || method.equalsIgnoreCase("PUT")) {
        con.setDoOutput(true);
        con.setDoInput(true);
        con.setRequestProperty("User-Agent", getUserAgent());
        if (body != null) {
          con.setRequestProperty("Content-Type", "application/json");
          // From KitKat on, the length is the UTF-8 byte count, matching the bytes written. Before
          // that it is the character count, and "é" counts 1 there but is 2 bytes in UTF-8.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            con.setRequestProperty("Content-Length", Integer.toString(body.getBytes(StandardCharsets.UTF_8).length));
          } else {
            con.setRequestProperty("Content-Length", Integer.toString(body.length()));
          }


          // The stream is flushed and left open; getResponseCode below completes the exchange.
          OutputStream os = con.getOutputStream();
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            os.write(body.getBytes(StandardCharsets.UTF_8));
          } else {
            os.write(body.getBytes());
          }
          os.flush();
        }
      }
      //Check errors
      int status = con.getResponseCode();
      //Error case
      if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_MOVED_PERM) {
        // Any status but 200 or 301 counts as failure. The error body is read only for the debug
        // log, and a null error stream raises the NullPointerException caught here.
        try {
          BufferedReader reader = null;
          InputStream inputStream = con.getErrorStream();
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8), 1024);
          } else {
            reader = new BufferedReader(new InputStreamReader(inputStream), 1024);
          }
          StringBuilder builder = new StringBuilder();
          String line = null;
          while ((line = reader.readLine()) != null) {
            builder.append(line);
          }
          DebugLog.logDebug(DebugLog.callerTag(), "FAIL : " + builder.toString());

        } catch (NullPointerException e) {
          e.printStackTrace();
        }
        callback.onResult(false, null, null);
        return;
      }
      //Convert the stream to String
      String json = null;
      // With an unknown length (-1), the body is read line by line in the default charset, and a
      // newline is re-added after each line.
      if (con.getContentLength() < 0) {
        BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
        String line;
        StringBuilder total = new StringBuilder();
        while ((line = br.readLine()) != null) {
          total.append(line).append('\n');
        }
        br.close();
        json = total.toString();

      } else {
        // With a known length, a buffer of exactly that size is filled in 1024-byte chunks.
        int contentSize = con.getContentLength();
        if (contentSize < 0) contentSize = 8 * 1024;
        byte[] res = new byte[contentSize];

        BufferedInputStream is = new BufferedInputStream(con.getInputStream());
        byte[] buffer = new byte[1024];
        int len = 0;
        int pos = 0;
        try {
          // More bytes than the declared length make arraycopy throw, which is caught here and
          // reported as failure.
          while ((len = is.read(buffer)) > 0) {
            System.arraycopy(buffer, 0, res, pos, len);
            pos += len;
          }
        } catch (Exception ex) {
          ex.printStackTrace();
          callback.onResult(false, null, null);
          return;
        }
        // The bytes are decoded with the platform default charset.
        json = new String(res);
      }
      JSONObject object = new JSONObject(json);
      // A new skey header from the server is stored under SKEY in the NATIVE preferences, whether
      // or not the reply reports success.
      String newSkey = con.getHeaderField("skey");
      if (newSkey != null) {
        Application.getAppContext().getSharedPreferences("NATIVE", Context.MODE_PRIVATE).edit().putString("SKEY", newSkey).commit();
      }
      DebugLog.logDebug(DebugLog.callerTag(), "Response : " + object);
      // The cursor is optional, null when absent, and is passed on for both success and failure.
      String cursor = object.optString("cursor", null);
      // A success flag resets the retry counter and passes the reply's data value, which may be an
      // object, an array or null.
      if (object.optBoolean("success")) {
        retryCount = 0;
        callback.onResult(true, cursor, object.opt("data"));
      } else {
        try {
          // A missing error object throws here; the catch skips the retry check and failure is
          // reported with a null error.
          int code = object.optJSONObject("error").optInt("code", 0);
          // Code 203 resends the same body, method and URL. Example: three 203 replies raise
          // retryCount to 1, 2 and 3 and each triggers a resend. A fourth 203 makes it 4, resets
          // it to 0 and reports failure.
          if (code == 203) {
            retryCount++;
            if (retryCount <= 3) {
              sendRequest(reqObj, method, sURL, callback);
              return;
            }
            retryCount = 0;
          }
        } catch (Exception ex) {
          ex.printStackTrace();
        }
        callback.onResult(false, cursor, object.optJSONObject("error"));
      }

    } catch (MalformedURLException e) {
      e.printStackTrace();
      callback.onResult(false, null, null);
    } catch (IOException e) {
      e.printStackTrace();
      callback.onResult(false, null, null);
    } catch (JSONException e) {
      e.printStackTrace();
      callback.onResult(false, null, null);
    }
  }

  /**
   * GET counterpart of sendRequest: parameters go into the query string, the same signing applies,
   * and the User-Agent is always sent. It also catches negative array sizes and any other
   * exception, reporting each as a failure with null data.
   */
  private void doGet(String sURL, HashMap queryParams, final ResponseCallback callback) {
    if (!isNetworkAvailable(appContext)) {
      callback.onResult(false, null, buildErrorResponse(0, "Connect : Network is unreachable"));
      return;
    }

    //Encode parameters for URL
    if (queryParams == null) {
      // A null map becomes empty so encodeParams can iterate it.
      queryParams = new HashMap<>();
    }

    String params = encodeParams(queryParams);
    // The "?" is added only when at least one parameter survived encoding.
    if (params != null && params.length() > 0) {
      sURL = sURL + "?" + params;
    }
    DebugLog.logDebug(DebugLog.callerTag(), "GetData URL : " + sURL);
    try {
      URL url = new URL(sURL);
      HttpURLConnection con = (HttpURLConnection) url.openConnection();
      con.setConnectTimeout(10 * 1000);
      con.setRequestMethod("GET");
      con.setRequestProperty("Accept-Encoding", "identity");
      if (getUserId() != null) {
        con.setRequestProperty("userid", getUserId());
      }

      if (sURL.startsWith(getApiBaseUrl())) {
        int timestamp = (int) (System.currentTimeMillis() / 1000L);
        String sTimestamp = Integer.toString(timestamp);
        String skey = Native.getInstance().getSkey(timestamp);
        con.setRequestProperty("skey", skey);


        String[] param = {skey, sTimestamp};
        String token = Native.getInstance().getToken(appContext, param);
        con.setRequestProperty("timestamp", sTimestamp);
        con.setRequestProperty("token", token);
        // Debug log of the signing values sent with this request.
        DebugLog.logWarn(DebugLog.callerTag(), "/NATIVE: [JAVA] " + token + " : " + skey + " : " + Native.getInstance().GetSignature(appContext) + " : " + timestamp);
      }
      con.setRequestProperty("android_id", getAndroidId());
      con.setDoInput(true);
      con.setRequestProperty("User-Agent", getUserAgent());

      // This getResponseCode call for the log already performs the request; the next call returns
      // the stored code.
      DebugLog.logWarn(DebugLog.callerTag(), "CHECK :: " + con.getResponseCode() + " : " + con.getResponseMessage());
      int status = con.getResponseCode();
      // Same failure rule as sendRequest: only 200 and 301 go on to parsing.
      if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_MOVED_PERM) {
        String error = "Unknown.. ";
        try {
          BufferedReader reader = null;
          InputStream inputStream = con.getErrorStream();
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8), 1024);
          } else {
            reader = new BufferedReader(new InputStreamReader(inputStream), 1024);
          }
          StringBuilder builder = new StringBuilder();
          String line = null;
          while ((line = reader.readLine()) != null) {
            builder.append(line);
          }
          error = builder.toString();
        } catch (NullPointerException e) {
          e.printStackTrace();
        }
        DebugLog.logDebug(DebugLog.callerTag(), "FAIL : " + error);

        callback.onResult(false, null, null);
        return;
      }

      //Convert the stream to String
      String json = null;
      if (con.getContentLength() < 0) {
        BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
        String line;
        StringBuilder total = new StringBuilder();
        while ((line = br.readLine()) != null) {
          total.append(line).append('\n');
        }
        br.close();
        json = total.toString();

      } else {
        // Exact-size buffer. A Content-Length of 0 yields an empty string that JSONObject rejects,
        // and extra bytes overflow into the catch-all below; both end as failures.
        byte[] res = new byte[con.getContentLength()];

        BufferedInputStream is = new BufferedInputStream(con.getInputStream());
        byte[] buffer = new byte[1024];
        int len = 0;
        int pos = 0;
        while ((len = is.read(buffer)) > 0) {
          System.arraycopy(buffer, 0, res, pos, len);
          pos += len;
        }
        json = new String(res);
      }
      JSONObject object = new JSONObject(json);
      DebugLog.logDebug(DebugLog.callerTag(), "Response : " + object);
      String cursor = object.optString("cursor", null);

      // As in sendRequest, a new skey header is saved regardless of the reply's success flag.
      String newSkey = con.getHeaderField("skey");
      if (newSkey != null) {
        DebugLog.logWarn(DebugLog.callerTag(), "/NATIVE new skey " + newSkey + " :: " + retryCount + " :: " + url.getPath());
        Application.getAppContext().getSharedPreferences("NATIVE", Context.MODE_PRIVATE).edit().putString("SKEY", newSkey).commit();
      }
      //If get data successfully
      if (object.optBoolean("success")) {
        retryCount = 0;
        callback.onResult(true, cursor, object.opt("data"));
      } else {
        try {
          int code = object.optJSONObject("error").optInt("code", 0);
          if (code == 203) {
            retryCount++;
            if (retryCount <= 3) {
              // The retry reuses sURL, which already holds the query string, and passes null
              // params so nothing is appended twice.
              doGet(sURL, null, callback);
              return;
            }
            retryCount = 0;
          }
        } catch (Exception ex) {
          ex.printStackTrace();
        }
        callback.onResult(false, cursor, object.optJSONObject("error"));
      }
    } catch (MalformedURLException e) {
      e.printStackTrace();
      callback.onResult(false, null, null);
    } catch (IOException e) {
      e.printStackTrace();
      callback.onResult(false, null, null);
    } catch (JSONException e) {
      e.printStackTrace();
      callback.onResult(false, null, null);
    } catch (NegativeArraySizeException e) {
      e.printStackTrace();
      callback.onResult(false, null, null);
    } catch (Exception e) {
      e.printStackTrace();
      callback.onResult(false, null, null);
    }

  }

  /**
   * Encode parameters for requests.
   */
  private String encodeParams(HashMap params) {
    // Joins the entries as key=value pairs with "&" in HashMap iteration order. Non-String keys
    // are skipped, and values go through String.valueOf, so a null value becomes "null". Pairs
    // whose key or value encodes to empty are dropped. Example: {q: "a b", page: 2} gives
    // "q=a+b&page=2" or the reverse order.
    String encodeParams = "";
    try {
      for (Object rawKey : params.keySet()) {
        if (!(rawKey instanceof String)) {
          continue;
        }
        String rawValue = "";
        if (params.get(rawKey) instanceof String) {
          rawValue = params.get(rawKey).toString();
        } else {
          rawValue = String.valueOf(params.get(rawKey));
        }
        String key = URLEncoder.encode(rawKey == null ? "" : rawKey.toString(), "UTF-8");
        String value = URLEncoder.encode(rawValue == null ? "" : rawValue, "UTF-8");
        if (key.length() > 0 && value.length() > 0) {
          encodeParams = encodeParams + "&" + key + "=" + value;
        }
      }
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    // Each pair is added with a leading "&", so only the first one has to be stripped.
    if (encodeParams.startsWith("&")) {
      encodeParams = encodeParams.substring(1);
    }
    return encodeParams;
  }

  /**
   * A null or empty URL is ignored, leaving the stored value or getConsentUrl's default in place.
   */
  public void setConsentUrl(String url) {
    if (url == null || url.length() == 0) {
      return;
    }
    appContext.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE).edit().putString("admob_consent_url", url).commit();
  }

  /**
   * Returns the stored consent URL, or a built-in default when none was set.
   */
  public String getConsentUrl() {
    return appContext.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE).getString("admob_consent_url", "https://site.example/consentform.html");
  }

  /**
   * Same rule as setConsentUrl, under the policy_url key.
   */
  public void setPolicyUrl(String url) {
    if (url == null || url.length() == 0) {
      return;
    }
    appContext.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE).edit().putString("policy_url", url).commit();
  }

  public String getPolicyUrl() {
    return appContext.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE).getString("policy_url", "https://site.example/privacy.html");
  }

  /**
   * Judged only by the stored provider name through validateProvider; for facebook this may also
   * log out or refresh the token.
   */
  public boolean hasValidSession() {
    String provider = getLoginProvider();
    DebugLog.logWarn(DebugLog.callerTag(), "Valid Session " + provider);

    return validateProvider(provider);
  }

  /**
   * Reads through Application's context, not appContext; null when no login has been recorded.
   */
  public String getLoginProvider() {
    SharedPreferences preferences = Application.getAppContext().getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE);
    return preferences.getString("LOGIN_PROVIDER", null);
  }

  /**
   * Removes only the provider; the user id is cleared separately by clearUserId.
   */
  public void clearLoginProvider() {
    SharedPreferences preferences = Application.getAppContext().getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE);
    preferences.edit().remove("LOGIN_PROVIDER").commit();
  }

  public void clearUserId() {
    setUserId(null);
  }

  /**
   * Replaces the context for every static and instance method that uses appContext.
   */
  public void setAppContext(Context context) {
    appContext = context;
  }

  /**
   * Sends the download report at most until it succeeds. The DOWNLOADED preferences keep one
   * boolean per addon id, and a failure stores false, so a later call tries again.
   */
  public void reportDownload(Context context, final String id) {
    if (id == null) {
      return;
    }
    final SharedPreferences preferences = context.getSharedPreferences("DOWNLOADED", Context.MODE_PRIVATE);
    boolean send = preferences.getBoolean(id, false);
    DebugLog.logWarn(DebugLog.callerTag(), "Send download " + id + " : " + send);
    if (send == false) {
      // sendRequest blocks, so the report runs on a new thread, and the callback that writes the
      // flag runs on that thread too.
      Thread t = new Thread() {
        @Override
        public void run() {
          String url = getApiBaseUrl() + "/addon/" + id + "/downloaded";
          sendRequest(null, "POST", url, new ResponseCallback() {
            @Override
            public void onResult(boolean success, String cursor, Object responseObject) {
              preferences.edit().putBoolean(id, success).commit();
            }
          });
        }
      };
      t.start();
    }
  }
}
