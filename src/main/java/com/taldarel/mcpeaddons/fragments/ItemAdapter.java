/*
 * Backs a RecyclerView list of addon entries, each a HashMap of server data, mixed with native ad
 * rows that carry an "ADS" key. onCreateViewHolder and onBindViewHolder fill each row with a
 * thumbnail, title, tag chips, rating images, counts and an action button, and binding the final
 * row asks the OnLastItemListener for more data. When a Firebase Remote Config flag allows it, the
 * action button downloads an addon that has exactly one download entry straight from the list.
 * DownloadManager callbacks then find that row again by URL through downloadingAddonId and
 * mLayoutManager, and a finished file is opened through an ACTION_VIEW intent. The Context passed
 * in is cast to Activity throughout, so it must be one.
 */
package com.taldarel.mcpeaddons.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.taldarel.mcpeaddons.AddonDetailActivity;
import com.taldarel.mcpeaddons.AdsManager;
import com.taldarel.mcpeaddons.Constants;
import com.taldarel.mcpeaddons.DownloadManager;
import com.taldarel.mcpeaddons.Helper;
import com.taldarel.mcpeaddons.Logger;
import com.taldarel.mcpeaddons.NetworkManager;
import com.taldarel.mcpeaddons.R;
import com.taldarel.mcpeaddons.ReviewActivity;
import com.taldarel.mcpeaddons.UIUtils;
import com.nex3z.flowlayout.FlowLayout;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import org.json.JSONObject;

import utils.AnalyzeManager;
import utils.CastUtils;

/**
 * Items are raw HashMaps; the keys read here include id, title, type, tags, images, downloads,
 * stat, badge, creators, ADS and IDX, so data handed to addAll must use these names.
 */
