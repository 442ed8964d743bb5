/*
 * Handles a tap on the vote button. It reads the like state and id from the activity's request map
 * and sends signed-out users to the login screen. Otherwise it shows the progress dialog and
 * starts a LikeThread that toggles the like off the main thread.
 */
package com.taldarel.mcpeaddons.request;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.taldarel.mcpeaddons.AddonsApiClient;
import com.taldarel.mcpeaddons.LoginActivity;
import com.taldarel.mcpeaddons.R;

import java.util.Map;

import utils.AnalyticsTracker;

/**
 * Vote listener
 */
class LikeClickListener implements View.OnClickListener {
	final RequestAddonsDetailActivity activity;

	LikeClickListener(RequestAddonsDetailActivity activity) {
		this.activity = activity;
	}

	public void onClick(View view) {
		// A missing key counts as not liked. This value is the state before the tap, and
		// LikeThread sends its opposite.
		final boolean liked = activity.requestData.containsKey("liked_by_me") && (Boolean) activity.requestData.get("liked_by_me");
		String currentRequestId = null;
		if (activity.requestData.containsKey("id")) {
			currentRequestId = String.valueOf(activity.requestData.get("id"));
		}
		// Without an id there is nothing to vote on, so the tap does nothing.
		if (currentRequestId == null) {
			return;
		}

		if (!AddonsApiClient.getInstance().hasValidSession()) {
			Intent intent = new Intent(activity.context, LoginActivity.class);
			Gson gson = new Gson();
			Map map = gson.fromJson("{'from':'request addon like'}", Map.class);
			AnalyticsTracker.getInstance().logCustomEventSafe("Open Login View", map);
			activity.startActivity(intent);
			Toast.makeText(activity.context, activity.getString(R.string.bookmark_not_sign_in), Toast.LENGTH_SHORT).show();
			return;
		}

		// The dialog stays up until LikeResultRunnable hides it on the UI thread.
		activity.showProgressDialog();
		new LikeThread(this, currentRequestId, liked).start();
	}
}
