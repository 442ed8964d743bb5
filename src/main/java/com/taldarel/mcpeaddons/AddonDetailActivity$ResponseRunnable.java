package com.taldarel.mcpeaddons;

import org.json.JSONObject;

class AddonDetailActivity$ResponseRunnable implements Runnable {
  Object response;
  boolean success;
  AddonDetailActivity$BookmarkResponseCallback callback;

  AddonDetailActivity$ResponseRunnable(AddonDetailActivity$BookmarkResponseCallback callback, boolean success, Object response) {
        this.callback=callback;
      this.success=success;
      this.response=response;
      }

  @Override
  public void run() {
    // Runs on the main thread. Progress is dismissed for both outcomes before branching.
    callback.thread.listener.activity.dismissProgress();
    if(!success) {
      // On failure the response must be a JSONObject, or the cast throws.
      UiMessages.showErrorResponse(callback.thread.listener.activity.context, (JSONObject) response);
      return;
    }
    callback.thread.listener.activity.setBookmarkState(callback.thread.view, callback.thread.bookmarked);
  }
}
