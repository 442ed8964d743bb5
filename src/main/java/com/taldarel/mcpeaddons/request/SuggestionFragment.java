/*
 * Shows one suggested addon as a card, or a native express ad slot when the argument map holds an
 * "ADS" key, inside a hosting Activity. onCreateView reads the argument map and picks the layout,
 * then onActivityCreated runs InitUI to look up views and loadInfo to fill them. Taps on the card
 * open the detail screen with request code 500 or the review screen with 600 through the host
 * Activity. Results come back as ActivityResultEvent on the EventBus, which this fragment listens
 * to only between onStart and onStop, and onActivityResult then updates mAddon.
 */
package com.taldarel.mcpeaddons.request;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.taldarel.mcpeaddons.EventBus;
import com.taldarel.mcpeaddons.ActivityResultEvent;
import com.taldarel.mcpeaddons.AddonDetailActivity;
import com.taldarel.mcpeaddons.AdsManager;
import com.taldarel.mcpeaddons.Application;
import com.taldarel.mcpeaddons.Constants;
import com.taldarel.mcpeaddons.AddonUtils;
import com.taldarel.mcpeaddons.R;
import com.taldarel.mcpeaddons.ReviewActivity;
import com.taldarel.mcpeaddons.addonlist.AddonListAdapter;
import com.squareup.otto.Subscribe;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.taldarel.mcpeaddons.Logger;
import utils.AnalyticsTracker;

public class SuggestionFragment extends Fragment {

    private int mColumnCount = 1;
    private LinearLayout mAdsContainer;
    private SimpleDraweeView mImgThumbnail;
    private TextView mTxtTitle;
    private TextView mTxtKind;
    private Button mBtnMore;
    /**
     * Addon data from the "ADDON" argument; it is also set as the tag that both click listeners
     * read back, and onActivityResult replaces or amends it.
     */
    private HashMap mAddon;
    private Context mContext;
    private RelativeLayout mReviewForm;
    private TextView mTxtReviewCount;
    private ImageView mImgBadgeNew;
    private TextView mTxtDownloadCount;
    private int screenWidth;
    private int screenHeight;
    /**
     * Bound to the main looper, so showProgress and hideProgress touch the dialog on the UI thread
     * whichever thread calls them.
     */
    private Handler guiThreadHandler;
    private ProgressDialog mProgressDialog;
    private int dimenHorizontal;
    private String mAddonId;
    public FirebaseRemoteConfig mConfig;
    /**
     * Set in onCreateView when the addon map holds "ADS"; it decides which view fields InitUI
     * fills and which branch loadInfo takes, and the fields of the other branch stay null.
     */
    private boolean mIsAdsView;
    /**
     * Pixel size of the ad slot from the map's "WIDTH" and "HEIGHT" entries; the (int) casts need
     * Integer values there or they throw ClassCastException.
     */
    private int adsW;
    private int adsH;

