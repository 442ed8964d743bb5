/*
 * Sends a reply for one review off the main thread. It reads the reviewer's "userid" from the
 * review's "user" map and calls replyToReview with the addon id and text, passing the result to a
 * ReportUserCallback. A review with no "user" entry sends nothing.
 */
package com.taldarel.mcpeaddons;

import java.util.Map;

class ReportUserThread extends Thread {
    final ReviewActivity activity;
    final Map review;
    final int position;
    final String text;

    ReportUserThread(ReviewActivity reviewActivity, Map review, String text, int position) {
        this.activity = reviewActivity;
        this.review = review;
        this.text = text;
        this.position = position;
    }

    @Override
    public void run() {
        DebugLog.logWarn(DebugLog.callerTag(), "Send Info : " + String.valueOf(this.review));
        if (this.review.containsKey("user")) {
            Map user = (Map)this.review.get("user");
            String userId = String.valueOf(user.get("userid"));
            AddonsApiClient.getInstance().replyToReview(this.activity.addonId, userId, this.text, new ReportUserCallback(this));
        }
    }
}
