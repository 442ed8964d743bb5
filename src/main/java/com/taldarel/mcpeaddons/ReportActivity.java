/*
 * Sends one report request when the send button is tapped. The button stays disabled while the
 * request runs, and the request runs on a background thread. The reply comes back through a
 * main-thread handler, which either restores the button and shows the error or thanks the user and
 * closes the screen. The extras present at creation decide which report call is made.
 */
package com.taldarel.mcpeaddons;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Reports an add-on (ADDON_ID), a review on it (ADDON_ID and REVIEWER_USERID) or an add-on
 * request (REQUEST_ID), with the reason the user writes.
 */
public class ReportActivity extends Activity {

    private Context context;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        context = this;
        // The callback may run off the main thread, so all its view work and finish() go through
        // this handler.
        handler = new Handler(Looper.getMainLooper());

        final String addonId = getIntent().getStringExtra("ADDON_ID");
        final String reviewerUserId = getIntent().getStringExtra("REVIEWER_USERID");
        final String requestId = getIntent().getStringExtra("REQUEST_ID");
        final EditText reasonText = findViewById(R.id.edit_reason);

        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // It holds only "reason". That value is an empty string when the user typed
                // nothing.
                final HashMap params = new HashMap();
                params.put("reason", reasonText.getText().toString());
                // Disabling the tapped button blocks a second send while one is pending. Only the
                // failure branch enables it again.
                view.setEnabled(false);

                final AddonsApiClient.ResponseCallback callback = new AddonsApiClient.ResponseCallback() {
                    @Override
                    public void onResult(final boolean success, String cursor, final Object result) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!success) {
                                    findViewById(R.id.btn_send).setEnabled(true);
                                    // A failed result must be a JSONObject or null here, or the
                                    // cast throws ClassCastException.
                                    UiMessages.showErrorResponse(context, (JSONObject) result);
                                    return;
                                }
                                Toast.makeText(context, "Reported. Thank you.", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    }
                };

                // The requests run off the main thread; the callback posts back to it.
                new Thread() {
                    @Override
                    public void run() {
                        // REQUEST_ID takes precedence, then REVIEWER_USERID, then the add-on. For
                        // example, an intent with ADDON_ID and REVIEWER_USERID but no REQUEST_ID
                        // leads to reportReview.
                        if (requestId != null) {
                            AddonsApiClient.getInstance().reportAddonRequest(requestId, params, callback);
                        } else if (reviewerUserId != null) {
                            AddonsApiClient.getInstance().reportReview(addonId, reviewerUserId, params, callback);
                        } else {
                            // This is the fallback when neither REQUEST_ID nor REVIEWER_USERID was
                            // given.
                            AddonsApiClient.getInstance().reportAddon(addonId, params, callback);
                        }
                    }
                }.start();
            }
        });
    }
}
