/*
 * Shows user-facing messages: an OK-only alert dialog posted to the UI thread, a short toast, and
 * a toast built from a JSON error response. Display failures are caught and their stack traces
 * printed rather than passed to the caller.
 */
package com.taldarel.mcpeaddons;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class with util functions to show dialogs and toast messages
 */
public class UiMessages {

    /**
     * Normal dialog window
     */
    public static void showDialog(final Context context, final String message) {
        if (null == context) {
            return;
        }

        // The context must be an Activity, because the dialog is posted through its runOnUiThread;
        // any other context type fails this cast.
        Activity activity = (Activity)context;

        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    new AlertDialog.Builder(context)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // just dismiss
                                }
                            })
                            .show();
                }
                catch (WindowManager.BadTokenException e) {
                    // Raised when the window token is no longer valid; the dialog is then dropped.
                    e.printStackTrace();

                }
            }
        });
    }

    /**
     * Normal toast message
     */
    public static void showToast(Context context, String message) {
        try {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the message of an error response as a toast
     */
    static public void showErrorResponse(Context context, JSONObject errorResponse) {
        if (null != errorResponse) {
            Log.e("Error", "Error " + errorResponse.toString());
            try {
                // Uses the response's "message" field; if it is missing, getString throws and the
                // generic text is shown instead.
                showToast(context, errorResponse.getString("message"));
            } catch (JSONException e) {
                e.printStackTrace();
                showToast(context, "Unknown error.");
            }
        }
        else {
            // A null response gets a fixed message.
            showToast(context, "Internal server error");
        }
    }
}
