/*
 * Shows one suggested addon as a card, or as an ad slot, from the HashMap passed in the fragment
 * arguments under "ADDON". onCreateView reads that map and chooses the ad or card layout by
 * whether it has an "ADS" key. onActivityCreated then binds views and data along the same branch:
 * it sizes the thumbnail, fills title, type, stats, stars and badge, and wires clicks. Clicks open
 * the detail screen with request code 500 or the review screen with 600. onActivityResult either
 * swaps in an updated map and rebinds, or stores a new rate. The fragment is registered on the
 * EventBus only between onStart and onStop.
 */
package com.taldarel.mcpeaddons.request;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.taldarel.mcpeaddons.AddonDetailActivity;
import com.taldarel.mcpeaddons.AdsManager;
import com.taldarel.mcpeaddons.Application;
import com.taldarel.mcpeaddons.Constants;
import com.taldarel.mcpeaddons.EventBus;
import com.taldarel.mcpeaddons.R;
import com.taldarel.mcpeaddons.ReviewActivity;

import utils.AnalyticsTracker;
import utils.DebugLog;

public class AddonSuggestionFragment extends Fragment {

	/**
	 * Stays null when Play Services are unavailable; the detail click then uses an interstitial
	 * ratio of 0.
	 */
	public FirebaseRemoteConfig remoteConfig;

	private Object eventListener = new Object() {
	};

    private int suggestionIndex = 1;
	private Context context;
	private int adWidth;
	private int adHeight;
	private boolean isAd;

	private android.os.Handler handler;
	/**
	 * Key lookups are case-sensitive: "ID" is read in the ad branch and "id" elsewhere. This map
	 * is replaced whole when a result carries "UPDATE_INFO".
	 */
	private java.util.HashMap addonData;
	private ProgressDialog progressDialog;

	// Global UI item
	private android.widget.Button moreButton;
	private android.widget.LinearLayout adsContainer;
	private android.widget.ImageView badgeView;
	private android.widget.TextView downloadCountView;
	private android.widget.TextView kindView;
	private com.facebook.drawee.view.SimpleDraweeView thumbnail;
	private android.widget.RelativeLayout reviewImages;
	private android.widget.TextView reviewCountView;
	private android.widget.TextView titleView;

	private int screenWidth;
	private int screenHeight;
	private int horizontalMargin;
	private String addonId;

	/**
	 * Needs context from onCreateView and casts it to Activity. Only the fields of the branch
	 * chosen by isAd are assigned; the others stay null, so bindData must take the same branch.
	 */
	private void bindViews(View view) {

		android.view.Display display = ((android.app.Activity)this.context).getWindowManager().getDefaultDisplay();
		android.graphics.Point size = new android.graphics.Point();
		display.getSize(size);

		this.screenWidth = size.x;
		this.screenHeight = size.y;

		// getDimension returns pixels, which the next line converts to dp.
		this.horizontalMargin = (int)context.getResources().getDimension(R.dimen.activity_horizontal_margin);
		this.horizontalMargin = com.taldarel.mcpeaddons.addonlist.AddonListAdapter.pxToDp( this.horizontalMargin);

		if (this.isAd) {

			this.adsContainer = (android.widget.LinearLayout)view.findViewById(R.id.ads_container);

		} else {
			this.thumbnail = (com.facebook.drawee.view.SimpleDraweeView)view.findViewById(R.id.img_thumbnail);
			this.titleView = (android.widget.TextView)view.findViewById(R.id.txt_title);
			this.kindView = (android.widget.TextView)view.findViewById(R.id.txt_kind);
			this.moreButton = (android.widget.Button)view.findViewById(R.id.btn_more);
			this.reviewImages = (android.widget.RelativeLayout)view.findViewById(R.id.review_images);
			this.reviewCountView = (android.widget.TextView)view.findViewById(R.id.txt_review_count);
			this.downloadCountView = (android.widget.TextView)view.findViewById(R.id.txt_download_count);
			this.badgeView = (android.widget.ImageView)view.findViewById(R.id.badge_new);
		}
	}

