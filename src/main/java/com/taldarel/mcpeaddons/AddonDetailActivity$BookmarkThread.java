package com.taldarel.mcpeaddons;

import android.view.View;

class AddonDetailActivity$BookmarkThread extends Thread {
  String addonId;
  boolean bookmarked;
  View view;
  AddonDetailActivity$BookmarkClickListener listener;

  AddonDetailActivity$BookmarkThread(AddonDetailActivity$BookmarkClickListener listener, String addonId, boolean bookmarked, View view) {
        this.listener = listener;
        this.addonId = addonId;
      this.bookmarked=bookmarked;
      this.view=view;
      }

  @Override
  public void run() {
    // Runs the network call off the UI thread. bookmarked is the state being requested, not the
    // current one.
    AddonsApiClient.getInstance().setBookmark(this.addonId, this.bookmarked, new AddonDetailActivity$BookmarkResponseCallback(this));
  }
}
