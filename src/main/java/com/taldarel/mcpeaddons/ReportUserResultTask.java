/*
 * Runs on the main thread after the reply request for a review finishes. It hides the progress
 * dialog, then shows the server's error or its success message. On success it reloads the list and
 * brings the replied row back into view.
 */
package com.taldarel.mcpeaddons;

import android.widget.Toast;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class ReportUserResultTask implements Runnable {
    final boolean success;

    final ReportUserCallback callback;
    final Object data;

    ReportUserResultTask(ReportUserCallback reportUserCallback, boolean success, Object data) {
        this.callback = reportUserCallback;
        this.success = success;
        this.data = data;
    }

    @Override
    public void run() {
        this.callback.thread.activity.hideProgress();

        if (!this.success) {
            if (this.data != null) {
                UiMessages.showErrorResponse(this.callback.thread.activity.context, (JSONObject)this.data);
            }

            // On failure the list is left as it is and no refresh happens.
            return;
        }

        if (this.data instanceof JSONObject) {
            try {
                Map map = JsonUtils.jsonObjectToMap((JSONObject)this.data);
                if (map.containsKey("message")) {
                    Toast.makeText(this.callback.thread.activity.context, String.valueOf(map.get("message")), Toast.LENGTH_SHORT).show();
                }
            }
            catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        // Set before refresh() so appendReviews scrolls to this row when the reloaded page
        // arrives, and loadReviews asks for enough rows to reach it.
        this.callback.thread.activity.pendingScrollPosition = this.callback.thread.position;

        // refresh
        this.callback.thread.activity.refresh();


    }
}
