package com.taldarel.mcpeaddons;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.Map;

import utils.AnalyticsTracker;

class AddonDetailActivity$BookmarkClickListener implements View.OnClickListener {
  final AddonDetailActivity activity;

  AddonDetailActivity$BookmarkClickListener(AddonDetailActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View view) {
    DebugLog.logWarn(DebugLog.callerTag(), "Bookmark... " + view.getTag());
    // Without a session this opens login and returns, before any progress is shown.
    if(!AddonsApiClient.getInstance().hasValidSession()) {
      Intent intent = new Intent(activity.context, LoginActivity.class);
      AnalyticsTracker.getInstance().logCustomEventSafe("Open Login View", new Gson().k("{'from':'detail set bookmark'}", Map.class));
      activity.startActivity(intent);
      Toast.makeText(activity.context, activity.getString(R.string.bookmark_not_sign_in), Toast.LENGTH_SHORT).show();
      return;
    }
    // Dismissed later by ResponseRunnable, whether the call succeeds or fails.
    activity.showProgress();
    // The view's tag holds the addon id. A null tag throws here.
    String addonId = view.getTag().toString();
    // A selected view counts as bookmarked, so the request asks for the opposite state.
    boolean bookmarked = !view.isSelected();
    new AddonDetailActivity$BookmarkThread(this, addonId, bookmarked, view).start();
  }
}
