/*
 * Builds the "More" screen, a list of options that open help, privacy, news and tutorial pages,
 * notifications, add-on management, requests and the event ranking, plus a sign-in or sign-out
 * toggle. onCreateView stores the context, takes Firebase Remote Config only when Play Services
 * are available, creates a main-looper Handler, then runs setupViews and setupGoogleSignIn in that
 * order. refreshState is the shared routine that matches the sign-in label, the Facebook re-auth
 * row and the request and event rows to the current session and remote config. It runs from
 * setupViews, onResume, pull-to-refresh, sign-out and a successful login result; sign-out talks to
 * the server on a worker thread and posts its outcome back through the handler.
 */
package com.taldarel.mcpeaddons.addonlist;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.taldarel.mcpeaddons.AdsManager;
import com.taldarel.mcpeaddons.AddonsApiClient;
import com.taldarel.mcpeaddons.DebugLog;
import com.taldarel.mcpeaddons.HelpActivity;
import com.taldarel.mcpeaddons.JsonUtils;
import com.taldarel.mcpeaddons.LoginActivity;
import com.taldarel.mcpeaddons.MainActivity;
import com.taldarel.mcpeaddons.NotificationsActivity;
import com.taldarel.mcpeaddons.R;
import com.taldarel.mcpeaddons.Constants;
import com.taldarel.mcpeaddons.event.EventManager;
import com.taldarel.mcpeaddons.manage.ManageAddonsActivity;
import com.taldarel.mcpeaddons.request.RequestAddonsActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import utils.AnalyticsTracker;
import utils.ConsentManager;

public class MoreFragment extends Fragment {

    /**
     * Consent row; setupViews hides it when ConsentManager reports the user is outside the EEA.
     */
    private View updateConsentOption;
    /**
     * Re-auth row; refreshState shows it, and attaches its listener, only for a valid session
     * whose provider equals "facebook" ignoring case.
     */
    private View reAuthFacebookOption;
    /**
     * Main-looper handler; showProgress, dismissProgress and the sign-out callback post through
     * it, so dialog and view work runs on the UI thread whatever thread asks for it.
     */
    private Handler handler;
    /**
     * Created lazily by whichever of showProgress or dismissProgress runs first, then reused;
     * onDestroy dismisses it if still showing.
     */
    private ProgressDialog progressDialog;
    private TextView signInText;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Assigned only in setupGoogleSignIn, which also hands it to AddonsApiClient.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Stays null when Play Services are unavailable; each use is either guarded by a null check or
     * sits in a try that catches Exception, so a missing config falls back to defaults.
     */
    private FirebaseRemoteConfig remoteConfig;

