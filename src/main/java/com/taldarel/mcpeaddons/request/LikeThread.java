/*
 * Runs the like API call off the main thread, asking for the opposite of the current state. The
 * result arrives at a LikeResponseCallback that holds this thread, which leads back to the
 * activity.
 */
package com.taldarel.mcpeaddons.request;

import com.taldarel.mcpeaddons.AddonsApiClient;

/**
 * Likes by clicks
 */
class LikeThread extends Thread {
	final LikeClickListener clickListener;
	final String requestId;
	final boolean liked;

	LikeThread(LikeClickListener clickListener, String requestId, boolean liked) {
		this.clickListener = clickListener;
		this.requestId = requestId;
		this.liked = liked;
	}

	public void run() {
		AddonsApiClient.getInstance().likeAddon(requestId, !liked, new LikeResponseCallback(this));
	}
}
