package utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.taldarel.mcpeaddons.AddonsApiClient;
import com.taldarel.mcpeaddons.AdsManager;
import com.taldarel.mcpeaddons.Constants;
import com.taldarel.mcpeaddons.R;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class ConsentManager {
    /**
     * Set only by init. The dialogs are built on it, and showEeaDialog casts it to Activity, so it
     * has to be an Activity.
     */
    private Context context;
    /**
     * Main-looper handler made in init. The consent callback and the account-deletion callback
     * post through it, so dialog and logout work runs on the UI thread.
     */
    private Handler handler;
    private static ConsentManager instance;

    /**
     * Asks a signed-in user whether to keep the account. The EEA_CHECKED flag in
     * "PREF_MCPE_ADDONS" makes this a one-time question: once the flag is true, the method returns
     * at once. Confirm sets the flag right away. The other button requests account deletion on a
     * new thread, and only when that request calls back does it log out, mark ACCOUNT_CHANGED and
     * set the flag; until then the question can appear again.
     */
    private void showEeaDialog(){
        try{
            SharedPreferences preferences = context.getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE);
            boolean checked = preferences.getBoolean("EEA_CHECKED", false);
            DebugLog.logWarning(DebugLog.getCallerTag(), "EEA... check.. " + checked);
            if (checked) {
                return;
            }
            // With no valid session there is no account to keep or delete, so the question is
            // marked answered without showing anything.
            if (!AddonsApiClient.getInstance().hasValidSession()) {
                preferences.edit().putBoolean("EEA_CHECKED", true).commit();
                return;
            }

            final Dialog dialog = new Dialog(context);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            View rootView = inflater.inflate(R.layout.dialog_eea, null);
            dialog.setContentView(rootView);
            Window window = dialog.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();

            wlp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(wlp);
            // Back and outside touches are ignored, so the dialog ends only through one of its two
            // buttons; any id other than btn_confirm takes the logout path.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int id = view.getId();
                    dialog.dismiss();
                    if (id == R.id.btn_confirm) {
                        preferences.edit().putBoolean("EEA_CHECKED", true).commit();
                    } else {
                        // Logout
                        DebugLog.logWarning(DebugLog.getCallerTag(), "Logout...");
                        final HashMap<String, String> queryMap = new HashMap<>();
                        // When no push token exists yet it is left out, and the delete request is
                        // sent with an empty map.
                        String token = FirebaseInstanceId.getInstance().getToken();
                        if (token != null) {
                            queryMap.put("registration_token", token);
                        }
                        new Thread() {
                            @Override
                            public void run() {
                                AddonsApiClient.getInstance().deleteUser(queryMap, new AddonsApiClient.ResponseCallback() {
                                    @Override
                                    public void onResult(final boolean success, String msg, final Object result) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                DebugLog.logWarning(DebugLog.getCallerTag(), "Logout... " + success + " :: " + result);
                                                // Logout runs whether or not deletion succeeded;
                                                // success and result are only logged.
                                                AddonsApiClient.getInstance().logout();
                                                Constants.ACCOUNT_CHANGED = true;
                                                preferences.edit().putBoolean("EEA_CHECKED", true).commit();
                                            }
                                        });

                                    }
                                });
                            }
                        }.start();
                    }
                }
            };
            dialog.findViewById(R.id.btn_confirm).setOnClickListener(listener);
            dialog.findViewById(R.id.btn_cancel).setOnClickListener(listener);
            dialog.show();
        }catch (WindowManager.BadTokenException e){
            e.printStackTrace();
        }
    }

    /**
     * Gson model of the consent JSON stored under "consent_string" in the "mobileads_consent"
     * preferences. The SerializedName keys must match that JSON for readStoredConsent to fill the
     * fields. The whole object is passed to the page as "consent_info". Without stored JSON the
     * defaults apply: UNKNOWN state, empty sets and false flags.
     */
    private static class ConsentRecord {
        @SerializedName("version")
        private final String version = "1.0.2";
        @SerializedName("plat")
        private final String platform = "android";
        @SerializedName("consent_source")
        private String consentSource;
        @SerializedName("providers")
        private HashSet<AdProvider> providers = new HashSet<AdProvider>();
        @SerializedName("consented_providers")
        private HashSet<AdProvider> consentedProviders =
                new HashSet<AdProvider>();
        @SerializedName("pub_ids")
        private HashSet<String> pubIds = new HashSet<String>();
        @SerializedName("tag_for_under_age_of_consent")
        private Boolean tagForUnderAgeOfConsent = false;
        @SerializedName("consent_state")
        private ConsentStatus consentState = ConsentStatus.UNKNOWN;
        @SerializedName("is_request_in_eea_or_unknown")
        private boolean requestInEeaOrUnknown = false;
        @SerializedName("has_any_npa_wp")
        private boolean hasAnyNpaWp = false;
        @SerializedName("raw_response")
        private String rawResponse = "";

        /**
         * Returns the literal rather than the platform field, so the "plat" argument never depends
         * on parsed JSON.
         */
        public String getPlatform() {
            return "android";
        }

    }

    // Builds a "javascript:" URL that calls the given page function with the arguments wrapped as {"args":{"info":...}}.
    private static String buildJsCall(String function, String args) {
        Map<String, String> info = new HashMap();
        info.put("info", args);
        Map<String, Map<String, String>> wrapped = new HashMap();
        wrapped.put("args", info);
        Gson gson = new Gson();
        // For function f and args {"a":1} the result is
        // javascript:f({"args":{"info":"{\"a\":1}"}}). The arguments travel as an escaped string
        // inside "info", so the page has to parse them again.
        return String.format("javascript:%s(%s)", function, gson.toJson(wrapped));
    }

    /**
     * Draws the launcher icon onto a bitmap at its intrinsic size, encodes it as PNG and returns a
     * base64 data URI the page can use directly as an image source.
     */
    private static String getAppIconDataUri(Context context) {
        PackageManager pm = context.getPackageManager();
        Drawable drawable = pm.getApplicationIcon(context.getApplicationInfo());
        Bitmap bm = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        ByteArrayOutputStream ostream = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, ostream);
        return "data:image/png;base64," + Base64.encodeToString(ostream.toByteArray(), Base64.DEFAULT);
    }

    private static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * synchronized, so two threads calling it first at the same moment still share one instance;
     * that instance has no context until init runs.
     */
    public static synchronized ConsentManager getInstance(){
        if(instance == null){
            instance = new ConsentManager();
        }
        return instance;
    }

    /**
     * A missing or empty string yields a fresh ConsentRecord with its defaults instead of null, so
     * injectConsentArguments can use it without a check.
     */
    private static ConsentRecord readStoredConsent(Context context) {
        SharedPreferences adMobPrefs =
                context.getSharedPreferences("mobileads_consent", Context.MODE_PRIVATE);
        String consentString = adMobPrefs.getString("consent_string", "");
        if (TextUtils.isEmpty(consentString)) {
            return new ConsentRecord();
        }
        return new Gson().fromJson(consentString, ConsentRecord.class);
    }

    /**
     * Called from onPageFinished, so the page's setUpConsentDialog function exists when the
     * javascript: URL runs. It offers personalized and non-personalized ads but not ad-free. It
     * takes the EEA answer from the consent SDK at call time.
     */
    private void injectConsentArguments(WebView webView, String privacyUrl) {
        Map<String, Object> args = new HashMap();
        args.put("app_name", getAppName(context));
        args.put("app_icon", getAppIconDataUri(context));
        args.put("offer_personalized", true);
        args.put("offer_non_personalized", true);
        args.put("offer_ad_free", false);
        args.put("is_request_in_eea_or_unknown", ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown());
        args.put("app_privacy_url", privacyUrl);
        ConsentRecord consent = readStoredConsent(context);
        args.put("plat", consent.getPlatform());
        args.put("consent_info", consent);

        String argumentsJson = new Gson().toJson(args);
        DebugLog.logWarning(DebugLog.getCallerTag(),"argumentsJson " + argumentsJson);
        webView.loadUrl(buildJsCall("setUpConsentDialog", argumentsJson));
    }

    /**
     * The tag and the handler are set before the update request, so the callback can post to the
     * handler at once. A failed update only logs an analytics event and posts no dialog.
     */
    public  void init(final Context context){
        this.context = context;
        ConsentInformation.getInstance(context).setTagForUnderAgeOfConsent(false);
        handler = new Handler(Looper.getMainLooper());
        ConsentInformation
                .getInstance(context)
                .requestConsentInfoUpdate(new String[]{"pub-0000000000000000"}, new ConsentInfoUpdateListener() {
                    @Override
                    public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                        // User's consent status successfully updated.
                        DebugLog.logWarning(DebugLog.getCallerTag(),"onConsentInfoUpdated " + consentStatus.name() + " :: " + ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown());
                        // For example, a user outside the EEA, or one with PERSONALIZED already
                        // stored, gets no dialog.
                        if(ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown() &&
                                consentStatus == ConsentStatus.UNKNOWN){
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showConsentDialog();
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailedToUpdateConsentInfo(String errorDescription) {
                        // User's consent status failed to update.
                        DebugLog.logWarning(DebugLog.getCallerTag(),"onFailedToUpdateConsentInfo " + errorDescription);
                        AnalyticsTracker.getInstance().logCustomEvent("consent_update_error", null);
                    }
                });
    }


    /**
     * Returns false when init has not run or there is no network, instead of the SDK's answer, so
     * offline users count as outside the EEA.
     */
    public boolean isInEea(){
        if(context == null){
            return false;
        }

        if(!AddonsApiClient.isNetworkAvailable(context)){
            return false;
        }
        return ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown();
    }

    /**
     * PERSONALIZED and UNKNOWN both give false, so only an explicit non-personalized choice
     * counts.
     */
    public boolean isNonPersonalized(){
        if(context == null){
            return false;
        }
        return ConsentInformation.getInstance(context).getConsentStatus() ==
                ConsentStatus.NON_PERSONALIZED;
    }

    /**
     * Without network nothing is shown and the stored status stays as it is. The full-screen
     * dialog has a transparent background, so only the page's own layout is visible. It cannot be
     * cancelled and closes only through a "dismiss" link.
     */
    public void showConsentDialog(){
        if(!AddonsApiClient.isNetworkAvailable(context)){
            return;
        }
        final String url = AddonsApiClient.getInstance().getConsentUrl();
        final Dialog dialog = new Dialog(context,
                android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        WebView webView  = new WebView(context);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null && !url.isEmpty() &&
                        url.startsWith("consent://")) {

                    DebugLog.logWarning(DebugLog.getCallerTag(),"URL " + url);
                    Uri uri = Uri.parse(url);

                    String status = uri.getQueryParameter("status");
                    String action = uri.getQueryParameter("action");
                    DebugLog.logWarning(DebugLog.getCallerTag(),"Consent URL " + uri.getHost() +
                            " : " + uri.getPath() + " : " + action + "] " + status);

                    switch (action) {
                        case "browser":
                            // Opens the "url" parameter in an external activity; the consent
                            // dialog stays open behind it.
                            String goUrl = uri.getQueryParameter("url");
                            DebugLog.logWarning(DebugLog.getCallerTag(),"BROWSER : " + goUrl);
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(goUrl));
                            context.startActivity(browserIntent);
                            return true;
                        case "dismiss":
                            // Outside the EEA a dismiss link changes nothing and the dialog stays
                            // open, though the link is still consumed.
                            if(ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown()) {
                                ConsentStatus oldStatus = ConsentInformation.getInstance(context).getConsentStatus();
                                ConsentStatus newStatus = ConsentStatus.UNKNOWN;
                                final SharedPreferences preferences = context.getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE);
                                // A status other than the three cases leaves newStatus at UNKNOWN,
                                // which is then stored and the dialog closed.
                                switch (status) {
                                    case "personalized":
                                        newStatus = ConsentStatus.PERSONALIZED;
                                        preferences.edit().putBoolean("EEA_CHECKED", true).commit();
                                        break;
                                    case "non_personalized":
                                        newStatus = ConsentStatus.NON_PERSONALIZED;
                                        // The account question opens on top of the consent dialog;
                                        // EEA_CHECKED is set later by that dialog, not here.
                                        showEeaDialog();
                                        break;
                                    case "ad_free":
                                        // An ad-free choice stores nothing and keeps the dialog
                                        // open, and the WebView is left to load the link itself.
                                        return false;
                                }
                                // The comparison happens before storing, so ads are rebuilt only
                                // when the choice differs. UNKNOWN to PERSONALIZED reloads;
                                // choosing PERSONALIZED again does not.
                                if (oldStatus != newStatus) {
                                    AdsManager.getInstance().resetAndReload(context);
                                }
                                ConsentInformation.getInstance(context).setConsentStatus(newStatus);
                                dialog.dismiss();
                            }
                            return true;
                    }
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String loadedUrl) {
                // Arguments are injected only when the exact consent URL finishes, so a redirect
                // that ends on a different address gets none.
                if (loadedUrl.contentEquals(url)) {
                    DebugLog.logWarning(DebugLog.getCallerTag(), "onPageFinished");
                    injectConsentArguments(view, AddonsApiClient.getInstance().getPolicyUrl());
                }
                 super.onPageFinished(view, loadedUrl);
            }
        });
        webView.loadUrl(url);
        dialog.setContentView(webView);
        // show throws BadTokenException when the activity's window is no longer valid; the
        // exception is printed and no dialog appears.
        try {
            dialog.show();
        }catch (WindowManager.BadTokenException e){
            e.printStackTrace();
        }

    }
}
