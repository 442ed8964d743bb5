/*
 * A clickable text span that turns a styled link into an app action chosen by its action string.
 * The actions are viewing a URI externally, opening an in-app web view, fetching an add-on by id
 * and opening its detail screen, copying text, showing a text popup or opening an image viewer.
 * The url field carries the payload for every action, whether that is a link, an add-on id, text
 * to copy or popup text. Each constructor builds a main-looper Handler and a non-cancelable
 * ProgressDialog up front; the add-on lookup shows and hides that dialog from background
 * callbacks.
 */
package utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.AndroidRuntimeException;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.taldarel.mcpeaddons.AddonDetailActivity;
import com.taldarel.mcpeaddons.AddonsApiClient;
import com.taldarel.mcpeaddons.AdsManager;
import com.taldarel.mcpeaddons.PhotoViewActivity;
import com.taldarel.mcpeaddons.R;
import com.taldarel.mcpeaddons.UiMessages;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionLinkSpan extends ClickableSpan{


    /**
     * Used for colors, dialogs, intents and system services; the add-on and dialog branches cast
     * it to Activity, so those actions need an Activity context.
     */
    Context context;
    /**
     * Selects the branch in onClick by exact match; any other value makes a click do nothing
     * beyond the click sound and the log call.
     */
    String action;
    /**
     * Payload for the action: a URI, an add-on id, text to copy or text for the popup, depending
     * on action.
     */
    String url;

    /**
     * Only set by the four-argument constructor; when it stays null the image viewer gets no TITLE
     * extra.
     */
    String title;

    /**
     * Sets the same state as the four-argument constructor except title; the dialog is created
     * here so it exists before any click posts show or hide.
     */
    public ActionLinkSpan(String action, String url, Context context){
        this.action = action;
        this.url = url;
        this.context = context;

        if (AdsManager.getInstance().isPlayServicesAvailable(this.context)) {
            remoteConfig = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();
        }

        // Bound to the main looper so runnables posted from the worker thread touch the UI on the
        // UI thread.
        handler = new Handler(Looper.getMainLooper());

        progressDialog = new ProgressDialog(this.context, R.style.MyTheme);
        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
        // Not cancelable, so the user cannot dismiss it while the add-on request runs; only
        // hideProgressDialog closes it.
        progressDialog.setCancelable(false);
    }

    public ActionLinkSpan(String action, String url, Context context, String title){
        this.action = action;
        this.url = url;
        this.context = context;
        this.title = title;

        if (AdsManager.getInstance().isPlayServicesAvailable(this.context)) {
            remoteConfig = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();
        }

        handler = new Handler(Looper.getMainLooper());

        progressDialog = new ProgressDialog(this.context, R.style.MyTheme);
        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
        progressDialog.setCancelable(false);
    }



    /**
     * Replaces the default link look with no underline and the accent color from resources.
     */
    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setUnderlineText(false);
        tp.setColor(ContextCompat.getColor(context, R.color.colorAccent));
    }

    /**
     * Shared by showProgressDialog and hideProgressDialog, which only touch it inside runnables on
     * the main thread.
     */
    ProgressDialog progressDialog;
    Handler handler;

    /**
     * Posts rather than showing directly so it can be called from any thread; the isShowing check
     * keeps a repeated call from showing twice, and an IllegalArgumentException from show is
     * printed and ignored.
     */
    private void showProgressDialog(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(context, R.style.MyTheme);
                        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                        progressDialog.setCancelable(false);
                    }

                    if (context != null) {
                        if (!progressDialog.isShowing()) {
                            progressDialog.show();
                        }
                    }
                } catch ( IllegalArgumentException e ) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Also posted, so when called from a runnable already on the main thread the dismiss runs on a
     * later turn of the message loop, not immediately.
     */
    private void hideProgressDialog(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(context, R.style.MyTheme);
                        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                        progressDialog.setCancelable(false);
                    }

                    if (context != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                } catch ( IllegalArgumentException e ) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Below Honeycomb it uses the legacy text clipboard; otherwise it sets a plain-text ClipData
     * whose label is Copied Text.
     */
    private void copyToClipboard(Context context, String text) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Copied Text", text);
            clipboard.setPrimaryClip(clip);
        }
    }

    /**
     * Plays the click sound, then dispatches on action. For example, action copy with url abc puts
     * abc on the clipboard and shows a toast, while action addon with url 42 requests the add-on
     * whose id is 42.
     */
    @Override
    public void onClick(View widget) {
        widget.playSoundEffect (SoundEffectConstants.CLICK);
        DebugLog.logWarning(DebugLog.getCallerTag(), "Clicked : "+this.url);

        if(this.action.contentEquals("open")){
            // Hands the URI to whatever app handles ACTION_VIEW for it, outside this app.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.url));
            context.startActivity(intent);

        } else if(this.action.contentEquals("url")){
            try {
                // An AndroidRuntimeException from starting the web view activity is printed and
                // swallowed.
                open(this.url);
            } catch ( AndroidRuntimeException e ) {
                e.printStackTrace();
            }

        } else if(this.action.contentEquals("addon")){

            // The add-on id travels as the addonid request parameter.
            final HashMap<String, String> params = new HashMap<>();
            params.put("addonid", this.url);

            // Queued on the main thread before the worker starts, so showing the spinner is posted
            // ahead of the result handling.
            showProgressDialog();

            // The request runs on a new thread; its callback may arrive on any thread, so the
            // result handling is posted back to the handler.
            new Thread() {
                @Override
                public void run() {
                    AddonsApiClient.getInstance().getAddons(params, new AddonsApiClient.ResponseCallback() {
                        @Override
                        public void onResult(final boolean success, final String message, final Object data) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgressDialog();

                                    if (!success) {
                                        // On failure the data is cast to JSONObject and passed on
                                        // as the error payload.
                                        UiMessages.showErrorResponse(context, (JSONObject) data);
                                        return;
                                    }

                                    DebugLog.logWarning(DebugLog.getCallerTag(), "RESULT :: " + data);
                                    // A successful result whose data is not a JSONArray is only
                                    // logged; nothing is shown to the user.
                                    if (data instanceof JSONArray) {
                                        try {
                                            if (((JSONArray) data).length() == 0) {
                                                UiMessages.showDialog(context, "Not found addons");
                                                return;
                                            }

                                            // Only the first match is used; later entries in the
                                            // array are ignored.
                                            JSONObject addon = ((JSONArray) data).getJSONObject(0);
                                            if (addon != null) {
                                                // Copied into a HashMap because putExtra needs a
                                                // Serializable map type.
                                                Map<String, Object> map = new HashMap<>(com.taldarel.mcpeaddons.JsonUtils.jsonObjectToMap(addon));

                                                // Request code 500 lets the calling Activity
                                                // recognise the detail screen's result in
                                                // onActivityResult.
                                                Intent intent = new Intent(context, AddonDetailActivity.class);
                                                intent.putExtra("EXTRA_INFO", (HashMap<String, Object>) map);
                                                ((Activity) context).startActivityForResult(intent, 500);

                                                // The event parameters are parsed by Gson from a
                                                // JSON literal into a Map holding from = custom
                                                // link.
                                                AnalyticsTracker.getInstance()
                                                        .logCustomEventSafe("Open Detail Addon",
                                                                new Gson()
                                                                        .fromJson("{'from':'custom link'}", Map.class));
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
            }.start();

        } else if(this.action.contentEquals("copy")){
            copyToClipboard(context, this.url);
            Toast.makeText(context, "Copied to clipboard", Toast.LENGTH_SHORT).show();

        } else if(this.action.contentEquals("dialog")){

            // FEATURE_NO_TITLE must be requested before setContentView, or the window rejects the
            // request.
            final Dialog dialog = new Dialog(context);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // Inflated with a null root because the Dialog has no parent view yet.
            dialog.setContentView(((Activity)context).getLayoutInflater().inflate(R.layout.dialog_popup_text, null));

            ((TextView)dialog.findViewById(R.id.textView)).setText(this.url);
            // The OK button only dismisses the dialog.
            dialog.findViewById(R.id.dialog_popup_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();

        } else if(this.action.contentEquals("image")){
            try {
                // Any exception from building or starting the viewer intent is printed and
                // ignored.
                Intent intent = new Intent(context, PhotoViewActivity.class);
                intent.putExtra("URL", this.url);

                if(this.title != null)
                    intent.putExtra("TITLE", this.title);

                context.startActivity(intent);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private com.google.firebase.remoteconfig.FirebaseRemoteConfig remoteConfig;

    /**
     * Opens the in-app web view with an empty title and the given url.
     */
    private void open(final String url) {
        context.startActivity(new Intent(context, WebviewActivity.class)
                .putExtra("WEBVIEW_TITLE", "")
                .putExtra("WEBVIEW_URL", url));
    }
}
