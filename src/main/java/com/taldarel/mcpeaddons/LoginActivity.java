/*
 * Signs the user in with Facebook or Google and registers the result with the app's backend. Every
 * Facebook or Google button tap clears the privacy flag, so a non-cancelable privacy dialog comes
 * first; agreeing sets the flag and reruns that provider's login. Provider results arrive through
 * onActivityResult or SDK callbacks and go to handleLoginResult, which builds one map of provider,
 * user id, name, email, picture, credentials and device ids, then sendLoginData posts it to the
 * server on a worker thread. On success the user id and provider are stored and the activity
 * closes with RESULT_OK; failures hide the progress dialog and show a message. The Twitter button
 * only shows a notice.
 */
package com.taldarel.mcpeaddons;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;
import utils.AnalyticsTracker;
import utils.ConsentManager;
import utils.LinkSpan;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.models.User;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.services.AccountService;
import com.twitter.sdk.android.core.TwitterSession;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.social.twitter.login.TwitterLoginHelper;

public class LoginActivity extends AppCompatActivity {

    private Context context;
    private Handler handler;

    private SharedPreferences prefs;

    private View facebookButton;
    private View twitterButton;
    private View googleButton;

    private CallbackManager callbackManager;

    private GoogleApiClient googleApiClient;
    private TwitterAuthClient twitterAuthClient;
    private TwitterSession twitterSession;

    private ProgressDialog progressDialog;

    /**
     * Gate for the login methods: while false they show the privacy dialog and return; only the
     * dialog's agree button sets it, and each button tap clears it.
     */
    private boolean privacyAgreed = false;
    /**
     * Facebook outcome handler; success passes the access token on, while cancel and error only
     * stop the progress spinner, with errors also shown as a toast.
     */
    private FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {

        @Override
        public void onSuccess(LoginResult loginResult) {

            Log.w("Login", "Facebook Login onSuccess");

            handleLoginResult(loginResult.getAccessToken());
        }

        @Override
        public void onCancel() {

            Log.w("Login", "Facebook Login canceled");

            hideProgress();
        }

        @Override
        public void onError(FacebookException error) {

            Log.w("Login", "Facebook Login error " + error.getMessage());

            Toast.makeText(context, error.getLocalizedMessage(), Toast.LENGTH_LONG).show();

            hideProgress();
        }
    };

    /**
     * A Twitter failure logs the helper out before reporting; success keeps the session and sends
     * it down the shared login path.
     */
    private Callback twitterCallback = new Callback<TwitterSession>() {

        @Override
        public void failure(TwitterException exception) {
            TwitterLoginHelper.logout();

            hideProgress();

            Toast.makeText(context, "Login with Twitter failure " + exception, Toast.LENGTH_LONG).show();
        }

        @Override
        public void success(Result<TwitterSession> result) {

            twitterSession = result.data;

            handleLoginResult(twitterSession);

        }
    };

