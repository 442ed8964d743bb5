/*
 * Builds the app's "more" menu screen. onCreateView inflates the layout, fetches the Firebase
 * Remote Config instance when Play services are present, wires the menu rows in InitUI and sets up
 * a Google API client for Google sign-ins. The parts that depend on the session (sign-in/out
 * label, Facebook re-auth row, request and event rows) are recomputed in refreshUI. refreshUI runs
 * at the end of InitUI, on every resume, after a swipe-to-refresh and after sign-in or sign-out.
 * Sign-out runs NetworkManager off the main thread and returns through guiThreadHandler to clear
 * the session and redraw; sign-in goes to LoginActivity with request code 999.
 */
package com.taldarel.mcpeaddons.fragments;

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
import com.taldarel.mcpeaddons.Constants;
import com.taldarel.mcpeaddons.HelpActivity;
import com.taldarel.mcpeaddons.JsonHelper;
import com.taldarel.mcpeaddons.Logger;
import com.taldarel.mcpeaddons.LoginActivity;
import com.taldarel.mcpeaddons.MainActivity;
import com.taldarel.mcpeaddons.NetworkManager;
import com.taldarel.mcpeaddons.NotificationsActivity;
import com.taldarel.mcpeaddons.R;
import com.taldarel.mcpeaddons.event.EventManager;
import com.taldarel.mcpeaddons.manage.ManageAddonsActivity;
import com.taldarel.mcpeaddons.request.RequestAddonsActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import utils.AnalyzeManager;
import utils.ConsentManager;

/**
 * Views stored in fields are looked up once in InitUI so refreshUI can change them later. They
 * stay null until onCreateView has run, so refreshUI cannot be called before then.
 */
public class MoreFragment extends Fragment {
    private Context mContext;
    private ProgressDialog mProgressBar;
    private TextView    mOptionLogin;
    /**
     * Bound to the main looper so the sign-out callback and the progress helpers can touch views
     * and dialogs from any thread.
     */
    private Handler guiThreadHandler;
    private View mOptionUpdateConsent;
    private View mOptionTutorial;
    private View mFacebookReauthMenu;
    private View requestAddonRow;
    private View eventRow;

    /**
     * Built only for Google sign-ins and also handed to NetworkManager, so other code can use the
     * same client.
     */
    private GoogleApiClient mGoogleApiClient;


