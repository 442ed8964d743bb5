/*
 * Shows the signed-in user's bookmarked add-ons as a paged list, with native ad placeholders mixed
 * in. onCreateView builds the views and adapter. Each time the fragment's menu becomes visible,
 * refreshOnLoginChange either shows the login prompt or reloads or pages the list. loadNextPage
 * runs the API call on a new thread and posts the answer to the main handler, which drops stale
 * answers by comparing requestCount. It then hands the page to populateList. The paging state
 * (pageOffset, reachedEnd, isLoading, requestCount) is reset by reload, which the swipe-to-refresh
 * gesture and the filter spinner also trigger.
 */
package com.taldarel.mcpeaddons.addonlist;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.taldarel.mcpeaddons.AddonsApiClient;
import com.taldarel.mcpeaddons.AdsManager;
import com.taldarel.mcpeaddons.Constants;
import com.taldarel.mcpeaddons.EventBus;
import com.taldarel.mcpeaddons.DebugLog;
import com.taldarel.mcpeaddons.DownloadManager;
import com.taldarel.mcpeaddons.JsonUtils;
import com.taldarel.mcpeaddons.LoginActivity;
import com.taldarel.mcpeaddons.MainActivity;
import com.taldarel.mcpeaddons.R;
import com.taldarel.mcpeaddons.UiMessages;
import com.taldarel.mcpeaddons.layoutmanager.WrapContentGridLayoutManager;
import com.taldarel.mcpeaddons.layoutmanager.WrapContentStaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.AnalyticsTracker;

public class BookmarkFragment extends Fragment {

    private Context context;
    private RecyclerView recyclerView;
    private AddonListAdapter adapter;
    private ProgressDialog progressDialog;
    private View emptyView;
    private Handler mainHandler;

    /**
     * Carries no handlers of its own; it is registered with EventBus in onStart and unregistered
     * in onStop, so the pair must stay balanced.
     */
    private Object busSubscriber = new Object() {};

