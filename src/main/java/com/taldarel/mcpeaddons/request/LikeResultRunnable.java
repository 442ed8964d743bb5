/*
 * Applies a finished like toggle on the UI thread. On success it flips liked_by_me in the shared
 * request map, moves likes.count by one, returns the map as the activity result and rebinds the
 * views. On failure it shows the server error. The progress dialog is hidden in both cases.
 */
package com.taldarel.mcpeaddons.request;

import android.app.Activity;

import com.taldarel.mcpeaddons.UiMessages;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Run on ui thread when response returned
 * User clicks on likes
 * Change like's status
 */
class LikeResultRunnable implements Runnable{
	final boolean success;
	final Object data;
	final LikeResponseCallback responseCallback;

	LikeResultRunnable(LikeResponseCallback responseCallback, boolean success, Object data) {
		this.responseCallback = responseCallback;
		this.success = success;
		this.data = data;
	}

	public void run() {
		if (success) {
			// liked is the state before the tap, so true means the vote was removed and the count
			// drops, for example from 5 to 4.
			if (responseCallback.thread.liked) {
				responseCallback.thread.clickListener.activity.requestData.remove("liked_by_me");
				if (responseCallback.thread.clickListener.activity.requestData.containsKey("likes")) {
					HashMap likes = (HashMap) responseCallback.thread.clickListener.activity.requestData.get("likes");
					likes.put("count", (Integer) likes.get("count") - 1);
					responseCallback.thread.clickListener.activity.requestData.put("likes", likes);
				}
			} else {
				responseCallback.thread.clickListener.activity.requestData.put("liked_by_me", true);
				if (responseCallback.thread.clickListener.activity.requestData.containsKey("likes")) {
					HashMap likes = (HashMap) responseCallback.thread.clickListener.activity.requestData.get("likes");
					likes.put("count", (Integer) likes.get("count") + 1);
					responseCallback.thread.clickListener.activity.requestData.put("likes", likes);
				} else {
					// The first like on a request with no likes map starts the count at 1.
					HashMap likes = new HashMap();
					likes.put("count", 1);
					responseCallback.thread.clickListener.activity.requestData.put("likes", likes);
				}
			}
			// Putting the updated map back as ITEM with RESULT_OK lets the screen that opened this
			// one receive the new like state when it closes.
			responseCallback.thread.clickListener.activity.getIntent().putExtra("ITEM",
					responseCallback.thread.clickListener.activity.requestData);
			responseCallback.thread.clickListener.activity.setResult(Activity.RESULT_OK, responseCallback.thread.clickListener.activity.getIntent());
			responseCallback.thread.clickListener.activity.bindDetails();
		} else {
			UiMessages.showErrorResponse(responseCallback.thread.clickListener.activity.context, (JSONObject) data);
		}
		responseCallback.thread.clickListener.activity.hideProgressDialog();
	}
}