    /**
     * Reports a failed Play services connection in the log and as a long toast that shows the
     * library's error message.
     */
    private GoogleApiClient.OnConnectionFailedListener mOnConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
            Logger.W(Logger.getTag(), "Google Sign Result.. Failed.." + connectionResult.getErrorMessage());
            Toast.makeText(mContext, connectionResult.getErrorMessage(), Toast.LENGTH_LONG).show();
        }
    };

    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Waits one second, forces the spinner on, then refreshes. refreshUI turns the spinner off
     * again, so every pull ends with the indicator cleared.
     */
    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            mSwipeRefreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(true);
                    refreshUI();
                }
            }, 1000);
        }
    };


    /**
     * Stays null when Play services are unavailable. Each use either checks for null or sits
     * inside a catch, so the rows fall back to their defaults.
     */
    private FirebaseRemoteConfig mConfig;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_more, container, false);

        mContext = this.getContext();

        // On devices without Play services, mConfig is never assigned, and every remote-driven row
        // keeps its default.
        if (AdsManager.instance().isGooglePlayServicesAvailable(mContext)) {
            mConfig = FirebaseRemoteConfig.getInstance();
        }
        // Must exist before any click handler set in InitUI can call showProgress or post the
        // sign-out callback.
        guiThreadHandler = new Handler(Looper.getMainLooper());
        InitUI(view);
        InitGoogleClient();
        return view;
    }

    @Override
    public void onDestroy() {
        // A dialog that is still showing is dismissed before the fragment goes away, so its window
        // is not leaked with the activity.
        if (mProgressBar != null && mProgressBar.isShowing())
            mProgressBar.dismiss();

        super.onDestroy();
    }

    /**
     * Builds a client only when a session is valid and its provider is exactly "google". This
     * check is case-sensitive, unlike the Facebook check in refreshUI. The options also ask for an
     * ID token for the app's web client id.
     */
    private void InitGoogleClient() {
        if (NetworkManager.getInstance().isValidSession() && NetworkManager.getInstance().getSignInProvider().contentEquals("google")) {
            try {
                // Configure sign-in to request the user's ID, email address, and basic
                // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(getString(R.string.default_web_client_id))
                        .requestEmail()
                        .build();

                // enableAutoManage throws IllegalStateException if the activity already
                // auto-manages a client with the same id, which can happen when this runs again
                // after sign-in. The catch then leaves the earlier client in the field and in
                // NetworkManager.
                mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                        .enableAutoManage(getActivity()/* FragmentActivity */, mOnConnectionFailedListener)
                        .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                        .build();
                NetworkManager.getInstance().setGoogleApiClient(mGoogleApiClient);
                // Connects explicitly only if the client is not connected yet; auto-management may
                // already have started a connection.
                if (!mGoogleApiClient.isConnected())
                    mGoogleApiClient.connect();
            }catch (java.lang.IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        utils.Logger.W(utils.Logger.getTag(), "Activity Result..."+intent+", "+requestCode);
        // Only successful results act, so a cancelled login leaves the screen unchanged. Code 999
        // matches startActivityForResult in the sign-in branch. After logging in, the label
        // switches to sign-out and, for Google accounts, a client is created.
        if( resultCode == Activity.RESULT_OK ) {
            switch(requestCode) {
                case 999:
                    //for sign-in
                    refreshUI();
                    InitGoogleClient();
                    break;
            }

        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume keeps the label and rows current after returning from any
        // screen opened here.
        refreshUI();

        Logger.W(Logger.getTag(), "Resume.. bookmark");
    }

    /**
     * Runs once per created view. It binds the click handlers, hides rows that do not apply, fills
     * the version label, and finally calls refreshUI so the session state shows before the first
     * resume.
     */
    private void InitUI(final View view) {
        view.findViewById(R.id.option_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, HelpActivity.class);
                intent.putExtra("WEBVIEW_TITLE", "Help");
                String url = null;
                // If mConfig is null, getValue throws NullPointerException and the catch absorbs
                // it. url then stays null and the built-in help address is used below.
                try {
                    Logger.W(Logger.getTag(), "Fetch..... "+ mConfig.getValue("info_url").asString());
                    url = mConfig.getValue("info_url").asString();
                }catch(Exception e) {
                    e.printStackTrace();
                }
                // A null or zero-length result falls back to the built-in help address.
                if (url == null || url.length() == 0)
                    url = "http://site.example/addons";
                intent.putExtra("WEBVIEW_URL", url);

                startActivity(intent);
            }
        });
        view.findViewById(R.id.option_news).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, HelpActivity.class);
                intent.putExtra("WEBVIEW_TITLE", "News");
                String url = null;
                try {
                    Logger.W(Logger.getTag(), "Fetch..... "+ mConfig.getValue("news_url").asString());
                    url = mConfig.getValue("news_url").asString();
                }catch(Exception e) {
                    e.printStackTrace();
                }
                // Unlike Help and Tutorial, News has no fallback: without a configured address the
                // tap does nothing.
                if (url != null && url.length() != 0) {
                    intent.putExtra("WEBVIEW_URL", url);
                    startActivity(intent);
                }

            }
        });

        view.findViewById(R.id.option_notifications).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, NotificationsActivity.class);
                startActivity(intent);
            }
        });


        mOptionLogin = (TextView)view.findViewById(R.id.txt_login);

        mOptionTutorial = view.findViewById(R.id.option_tutorial);
        mOptionUpdateConsent = view.findViewById(R.id.option_update_consent);
        mOptionUpdateConsent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConsentManager.instance().makeConsentForm();
            }
        });

        // The consent row is shown only to users that ConsentManager places in the EEA.
        if (!ConsentManager.instance().isLocationInEea())
            mOptionUpdateConsent.setVisibility(View.GONE);

        // The version label shows versionName from the app's own package info. If the package
        // lookup fails, the label is hidden rather than left with layout text.
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String version = pInfo.versionName;
            String verCode = String.valueOf(pInfo.versionCode);
            TextView versionString = (TextView) view.findViewById(R.id.version_string);
            versionString.setText(version);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            view.findViewById(R.id.version_string).setVisibility(View.GONE);

        }

        view.findViewById(R.id.option_sign_in_or_out).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                // The current session decides whether this row signs the user out or opens the
                // login screen.
                final boolean isValid = NetworkManager.getInstance().isValidSession();

                Logger.W(Logger.getTag(), "Sign in or sign out.." + isValid);
                if (isValid) {
                    final HashMap params = new HashMap();
                    // The messaging token is added only when one exists, so the logout may be sent
                    // with an empty map.
                    String token = FirebaseInstanceId.getInstance().getToken();
                    if (token != null)
                        params.put("registration_token", token);
                    // The non-cancelable dialog blocks further taps while the logout request runs.
                    showProgress();
                    // The request is started from a new thread. All UI work in its listener is
                    // posted through guiThreadHandler rather than done directly.
                    Thread th = new Thread() {
                        public void run() {
                            NetworkManager.getInstance().logoutWithParams(params, new NetworkManager.OnCompleteListener() {
                                @Override
                                public void onComplete(final boolean bSuccess, final String jsResult, final Object obj) {
                                    guiThreadHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideProgress();
                                            Logger.W(Logger.getTag(), "Logout... "+bSuccess+" :: "+obj);
                                            // The local session is cleared whatever bSuccess is,
                                            // so a failed server logout still signs the user out
                                            // on this device.
                                            NetworkManager.getInstance().logout();
                                            // Once the fragment is detached from its activity
                                            // there is nothing to show, and getString would throw.
                                            if (getContext() != null) {
                                                Toast.makeText(mContext, getString(R.string.success_to_sign_out), Toast.LENGTH_SHORT).show();

                                                refreshUI();
                                            }

                                            // This flag is set whether or not the fragment is
                                            // still attached.
                                            Constants.ACCOUNT_CHANGED = true;
                                        }
                                    });
                                }
                            });
                        }
                    };
                    th.start();

                }
                else {
                    Intent intent = new Intent(mContext, LoginActivity.class);
                    // Gson accepts the single-quoted JSON and yields a one-entry map that is sent
                    // with the analytics event.
                    Map<String, Object> data = new Gson().fromJson("{'from':'more - login'}", Map.class);
                    AnalyzeManager.instance().viewEvent("Open Login View", data);
                    // The result comes back to onActivityResult with this same code 999.
                    startActivityForResult(intent, 999);
                }
            }
        });

        // Only looked up here; its visibility and click handler are set in refreshUI.
        mFacebookReauthMenu = view.findViewById(R.id.option_re_auth_facebook);

        mOptionTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, HelpActivity.class);
                intent.putExtra("WEBVIEW_TITLE", "Tutorial");
                String url = null;
                // A null mConfig or a bad value lands in one of these catches, which only log. url
                // then stays null and the built-in install guide address is used.
                try {
                    Logger.W(Logger.getTag(), "Fetch..... "+ mConfig.getValue("tutorial_url").asString());
                    url = mConfig.getValue("tutorial_url").asString();
                }catch(NullPointerException e) {
                    e.printStackTrace();
                }
                catch(ClassCastException e1) {
                    e1.printStackTrace();
                }
                catch(Exception e2) {
                    e2.printStackTrace();
                }
                if (url == null || url.length() == 0)
                    url = "https://site.example/addons/install.html";
                intent.putExtra("WEBVIEW_URL", url);
                startActivity(intent);
            }
        });

        view.findViewById(R.id.option_manage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, ManageAddonsActivity.class);
                startActivity(intent);
            }
        });

        // Kept as a field because refreshUI may hide it.
        requestAddonRow = view.findViewById(R.id.option_request);
        requestAddonRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, RequestAddonsActivity.class);
                startActivity(intent);
            }
        });

        // Kept as a field because refreshUI shows or hides it and updates its title.
        eventRow = view.findViewById(R.id.option_event);
        eventRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventManager.getInstance().showEventRankingPage(mContext);
            }
        });


        // This first pass hides the event row when isValidEvent is false. refreshUI, called at the
        // end of this method, recomputes the row with isEnabledEvent and sets it visible or gone,
        // so its result is what the user sees.
        if (mConfig != null) {
            if (ItemAdapter.checkRatio(mConfig.getValue("addon_request_hidden").asDouble())) {
                view.findViewById(R.id.option_request).setVisibility(View.GONE);
            }

            try {
                String strEvent = mConfig.getValue("event_infomation").asString();
                // Text that is not a JSON object makes the JSONObject constructor throw
                // JSONException. The catch then leaves the row as laid out and EventManager with
                // its previous event.
                Map<String, Object> event = JsonHelper.toMap(new JSONObject(strEvent));
                EventManager.getInstance().setEvent(event);

                Logger.W(Logger.getTag(), "Event check from more");
                if (!EventManager.getInstance().isValidEvent()) {
                    view.findViewById(R.id.option_event).setVisibility(View.GONE);
                } else {
                    TextView eventTitle = (TextView) view.findViewById(R.id.option_event_title);
                    eventTitle.setText(EventManager.getInstance().getEventTitle());
                }
            }catch(Exception e) {
                e.printStackTrace();
            }
        }
        // The swipe layout wraps the menu; its listener is defined in mRefreshListener above.
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        mSwipeRefreshLayout.setOnRefreshListener(mRefreshListener);

        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);

        // Must stay last, because refreshUI needs mSwipeRefreshLayout, mFacebookReauthMenu,
        // requestAddonRow and eventRow to be assigned already.
        refreshUI();
    }

    /**
     * Recomputes everything that depends on the session or on Remote Config. It is safe to call
     * repeatedly, but only after InitUI has assigned the views.
     */
    private void refreshUI() {
        if (NetworkManager.getInstance().isValidSession()) {
            mOptionLogin.setText(getString(R.string.option_sign_out));
            // The host is asked to check the user's messages only when it is MainActivity, so this
            // fragment can also live in other activities.
            if (getActivity() instanceof MainActivity)
                ((MainActivity)getActivity()).checkUserMessage();
        } else {
            mOptionLogin.setText(getString(R.string.option_sign_in));
        }

        // Stops the spinner that the refresh listener turned on.
        if (mSwipeRefreshLayout.isRefreshing())
            mSwipeRefreshLayout.setRefreshing(false);

        final String provider = NetworkManager.getInstance().getSignInProvider();
        // The provider check is null-safe and case-insensitive, so "Facebook" and "facebook" both
        // show the re-auth row.
        if (NetworkManager.getInstance().isValidSession() && provider != null && provider.equalsIgnoreCase("facebook")) {
            mFacebookReauthMenu.setVisibility(View.VISIBLE);
            // The listener is reattached on each refresh. reauthorizeDataAccess needs an Activity,
            // so mContext, which is the host activity, is cast.
            mFacebookReauthMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LoginManager.getInstance().reauthorizeDataAccess((Activity)mContext);
                }
            });
        }
        else
            mFacebookReauthMenu.setVisibility(View.GONE);

        if (mConfig != null) {
            // This only ever hides the row. Nothing in this class sets it visible again, so once
            // hidden it stays hidden for the life of the view.
            if (ItemAdapter.checkRatio(mConfig.getValue("addon_request_hidden").asDouble())) {
                requestAddonRow.setVisibility(View.GONE);
            }

            try {
                String strEvent = mConfig.getValue("event_infomation").asString();
                Map<String, Object> event = JsonHelper.toMap(new JSONObject(strEvent));
                EventManager.getInstance().setEvent(event);

                Logger.W(Logger.getTag(), "Event check from more");
                if (!EventManager.getInstance().isEnabledEvent()) {
                    eventRow.setVisibility(View.GONE);
                } else {
                    // Setting VISIBLE explicitly lets the event row come back if an earlier pass
                    // hid it.
                    eventRow.setVisibility(View.VISIBLE);
                    TextView eventTitle = (TextView) eventRow.findViewById(R.id.option_event_title);
                    eventTitle.setText(EventManager.getInstance().getEventTitle());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The work is posted to the main thread so callers on any thread can use it. The dialog is
     * created once, reused afterwards, and any IllegalArgumentException from show is only logged.
     */
    private void showProgress() {
        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mProgressBar == null) {
                        mProgressBar = new ProgressDialog(mContext, R.style.MyTheme);
                        mProgressBar.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                        mProgressBar.setCancelable(false);
                    }
                    mProgressBar.show();
                }catch(IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Also posted to the main thread. A dialog is created if none exists yet, so dismiss always
     * has an object to act on; dismissing one that is not showing changes nothing.
     */
    private void hideProgress() {
        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mProgressBar == null) {
                        mProgressBar = new ProgressDialog(mContext, R.style.MyTheme);
                        mProgressBar.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                        mProgressBar.setCancelable(false);
                    }
                    mProgressBar.dismiss();
                }catch(IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });

    }


}