    /**
     * Passed to enableAutoManage; logs and toasts Google's error message using the context field,
     * which onCreateView assigns before setupGoogleSignIn can register this listener.
     */
    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {

        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

            DebugLog.logWarn(DebugLog.callerTag(), "Google Sign Result.. Failed.." + connectionResult.getErrorMessage());
            Toast.makeText(context, connectionResult.getErrorMessage(), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Captured once in onCreateView before any listener that uses it is registered; intents,
     * toasts and dialogs all use this reference.
     */
    private Context context;


    /**
     * Acts only for a valid session whose provider is exactly "google"; contentEquals is
     * case-sensitive, unlike the case-insensitive Facebook check in refreshState. It requests an
     * ID token for the web client ID plus email, builds an auto-managed client bound to the
     * activity, registers it with AddonsApiClient and connects it if needed. It runs from
     * onCreateView and again after a login result, and any IllegalStateException from building the
     * client is only printed.
     */
    private void setupGoogleSignIn() {

        if (AddonsApiClient.getInstance().hasValidSession() &&
                AddonsApiClient.getInstance().getLoginProvider().contentEquals("google")) {

            try {
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(getString(R.string.default_web_client_id))
                        .requestEmail()
                        .build();

                googleApiClient = new GoogleApiClient.Builder(context)
                        .enableAutoManage(getActivity() /* FragmentActivity */, connectionFailedListener /* OnConnectionFailedListener */)
                        .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                        .build();

                AddonsApiClient.getInstance().setGoogleApiClient(googleApiClient);

                if (!googleApiClient.isConnected()) {
                    googleApiClient.connect();
                }

            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    private View tutorialOption;

    private View requestOption;

    private View eventOption;

    /**
     * The swipe already shows the spinner; after a 1000 ms delay the runnable sets it again and
     * calls refreshState, whose isRefreshing check turns it off, so the spinner lasts about one
     * second.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {

            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {

                    refreshLayout.setRefreshing(true);

                    refreshState();
                }
            }, 1000);
        }
    };

    /**
     * Wires every option, sets initial visibility and the version label, and finishes with
     * refreshState. It assigns signInText, reAuthFacebookOption, requestOption, eventOption and
     * refreshLayout, all of which refreshState dereferences, so refreshState must stay the last
     * step.
     */
    private void setupViews(View view) {

        view.findViewById(R.id.option_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(context, HelpActivity.class);

                intent.putExtra("WEBVIEW_TITLE", "Help");

                // Help page address comes from the remote config key "info_url"; a null config
                // makes getValue throw, which the catch absorbs, and an empty or missing value
                // falls back to the built-in docs address.
                String url = null;
                try {
                    DebugLog.logWarn(DebugLog.callerTag(), "Fetch..... " + remoteConfig.getValue("info_url").asString());
                    url = remoteConfig.getValue("info_url").asString();

                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (url == null || url.length() == 0) url = "https://addons-app.example/docs";

                intent.putExtra("WEBVIEW_URL", url);

                startActivity(intent);
            }
        });

        view.findViewById(R.id.option_privacy).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Intent intent = new Intent(context, HelpActivity.class);

                intent.putExtra("WEBVIEW_TITLE", "Privacy Policy");

                // Privacy address comes from AddonsApiClient rather than remote config, with the
                // same fallback on null or empty.
                String url = AddonsApiClient.getInstance().getPolicyUrl();

                if (url == null || url.length() == 0) url = "https://addons-app.example/docs/privacy.html";

                intent.putExtra("WEBVIEW_URL", url);

                startActivity(intent);
            }
        });

        view.findViewById(R.id.option_news).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(context, HelpActivity.class);

                intent.putExtra("WEBVIEW_TITLE", "News");

                String url = null;
                try {
                    DebugLog.logWarn(DebugLog.callerTag(), "Fetch..... " + remoteConfig.getValue("news_url").asString());
                    url = remoteConfig.getValue("news_url").asString();

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Unlike help and tutorial, news has no fallback: with no configured address the
                // click does nothing.
                if (url == null || url.length() == 0) return;

                intent.putExtra("WEBVIEW_URL", url);

                startActivity(intent);
            }
        });

        view.findViewById(R.id.option_notifications).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(context, NotificationsActivity.class);

