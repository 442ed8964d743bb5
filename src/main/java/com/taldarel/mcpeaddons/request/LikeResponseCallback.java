/*
 * Forwards the result of the like request to the activity's main-looper handler as a
 * LikeResultRunnable, so the map and views change only on the UI thread.
 */
package com.taldarel.mcpeaddons.request;

import com.taldarel.mcpeaddons.AddonsApiClient;

/**
 * Callback for thread like
 */
class LikeResponseCallback implements AddonsApiClient.ResponseCallback {
	final LikeThread thread;

	LikeResponseCallback(LikeThread thread) {
		this.thread = thread;
	}

	@Override
	public void onResult(final boolean success, String responseBody, final Object data) {
		thread.clickListener.activity.handler.post(new LikeResultRunnable(this, success, data));
	}
}