	/**
	 * Event Listener
	 *
	 */
	private View.OnClickListener detailClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            // The interstitial request comes before navigation, so it is made on every detail tap
            // while Constants.USE_AD is set.
            AdsManager ads = AdsManager.getInstance();
            if (Constants.USE_AD) {
                double ratio = remoteConfig != null ? remoteConfig.getValue("ad_fullscreen_ratio_more").asDouble() : 0.0f;
                ads.showInterstitial(context, ratio, null);
            }

			// The tag is the addon map that bindData sets on the thumbnail's parent and on the
			// more button.
			java.util.HashMap data = (java.util.HashMap)v.getTag();

			android.content.Intent intent = new android.content.Intent(context, AddonDetailActivity.class);
			intent.putExtra("EXTRA_INFO", data);
			((android.app.Activity)context).startActivityForResult(intent, 500);

            // Gson accepts the single-quoted JSON leniently and yields a one-entry map.
            AnalyticsTracker.getInstance().logCustomEventSafe("Open Detail Addon", new Gson().fromJson("{'from':'suggetion'}", java.util.Map.class));
		}
	};

	private View.OnClickListener reviewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Taps before bindData has tagged the view are ignored.
			if (v.getTag() == null) {
				return;
			}

            java.util.Map data = (java.util.Map)v.getTag();
			// String.valueOf turns a missing id into the text "null" instead of throwing.
			String addonId = String.valueOf(data.get("id"));
			
			android.content.Intent intent = new android.content.Intent(context, ReviewActivity.class);
			intent.putExtra("EXTRA_ADDON_ID", addonId);
			// Creators are forwarded only when present, and the value must be Serializable or the
			// cast throws.
			if (data.containsKey("creators")) {
                intent.putExtra("EXTRA_CREATOR", (java.io.Serializable)data.get("creators"));
			}
			((android.app.Activity)context).startActivityForResult(intent, 600);

            AnalyticsTracker.getInstance().logCustomEventSafe("Open Review", new Gson().fromJson("{'from':'addon suggestion view'}", java.util.Map.class));
		}
	};

    private void bindData() {

		if (this.isAd) {

			// A tag that no longer ends with this addon's "ID" clears the container's old
			// children. A null tag leaves them in place.
			if (adsContainer.getTag() != null && !adsContainer.getTag().toString().endsWith(this.addonData.get("ID").toString())) {
				if (adsContainer.getChildCount() > 0) {
					adsContainer.removeAllViews();
				}
			}

			// Nothing is inserted into an empty container here; the case is only logged before
			// returning.
			if (adsContainer.getChildCount() == 0) {
                com.taldarel.mcpeaddons.DebugLog.logError(com.taldarel.mcpeaddons.DebugLog.callerTag(), "Migration Error...");
			}

			return;
		}

		try {
            // Takes the first image. A missing "images" or "url" entry raises
            // NullPointerException, which the catch below absorbs so the text fields still bind.
            java.util.Map image = (java.util.Map)((java.util.ArrayList)this.addonData.get("images")).get(0);

			thumbnail.setClickable(false);

			// Setup thumbnail image size
			int width = screenWidth - com.taldarel.mcpeaddons.addonlist.AddonListAdapter.dpToPx(32);
			if (Application.isTablet(context)) {

				if (Application.isPortrait(context)) {
					width = Math.round(width * 0.9f);

				} else {
					width = Math.round(width * 0.7f);
				}
			}

			width = width - com.taldarel.mcpeaddons.addonlist.AddonListAdapter.dpToPx(16);

			// Dividing by 4/3 gives a 4:3 landscape image height.
			float rate = (float)width / 1.3333333333333333333333333333333f;
			rate = Math.round(rate);

			// Adds fixed room below the image for the text rows.
			int height = (int)rate + com.taldarel.mcpeaddons.addonlist.AddonListAdapter.dpToPx(100);

			android.widget.LinearLayout.LayoutParams lparam = new android.widget.LinearLayout.LayoutParams(width, height);
			lparam.setMargins(com.taldarel.mcpeaddons.addonlist.AddonListAdapter.dpToPx(8), 0, com.taldarel.mcpeaddons.addonlist.AddonListAdapter.dpToPx(8), 0);
			((android.widget.LinearLayout)thumbnail.getParent().getParent()).setLayoutParams(lparam);

			thumbnail.setLayoutParams(new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT));
			((android.widget.RelativeLayout)thumbnail.getParent()).setClickable(true);
			((android.widget.RelativeLayout)thumbnail.getParent()).setTag(this.addonData);
			((android.widget.RelativeLayout)thumbnail.getParent()).setOnClickListener(this.detailClickListener);

            String url = image.get("url").toString();
			thumbnail.setImageURI(com.taldarel.mcpeaddons.Native.getInstance().resolveUrl(url));

		} catch(java.lang.NullPointerException e) {
			e.printStackTrace();
		}

		this.titleView.setText(String.valueOf(this.addonData.get("title")));
		this.kindView.setText(com.taldarel.mcpeaddons.AddonUtils.toAddonTypeLabel(String.valueOf(this.addonData.get("type"))));

		this.moreButton.setOnClickListener(this.detailClickListener);
		this.moreButton.setTag(this.addonData);

		// All three stay 0 when "stat" or any sub-entry is missing, which shows empty stars and
		// zero counts.
		float rate = 0;
		int reviewCount = 0;
		int downloadCount = 0;

		if (this.addonData.containsKey("stat")) {

            java.util.Map stat = (java.util.Map)this.addonData.get("stat");

			if (stat.containsKey("rate")) {

                java.util.Map rateStat = (java.util.Map)stat.get("rate");
				int count = 0;
				double sum = 0;
				if (rateStat.containsKey("count")) {
					// These casts require Integer and Double values; other boxed types throw
					// ClassCastException, which nothing here catches.
					count = ((Integer)rateStat.get("count")).intValue();
				}
				if (rateStat.containsKey("sum")) {
					sum = ((Double)rateStat.get("sum")).doubleValue();
				}
				if (rateStat.containsKey("avg")) {

					// Integer and Float are unboxed directly. Any other value goes through its
					// string form, and non-numeric text throws NumberFormatException.
					if (rateStat.get("avg") instanceof Integer) {
						rate = ((Integer)rateStat.get("avg")).intValue();

					} else if (rateStat.get("avg") instanceof Float) {
						rate = ((Float)rateStat.get("avg")).floatValue();

					} else {
						// Maybe double...?
						rate = Float.parseFloat(String.valueOf(rateStat.get("avg")));
					}
				}
			}

			if (stat.containsKey("review")) {

                java.util.Map review = (java.util.Map)stat.get("review");
				if (review.containsKey("count")) {
					reviewCount = ((Integer)review.get("count")).intValue();
				}
			}

			if (stat.containsKey("download")) {

                java.util.Map download = (java.util.Map)stat.get("download");
				if (download.containsKey("count")) {
					downloadCount = ((Integer)download.get("count")).intValue();
				}
			}
		}

		// Update star rating
		this.setRating(rate);

		// Review count
		this.reviewImages.setTag(this.addonData);
		this.reviewImages.setClickable(true);
		this.reviewImages.setOnClickListener(this.reviewClickListener);
		this.reviewCountView.setText(com.taldarel.mcpeaddons.AddonUtils.formatCount(reviewCount, true));

		// Download count
		this.downloadCountView.setText(com.taldarel.mcpeaddons.AddonUtils.formatCount(downloadCount, true));

		if (this.addonData.containsKey("badge")) {
			updateBadge();

		} else {
			this.badgeView.setVisibility(android.view.View.INVISIBLE);
		}
	}

	/**
	 * Each ImageView child, in order, uses up one unit of rate; other children are skipped without
	 * using any. Example with rate 2.5 and five stars: stars one and two see 2.5 and 1.5 and
	 * become full (disabled, selected). Star three sees 0.5 and becomes half (enabled, selected).
	 * Stars four and five see negative values and become empty.
	 */
	private void setRating(float rate) {
        android.widget.RelativeLayout container = this.reviewImages;
		for (int i = 0; i < container.getChildCount(); i++) {
			if (!(container.getChildAt(i) instanceof android.widget.ImageView)) {
				continue;
			}
            android.widget.ImageView star = (android.widget.ImageView)container.getChildAt(i);
			if (rate > 0 && rate < 1) {
				star.setEnabled(true);
				star.setSelected(true);
            } else {
				star.setEnabled(false);
				star.setSelected(rate > 0);
			}
			rate -= 1;
		}
	}

	/**
	 * A badge type of "dark", compared ignoring case, selects the view. A missing type raises
	 * NullPointerException, which is caught and printed.
	 */
	private void updateBadge() {
		if (!this.addonData.containsKey("badge")) {
			return;
		}

		try {
            java.util.Map badge = (java.util.Map)this.addonData.get("badge");
			String type = badge.get("type").toString();

			this.badgeView.setSelected(type.equalsIgnoreCase("dark"));

		} catch(java.lang.NullPointerException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityCreated(android.os.Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		android.view.View view = getView();

		// bindViews must precede bindData, which dereferences the bound views.
		bindViews(view);

		bindData();
	}

    @Override
	public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		DebugLog.logWarning(DebugLog.getCallerTag(), "Activity Result..." + data + ", " + requestCode);

		// Only OK results for codes 500 or 600 that carry an Intent go on.
		if (resultCode != android.app.Activity.RESULT_OK) {
			return;
		}

		if (requestCode != 500 && requestCode != 600) {
			return;
		}
		if (data == null) {
			return;
        }

		if (data.hasExtra("UPDATE_INFO")) {
			// A full replacement map rebinds the whole card.
			this.addonData = (java.util.HashMap)data.getSerializableExtra("UPDATE_INFO");
			bindData();

		} else {

			String updateId = null;

			if (data.hasExtra("EXTRA_ADDON_ID")) {
				updateId = data.getStringExtra("EXTRA_ADDON_ID");
			}
			if (updateId == null || updateId.length() == 0) {
				DebugLog.logWarning(DebugLog.getCallerTag(), "Update falied... empty addonId " + updateId);
				return;
			}
			// The rate is stored only for this same addon, and nothing is rebound here.
			if (updateId.equals(this.addonId)) {
				if (data.hasExtra("RATE")) {

                    java.util.HashMap rate = (java.util.HashMap)data.getSerializableExtra("RATE");
					this.addonData.put("rate", rate);
				}
			}
		}
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Arguments must hold "ADDON", and its "id" must be a String or the cast throws.
		this.addonData = (java.util.HashMap)getArguments().getSerializable("ADDON");
		this.addonId = (String)this.addonData.get("id");

		this.context = getContext();

        if (com.taldarel.mcpeaddons.AdsManager.getInstance().isPlayServicesAvailable(this.context)) {
            this.remoteConfig = FirebaseRemoteConfig.getInstance();
        }

		this.handler = new android.os.Handler(android.os.Looper.getMainLooper());

        // An "ADS" entry marks an ad slot; "WIDTH" and "HEIGHT" must then be Integers, or unboxing
        // fails.
        if (this.addonData.containsKey("ADS")) {

            this.adWidth = (Integer)this.addonData.get("WIDTH");
            this.adHeight = (Integer)this.addonData.get("HEIGHT");
            this.isAd = true;

            return inflater.inflate(R.layout.item_admob_native_express_suggetion, container, false);

        } else {
            return inflater.inflate(R.layout.item_addon_suggetion, container, false);
        }
	}

	@Override
	public void onDestroy() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
        // Register and unregister are paired with onStart and onStop, so the listener is
        // subscribed only while the fragment is started.
        EventBus.getInstance().register(eventListener);
	}

	@Override
	public void onStop() {
		super.onStop();
        EventBus.getInstance().unregister(eventListener);
	}
}