                startActivity(intent);
            }
        });

        signInText = view.findViewById(R.id.txt_login);
        tutorialOption = view.findViewById(R.id.option_tutorial);
        updateConsentOption = view.findViewById(R.id.option_update_consent);


        updateConsentOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ConsentManager.getInstance().showConsentDialog();
            }
        });

        // Consent can only be re-opened by users ConsentManager places in the EEA.
        if (!ConsentManager.getInstance().isInEea()) {
            updateConsentOption.setVisibility(View.GONE);
        }

        try {
            // Version name is read from the package manager; if the lookup fails the label is
            // hidden rather than left blank.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);

            String version = pInfo.versionName;

            TextView versionText = view.findViewById(R.id.version_string);
            versionText.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

            view.findViewById(R.id.version_string).setVisibility(View.GONE);
        }

        view.findViewById(R.id.option_sign_in_or_out).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Session state is read at click time, so the same row signs out when a session
                // exists and opens login otherwise.
                boolean active = AddonsApiClient.getInstance().hasValidSession();

                DebugLog.logWarn(DebugLog.callerTag(), "Sign in or sign out.." + active);

                if (active) {

                    final HashMap<String, Object> body = new HashMap<>();

                    // The push token is added only when non-null; otherwise deleteUser receives an
                    // empty body.
                    String token = FirebaseInstanceId.getInstance().getToken();

                    if (token != null) {
                        body.put("registration_token", token);
                    }

                    // showProgress is posted to the main looper before the worker starts, and
                    // dismissProgress is posted from inside a later handler runnable, so the
                    // handler's FIFO order shows the dialog before it is dismissed.
                    showProgress();

                    new Thread() {
                        @Override
                        public void run() {

                            // deleteUser runs on a new thread, and its result is posted through
                            // the handler so that UI work happens on the main looper whichever
                            // thread calls onResult.
                            AddonsApiClient.getInstance().deleteUser(body, new AddonsApiClient.ResponseCallback() {
                                @Override
                                public void onResult(final boolean isSuccess, final String message, final Object object) {

                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {

                                            dismissProgress();

                                            DebugLog.logWarn(DebugLog.callerTag(), "Logout... " + isSuccess + " :: " + object);

                                            // Local logout happens whatever isSuccess is, so the
                                            // user ends up signed out locally even when the server
                                            // call reports failure.
                                            AddonsApiClient.getInstance().logout();

                                            // Once the fragment is detached from its activity
                                            // there is nothing to show, and getString would throw.
                                            if (getContext() != null) {
                                                Toast.makeText(context, getString(R.string.success_to_sign_out), Toast.LENGTH_SHORT).show();

                                                refreshState();
                                            }

                                            // Set even when the fragment is detached, so other
                                            // screens still learn the account changed.
                                            Constants.ACCOUNT_CHANGED = true;
                                        }
                                    });
                                }
                            });
                        }
                    }.start();

                } else {

                    Intent intent = new Intent(context, LoginActivity.class);

                    final Gson gson = new Gson();

                    // Gson parses this single-quoted literal into a one-entry map used as the
                    // analytics event parameters.
                    Map params = gson.fromJson("{'from':'more - login'}", Map.class);

                    AnalyticsTracker.getInstance().logCustomEventSafe("Open Login View", params);

                    // Request code 999 is the one onActivityResult checks before refreshing and
                    // setting up Google sign-in.
                    startActivityForResult(intent, 999);
                }
            }
        });

        reAuthFacebookOption = view.findViewById(R.id.option_re_auth_facebook);

        tutorialOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(context, HelpActivity.class);

                intent.putExtra("WEBVIEW_TITLE", "Tutorial");

                String url = null;
                try {
                    DebugLog.logWarn(DebugLog.callerTag(), "Fetch..... " + remoteConfig.getValue("tutorial_url").asString());
                    // Same remote-config pattern as help, keyed "tutorial_url"; each catch branch
                    // only prints, so any failure leads to the built-in install page.
                    url = remoteConfig.getValue("tutorial_url").asString();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (ClassCastException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (url == null || url.length() == 0) url = "https://addons-app.example/docs/install.html";

                intent.putExtra("WEBVIEW_URL", url);

                startActivity(intent);
            }
        });

        view.findViewById(R.id.option_manage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(context, ManageAddonsActivity.class);

                startActivity(intent);
            }
        });

        requestOption = view.findViewById(R.id.option_request);
        requestOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startActivity(new Intent(context, RequestAddonsActivity.class));
            }
        });

        eventOption = view.findViewById(R.id.option_event);
        eventOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opening the ranking screen is left entirely to EventManager.
                EventManager.getInstance().startRankingActivity(context);
            }
        });

        // Initial row visibility comes from remote config; without it the request and event rows
        // keep their layout defaults.
        if (remoteConfig != null) {

            if (remoteConfig.getBoolean("addon_request_hidden")) {

                view.findViewById(R.id.option_request).setVisibility(View.GONE);
            }

            try {

                // The event JSON is read from the key "event_infomation", spelled as the config
                // uses it; a value that is not a JSON object throws, and the catch leaves both
                // rows as they were. Here the row is hidden when isEventActive is false, while
                // refreshState decides by isEnabled and can show it again.
                String str = remoteConfig.getValue("event_infomation").asString();

                JSONObject obj = new JSONObject(str);
                Map<String, Object> data = JsonUtils.jsonObjectToMap(obj);

                EventManager.getInstance().setEventData(data);

                DebugLog.logWarn(DebugLog.callerTag(), "Event check from more");

                if (!EventManager.getInstance().isEventActive()) {
                    view.findViewById(R.id.option_event).setVisibility(View.GONE);
                } else {
                    TextView title = view.findViewById(R.id.option_event_title);
                    title.setText(EventManager.getInstance().getEventTitle());
                }

            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        refreshLayout = view.findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(refreshListener);

        refreshLayout.setColorSchemeResources(R.color.colorAccent);

        refreshState();
    }

    /**
     * Creates the dialog if none exists, so dismiss never runs on null; an
     * IllegalArgumentException, as when the dialog's window is no longer attached, is caught and
     * printed.
     */
    private void dismissProgress() {

        handler.post(new Runnable() {
            @Override
            public void run() {

                try {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(context, R.style.MyTheme);
                        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                        progressDialog.setCancelable(false);
                    }

                    progressDialog.dismiss();

                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Syncs the screen with the session; it calls getString, so it needs an attached fragment,
     * which is why the sign-out path checks getContext first. With a valid session it also asks a
     * MainActivity host to fetch user messages, and it stops any pull-to-refresh spinner.
     */
    private void refreshState() {

        if (AddonsApiClient.getInstance().hasValidSession()) {
            signInText.setText(getString(R.string.option_sign_out));

            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).fetchUserMessage();
            }
        } else {
            signInText.setText(getString(R.string.option_sign_in));
        }

        // Stop animation
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }

        String provider = AddonsApiClient.getInstance().getLoginProvider();

        if (AddonsApiClient.getInstance().hasValidSession() && provider != null && provider.equalsIgnoreCase("facebook")) {
            reAuthFacebookOption.setVisibility(View.VISIBLE);

            // The listener is replaced on every refresh; the stored context is cast to Activity
            // for the reauthorize call.
            reAuthFacebookOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    LoginManager.getInstance().reauthorizeDataAccess((Activity) context);
                }
            });

        } else {
            reAuthFacebookOption.setVisibility(View.GONE);
        }

        // The request row can only be hidden here and is never made visible again, while the event
        // row is toggled both ways by isEnabled using freshly parsed config data.
        if (remoteConfig != null) {

            if (remoteConfig.getBoolean("addon_request_hidden")) {
                requestOption.setVisibility(View.GONE);
            }

            try {
                String str = remoteConfig.getValue("event_infomation").asString();

                JSONObject obj = new JSONObject(str);
                Map<String, Object> data = JsonUtils.jsonObjectToMap(obj);

                EventManager.getInstance().setEventData(data);

                DebugLog.logWarn(DebugLog.callerTag(), "Event check from more");

                if (!EventManager.getInstance().isEnabled()) {
                    eventOption.setVisibility(View.GONE);
                } else {
                    eventOption.setVisibility(View.VISIBLE);

                    TextView title = eventOption.findViewById(R.id.option_event_title);
                    title.setText(EventManager.getInstance().getEventTitle());
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Shares the lazy, non-cancelable dialog setup with dismissProgress; both run on the main
     * looper, so they take effect in the order they were posted.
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        DebugLog.logWarn(DebugLog.callerTag(), "Activity Result..." + data + ", " + requestCode);
        // Only a successful result for request 999 counts; Google sign-in is set up after the
        // refresh so a new Google session gets its client.
        if (resultCode == Activity.RESULT_OK && requestCode == 999) {

            refreshState();
            setupGoogleSignIn();
        }
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_more, container, false);

        // Stored before setupViews and setupGoogleSignIn, which depend on it.
        context = getContext();

        // Remote config is taken only when Play Services are available, leaving remoteConfig null
        // otherwise.
        if (AdsManager.getInstance().isPlayServicesAvailable(context)) {

            remoteConfig = FirebaseRemoteConfig.getInstance();
        }

        handler = new Handler(Looper.getMainLooper());

        // Runs after the handler and remoteConfig exist, because its listeners and initial
        // visibility rules read both.
        setupViews(view);
        setupGoogleSignIn();

        return view;
    }

    @Override
    public void onDestroy() {

        // A dialog left showing is dismissed so it does not outlive the fragment.
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

        super.onDestroy();
    }

    @Override
    public void onResume() {

        super.onResume();

        // Refreshing on resume shows the current session after returning from login or other
        // screens; on first display this runs in addition to the call at the end of setupViews.
        refreshState();

        DebugLog.logWarn(DebugLog.callerTag(), "Resume.. bookmark");
    }

    /**
     * onStart and onStop only delegate to the superclass.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