public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ViewHolder> {
    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * Rows in display order; every adapter position indexes into this list, and getItemViewType
     * reads its ADS key.
     */
    private final ArrayList<HashMap> mItemList;
    /**
     * Receives the same items as mItemList in addAll and is emptied with it in clear; remove and
     * the replace methods touch only mItemList.
     */
    private final ArrayList<HashMap> mItemListBackup;
    /**
     * Screen width and height in pixels, captured once in the constructor from the default
     * display.
     */
    private int sw, sh;
    /**
     * The horizontal activity margin after pxToDp, so it holds dp units rather than pixels.
     */
    private int dimenHorizontal;
    /**
     * Grid column count; it divides the screen width when thumbnails are sized, and above one it
     * gives tablet rows and ads 4dp margins on every side.
     */
    private int mColumnCount;
    private JSONObject tags;
    /**
     * Tapping a thumbnail opens the detail screen for the addon map that onBindViewHolder stored
     * in the view's tag; request code 500 lets the Activity tell this result apart from the 600
     * used by mReviewClicked.
     */
    private View.OnClickListener mViewClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            HashMap info = (HashMap) view.getTag();
            Intent i = new Intent(mContext, AddonDetailActivity.class);
            i.putExtra("EXTRA_INFO", info);
            ((Activity) mContext).startActivityForResult(i, 500);

            // Gson parses this single-quoted text leniently into a Map, which becomes the
            // analytics event properties.
            String s = "{'from':'item click more'}";
            Map map = new Gson().fromJson(s, Map.class);
            AnalyzeManager.instance().viewEvent("Open Detail Addon", map);
        }
    };
    /**
     * The action button opens an addon that is already downloaded, starts a direct download when
     * there is exactly one entry under downloads, or otherwise opens the detail screen; the first
     * two paths run only when enableDirectDownload is true.
     */
    private View.OnClickListener mMoreClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            HashMap info = (HashMap) view.getTag();
            if (enableDirectDownload()) {
                String addonId = String.valueOf(info.get("id"));
                if (isDownloaded(info)) {
                    openWithMCPE(info);
                    return;
                } else if (info.containsKey("downloads")
                        && (info.get("downloads") instanceof ArrayList)
                        && ((List) info.get("downloads")).size() == 1) {

                    // Any failure while reading the entry, such as a wrong cast, is printed and
                    // control falls through to the detail screen below.
                    try {
                        List array = (List) info.get("downloads");
                        Map item = (Map) array.get(0);
                        directDownloadWithInfo(addonId, item);
                        // A full refresh rebinds every row, so this button picks up the progress
                        // ring from downloadProgress, which downloadWithUrl seeds with 0 when the
                        // download starts.
                        ItemAdapter.this.notifyDataSetChanged();
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Reached when direct download is off, when the addon has zero or several download
            // entries, or when the direct path threw.
            Intent i = new Intent(mContext, AddonDetailActivity.class);
            i.putExtra("EXTRA_INFO", info);
            ((Activity) mContext).startActivityForResult(i, 500);
            String s = "{'from':'item click more'}";
            Map map = new Gson().fromJson(s, Map.class);
            AnalyzeManager.instance().viewEvent("Open Detail Addon", map);
        }
    };

    /**
     * Optional paging hook; it stays null when the three-argument constructor receives null or
     * when the two-argument constructor is used.
     */
    OnLastItemListener mOnLastItemListener;
    /**
     * Static, so every adapter shares it. It is assigned only when Google Play services are
     * available, and while it is null each lookup here falls back to a default: ratio 0, direct
     * download off, native ratio 0.10.
     */
    private static FirebaseRemoteConfig mConfig;
    /**
     * Native ad frequency as a fraction; the constructor and getRandomIdxRatio both reset it to
     * 0.10 before any remote value is applied.
     */
    private static double nativeAdsRatioCount;
    /**
     * Must be set through setLayoutManager for download progress to reach the visible row; while
     * it is null, updateProgressFromAddonId returns at once.
     */
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Created lazily on the main looper by showProgress or hideProgress, then reused for later
     * installs.
     */
    private ProgressDialog mProgressBar;
    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        mLayoutManager = layoutManager;
    }

    /**
     * Implemented by the hosting screen to load the next page; onBindViewHolder calls it every
     * time the final row is bound, so it can fire more than once for the same page.
     */
    public interface OnLastItemListener {
        void onLastItemViewed();
    }

    /**
     * Delegates to the two-argument constructor first because that is where mConfig is assigned,
     * and enableDirectDownload reads mConfig just below.
     */
    public ItemAdapter(Context context, int columnCount, OnLastItemListener listener) {
        this(context, columnCount);
        if (listener != null) {
            this.mOnLastItemListener = listener;
        }
        if (enableDirectDownload()) {
            // Registers this adapter's listener, so download callbacks update downloadProgress and
            // the rows of this list.
            DownloadManager.instance().setDownloadListenerForAdapter(this, mDownloadListener);
        }
    }

    /**
     * The context is cast to Activity to read the default display, so an application context fails
     * here with ClassCastException.
     */
    public ItemAdapter(Context context, int columnCount) {
        super();
        mContext = context;
        // Remote Config depends on Play services; on devices without them mConfig keeps its
        // previous static value, which is null on first use.
        if (AdsManager.instance().isGooglePlayServicesAvailable(context)) {
            mConfig = FirebaseRemoteConfig.getInstance();
        }

        mInflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        mItemList = new ArrayList<>();
        mItemListBackup = new ArrayList<>();
        mColumnCount = columnCount;
        // Get screen size
        Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        sw = size.x; sh = size.y;
        Resources resources = mContext.getResources();
        dimenHorizontal = (int) resources.getDimension(R.dimen.activity_horizontal_margin);
        // The margin resource is read in pixels and converted to dp; for example, a 32 px margin
        // at density 2.0 becomes 16.
        dimenHorizontal = pxToDp(dimenHorizontal);
        nativeAdsRatioCount = 0.10;
    }

    @Override
    public int getItemCount() {
        return mItemList.size();
    }

    /**
     * Empties both lists without notifying RecyclerView, so the caller has to call
     * notifyDataSetChanged afterwards.
     */
    public void clear() {
        mItemList.clear();
        mItemListBackup.clear();
    }

    /**
     * Copies bookmarked and stat from an updated map into the row whose id matches as a string,
     * redraws the whole list, and stops at the first match.
     */
    public void replace(HashMap info) {
        if (!(info instanceof HashMap)) {
            return;
        }
        // contains and indexOf use HashMap equality and only feed the log line; the matching below
        // uses ids.
        boolean inList = mItemList.contains(info);
        int index = mItemList.indexOf(info);
        Logger.W(Logger.getTag(), "UPDATE..." + inList + " :: " + index);
        for (HashMap item : mItemList) {
            try {
                if (item.get("id").toString().contentEquals(info.get("id").toString())) {
                    if (info.containsKey("bookmarked")) {
                        item.put("bookmarked", info.get("bookmarked"));
                    }
                    if (info.containsKey("stat")) {
                        item.put("stat", info.get("stat"));
                    }
                    Logger.W(Logger.getTag(), "UPDATE...INFO :: " + item);

                    ItemAdapter.this.notifyDataSetChanged();
                    break;
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Triggers a full redraw when some row's id equals addonId as a string; rows without an id are
     * skipped.
     */
    public void replace(String addonId, HashMap info) {
        if (addonId == null) {
            return;
        }
        Iterator iter = mItemList.iterator();
        while (iter.hasNext()) {
            HashMap item = (HashMap) iter.next();
            if (item.containsKey("id") && item.get("id").toString().contentEquals(addonId) == true) {
                Logger.W(Logger.getTag(), "Update item Form..." + "INFO :: " + info);
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Puts rateItem under the rate key of the matching row's stat map, changing that map in place,
     * so the next bind reads the new avg for the rating images.
     */
    public void replaceStatRate(String addonId, HashMap rateItem) {
        if (addonId == null) {
            return;
        }
        if (!(rateItem instanceof HashMap)) {
            return;
        }
        for (HashMap item : mItemList) {
            if (item.containsKey("id")) {
                if (item.get("id").toString().contentEquals(addonId)) {
                    HashMap statMap = (HashMap) item.get("stat");
                    statMap.put("rate", rateItem);
                    item.put("stat", statMap);
                    Logger.W(Logger.getTag(), "Update Raview Form..." + "INFO :: " + item + " :: " + item.containsKey("stat"));
                    notifyDataSetChanged();
                    break;
                }
            } else {
                Logger.W(Logger.getTag(), "ITEM ::: " + item);
            }
        }
    }

    /**
     * Returns the removed map, or null when position is out of range; RecyclerView is not notified
     * here, so the caller must call notifyItemRemoved or notifyDataSetChanged.
     */
    public HashMap remove(int position) {
        try {
            return mItemList.remove(position);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Rows whose map has an ADS key use view type 2, the native advanced layout; all other rows
     * use type 0, the addon layout.
     */
    @Override
    public int getItemViewType(int position) {
        HashMap contentInfo = mItemList.get(position);
        if (contentInfo.containsKey("ADS")) {
            return 2;
        }
        return 0;
    }

    /**
     * Ids equal positions, so an id changes whenever a row is inserted or removed above it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Appends to both lists without notifying; the caller triggers the redraw.
     */
    public void addAll(List<HashMap> itemList) {
        mItemList.addAll(itemList);
        mItemListBackup.addAll(itemList);
    }

    public HashMap getItem(int position) {
        return mItemList.get(position);
    }

    private HashMap setItem(int position, HashMap item) {
        return mItemList.set(position, item);
    }

    // ViewHolder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Child views are looked up once in onCreateViewHolder and stored by string key; getView
         * returns null for any key that was never stored.
         */
        private Hashtable<String, View> holder = new Hashtable<>();

        public ViewHolder(View itemView) {
            super(itemView);
        }
        public void setView(String key, View view) { holder.put(key, view); }
        public View getView(String key) { return holder.get(key); }
        /**
         * Casts the stored view to type, so asking for the wrong widget class throws
         * ClassCastException.
         */
        public <T> T getView(String key, Class<T> type) { return type.cast(getView(key)); }
    }

    /**
     * Inflation and view lookup are two switches on the same view type; any unknown type falls
     * back to the addon layout.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Layout per view type
        View view = null;
        switch (viewType) {
            case 0:
                view = mInflater.inflate(R.layout.item_addon, parent, false);
                break;
            case 1:
                view = mInflater.inflate(R.layout.item_admob_native_express, parent, false);
                break;
            case 2:
                view = mInflater.inflate(R.layout.item_admob_native_advanced, parent, false);
                break;
            default:
                view = mInflater.inflate(R.layout.item_addon, parent, false);
                break;
        }
        // Set view
        ViewHolder viewHolder = null;
        switch (viewType) {
            case 2:
                viewHolder = new ViewHolder(view);
                // Ad rows store only their container, which loadAdsView fills during binding.
                viewHolder.setView("ads_container", view.findViewById(R.id.ads_container));
                break;
            case 1:
                viewHolder = new ViewHolder(view);
                viewHolder.setView("ads_container", view.findViewById(R.id.ads_container));
                break;
            case 0:
            default:
                viewHolder = new ViewHolder(view);
                // The keys registered here are the ones onBindViewHolder reads for addon rows.
                viewHolder.setView("img_thumbnail", view.findViewById(R.id.img_thumbnail));
                viewHolder.setView("txt_title", view.findViewById(R.id.txt_title));
                viewHolder.setView("layout_types", view.findViewById(R.id.layout_types));
                viewHolder.setView("btn_more", view.findViewById(R.id.btn_more));
                viewHolder.setView("btn_more_icon", view.findViewById(R.id.btn_more_icon));
                viewHolder.setView("btn_more_bg", view.findViewById(R.id.btn_more_bg));
                viewHolder.setView("progress_download", view.findViewById(R.id.progress_download));
                viewHolder.setView("form_review", view.findViewById(R.id.review_images));
                viewHolder.setView("txt_review_count", view.findViewById(R.id.txt_review_count));
                viewHolder.setView("txt_download_count", view.findViewById(R.id.txt_download_count));
                viewHolder.setView("img_badge", view.findViewById(R.id.badge_new));
                break;
        }
        return viewHolder;
    }

    ///////////////////////////////////////////////////////////////////////////////
    //// UTILs

    private void LoadNextItem() {
        // Passes the last-row signal on to the listener when one was given.
        if (mOnLastItemListener != null) {
            Logger.W(Logger.getTag(), "Last Item viewd...... listener called..");
            mOnLastItemListener.onLastItemViewed();
        }
    }

    // 재 요청
    private void reloadAdsView(final ViewGroup parent, final int adsIdx) {
        // Polls AdsManager every 1000 ms on the main looper until an ad for adsIdx is ready, then
        // fills parent through loadAdsView; it keeps polling for as long as the slot stays empty.
        HashMap adsItem = AdsManager.instance().GetNativeAdsInfo(mContext, adsIdx);
        if (adsItem == null) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    reloadAdsView(parent, adsIdx);
                }
            }, 1000);
            return;
        }
        loadAdsView(parent, adsItem);
    }

    /**
     * Replaces the container's content with one ad: the AdLayout stored under AMAZONADS_ITEM when
     * that key is present, otherwise a unified native view inflated and populated from ADMOB_ITEM.
     */
    private void loadAdsView(ViewGroup adsContainer, Map adsInfo) {
        // 기본 재설정
        adsContainer.setVisibility(View.VISIBLE);
        // A recycled holder may still show an earlier ad, so old children are removed before the
        // new one is added.
        adsContainer.removeAllViews();

        // Ads Item 재 설정
        Object adsItem = adsInfo.get("ADMOB_ITEM");
        if (adsInfo.containsKey("AMAZONADS_ITEM")) {
            adsContainer.addView((AdLayout)adsInfo.get("AMAZONADS_ITEM"));
            utils.Logger.W(utils.Logger.getTag(), "ADS] AmazonNativeAds added ");
        } else {
            // Inflated with a null parent, so the container supplies the layout params when
            // addView is called.
            UnifiedNativeAdView adView = (UnifiedNativeAdView) mInflater.inflate(R.layout.item_admob_native_unified, null);
            Logger.W(Logger.getTag(), "DBG NATIVE ADS (Unified Ad)" + adsItem + " :: " + adView);
            if (adView != null) {
                AdsManager.instance().populateUnifiedAdView((UnifiedNativeAd)adsItem, adView);
                adsContainer.addView(adView);
            }
        }
        // On tablets with more than one column, the ad gets 4dp margins to match the addon cards.
        // The cast assumes FrameLayout params, and any exception is printed, which leaves the
        // margins unset.
        if (isTablet(mContext) && mColumnCount > 1) {
            try {
                int m = dpToPx(4);
                Logger.W(Logger.getTag(), "Ads Params " + adsContainer.getChildAt(0).getLayoutParams());
                ((FrameLayout.LayoutParams)adsContainer.getChildAt(0).getLayoutParams()).setMargins(m, m, m, m);
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Binds one row. Ad rows are filled from AdsManager and return early, while addon rows set the
     * thumbnail, title, tags, action button, download ring, rating images and counts. Each view is
     * set again on every bind because holders are recycled between rows.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Last ITem viewd....
        if (getItemCount() <= position + 1) {
            // getItemCount() <= position + 1 holds only for the last position; with 20 rows,
            // binding position 19 requests the next page.
            Logger.W(Logger.getTag(), "Last Item viewd......");
            LoadNextItem();
        }

        final Map addonInfo = getItem(position);

        if (getItemViewType(position) == 2) {
            // IDX chooses which cached native ad slot the row shows; rows without it use slot 0.
            int idx = 0;
            if (addonInfo.containsKey("IDX")) {
                idx = (Integer)addonInfo.get("IDX");
            }
            HashMap adsItem = AdsManager.instance().GetNativeAdsInfo(mContext, idx);
            Logger.W(Logger.getTag(), position + "] Item viewd......" + adsItem);
            // 광고가 없는 경우 빈 화면
            if (adsItem == null) {
                FrameLayout adsContainer = holder.getView("ads_container", FrameLayout.class);
                // Stays hidden until reloadAdsView finds an ad, at which point loadAdsView makes
                // the container visible again.
                adsContainer.setVisibility(View.GONE);
                reloadAdsView(adsContainer, idx);
            } else {
                FrameLayout adsContainer = holder.getView("ads_container", FrameLayout.class);
                loadAdsView(adsContainer, adsItem);
            }
            return;
        }

        // 광고 아이템
        if (getItemViewType(position) == 1) {
            LinearLayout adsContainer = holder.getView("ads_container", LinearLayout.class);

            if (adsContainer.getTag() != null && !adsContainer.getTag().toString().endsWith(addonInfo.get("ID").toString())) {
                // 기존 ads container 를 초기화해야 함.
                if (adsContainer.getChildCount() > 0 ) {
                    adsContainer.removeAllViews();
                }
            }
            if (adsContainer.getChildCount() == 0) {
                if (Constants.AMAZON_FEATURE) {
                    AdLayout adView = new AdLayout(mContext, AdSize.SIZE_300x250);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                    int m = dpToPx(8);
                    layoutParams.setMargins(m, m, m, 0);
                    adsContainer.setTag("ID:" + addonInfo.get("ID"));
                    adsContainer.addView(adView, layoutParams);
                    adView.loadAd(new AdTargetingOptions());
                    adView.setListener(new AdListener() {
                        @Override
                        public void onAdLoaded(Ad ad, AdProperties adProperties) {
                            Logger.W(Logger.getTag(), "AmazonAds onAdLoaded...");
                        }

                        @Override
                        public void onAdFailedToLoad(Ad ad, AdError adError) {
                            Logger.W(Logger.getTag(), "AmazonAds onAdFailed..." + adError.getMessage() + ", " + adError.getCode());
                        }

                        @Override
                        public void onAdExpanded(Ad ad) {
                            Logger.W(Logger.getTag(), "AmazonAds onAdExpanded...");
                        }

                        @Override
                        public void onAdCollapsed(Ad ad) {
                            Logger.W(Logger.getTag(), "AmazonAds onAdCollapsed...");
                        }

                        @Override
                        public void onAdDismissed(Ad ad) {
                            Logger.W(Logger.getTag(), "AmazonAds onAdDismissed...");
                        }
                    });
                } else {
                    final NativeExpressAdView ad = new NativeExpressAdView(mContext);

                    String adUnitId = addonInfo.get("AD_UNIT_ID").toString();
                    int width = 375;
                    if (mColumnCount > 1) {
                        width = pxToDp(sw) / mColumnCount - (dimenHorizontal * 2) - dpToPx(8);
                    } else {
                        if (pxToDp(sw) - (dimenHorizontal * 2) != width) {
                            width = pxToDp(sw) - (dimenHorizontal * 2);
                        }
                    }
                    int height = 350 * width / 375;
                    if (width >= 280 && height >= 132) {
                        width = width < 280 ? 280 : width;
                        width = width > 1200 ? 1200 : width;
                        height = height < 132 ? 132 : height;
                        height = height > 1200 ? 1200 : height;
                        Logger.W(Logger.getTag(), "DEBUG NATIVE :: Native ads unit id :: " + adUnitId + " :: " + pxToDp(sw)
                                + " :: " + width + " :: " + mColumnCount + " :: " + dimenHorizontal);
                        ad.setAdSize(new com.google.android.gms.ads.AdSize(width, height));
                        ad.setAdUnitId(adUnitId);
                        ad.setAdListener(new com.google.android.gms.ads.AdListener() {
                            @Override
                            public void onAdFailedToLoad(int errorCode) {
                                super.onAdFailedToLoad(errorCode);
                                Logger.W(Logger.getTag(), "Remove..............................." + getItemCount() + " :: " + errorCode);
                                if (position < mItemList.size()) {
                                    ad.setLayoutParams((new LinearLayout.LayoutParams(0, 0)));
                                }
                                Logger.W(Logger.getTag(), "Remove..............................." + getItemCount());
                            }
                        });
                        adsContainer.setTag("ID:" + addonInfo.get("ID"));
                        adsContainer.addView(ad);

                        AdRequest adRequest = AdsManager.instance().getAdRequest();
                        if (adRequest != null) ad.loadAd(adRequest);
                    } else {
                        Logger.W(Logger.getTag(), "Not match size :: " + width + " :: " + height);
                    }
                }
            }
            return;
        }
        // A null or missing image entry is printed, and binding carries on with the rest of the
        // row.
        try {
            SimpleDraweeView thumbnailView = holder.getView("img_thumbnail", SimpleDraweeView.class);
            // The thumbnail itself takes no clicks; its RelativeLayout parent carries the addon
            // map and mViewClicked.
            thumbnailView.setClickable(false);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int m = dpToPx(4);
            if (isTablet(mContext) && mColumnCount > 1) {
                layoutParams.setMargins(m, m, m, m);
            } else {
                layoutParams.setMargins(0, m, 0, m);
            }
            ((LinearLayout)thumbnailView.getParent().getParent().getParent()).setLayoutParams(layoutParams);
            // The LinearLayout three parents up is the card, and it has just been given 4dp
            // margins on every side for multi-column tablets or top and bottom only otherwise;
            // these casts rely on that nesting in item_addon.
            thumbnailView.setLayoutParams((new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)));
            ((RelativeLayout)thumbnailView.getParent()).setClickable(true);
            ((RelativeLayout)thumbnailView.getParent()).setTag(addonInfo);
            ((RelativeLayout)thumbnailView.getParent()).setOnClickListener(mViewClicked);
            // Set Thumbnail Height in Relative Layout
            int w = sw;
            // The fallback size when the first image lacks a width or height is sw by sw/3, which
            // gives an aspect ratio of 3.
            int h = sw / 3;
            if (((ArrayList)addonInfo.get("images")).size() > 0) {
                Map firstThumbnail = (Map)((ArrayList)addonInfo.get("images")).get(0);
                int imgWidth = CastUtils.cast(firstThumbnail.get("width"), Integer.class, w);
                int imgHeight = CastUtils.cast(firstThumbnail.get("height"), Integer.class, h);
                float imgRatio = (float)imgWidth / (float)imgHeight;
                // Worked example: with sw 1080, density 2.5 and two columns, (1080 - 80) / 2 - 20
                // = 480 px; an 800x600 image has a ratio of 1.33, so the minimum height is 360 px,
                // which reserves space before the image loads.
                float viewWidth = ((float) sw - dpToPx(32)) / mColumnCount - dpToPx(8);
                int viewHeight = Math.round(viewWidth / imgRatio);
                thumbnailView.setMinimumHeight(viewHeight);
                Logger.W(Logger.getTag(), "Item.. " + viewWidth + ", " + viewHeight);
            }

            // An empty images list throws here and is caught below, so no URL is set.
            String imgUrl = ((Map)((ArrayList)addonInfo.get("images")).get(0)).get("url").toString();
            Logger.W(Logger.getTag(), "Load Image URL (AFTER): " + imgUrl);
            thumbnailView.setImageURI(imgUrl);
        } catch (NullPointerException | IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        holder.getView("txt_title", TextView.class).setText(String.valueOf(addonInfo.get("title")));
        // Layouts with a txt_kind view show a category string; otherwise tag chips are built
        // inside layout_types.
        if (holder.getView("txt_kind") != null) {
            String type = Helper.generateAddonCategoryString(String.valueOf(addonInfo.get("type")));
            holder.getView("txt_kind", TextView.class).setText(type);
        } else if (holder.getView("layout_types") != null){
            makeTypeTags(addonInfo, holder.getView("layout_types", FlowLayout.class));
        }
        // Sets the button defaults on every bind; the direct-download block below may switch the
        // button to Open or Get.
        holder.getView("btn_more", Button.class).setOnClickListener(mMoreClicked);
        holder.getView("btn_more", Button.class).setTag(addonInfo);
        holder.getView("btn_more", Button.class).setText("More");
        if (holder.getView("btn_more_icon") != null) {
            holder.getView("btn_more_icon", ImageView.class).setImageResource(R.drawable.ic_more);
        }
        if (holder.getView("btn_more_bg") != null) {
            holder.getView("btn_more_bg").setBackgroundResource(R.drawable.bg_rect);
        }
        if (holder.getView("progress_download") != null) {
            holder.getView("progress_download").setVisibility(View.GONE);
        }

        // Check direct downloadable...
        if (enableDirectDownload()) {
            // Uses the same single-entry rule as mMoreClicked, so the label matches what a tap
            // will do.
            if (addonInfo.containsKey("downloads")
                    && (addonInfo.get("downloads") instanceof ArrayList)
                    && ((ArrayList) addonInfo.get("downloads")).size() == 1) {
                if (holder.getView("progress_download") != null) {
                    DonutProgress progress = holder.getView("progress_download", DonutProgress.class);
                    int percent = getDownloadProgress(addonInfo);
                    // getDownloadProgress returns -1 when no download is known; -1 and 100 both
                    // hide the ring, while a value such as 45 shows it at 45.
                    if (percent < 0 || percent == 100) {
                        progress.setVisibility(View.GONE);
                        progress.setProgress(-1);
                    } else {
                        progress.setProgress(percent);
                        progress.setVisibility(View.VISIBLE);
                    }
                }
                Button moreButton = holder.getView("btn_more", Button.class);
                if (isDownloaded(addonInfo)) {
                    moreButton.setText("Open");
                    if (holder.getView("btn_more_icon") != null) {
                        holder.getView("btn_more_icon", ImageView.class).setImageResource(R.drawable.ic_open);
                    }
                    if (holder.getView("btn_more_bg") != null) {
                        holder.getView("btn_more_bg").setBackgroundResource(R.drawable.bg_open);
                    }
                    if (holder.getView("progress_download") != null) {
                        holder.getView("progress_download").setVisibility(View.GONE);
                    }
                } else {
                    moreButton.setText("Get");
                    if (holder.getView("btn_more_icon") != null) {
                        holder.getView("btn_more_icon", ImageView.class).setImageResource(R.drawable.ic_download);
                    }
                    if (holder.getView("btn_more_bg") != null) {
                        holder.getView("btn_more_bg").setBackgroundResource(R.drawable.bg_download);
                    }
                }
            }
        }
        // stat
        int countReview = 0;
        // Every count defaults to 0 when stat or its sub-maps are missing, so a row without stats
        // shows zero counts and no selected rating images.
        int countDownload = 0;
        float rateAvg = 0;
        double rateSum = 0;
        int rateCount = 0;
        if (addonInfo.containsKey("stat")) {
            Map stat = (Map) addonInfo.get("stat");
            if (stat.containsKey("rate")) {
                Map rate = (Map) stat.get("rate");
                if (rate.containsKey("count")) {
                    rateCount = CastUtils.cast(rate.get("count"), Integer.class);
                }
                if (rate.containsKey("sum")) {
                    rateSum = CastUtils.cast(rate.get("sum"), Double.class);
                }
                if (rate.containsKey("avg")) {
                    rateAvg = CastUtils.cast(rate.get("avg"), Float.class);
                }
            }
            if (stat.containsKey("review")) {
                Map review = (Map) stat.get("review");
                if (review.containsKey("count")) {
                    countReview = CastUtils.cast(review.get("count"), Integer.class);
                }
            }
            if (stat.containsKey("download")) {
                Map download = (Map) stat.get("download");
                if (download.containsKey("count")) {
                    countDownload = CastUtils.cast(download.get("count"), Integer.class);
                }
            }
        }
        // Sets the rating image states from the average before the form_review area is wired to
        // mReviewClicked.
        rateWithCount(holder, rateAvg);
        RelativeLayout reviewForm = holder.getView("form_review", RelativeLayout.class);
        // The form_review area carries the addon map, so mReviewClicked can read its id and
        // creators.
        reviewForm.setClickable(true);
        reviewForm.setOnClickListener(mReviewClicked);
        reviewForm.setTag(addonInfo);
        holder.getView("txt_review_count", TextView.class).setText(Helper.getCountString(countReview, true));
        holder.getView("txt_download_count", TextView.class).setText(Helper.getCountString(countDownload, true));
        // A badge entry shows the badge image, and a type of dark in any letter case sets it
        // selected; a badge without a type is printed and left unselected.
        if (addonInfo.containsKey("badge")) {
            holder.getView("img_badge", ImageView.class).setVisibility(View.VISIBLE);
            try {
                String type = ((Map) addonInfo.get("badge")).get("type").toString();
                holder.getView("img_badge").setSelected(type.equalsIgnoreCase("dark"));
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } else {
            // INVISIBLE rather than GONE keeps the badge's space in the layout.
            holder.getView("img_badge", ImageView.class).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds the chips under the title: one per HashMap in tags through Helper.makeTagView,
     * otherwise a single gray chip for type, otherwise the layout is hidden. Old chips are removed
     * first because the FlowLayout comes from a recycled holder.
     */
    private void makeTypeTags(Map contentInfo, FlowLayout layoutTypes) {
        layoutTypes.removeAllViewsInLayout();
        layoutTypes.setVisibility(View.VISIBLE);
        if (contentInfo.containsKey("tags")) {
            Logger.W(Logger.getTag(), "Tag Make " + contentInfo.get("tags"));
            if (contentInfo.get("tags") instanceof ArrayList) {
                for (Object tagItem : (ArrayList) contentInfo.get("tags")) {
                    if (tagItem instanceof HashMap) {
                        HashMap tag = (HashMap) tagItem;
                        Helper.makeTagView(mContext, tag, layoutTypes);
                    }
                }
            }
        } else if (contentInfo.containsKey("type")) {
            View mixTypeView = LayoutInflater.from(mContext).inflate(R.layout.item_tag_type, null);
            TextView txtType = (TextView) mixTypeView.findViewById(R.id.txt_type);
            // Tints the chip's background drawable gray using SRC_ATOP.
            txtType.getBackground().setColorFilter(new PorterDuffColorFilter(Color.parseColor("#9b9b9b"), PorterDuff.Mode.SRC_ATOP));
            // mcpack and mcworld map to string resources; any other type is shown as its raw
            // string.
            if (contentInfo.get("type").toString().contentEquals("mcpack")) {
                txtType.setText(mContext.getString(R.string.mcpack));
            } else if (contentInfo.get("type").toString().contentEquals("mcworld")) {
                txtType.setText(mContext.getString(R.string.mcworld));
            } else {
                txtType.setText(String.valueOf(contentInfo.get("type")));
            }
            layoutTypes.addView(mixTypeView);
        } else {
            layoutTypes.setVisibility(View.GONE);
        }
    }

    /**
     * Walks the ImageView children of form_review in order and subtracts one from avgRate after
     * each image. A value between 0 and 1 gives enabled and selected, any other value above 0
     * gives selected only, and 0 or below gives neither. With avg 3.5 and five images: three
     * selected, the fourth enabled and selected, the fifth neither.
     */
    private void rateWithCount(ViewHolder holder, float avgRate) {
        RelativeLayout rateReviewForm = holder.getView("form_review", RelativeLayout.class);
        View currentChild = null;
        for (int i = 0; i < rateReviewForm.getChildCount(); i++) {
            currentChild = rateReviewForm.getChildAt(i);
            if (currentChild instanceof ImageView) {
                ImageView rateImage = (ImageView)currentChild;
                if (avgRate > 0 && avgRate < 1) {
                    rateImage.setEnabled(true);
                    rateImage.setSelected(true);
                } else {
                    rateImage.setEnabled(false);
                    rateImage.setSelected((avgRate > 0));
                }
                avgRate--;
            }
        }
    }

    /**
     * Looks up the percentage that the download listener stored under the single entry's URL; it
     * returns -1 when the addon lacks exactly one download entry, that entry has no url, or no
     * progress has been recorded.
     */
    private int getDownloadProgress(Map addonInfo) {
        String downloadUrl = null;
        if (addonInfo.containsKey("downloads")
                && (addonInfo.get("downloads") instanceof ArrayList)
                && ((List) addonInfo.get("downloads")).size() == 1) {
            try {
                List array = (List) addonInfo.get("downloads");
                Map item = (Map) array.get(0);
                if (item.containsKey("url")) {
                    downloadUrl = String.valueOf(item.get("url"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (downloadUrl != null && downloadProgress != null) {
            if (downloadProgress.containsKey(downloadUrl)) {
                return downloadProgress.get(downloadUrl);
            }
        }
        return -1;
    }

    /**
     * Delegates to DownloadManager.isDownloaded with the id and the single entry's URL; the URL is
     * null when the addon does not have exactly one download entry.
     */
    private boolean isDownloaded(Map addonInfo) {
        String addonId = String.valueOf(addonInfo.get("id"));
        String downloadUrl = null;
        if (addonInfo.containsKey("downloads")
                && (addonInfo.get("downloads") instanceof ArrayList)
                && ((List) addonInfo.get("downloads")).size() == 1) {
            try {
                List array = (List) addonInfo.get("downloads");
                Map item = (Map) array.get(0);
                if (item.containsKey("url")) {
                    downloadUrl = String.valueOf(item.get("url"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return DownloadManager.instance().isDownloaded(mContext, addonId, downloadUrl);
    }

    /**
     * Resolves the saved file path, checks the storage permission, then installs after a 500 ms
     * delay behind a progress dialog that cannot be cancelled.
     */
    private void openWithMCPE(Map addonInfo) {
        String addonId = String.valueOf(addonInfo.get("id"));
        String downloadUrl = null;
        if (addonInfo.containsKey("downloads")
                && (addonInfo.get("downloads") instanceof ArrayList)
                && ((List) addonInfo.get("downloads")).size() == 1) {
            try {
                List array = (List) addonInfo.get("downloads");
                Map item = (Map) array.get(0);
                if (item.containsKey("url")) {
                    downloadUrl = String.valueOf(item.get("url"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String path = DownloadManager.instance().getDownloadFilePath(mContext, addonId, downloadUrl);
        // A true result is logged as a permission request, and the install is abandoned with a
        // toast asking the user to retry.
        if (AddonDetailActivity.RequestPermission((Activity)mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE, 998)) {
            Logger.W(Logger.getTag(), "Permission Requested...");
            Toast.makeText(mContext, "Please retry after permission granted", Toast.LENGTH_SHORT).show();
            return;
        }
        showProgress();
        // path and addonId are effectively final, which lets the Runnable capture them;
        // hideProgress runs after installWithPath returns, whatever its result.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                installWithPath(path, addonId);
                hideProgress();
            }
        }, 500);
    }

    /**
     * Returns true only when startActivity accepted the ACTION_VIEW intent; a missing file or no
     * app to handle it shows a toast, sends an analytics event and returns false.
     */
    private boolean installWithPath(String path, String addonId) {
        // Works on the path returned by copyToPublicStorage, not on the path passed in.
        path = AddonDetailActivity.copyToPublicStorage(path);
        final File addonFile = new File(path);
        if (addonFile.exists() == true) {
            Intent i = null;
            String ext = path.substring(path.lastIndexOf("."));
            // From Android N, a file URI in an intent throws FileUriExposedException, so a
            // FileProvider content URI with read permission is used; older versions pass the file
            // URI with a MIME type built from the extension.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                Uri apkUri = FileProvider.getUriForFile(mContext, "com.taldarel.mcpeaddons.provider", addonFile);
                i = new Intent(Intent.ACTION_VIEW, apkUri);
                i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                i = new Intent(Intent.ACTION_VIEW);
                String mimeType = "application/" + ext;
                i.setDataAndType(Uri.fromFile(addonFile), mimeType);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            // 다운로드 후 실행시 광고 노출...
            if (Constants.USE_AD) {
                // The interstitial chance comes from the remote value ad_fullscreen_ratio_launch
                // and is 0 when config is missing.
                double ratio = 0;
                if (mConfig != null) {
                    ratio = mConfig.getValue("ad_fullscreen_ratio_launch").asDouble();
                }
                AdsManager.instance().showInterstitialWithListener(mContext, ratio, new AdsManager.OnInterstitialDismissListener() {
                    @Override
                    public void onDismiss() {
                        Logger.W(Logger.getTag(), "ADS] [Interstitial] Interstitial Ads dismissed.. launch");
                    }
                });
            }

            try {
                mContext.startActivity(i);

                // The id is placed into single-quoted JSON that Gson parses leniently into the
                // event map.
                String s = "{'addonid':'" + addonId + "'}";
                Map map = new Gson().fromJson(s, Map.class);
                AnalyzeManager.instance().actionEvent("Install Addon in List", map);
                return true;
            } catch (ActivityNotFoundException e) {
                Toast.makeText(mContext, mContext.getString(R.string.error_not_found_mcpe_dir), Toast.LENGTH_LONG).show();
                String s = "{'error':'not found minecraft'}";
                Map map = new Gson().fromJson(s, Map.class);
                AnalyzeManager.instance().actionEvent("Install Failed in List", map);
            }
        } else {
            Toast.makeText(mContext, mContext.getString(R.string.error_install_not_found), Toast.LENGTH_SHORT).show();
            String s = "{'error':'not found addon'}";
            Map map = new Gson().fromJson(s, Map.class);
            AnalyzeManager.instance().actionEvent("Install Re-download", map);
        }
        return false;
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Direct Download

    final HashMap<String, String> downloadingAddonId = new HashMap<String, String>();
    /**
     * Last reported percentage per download URL, while downloadingAddonId maps the same URL to its
     * addon id; downloadWithUrl fills both, and the listener changes them only inside runnables
     * posted to uiHandler on the main looper.
     */
    final HashMap<String, Integer> downloadProgress = new HashMap<String, Integer>();
    final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Each callback posts to uiHandler before touching the maps or any views, which keeps that
     * work on the main looper.
     */
    final DownloadManager.OnDownloadListener mDownloadListener = new DownloadManager.OnDownloadListener() {
        @Override
        public void onComplete(boolean bSuccess, final String urlString, final String filePath) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // On failure only the progress entry is dropped, so the ring hides at the next
                    // bind.
                    if (bSuccess == false) {
                        Toast.makeText(mContext, "Direct Download] Failed to download", Toast.LENGTH_SHORT).show();
                        downloadProgress.remove(urlString);
                    } else {
                        Logger.W(Logger.getTag(), "Direct Download] complete " + urlString + " : " + filePath + " :: " + downloadingAddonId.containsKey(urlString));
                        if (downloadProgress.containsKey(urlString)) {
                            downloadProgress.remove(urlString);
                        }
                        if (downloadingAddonId.containsKey(urlString)) {
                            // A value of 100 makes updateProgressFromAddonId call
                            // notifyItemChanged, so the row rebinds and isDownloaded chooses its
                            // button again.
                            updateProgressFromAddonId(downloadingAddonId.get(urlString), 100);
                            Logger.W(Logger.getTag(), "Direct Download] complete update progress " + urlString + " : " + filePath);
                            downloadingAddonId.remove(urlString);
                        }
                    }
                }
            });
        }

        @Override
        public void onProgressUpdate(final String urlString, final Integer value) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.W(Logger.getTag(), "Direct Download] in progress " + urlString + " : " + value + " :: " + downloadingAddonId.containsKey(urlString));
                    // The value is stored even when the row is off screen, so the ring shows the
                    // right value once the row is bound again.
                    downloadProgress.put(urlString, value);
                    if (downloadingAddonId.containsKey(urlString)) {
                        updateProgressFromAddonId(downloadingAddonId.get(urlString), value.intValue());
                    }
                }
            });

        }
    };


    /**
     * Reads url and md5 from the single download entry and starts the download with no progress
     * bar and a file name taken from the URL.
     */
    private void directDownloadWithInfo(final String addonId, Map fileInfo) {
        // A missing value stays null, so downloadWithUrl refuses it.
        String url = Objects.toString(fileInfo.get("url"), null);
        String md5 = Objects.toString(fileInfo.get("md5"), null);

        downloadWithUrl(addonId, url, md5, null, null);
    }

    /**
     * Opens ReviewActivity for the addon in the tag, passing creators when present; request code
     * 600 separates this result from the 500 used by the detail screen.
     */
    private View.OnClickListener mReviewClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Ignores taps on a form_review view that has no addon map attached.
            if (view.getTag() == null) {
                return;
            }
            Map info = (Map) view.getTag();
            final String addonId = String.valueOf(info.get("id"));

            Intent i = new Intent(mContext, ReviewActivity.class);
            i.putExtra("EXTRA_ADDON_ID", addonId);
            if (info.containsKey("creators")) {
                i.putExtra("EXTRA_CREATOR", (Serializable) info.get("creators"));
            }
            ((Activity) mContext).startActivityForResult(i, 600);

            String s = "{'from':'adodn item direct'}";
            Map map = new Gson().fromJson(s, Map.class);
            AnalyzeManager.instance().viewEvent("Open Review", map);
        }
    };


    /**
     * The interstitial is offered before the url and md5 checks, with its chance taken from
     * ad_fullscreen_ratio_download, or 0 without config; a missing md5 or url stops with an error
     * toast.
     */
    private void downloadWithUrl(final String addonId, String url, String md5, ProgressBar progressBar, String fileName) {
        Logger.W(Logger.getTag(), "Direct Download] start " + addonId + " : " + url + " : " + md5);
        double ratio = 0;
        if (mConfig != null) {
            ratio = mConfig.getValue("ad_fullscreen_ratio_download").asDouble();
        }
        AdsManager.instance().showInterstitialWithListener(mContext, ratio, null);
        if (md5 == null) {
            Toast.makeText(mContext, mContext.getString(R.string.error_invalid_hash), Toast.LENGTH_LONG).show();
            return;
        }
        if (url == null) {
            Toast.makeText(mContext, mContext.getString(R.string.error_invalid_hash), Toast.LENGTH_LONG).show();
            return;
        }
        // Get Save Path
        String path = DownloadManager.instance().checkDirInFilesDir(mContext, "Download");
        // Takes the last path segment: for a URL ending in /files/pack.zip, the substring from the
        // last slash is /pack.zip, and replace drops that slash to leave pack.zip.
        String urlFileName = url.substring(url.lastIndexOf("/")).replace("/", "");
        if (fileName == null) {
            fileName = urlFileName;
        }
        // add addon id
        if (path.endsWith("/") == false) {
            path += "/";
        }
        // Files go into a folder per addon inside the app's Download directory, so equal file
        // names from different addons land in different folders.
        path += "/" + addonId + "/";
        String savePath = path + fileName;
        // A false result is shown to the user as too many downloads already running, and a failure
        // event is sent.
        boolean bStartDownload = DownloadManager.instance().startDownload(url, savePath, md5, null);
        Logger.W(Logger.getTag(), "Direct Download] started ? " + addonId + " : " + bStartDownload);
        if (bStartDownload) {
            NetworkManager.getInstance().checkDownloaded(mContext, addonId);
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
            }
            // Seeding 0 makes the ring visible at the next bind, and the URL-to-id entry lets
            // listener callbacks find the row.
            downloadProgress.put(url, 0);
            downloadingAddonId.put(url, addonId);

            String s = "{'addonid':'" + addonId + "', 'url':'" + url + "', 'md5':'" + md5 + "'}";
            Map map = new Gson().fromJson(s, Map.class);
            AnalyzeManager.instance().actionEvent("Download Start In List", map);
        } else {
            UIUtils.MakeAlert(mContext, mContext.getString(R.string.error_too_many_downloads_exist));

            String s = "{'error':'Too many downloads are already in progress..'}";
            Map map = new Gson().fromJson(s, Map.class);
            AnalyzeManager.instance().actionEvent("Download Failed In List", map);
        }
    }

    /**
     * Pushes progress to one row: 100 rebinds it through notifyItemChanged, while other values set
     * the DonutProgress of the visible view directly without a rebind. An off-screen row has no
     * view, and the exception that follows is printed.
     */
    private void updateProgressFromAddonId(String addonId, Integer value) {
        if (addonId == null) {
            return;
        }
        if (mLayoutManager == null) {
            return;
        }
        try {
            int position = getIndexFromAddonId(addonId);
            if (value.intValue() == 100) {
                notifyItemChanged(position);
            } else {
                View currentView = mLayoutManager.findViewByPosition(position);
                if (currentView.findViewById(R.id.progress_download) != null) {
                    ((DonutProgress) currentView.findViewById(R.id.progress_download)).setProgress(value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A linear search that compares ids as strings and returns the first matching position, or -1.
     */
    private int getIndexFromAddonId(String addonId) {
        if (addonId == null) {
            return -1;
        }
        int index = 0;
        for (HashMap detailInfo : mItemList) {
            if (detailInfo.containsKey("id") && detailInfo.get("id").toString().contentEquals(addonId)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * Posted to the main looper because dialogs are shown on the UI thread; the dialog cannot be
     * cancelled, so only hideProgress closes it.
     */
    private void showProgress() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mProgressBar == null) {
                        mProgressBar = new ProgressDialog(mContext, R.style.MyTheme);
                        mProgressBar.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                        mProgressBar.setCancelable(false);
                    }
                    mProgressBar.show();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Also posted, so it runs after the show that openWithMCPE posted earlier.
     */
    private void hideProgress() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mProgressBar == null) {
                        mProgressBar = new ProgressDialog(mContext, R.style.MyTheme);
                        mProgressBar.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                        mProgressBar.setCancelable(false);
                    }
                    mProgressBar.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reads the remote flag enable_direct_download_button_in_list, and returns false when Remote
     * Config is unavailable, so the button then always opens the detail screen.
     */
    private boolean enableDirectDownload() {
        if (mConfig != null) {
            return mConfig.getBoolean("enable_direct_download_button_in_list");
        }
        return false;
    }




    /////////////////////////////////////////////////////////////////////////////////////
    // Helper

    // 특정 위치에 보여줄지 ratio 확률에 따라 처리
    public static boolean checkRatio(double ratio) {
        // Returns true with probability ratio: percent is ratio times 100 and roll is uniform in
        // [0, 100), so ratio 0.1 passes when roll is below 10, about one call in ten. The result
        // is always false when ads are disabled, and a ratio of 1 or more always passes.
        if (!Constants.USE_AD) {
            return false;
        }
        double percent = ratio * 100;
        double min = 0.0;
        double max = 100.00;
        double roll = new Random(System.nanoTime()).nextDouble() * (max - min) + min;

        Logger.W(Logger.getTag(), "DEBUG NATIVE :: Check " + roll + ", " + percent);
        if (roll < percent) {
            return true;
        }
        return false;
    }

    /**
     * Returns a uniform random value in [0, 100), with a new Random seeded from System.nanoTime on
     * each call.
     */
    public static double getPercent() {
        double min = 0.0;
        double max = 100.00;
        return new Random(System.nanoTime()).nextDouble() * (max - min) + min;
    }

    public static double getRandomIdxRatio() {
        // firebase 에서 가져와야 함.
        nativeAdsRatioCount = 0.10;
        // Replaces the 0.10 default with ad_native_ratio_count when Remote Config exists; the
        // result is also kept in the static field.
        if (mConfig != null) {
            Logger.W(Logger.getTag(), "Native Ads 111 ... get Ratio Count :: ad_native_ratio_count :: "
                    + mConfig.getDouble("ad_native_ratio_count"));

            nativeAdsRatioCount = mConfig.getValue("ad_native_ratio_count").asDouble();
        }
        Logger.W(Logger.getTag(), "Native Ads ... get Ratio Count :: " + nativeAdsRatioCount);
        return nativeAdsRatioCount;
    }

    /**
     * Returns a random index in [0, max) for a positive max; for example, max 5 and nextDouble
     * 0.73 give 3.65, which truncates to 3, while max 0 always gives 0.
     */
    public static int getRandomIdx(int max) {
        double min = 0.0;
        int ret = (int) (new Random(System.nanoTime()).nextDouble() * (max - min) + min);
        Logger.W(Logger.getTag(), "Idx " + max + ", " + ret);
        return ret;
    }

    /**
     * True for the large and xlarge screen size classes, found by masking the size bits of
     * screenLayout and comparing them with SCREENLAYOUT_SIZE_LARGE.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Uses the system display density and truncates the result: at density 2.75, 4 dp gives 11 px.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * The inverse of dpToPx, also truncating: 1080 px at density 2.75 gives 392 dp, since 392.7 is
     * cut down.
     */
    public static int pxToDp(int px) {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }
}