    /**
     * Shows a dialog that only its own buttons can close; cancel just dismisses it, leaving
     * privacyAgreed false, and agree reruns the provider named here, matched without regard to
     * case.
     */
    private void showPrivacyDialog(final String provider) {

        try {
            final Dialog dialog = new Dialog(context);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(((Activity)context).getLayoutInflater().inflate(R.layout.dialog_privacy_agree, null));

            Window window = dialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);

            TextView textView = dialog.findViewById(R.id.txt_message);

            HashMap<String, String> linksMap = new HashMap<>();
            // The phrase "privacy policy" in the message becomes a link to the server-supplied
            // policy URL.
            linksMap.put("privacy policy", AddonsApiClient.getInstance().getPolicyUrl());

            LinkSpan.linkify(context, textView, getString(R.string.dialog_privacy_policy), linksMap);

            View.OnClickListener listener = new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    int clickId = view.getId();

                    dialog.dismiss();

                    if(clickId == R.id.btn_agree) {

                        privacyAgreed = true;

                        // Only "google" and "facebook" are acted on; any other provider name
                        // closes the dialog and does nothing else.
                        if(provider.equalsIgnoreCase("google")) {
                            loginWithGoogle();
                        } else if(provider.equalsIgnoreCase("facebook")) {
                            loginWithFacebook();
                        }
                    }
                }
            };

            dialog.findViewById(R.id.btn_agree).
                    setOnClickListener(listener);
            dialog.findViewById(R.id.btn_cancel).
                    setOnClickListener(listener);

            dialog.show();

        } catch(WindowManager.BadTokenException e) {

            e.printStackTrace();
        }
    }

    private void loginWithFacebook() {

        if (!privacyAgreed) {

            showPrivacyDialog("facebook");
            return;
        }

        // The callback manager is created once and reused; its being non-null is also what routes
        // results to Facebook in onActivityResult.
        if(callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
        }

        LoginManager.getInstance().registerCallback(callbackManager, facebookCallback);
        // Asks only for email and public profile, matching the fields requested later from the
        // Graph API.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email", "public_profile"));
    }

    private void loginWithGoogle() {

        if (!privacyAgreed) {

            showPrivacyDialog("google");
            return;
        }

        try {
            // Reuses a client already held by the shared API client; a new one is built only when
            // none is stored.
            googleApiClient = AddonsApiClient.getInstance().getGoogleApiClient();

            if (googleApiClient == null) {

                // Configure sign-in to request the user's ID, email address, and basic
                // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
                GoogleSignInOptions gso =
                        new GoogleSignInOptions.
                                Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                .requestIdToken(getString(R.string.default_web_client_id))
                                .requestEmail()
                                .build();

                // Build a GoogleApiClient with access to the Google Sign-In API and the
                // options specified by gso.
                googleApiClient =
                        new GoogleApiClient.
                                Builder(LoginActivity.this)
                                .enableAutoManage(this, connectionFailedListener)
                                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                                .build();

                // Stored so later calls reuse it; onDestroy clears it again because it is
                // auto-managed by this activity.
                AddonsApiClient.getInstance().setGoogleApiClient(googleApiClient);

            }

            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
            // Request code 998 is the value onActivityResult matches to treat the result as Google
            // sign-in.
            startActivityForResult(signInIntent, 998);


        } catch (IllegalStateException e) {

            e.printStackTrace();
            int playResult = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);

            if (playResult != ConnectionResult.SUCCESS) {
                Toast.makeText(context, getString(R.string.error_on_google_sign_in), Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Reports a Google client connection failure as a log line and a toast; it does not touch the
     * progress dialog.
     */
    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {

        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {

            DebugLog.logWarn(DebugLog.callerTag(),
                    "Google Sign Result.. Failed.." + connectionResult.getErrorMessage());

            Toast.makeText(context, connectionResult.getErrorMessage(), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * On failure any current Firebase user is signed out before the spinner is hidden and the
     * toast shown.
     */
    private void handleGoogleResult(GoogleSignInResult result) {

        DebugLog.logWarn(DebugLog.callerTag(), "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {

            GoogleSignInAccount account = result.getSignInAccount();

            handleLoginResult(account);
        } else {

            FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
            if(firebaseAuth.getCurrentUser() != null) {

                firebaseAuth.signOut();
            }

            hideProgress();

            Toast.makeText(context, "Google Sign in failed.. ", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posted to the main thread so callers on any thread can use it; creates the dialog if needed
     * so dismiss always has a target, and prints the IllegalArgumentException dismiss can raise.
     */
    private void hideProgress() {

        handler.post(new Runnable() {

            @Override
            public void run() {

                try {

                    if(progressDialog == null) {

                        progressDialog = new ProgressDialog(context, R.style.MyTheme);
                        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                        progressDialog.setCancelable(false);
                    }


                    progressDialog.dismiss();
                } catch(IllegalArgumentException e) {

                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds the registration map shared by every provider, then branches on the result's runtime
     * type; Google sends at once, Facebook and Twitter first fetch profile data asynchronously,
     * and any other type only hides the spinner.
     */
    private void handleLoginResult(final Object result) {

        final HashMap map = new HashMap();

        // The push registration id is added only when a Firebase token exists; android_id is
        // always sent.
        if(FirebaseInstanceId.getInstance().getToken() != null) {
            map.put("registration_id", FirebaseInstanceId.getInstance().getToken());
        }

        map.put("android_id", AddonsApiClient.getInstance().getDeviceToken());

        if(result instanceof GoogleSignInAccount) {

            GoogleSignInAccount account = (GoogleSignInAccount)result;

            DebugLog.logWarn(DebugLog.callerTag(), "LOGIN MANAGER :: Google Login Flow..." + account.getDisplayName());

            map.put("provider", "google");
            map.put("userid", account.getId());
            map.put("username", account.getDisplayName());
            map.put("email", account.getEmail());

            // The picture entry holds either "url" or "is_silhouette" set to true, never both; the
            // Facebook and Twitter branches build it the same way.
            HashMap profilePictureMap = new HashMap();

            if(account.getPhotoUrl() != null) {

                profilePictureMap.put("url", account.getPhotoUrl().toString());
            } else {

                profilePictureMap.put("is_silhouette", true);
            }

            map.put("profile_picture", profilePictureMap);

            HashMap credentials = new HashMap();
            credentials.put("id_token", account.getIdToken());
            map.put("credentials", credentials);

            sendLoginData(map);

        } else if(result instanceof AccessToken) {

            AccessToken accessToken = (AccessToken)result;

            DebugLog.logWarn(DebugLog.callerTag(), "LOGIN MANAGER :: Facebook Login Flow..." + accessToken.getUserId());

            map.put("provider", "facebook");
            map.put("userid", accessToken.getUserId());

            HashMap credentials = new HashMap();
            credentials.put("access_token", accessToken.getToken());
            map.put("credentials", credentials);

            // The map is sent only from inside this callback, after name, picture and email have
            // been filled in.
            GraphRequest request =
                    GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {

                        @Override
                        public void onCompleted(JSONObject jsonObject, GraphResponse response) {

                            // A null object means the profile request failed; the Facebook session
                            // is logged out so the next attempt starts fresh.
                            if (jsonObject == null) {

                                hideProgress();

                                //Logout fb
                                LoginManager.getInstance().logOut();
                                return;
                            }

                            try {

                                DebugLog.logWarn(DebugLog.callerTag(), "JSON :: " + jsonObject + " :: " + response.getError());

                                // getString throws JSONException when "name" is missing, which
                                // leads to the logout in the catch below; email is optional.
                                map.put("username", jsonObject.getString("name"));

                                HashMap profilePictureMap = new HashMap();
                                if(jsonObject.getJSONObject("picture").
                                        getJSONObject("data").has("url")) {

                                    profilePictureMap.put("url",
                                            jsonObject.getJSONObject("picture").
                                                    getJSONObject("data").
                                                    getString("url"));
                                } else {

                                    profilePictureMap.put("is_silhouette", true);
                                }

                                map.put("profile_picture", profilePictureMap);

                                if(jsonObject.has("email")) {

                                    map.put("email", jsonObject.getString("email"));
                                }

                                sendLoginData(map);
                            } catch (JSONException e) {

                                e.printStackTrace();

                                hideProgress();

                                //Logout fb
                                LoginManager.getInstance().logOut();
                            }
                        }
                    });

            Bundle parameters = new Bundle();
            // Limits the /me response to the three fields read in the callback.
            parameters.putString("fields", "name,picture,email");
            request.setParameters(parameters);
            request.executeAsync();

        } else if(result instanceof TwitterSession) {

            final TwitterSession twitterSession = (TwitterSession) result;

            DebugLog.logWarn(DebugLog.callerTag(), "LOGIN MANAGER :: Twitter Login Flow..." + twitterSession.getUserName() + " :: " + twitterSession.getUserId());

            map.put("provider", "twitter");
            // The numeric Twitter id is sent as a string, like the ids from the other providers.
            map.put("userid", String.valueOf(twitterSession.getUserId()));
            map.put("username", twitterSession.getUserName());

            HashMap credentials = new HashMap();
            credentials.put("access_token", twitterSession.getAuthToken().token);
            credentials.put("access_token_secret", twitterSession.getAuthToken().secret);

            map.put("credentials", credentials);

            AccountService accountService = TwitterLoginHelper.getApiClient().getAccountService();
            // The map is sent only after the account check succeeds; on failure the spinner is
            // hidden and nothing is sent.
            accountService.verifyCredentials(false, false).enqueue(new Callback<User>() {

                @Override
                public void failure(TwitterException exception) {

                    hideProgress();
                }

                @Override
                public void success(Result<User> result) {

                    User user = result.data;

                    HashMap profilePictureMap = new HashMap();

                    if (user.profileImageUrl != null) {

                        profilePictureMap.put("url", user.profileImageUrl);
                    } else {

                        profilePictureMap.put("is_silhouette", true);
                    }

                    map.put("profile_picture", profilePictureMap);

                    map.put("email", user.email);

                    sendLoginData(map);
                }
            });
        } else {

            hideProgress();
        }
    }

    /**
     * Runs registerUser on a new thread and posts its answer back to the main thread, because
     * handling it touches views, preferences and the activity's lifecycle.
     */
    private void sendLoginData(final HashMap data) {

        DebugLog.logWarn(DebugLog.callerTag(), "SEND Server Data INFO :: " + data.keySet());

        new Thread() {

            @Override
            public void run() {

                AddonsApiClient.getInstance().
                        registerUser(data, new AddonsApiClient.ResponseCallback() {
                    @Override
                    public void onResult(final boolean success, final String message, final Object result) {

                        handler.post(new Runnable() {

                            @Override
                            public void run() {

                                hideProgress();

                                // A failed registration shows the server's error and leaves the
                                // activity open for another try.
                                if (!success) {

                                    UiMessages.showErrorResponse(context, (JSONObject) result);
                                    return;
                                }

                                try {

                                    // A successful response that is not a JSONObject changes
                                    // nothing; the spinner is hidden and the screen stays open.
                                    if (result instanceof JSONObject) {

                                        DebugLog.logWarn(DebugLog.callerTag(),
                                                "Login Result :: " + result);

                                        // Reads "userid" from the server reply, not from the
                                        // provider's map, so the stored id is the backend's.
                                        final String user_id = JsonUtils.jsonObjectToMap((JSONObject) result).
                                                get("userid").
                                                toString();


                                        AddonsApiClient.getInstance().setUserId(user_id);

                                        final String loginProvider = data.get("provider").toString();

                                        // commit writes synchronously, so the provider is saved
                                        // before the activity finishes.
                                        prefs.edit().putString("LOGIN_PROVIDER", loginProvider).commit();

                                        AnalyticsTracker.getInstance().logLogin();

                                        //Set login flag
                                        Constants.ACCOUNT_CHANGED = true;

                                        // The result is set before finish so the calling screen
                                        // receives RESULT_OK.
                                        setResult(RESULT_OK);
                                        finish();

                                    }
                                } catch (JSONException e) {

                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                });
            }
        }.start();

    }

    /**
     * Posted to the main thread; shares the lazily built dialog with hideProgress, so both act on
     * one instance.
     */
    private void showProgress() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                try {

                    if (progressDialog == null) {

                        progressDialog = new ProgressDialog(context, R.style.MyTheme);
                        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                        progressDialog.setCancelable(false);
                    }

                    progressDialog.show();
                } catch (IllegalArgumentException e) {

                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void finish() {
        super.finish();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK is handled; a cancelled sign-in returns here without showing the spinner.
        if (resultCode == RESULT_OK){

            showProgress();

            // Google results are matched by request code 998; Facebook results are passed to the
            // callback manager, which calls facebookCallback.
            if (requestCode == 998) {

                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                handleGoogleResult(result);
            } else if (twitterAuthClient != null) {

                throw null;
            } else if (callbackManager != null) {
                callbackManager.onActivityResult(requestCode, resultCode, data);

                DebugLog.logWarn(utils.DebugLog.getCallerTag(), "Facebook Login or logout.. " + resultCode + ", " + requestCode + ", " + data);
            }
        }
    }

    /**
     * Wires close, Facebook, Twitter and Google buttons, then hides the Google button and the
     * consent text where configured.
     */
    private void initViews() {

        findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ((TextView) findViewById(R.id.txt_title)).setText(getString(R.string.login));

        facebookButton = findViewById(R.id.facebook_login_button);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                privacyAgreed = false;

                loginWithFacebook();
            }
        });

        twitterButton = findViewById(R.id.twitter_login_button);
        twitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                UiMessages.showDialog(context, getString(R.string.error_temp_login_issue));
            }
        });

        googleButton = findViewById(R.id.google_login_button);
        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                privacyAgreed = false;

                loginWithGoogle();
            }
        });

        if (Constants.HIDE_GOOGLE_LOGIN) {
            googleButton.setVisibility(View.GONE);
        }

        ConsentManager consentManager = ConsentManager.getInstance();
        // The consent notice is shown only to users the consent manager places in the EEA.
        if (!consentManager.isInEea()) {
            findViewById(R.id.txt_consent).setVisibility(View.GONE);
        }

        TextView textView = findViewById(R.id.txt_privacy);

        HashMap<String, String> linksMap = new HashMap<>();
        linksMap.put("privacy policy", AddonsApiClient.getInstance().getPolicyUrl());

        LinkSpan.linkify(context, textView, getString(R.string.login_desc), linksMap);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        context = this;
        // The handler must exist before any login starts, since showProgress and hideProgress post
        // through it.
        handler = new Handler(Looper.getMainLooper());
        if(!Application.isTablet(context)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The login provider is saved to this preferences file once registration succeeds.
        prefs = getSharedPreferences("PREF_MCPE_ADDONS", MODE_PRIVATE);

        initViews();
    }

    @Override
    public void onDestroy() {

        if (progressDialog != null
                && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Stops auto-management and disconnects the Google client this screen built or reused.
        if (googleApiClient != null) {
            googleApiClient.stopAutoManage(this);
            googleApiClient.disconnect();
            // The next login screen builds its own client, auto-managed by that screen.
            AddonsApiClient.getInstance().setGoogleApiClient(null);
        }

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
