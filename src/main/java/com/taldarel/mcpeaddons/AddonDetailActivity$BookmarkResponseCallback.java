package com.taldarel.mcpeaddons;

class AddonDetailActivity$BookmarkResponseCallback implements AddonsApiClient.ResponseCallback {
  AddonDetailActivity$BookmarkThread thread;

  AddonDetailActivity$BookmarkResponseCallback(AddonDetailActivity$BookmarkThread thread) {
    this.thread = thread;
  }

  @Override
  public void onResult(final boolean success, String title, final Object response) {
    // The result can arrive on the bookmark thread, so UI work is posted to the main handler.
    thread.listener.activity.mainHandler.post(new AddonDetailActivity$ResponseRunnable(this, success, response));
  }
}