    private SwipeRefreshLayout swipeRefresh;
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Shows the dialog at once, then waits one second before reloading. loadNextPage skips
            // showProgress while the swipe spinner is active, so this dialog is the one
            // hideProgress later dismisses.
            progressDialog.show();
            swipeRefresh.postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(true);
                    reload();
                }
            }, 1000);
        }
    };
    /**
     * Count of bookmarks received so far, sent as "start" on the next request. Only server items
     * are added, never ad placeholders.
     */
    private int pageOffset;
    /**
     * Set when a page comes back empty; after that loadNextPage returns early until reload clears
     * it.
     */
    private boolean reachedEnd;
    /**
     * True from the moment a request is sent until its matching answer arrives, or until reload
     * forces it false.
     */
    private boolean isLoading;
    // Counts the page requests sent. Only the latest one's answer is used.
    private int requestCount;
    private Spinner filterSpinner;
    /**
     * Spinner position: 0 sends no category, 1 sends "mcworld", 2 sends "mcpack".
     */
    private int selectedFilter;
    private String[] filterOptions;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Holds only the most recent page plus its ad placeholders, because populateList clears it
     * each time; the adapter keeps the full list.
     */
    private ArrayList addons;
    private View loginPromptView;
    /**
     * Static, so every instance shares the values written by the last initViews call.
     */
    private static int screenWidth, screenHeight;
    private static boolean isTablet;
    /**
     * Stays null when Play Services are unavailable, which makes the ad ratio 0.
     */
    private FirebaseRemoteConfig remoteConfig;

    /**
     * Copies each HashMap in the page into a fresh map and skips any other element type. It then
     * inserts ad placeholders and appends the result to the adapter.
     */
    private void populateList(List addons) {
        if (this.addons == null) {
            this.addons = new ArrayList();
        } else {
            this.addons.clear();
        }

        for (Object o : addons) {

            if (o instanceof HashMap) {
                this.addons.add(new HashMap((HashMap) o));

            }
        }

        // Parsing for ads ///
        double ratio = 0;
        if(remoteConfig!=null){
            ratio = remoteConfig.getValue("ad_native_ratio_bookmarks").asDouble();
        }

        DebugLog.logWarn(DebugLog.callerTag(),"DEBUG NATIVE :: Ratio :: " + ratio + " :: " + remoteConfig);
        if (AddonListAdapter.shouldShowNativeAd(ratio)) {
            double ratioAds = AddonListAdapter.refreshNativeAdRatio();
            // The ad count scales with the page size. For example, a ratio of 0.1 on 25 items
            // gives round(2.5) = 3 ads, while a ratio that rounds to 0 skips the loop, so the
            // divisions below never see zero.
            int adsCount = (int) Math.round(ratioAds * this.addons.size()); // get inserted count ads
            DebugLog.logWarn(DebugLog.callerTag(),"DEBUG NATIVE :: Insert Count ::  " + adsCount + " :: " + this.addons.size());
            for (int i = 0; i < adsCount; i++) {
                // Each ad lands in its own slot of width size/adsCount, offset by randomIndex. The
                // size grows as ads are inserted: with 25 items and 3 ads the widths are 25/3 = 8,
                // then 26/3 = 8, then 27/3 = 9.
                int index = ((this.addons.size() / adsCount) * i) + AddonListAdapter.randomIndex(this.addons.size() / adsCount);
                HashMap adItem = new HashMap();
                adItem.put("ADS", true);
                // insertedAdCount is never reset, not even by reload, so IDX keeps counting across
                // every page and reload for the fragment's lifetime.
                adItem.put("IDX", insertedAdCount);
                // The adapter count is read before addItems, so this is the current count plus the
                // position within the page.
                adItem.put("ID", adapter.getItemCount() + index);
                // If the constant is null, a fixed literal is stored as the unit id instead.
                if (Constants.NATIVE_ADS_UNIT_ID != null) {
                    adItem.put("AD_UNIT_ID", Constants.NATIVE_ADS_UNIT_ID);
                } else {
                    adItem.put("AD_UNIT_ID", "YOUR_NATIVE_AD_UNIT_ID");

                }
                this.addons.add(index, adItem);
                insertedAdCount++;
                DebugLog.logWarn(DebugLog.callerTag(),"DEBUG NATIVE :: " + i + " :: " + adItem);

            }
        }

        DebugLog.logWarn(DebugLog.callerTag(),"Parsing.... " + this.addons);
        adapter.addItems(this.addons);
        recyclerView.getRecycledViewPool().clear();
        // The start of the inserted range is the new adapter count minus this page's size, which
        // treats the page as sitting at the end of the adapter.
        adapter.notifyItemRangeInserted(adapter.getItemCount() - this.addons.size(), this.addons.size());
    }

    private int insertedAdCount = 0; // for tracking inserted ads
    /**
     * Called when the fragment becomes visible or login returns. On logout, the list, the adapter
     * and the pending-change flag are cleared and the login prompt is shown. On login, a visible
     * prompt forces a full reload. Otherwise a reload happens only if the account changed elsewhere,
     * and failing that, the next page is loaded.
     */
    private void refreshOnLoginChange() {
        // Null until initViews has run; a visibility change can arrive before onCreateView.
        if (loginPromptView == null) {
            return;
        }
        if (AddonsApiClient.getInstance().hasValidSession()) {
            if (loginPromptView.getVisibility() == View.VISIBLE) {
                loginPromptView.setVisibility(View.GONE);
                reload();
            } else {
                if (Constants.ACCOUNT_CHANGED) {
                    reload();
                    // Cleared only after the reload, so later visibility changes fall back to
                    // loading the next page.
                    Constants.ACCOUNT_CHANGED = false;
                } else {
                    if (!reachedEnd) {
                        DebugLog.logWarn(DebugLog.callerTag(),"On Load with login status");
                        // Each time the fragment becomes visible while logged in, it fetches the
                        // next page from the current offset.
                        loadNextPage();
                    }
                }
            }
        } else {
            loginPromptView.setVisibility(View.VISIBLE);
            // addons is non-null here: a non-null loginPromptView means onCreateView has already
            // created the list.
            addons.clear();
            adapter.clearItems();
            recyclerView.getRecycledViewPool().clear();
            adapter.notifyDataSetChanged();
            Constants.ACCOUNT_CHANGED = false;
        }
    }

    private void setEmptyViewVisible(final boolean visible) {
        // Posted to the main looper so it can be called from any thread. The view is looked up
        // again through getView() if the field was lost.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (emptyView == null) {

                        emptyView = getView().findViewById(R.id.txt_empty);
                    }
                    if (visible) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void showProgress() {
        // Creates the dialog lazily if needed, shows it only while attached to an activity, and
        // never shows it twice.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog == null) {

                        progressDialog = new ProgressDialog(context, R.style.MyTheme);
                        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                        progressDialog.setCancelable(false);
                    }
                    if (getActivity() != null) {

                        if (!progressDialog.isShowing()) {
                            progressDialog.show();
                        }
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Initializes views for list
     */
    private void initViews(View rootView) {
        isTablet = isTabletScreen(context);
        Display defaultDisplay = getActivity().getWindowManager().getDefaultDisplay();
        Point point = new Point();
        defaultDisplay.getSize(point);
        screenWidth = point.x;
        screenHeight = point.y;
        recyclerView = rootView.findViewById(R.id.gv_list);
        // Gives one column per 300 dp of screen width. For example, 1600 px at density 2 gives
        // 1600 / 600 = 2 columns. Phones always get 1, and tablets get at least 1 and at most 3.
        int spanCount = screenWidth / dpToPx(300);
        if (!isTablet) {
            spanCount = 1;
        } else {
            if (spanCount <= 0) {
                spanCount = 1;
            }
        }
        if(spanCount > 3){
            spanCount = 3; // Bookmarks item max limit
        }
        // One column uses a grid layout manager; two or three use a vertical staggered grid.
        if (spanCount == 1) {
            layoutManager = new WrapContentGridLayoutManager(context,spanCount); // normal list
        } else {
            layoutManager = new WrapContentStaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);// grid list
        }
        recyclerView.setLayoutManager(layoutManager);
        adapter = new AddonListAdapter(context, spanCount, new AddonListAdapter.LastItemListener() {
            @Override
            public void onLastItemViewed() {
                DebugLog.logWarn(DebugLog.callerTag(),"Last Item Viewd..");
                // reachedEnd is checked right after this call, but a response only sets it later
                // on the main handler, so the check sees the state from before this request. Ads
                // are reloaded only while MainActivity reports tab index 1.
                loadNextPage();
                if (!reachedEnd && context instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) context;
                    if (mainActivity.getCurrentTabIndex() == 1) {
                        DebugLog.logWarn(DebugLog.callerTag(),"Last Item Viewed.. Reload Ads bookmark");
                        AdsManager.getInstance().reloadPendingAds(context);
                    }
                }
            }
        });
        adapter.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(false);
        filterOptions = new String[]{getString(R.string.filter_all), getString(R.string.filter_mcworld), getString(R.string.filter_mcpack)};
        filterSpinner = rootView.findViewById(R.id.dd_filter);
        final ArrayAdapter filterAdapter = new ArrayAdapter(context, R.layout.item_ddl_text, filterOptions);
        filterSpinner.setAdapter(filterAdapter);
        filterSpinner.setSelection(0);
        selectedFilter = 0;

        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                    @Override
                                                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                                        // Any selection change resets paging and reloads
                                                        // with the new category; reload still returns early
                                                        // while the menu is hidden.
                                                        selectedFilter = i;
                                                        reload();
                                                        DebugLog.logWarn(DebugLog.callerTag(),"Selected... " + filterOptions[selectedFilter]);
                                                    }

                                                    @Override
                                                    public void onNothingSelected(AdapterView<?> adapterView) {

                                                    }
                                                }
        );
        emptyView = rootView.findViewById(R.id.txt_empty);
        emptyView.setVisibility(View.GONE);
        swipeRefresh = rootView.findViewById(R.id.refresh);
        swipeRefresh.setOnRefreshListener(refreshListener);
        swipeRefresh.setColorSchemeResources(R.color.colorAccent);
        // Created eagerly here; showProgress and hideProgress also recreate it if the field is
        // null.
        progressDialog = new ProgressDialog(context, R.style.MyTheme);
        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
        progressDialog.setCancelable(false);

        loginPromptView = rootView.findViewById(R.id.txt_login_first);
        loginPromptView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(BookmarkFragment.this.context, LoginActivity.class);
                // The event parameters come from a JSON literal with single quotes, which Gson's
                // lenient parsing accepts.
                Map param = new Gson().fromJson("{'from':'bookmark list'}", Map.class);
                AnalyticsTracker.getInstance().logCustomEventSafe("Open Login View",param);
                // Started through the host activity. Request code 700 is the one onActivityResult
                // below treats as a login return.
                getActivity().startActivityForResult(intent, 700);
            }
        });
    }

    /**
     * Uses the system display density and truncates. For example, 300 dp at density 2.75 gives 825
     * px.
     */
    public static int dpToPx(int dp) {
        float scale = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * scale);
    }

    private void hideProgress() {
        // Mirrors showProgress: it dismisses the dialog only while attached and only if it is
        // showing.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog == null) {

                        progressDialog = new ProgressDialog(context, R.style.MyTheme);
                        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                        progressDialog.setCancelable(false);
                    }
                    if (getActivity() != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Masks the size bits of screenLayout, so both large and xlarge screens count as tablets.
     */
    public static boolean isTabletScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }


    /**
     * Clears existing list items and loads first page
     */
    private void reload() {
        // Both are null before onCreateView. Hiding the progress here closes a dialog the refresh
        // gesture may have opened.
        if (addons == null || adapter == null) {
            hideProgress();
            return;
        }
        // The pager calls setMenuVisibility(true), which reloads, before setUserVisibleHint(true).
        if (!isMenuVisible()){
            DebugLog.logWarn(DebugLog.callerTag(),"Not visible to user");
            return;
        }
        pageOffset = 0;// reset offset
        reachedEnd = false;
        addons.clear();
        adapter.clearItems();
        recyclerView.getRecycledViewPool().clear();
        adapter.notifyDataSetChanged();
        DebugLog.logWarn(DebugLog.callerTag(),"OnRefresh..");
        // A request still in flight is for the old list. Its answer is dropped, and the new one
        // goes out now.
        isLoading = false;
        loadNextPage();
        // Runs after the first page request is already on its way.
        AdsManager.getInstance().reloadIfNeeded(context);
    }

    /**
     * Each early exit stops the swipe spinner and hides the dialog. Only the end-of-list case also
     * updates the empty view, since it is the only one where the list is known to be final.
     */
    protected void loadNextPage() {
        if (isLoading) {
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
            hideProgress();
            return;
        }
        if (reachedEnd) {
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
            hideProgress();
            setEmptyViewVisible(adapter.getItemCount() == 0);
            return;
        }

        // Without a session nothing is requested; refreshOnLoginChange handles showing the prompt.
        if (!AddonsApiClient.getInstance().hasValidSession()) {
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
            hideProgress();
            return;
        }

        isLoading = true;
        // Each request captures its own number, which its answer later compares against the
        // current count.
        final int request = ++requestCount;
        if (!swipeRefresh.isRefreshing()) {
            showProgress();
        }

        final HashMap params = new HashMap();
        // The first page sends no "start".
        if (pageOffset > 0) {
            params.put("start", pageOffset);
        }
        // The filter is sent as "cat"; "all" sends none.
        if (selectedFilter == 1) {
            params.put("cat", "mcworld");
        } else if (selectedFilter == 2) {
            params.put("cat", "mcpack");
        }

        // The API call runs on a new thread, and its callback is posted to mainHandler, so all
        // paging fields are changed on the main thread.
        new Thread() {
            @Override
            public void run() {
                AddonsApiClient.getInstance().getBookmarks(params, new AddonsApiClient.ResponseCallback() {
                    @Override
                    public void onResult(final boolean success, String message, final Object response) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A reload has sent a newer request since.
                                if (request != requestCount) {
                                    // A stale answer leaves isLoading alone, because that flag now
                                    // belongs to the newer request.
                                    return;
                                }
                                hideProgress();
                                isLoading = false;
                                if (swipeRefresh.isRefreshing()) {
                                    swipeRefresh.setRefreshing(false);
                                }

                                if (!success) {
                                    // On failure the response is cast to JSONObject for the error
                                    // message, and paging state is left unchanged.
                                    UiMessages.showErrorResponse(context, (JSONObject) response);
                                    return;
                                }

                                try {
                                    // A successful answer that is not an array adds nothing but
                                    // still updates the empty view.
                                    if (response instanceof JSONArray) {
                                        List list = JsonUtils.jsonArrayToList((JSONArray) response);
                                        populateList(list);
                                        pageOffset += list.size();
                                        // An empty page marks the end, so the next loadNextPage
                                        // returns early and shows the empty view if nothing was
                                        // loaded.
                                        if (list.size() == 0) {
                                            reachedEnd = true; // stop if not more item found
                                        }
                                    }
                                    setEmptyViewVisible(adapter.getItemCount() == 0);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                });
            }
        }.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.logWarn(DebugLog.callerTag(), "Activity Result..." + data + ", " + requestCode);
        // Only RESULT_OK results are handled. Code 700 means a login returned; 500 and 600 carry
        // either a full item update or a rating.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 700) {
                refreshOnLoginChange();
            } else if (requestCode == 500 || requestCode == 600) {
                if (data != null && adapter != null) {
                    // UPDATE_INFO takes priority; a RATE extra is applied only when no UPDATE_INFO
                    // is present and the addon id is non-empty.
                    if (data.hasExtra("UPDATE_INFO")) {
                        HashMap info = (HashMap) data.getSerializableExtra("UPDATE_INFO");
                        adapter.updateItem(info);
                    } else {
                        String addonId = null;
                        if (data.hasExtra("EXTRA_ADDON_ID")) {
                            addonId = data.getStringExtra("EXTRA_ADDON_ID");
                        }

                        if (addonId != null && addonId.length() != 0) {
                            if (data.hasExtra("RATE")) {
                                HashMap rate = (HashMap) data.getSerializableExtra("RATE");
                                adapter.updateReviewRate(addonId, rate);
                            }
                        } else {
                            DebugLog.logWarn(DebugLog.callerTag(),"Update falied... empty addonId " + addonId);

                        }

                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_bookmark, container, false);
        // context, remoteConfig, mainHandler and addons are all set before initViews, because the
        // adapter and the listeners wired there use them.
        context = getContext();
        if (AdsManager.getInstance().isPlayServicesAvailable(context)) {
            remoteConfig = FirebaseRemoteConfig.getInstance();
        }
        mainHandler = new Handler(Looper.getMainLooper());
        addons = new ArrayList();
        initViews(rootView);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Dismisses a still-showing dialog before teardown, then detaches the adapter from
        // DownloadManager's listeners.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        DownloadManager.getInstance().removeAdapterListener(adapter);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.logWarn(DebugLog.callerTag(), "Resume.. bookmark");

        if (adapter != null) {
            // Rebinds every row on each resume.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getInstance().register(busSubscriber);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getInstance().unregister(busSubscriber);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
       // A hidden fragment does nothing here; only becoming visible checks the login state.
       if(menuVisible){
           DebugLog.logWarn(DebugLog.callerTag(),"Visible..");
           refreshOnLoginChange();
       }
    }
}