    // EventBus
    private Object mActivityResultSubscriber = new Object() {
        // Forwards bus events into onActivityResult; every registered instance of this fragment
        // gets each event, so the addon id check there picks out the one it belongs to.
        @Subscribe
        public void onActivityResultReceived(ActivityResultEvent event) {
            int requestCode = event.getRequestCode();
            int resultCode = event.getResultCode();
            Intent data = event.getData();
            onActivityResult(requestCode, resultCode, data);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.W(Logger.getTag(), "Activity Result..." + data + ", " + requestCode);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 500 || requestCode == 600) {
                if (data != null) {
                    if (data.hasExtra("UPDATE_INFO")) {
                        mAddon = (HashMap) data.getSerializableExtra("UPDATE_INFO");
                    } else {
                        String addonId = null;
                        if (data.hasExtra("EXTRA_ADDON_ID")) {
                            addonId = data.getStringExtra("EXTRA_ADDON_ID");
                        }
                        // A missing or empty id is logged and the result is dropped.
                        if (addonId == null || addonId.length() == 0) {
                            com.taldarel.mcpeaddons.Logger.W(com.taldarel.mcpeaddons.Logger.getTag(), "Update falied... empty addonId " + addonId);
                        } else if (addonId.equals(mAddonId)) {
                            if (data.hasExtra("RATE")) {
                                HashMap rate = (HashMap) data.getSerializableExtra("RATE");
                                mAddon.put("rate", rate);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needs arguments holding a HashMap under "ADDON"; without them this line throws
        // NullPointerException.
        mAddon = (HashMap) getArguments().getSerializable("ADDON");
        mAddonId = (String) mAddon.get("id");

        mContext = getContext();

        // mConfig stays null when Play Services are missing, and mMoreClicked falls back to a
        // ratio of 0.0 in that case.
        if(AdsManager.getInstance().isPlayServicesAvailable(mContext)) mConfig = FirebaseRemoteConfig.getInstance();
        guiThreadHandler = new Handler(Looper.getMainLooper());

        if(mAddon.containsKey("ADS")) {
            adsW = (int) mAddon.get("WIDTH");
            adsH = (int) mAddon.get("HEIGHT");
            mIsAdsView = true;
            return inflater.inflate(R.layout.item_admob_native_express_suggetion, container, false);
        } else {
            return inflater.inflate(R.layout.item_addon_suggetion, container, false);
        }
    }

    @Override
    public void onDestroy() {
        // Dismissed here so the dialog does not outlive the fragment's window.
        if(mProgressDialog!=null&&mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // register EventBus
        EventBus.getInstance().register(mActivityResultSubscriber);
    }

    @Override
    public void onStop() {
        super.onStop();

        // unregister EventBus
        EventBus.getInstance().unregister(mActivityResultSubscriber);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The view and the Activity exist by now; InitUI must run before loadInfo because loadInfo
        // reads the view fields it sets.
        InitUI(getView());

        loadInfo();
    }

    private void InitUI(View rootView) {
        // The cast requires the fragment's context to be an Activity; the size is in pixels.
        Display display = ((Activity)mContext).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        dimenHorizontal = (int) mContext.getResources().getDimension(R.dimen.activity_horizontal_margin);
        // dimenHorizontal is the horizontal margin resource turned from pixels into dp.
        dimenHorizontal = AddonListAdapter.pxToDp(dimenHorizontal);

        if(mIsAdsView) {
            mAdsContainer = rootView.findViewById(R.id.ads_container);
        } else {
            mImgThumbnail = rootView.findViewById(R.id.img_thumbnail);
            mTxtTitle = rootView.findViewById(R.id.txt_title);
            mTxtKind = rootView.findViewById(R.id.txt_kind);
            mBtnMore = rootView.findViewById(R.id.btn_more);
            mReviewForm = rootView.findViewById(R.id.review_images);
            mTxtReviewCount = rootView.findViewById(R.id.txt_review_count);
            mTxtDownloadCount = rootView.findViewById(R.id.txt_download_count);
            mImgBadgeNew = rootView.findViewById(R.id.badge_new);
        }
    }

    private void loadInfo() {
        if(mIsAdsView) {
            LinearLayout adsContainer = mAdsContainer;
            // The container tag has the form "ID:<ID>". If there is no tag, or the tag ends with
            // the current ID, any ad already in the container is kept. Otherwise the old ad view
            // is removed so a new one is built below.
            if(adsContainer.getTag()==null||adsContainer.getTag().toString().endsWith(mAddon.get("ID").toString())) {
                // don't need relaod
            } else {
                if(adsContainer.getChildCount()>0) adsContainer.removeAllViews();
            }

            // An ad is built only when the container is empty, so a kept ad is not requested
            // again.
            if(adsContainer.getChildCount()==0) {
                // show Admob
                NativeExpressAdView nativeExpressAdView = new NativeExpressAdView(mContext);
                String adUnitId = mAddon.get("AD_UNIT_ID").toString();

                // Takes 20dp off each side of the slot; for example adsW 1000 at density 3 gives
                // 1000 - 60 = 940.
                int width = adsW-AddonListAdapter.dpToPx(20);
                int height = adsH-AddonListAdapter.dpToPx(20);
                // A slot smaller than 280 by 132 after that padding gets no ad, and the container
                // stays empty.
                if(width<280||height<132) {
                    com.taldarel.mcpeaddons.Logger.W(com.taldarel.mcpeaddons.Logger.getTag(), "Not match size :: " + width + " :: " + height);
                } else {
                    AdSize adSize;
                    // Each side is capped at 1200; the branch above already ensures at least 280
                    // by 132. For example 1300 by 500 becomes 1200 by 500.
                    adSize = new AdSize(width>280?(width>1200?1200:width):280, height>=132?(height>1200?1200:height):132);
                    nativeExpressAdView.setAdSize(adSize);
                    nativeExpressAdView.setAdUnitId(adUnitId);
                    nativeExpressAdView.setAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                        }
                    });

                    // The tag records which ID this ad belongs to, for the reload check above on
                    // later calls.
                    adsContainer.setTag("ID:" + mAddon.get("ID"));
                    adsContainer.addView(nativeExpressAdView);

                    AdRequest adRequest = AdsManager.getInstance().getAdRequest();
                    // When AdsManager returns no request, the view stays in the container but
                    // loads nothing.
                    if(adRequest!=null) nativeExpressAdView.loadAd(adRequest);
                }
            }
            return;
        }
        int w;
        int h;

        try {
            // A missing "images" list, null first entry or missing "url" raises
            // NullPointerException, which the catch below swallows, leaving the thumbnail unsized;
            // an empty list throws IndexOutOfBoundsException, which is not caught here.
            ArrayList<Map<String, String>> images = (ArrayList<Map<String, String>>) mAddon.get("images");
            Map<String, String> image = images.get(0);

            // The thumbnail itself takes no clicks; its parent RelativeLayout gets the click
            // listener and the addon tag below.
            mImgThumbnail.setClickable(false);

            // Example: screenWidth 1080 at density 3 gives 1080 - 96 = 984; tablets keep 90% of that in
            // landscape and 70% in portrait.
            w = screenWidth - AddonListAdapter.dpToPx(16 * 2);
            if(Application.isTablet(mContext)) {
                if(Application.isLandscape(mContext)) {
                    w = Math.round(w * 0.9f);
                } else {
                    w = Math.round(w * 0.7f);
                }
            }

            // The card drops 8dp each side, the image is 4:3 and the card adds 100dp for the text
            // rows. For example w 984 at density 3 gives cardWidth 936, h 702 and cardHeight 1002.
            int cardWidth = w - AddonListAdapter.dpToPx(8 * 2);
            h = Math.round(cardWidth/1.3333334f);
            int cardHeight = h + AddonListAdapter.dpToPx(100);
            // root
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(cardWidth, cardHeight);
            rlp.setMargins(AddonListAdapter.dpToPx(8), 0, AddonListAdapter.dpToPx(8), 0);
            // Depends on the layout nesting the thumbnail two levels inside a LinearLayout.
            LinearLayout content = (LinearLayout) mImgThumbnail.getParent().getParent();
            content.setLayoutParams(rlp);
            // imageview
            mImgThumbnail.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            ((RelativeLayout) mImgThumbnail.getParent()).setClickable(true);
            ((RelativeLayout) mImgThumbnail.getParent()).setTag(mAddon);
            ((RelativeLayout) mImgThumbnail.getParent()).setOnClickListener(mMoreClicked);

            String imageUrl = image.get("url").toString();
            mImgThumbnail.setImageURI(imageUrl);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // String.valueOf shows the text "null" when the map has no title.
        mTxtTitle.setText(String.valueOf(mAddon.get("title")));
        mTxtKind.setText(AddonUtils.toAddonTypeLabel(String.valueOf(mAddon.get("type"))));
        mBtnMore.setOnClickListener(mMoreClicked);
        mBtnMore.setTag(mAddon);

        int reviewCount = 0;
        int downloadCount = 0;
        float rate = 0.f;
        // Without a "stat" map, the rating, review count and download count all stay 0.
        if(mAddon.containsKey("stat")) {
            // have stat
            Map<String, Object> stats = (Map<String, Object>) mAddon.get("stat");
            if(stats.containsKey("rate")) {
                Map<String, Object> rates = (Map<String, Object>) stats.get("rate");
                if (rates.containsKey("count")) {
                    int count = (int) rates.get("count");
                }
                if (rates.containsKey("sum")) {
                    double sum = (double) rates.get("sum");
                }
                // The average may be stored as Integer, Float or anything whose string form
                // parses; a Double 3.5 goes through "3.5" to 3.5f.
                if (rates.containsKey("avg")) {
                    if(rates.get("avg") instanceof Integer) {
                        rate = (int) rates.get("avg");
                    } else if(rates.get("avg") instanceof Float) {
                        rate = (float) rates.get("avg");
                    } else {
                        rate = Float.parseFloat(String.valueOf(rates.get("avg")));
                    }
                }
            }
            if(stats.containsKey("review")) {
                Map<String, Object> reviews = (Map<String, Object>) stats.get("review");
                if(reviews.containsKey("count")) {
                    // The counts must be Integer values, or the casts throw ClassCastException.
                    reviewCount = (int)reviews.get("count");
                }
            }
            if(stats.containsKey("download")) {
                Map<String, Object> downloads = (Map<String, Object>) stats.get("download");
                if(downloads.containsKey("count")) {
                    downloadCount = (int)downloads.get("count");
                }
            }
        }
        rateWithCount(rate);

        // The tag lets mReviewClicked read the addon id and creators back from the view.
        mReviewForm.setTag(mAddon);
        mReviewForm.setClickable(true);
        mReviewForm.setOnClickListener(mReviewClicked);

        mTxtReviewCount.setText(AddonUtils.formatCount(reviewCount, true));
        mTxtDownloadCount.setText(AddonUtils.formatCount(downloadCount, true));

        if(mAddon.containsKey("badge")) {
            setBadgeColor();
        } else {
            mImgBadgeNew.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Treats each ImageView child of the review form, in order, as one star and subtracts 1 from
     * the rating per star. A remaining value of 1 or more draws a full star (selected, disabled),
     * a value between 0 and 1 draws a partial star (selected, enabled), and 0 or less draws an
     * empty one. For example 3.5 over five stars gives three full, one partial and one empty.
     * Other child views are skipped without subtracting.
     */
    private void rateWithCount(float avgRate) {
        RelativeLayout starLayout = mReviewForm;
        for(int i=0;i<starLayout.getChildCount();i++) {
            if(starLayout.getChildAt(i) instanceof ImageView) {
                ImageView imageView = (ImageView) starLayout.getChildAt(i);
                if(avgRate>0&&avgRate<1) {
                    imageView.setEnabled(true);
                    imageView.setSelected(true);
                } else {
                    imageView.setEnabled(false);
                    imageView.setSelected(avgRate>0);
                }
                avgRate--;
            }
        }
    }

    private void setBadgeColor() {
        if(!mAddon.containsKey("badge")) return;
        try {
            Map<String, Object> badges = (Map<String, Object>) mAddon.get("badge");
            String type = badges.get("type").toString();
            // Only a "dark" type, in any case, selects the badge; a missing "type" throws
            // NullPointerException, which is caught.
            mImgBadgeNew.setSelected(type.equalsIgnoreCase("dark"));
        } catch(NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the dialog on first use and reuses it afterwards; an IllegalArgumentException from
     * show is printed and ignored.
     */
    private void showProgress() {
        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mProgressDialog == null) {
                        mProgressDialog = new ProgressDialog(mContext, R.style.MyTheme);
                        mProgressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                        mProgressDialog.setCancelable(false);
                    }
                    mProgressDialog.show();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void hideProgress() {
        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // If no dialog exists yet, one is built here only to be dismissed, so later
                    // calls find it non-null.
                    if(mProgressDialog==null) {
                        mProgressDialog = new ProgressDialog(mContext, R.style.MyTheme);
                        mProgressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                        mProgressDialog.setCancelable(false);
                    }
                    mProgressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The tag of the tapped view must be the addon HashMap. When Constants.USE_AD is on, an
     * interstitial may show first, with the ratio taken from the "ad_fullscreen_ratio_more" remote
     * config value. The detail screen is started from the host Activity, so its result reaches
     * this fragment only through the EventBus path.
     */
    private View.OnClickListener mMoreClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(Constants.USE_AD) {
                double ratio = mConfig!=null ? mConfig.getValue("ad_fullscreen_ratio_more").asDouble() : 0.0;
                AdsManager.getInstance().showInterstitial(mContext, ratio, null);
            }

            HashMap addon = (HashMap) v.getTag();

            // move activity
            Intent intent = new Intent(mContext, AddonDetailActivity.class);
            intent.putExtra("EXTRA_INFO", addon);
            ((Activity)mContext).startActivityForResult(intent, 500);

            AnalyticsTracker analyze = AnalyticsTracker.getInstance();
            // Gson reads this single-quoted text leniently into a Map with the single entry from =
            // suggetion.
            String json = "{'from':'suggetion'}";
            analyze.logCustomEvent("Open Detail Addon", new Gson().fromJson(json, Map.class));
        }
    };

    private View.OnClickListener mReviewClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Views that carry no addon tag start nothing.
            if(v.getTag()==null) return;

            Map<String, Object> info = (Map<String, Object>) v.getTag();
            // A missing id becomes the string "null" and is passed on as the screen's addon id.
            String addonId = String.valueOf(info.get("id"));

            // move activity
            Intent intent = new Intent(mContext, ReviewActivity.class);
            intent.putExtra("EXTRA_ADDON_ID", addonId);
            // Creators are added only when present, and their value must be Serializable or the
            // cast throws.
            if(info.containsKey("creators")) intent.putExtra("EXTRA_CREATOR", (Serializable)info.get("creators"));
            ((Activity)mContext).startActivityForResult(intent, 600);

            AnalyticsTracker analyze = AnalyticsTracker.getInstance();
            String json = "{'from':'addon suggestion view'}";
            analyze.logCustomEvent("Open Review", new Gson().fromJson(json, Map.class));
        }
    };
}
