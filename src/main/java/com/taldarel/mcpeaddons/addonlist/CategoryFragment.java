/*
 * Shows a paged, filterable and sortable list of add-ons in a RecyclerView, fetching pages from
 * AddonsApiClient on a background thread and appending them with native-ad placeholders mixed in.
 * initViews builds the layout manager, adapter, filter spinner, sort button and pull-to-refresh.
 * Filter, sort and refresh changes all go through reload, which clears the list and calls
 * loadItems from offset zero. loadItems is guarded by the loading and reachedEnd flags and tags
 * each request with requestCount, so only the latest answer updates offset, the adapter and the
 * empty view, on the main thread via handler. onCreateView must run before any of this because it
 * sets context and handler, which the posted UI steps use.
 */
package com.taldarel.mcpeaddons.addonlist;

import android.app.Activity;
import android.app.Dialog;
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.taldarel.mcpeaddons.AddonsApiClient;
import com.taldarel.mcpeaddons.AdsManager;
import com.taldarel.mcpeaddons.DebugLog;
import com.taldarel.mcpeaddons.DownloadManager;
import com.taldarel.mcpeaddons.EventBus;
import com.taldarel.mcpeaddons.JsonUtils;
import com.taldarel.mcpeaddons.MainActivity;
import com.taldarel.mcpeaddons.R;
import com.taldarel.mcpeaddons.Constants;
import com.taldarel.mcpeaddons.UiMessages;
import com.taldarel.mcpeaddons.layoutmanager.WrapContentGridLayoutManager;
import com.taldarel.mcpeaddons.layoutmanager.WrapContentStaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class CategoryFragment extends Fragment {

    /**
     * Left null when Play services are unavailable; insertAds then falls back to a ratio of 1.
     */
    private FirebaseRemoteConfig remoteConfig;

    /**
     * Number of API items (ad placeholders excluded) received so far; sent as "start" once
     * positive and reset to 0 by reload.
     */
    private int offset;

    /**
     * True from sending a page request until its answer is handled or reload clears it.
     */
    private boolean loading;
    /**
     * Set when a page comes back empty; loadItems then fetches nothing more until reload clears
     * it.
     */
    private boolean reachedEnd;
    // Counts the page requests sent. Only the latest one's answer is used.
    private int requestCount;

    private Context context;

    private RecyclerView.LayoutManager layoutManager;
    private AddonListAdapter adapter;

    /**
     * Static, so shared by every instance and overwritten by each initViews call.
     */
    private static int screenWidth;
    private static int screenHeight;
    private static boolean isTablet;

    private Spinner spnFilter;
    private String[] filterOptions;
    /**
     * 0, 1 and 2 map to cat "all", "mcworld" and "mcpack" in loadItems, in the same order as
     * filterOptions.
     */
    private int filterIndex;
    private String[] sortOptions;
    /**
     * 0, 1 and 2 map to sort "latest", "rate" and "download"; starts at 0.
     */
    private int sortIndex;

    private RecyclerView rvList;
    private SwipeRefreshLayout listRefresh;

    private ProgressDialog progressDialog;
    private View txtListEmpty;

    /**
     * Bound to the main looper in onCreateView; dialog, empty-view and result steps are posted
     * through it.
     */
    private Handler handler;

    /**
     * Scales by the system display density and truncates, so 300 dp at density 2.0 gives 600 px.
     */
    public static int dpToPx (int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Runs on the main thread and builds the dialog lazily, so it works even before initViews has
     * made one. It dismisses only while attached to an activity and showing; an
     * IllegalArgumentException from the dialog is printed and swallowed.
     */
    private void dismissProgress () {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(context, R.style.MyTheme);
                        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                        progressDialog.setCancelable(false);
                    }
                    if (getActivity() != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Registered in onStart and unregistered in onStop; it declares no members of its own.
     */
    private Object busSubscriber = new Object() {};

    private static int spanCount;
    /**
     * Masks out the screen-size bits, so the result is true for the large size class and any size
     * constant above it.
     */
    public static boolean isLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * A null adapter means initViews has not run yet, so only the progress is hidden. Hidden
     * fragments are skipped, leaving their list untouched until a later reload.
     */
    private void reload () {
        if (adapter == null) {
            dismissProgress();
            return;
        }

        if (!getUserVisibleHint()) {
            DebugLog.logWarn(DebugLog.callerTag(), "Not visible to user");
            return;
        }

        offset = 0;
        reachedEnd = false;
        adapter.clearItems();
        // Drops cached view holders from the old list before the adapter is told everything
        // changed.
        rvList.getRecycledViewPool().clear();
        adapter.notifyDataSetChanged();
        // A request still in flight is for the old list. Its answer is dropped, and the new one
        // goes out now.
        loading = false;
        loadItems();

        AdsManager.getInstance().reloadIfNeeded(context);
    }

    /**
     * Running index given to each ad placeholder as IDX; it keeps counting across pages and
     * reloads.
     */
    private int adCount = 0;

    /**
     * Copies each HashMap item into newItems, so entries of any other type are left out, may
     * insert ad placeholders among them, then appends the page to the adapter.
     */
    private void insertAds(List items) {
        List newItems = new ArrayList<>( );
        for (Object o : items) {
            if (o instanceof HashMap) {
                newItems.add(new HashMap((HashMap) o));
            }
        }

        // Ratio 1 is used when no remote config exists; shouldShowNativeAd decides from it whether
        // this page gets ads at all.
        double ratio = 1;
        if (remoteConfig != null) {
            ratio = remoteConfig.getValue("ad_native_ratio_main").asDouble();
        }

        DebugLog.logWarn(
                DebugLog.callerTag(),
                "DEBUG NATIVE :: Ratio :: " + ratio + " :: " + remoteConfig);

        boolean showNative = AddonListAdapter.shouldShowNativeAd(ratio);
        if (showNative) {

            double nativeAdRatio = AddonListAdapter.refreshNativeAdRatio();
            // Rounded share of the page; for example a ratio of 0.2 over 20 items gives 4 ads.
            int insertCount = (int) Math.round(nativeAdRatio * newItems.size());
            DebugLog.logWarn(DebugLog.callerTag(), "DEBUG NATIVE :: Insert Count ::  " + insertCount + " :: " + newItems.size()  + " :: " + Math.round(AddonListAdapter.refreshNativeAdRatio() * newItems.size()));

            // Spread ad placeholders over the new page, one at a random spot in each slice
            for (int i = 0; i < insertCount; i++) {
                // Slice size is recomputed from the growing list. With 20 items and 4 ads: i=0
                // uses 20/4=5 giving 0 plus a random offset; after that insert the size is 21, so
                // i=1 uses 21/4=5 giving 5 plus a random offset, then 10 and 15 likewise.
                int insertPos = newItems.size() / insertCount * i + AddonListAdapter.randomIndex(newItems.size() / insertCount);
                HashMap<String, Object> adItemWrapper = new HashMap<>();
                adItemWrapper.put("ADS", true);
                adItemWrapper.put("IDX", adCount);
                // Adapter item count before this page is appended, plus the placeholder's index
                // within the page.
                adItemWrapper.put("ID", adapter.getItemCount() + insertPos);

                // A fixed fallback unit id is stored when the constant is null.
                String unitId = Constants.NATIVE_ADS_UNIT_ID;
                if (unitId != null) {
                    adItemWrapper.put("AD_UNIT_ID", unitId);
                }

                else {
                    adItemWrapper.put("AD_UNIT_ID", "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                }

                newItems.add(insertPos, adItemWrapper);

                adCount++;
                DebugLog.logWarn(DebugLog.callerTag(), "DEBUG NATIVE :: " + i + " :: " + adItemWrapper);
            }
        }

        // Skips the adapter when nothing is left. The range starts at the old count, so 40
        // existing items plus 24 new ones notify positions 40 to 63.
        if (newItems.size() > 0) {
            adapter.addItems(newItems);
            rvList.getRecycledViewPool().clear();
            adapter.notifyItemRangeInserted(adapter.getItemCount() - newItems.size(), newItems.size());
        }

    }

    /**
     * Posted to the main thread; the empty view is looked up again from the fragment's view if the
     * field is still null.
     */
    private void setEmptyVisible (boolean visible) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (txtListEmpty == null) {
                        txtListEmpty = getView().findViewById(R.id.txt_empty);
                    }
                    if (visible) {
                        txtListEmpty.setVisibility(View.VISIBLE);
                    }
                    else {
                        txtListEmpty.setVisibility(View.GONE);
                    }
                }
                catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same lazy dialog creation as dismissProgress; shows only while attached and not already
     * showing.
     */
    private void showProgress () {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(context, R.style.MyTheme);
                        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                        progressDialog.setCancelable(false);
                    }
                    if (getActivity() != null && !progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                }
                catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void initViews (View parent) {

        // Stored in a static, so it feeds the column count for every instance.
        isTablet = isLargeScreen(context);

        //Size viewport
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        // Pixel size of the default display, used below to pick the column count.
        Point size = new Point();
        display.getSize(size);
        screenWidth= size.x;
        screenHeight = size.y;

        //Data listview
        rvList = parent.findViewById(R.id.gv_list);

        View btnRight = parent.findViewById(R.id.btn_right);
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSortDialog();
            }
        });
        // Tablets get one column per 300 dp of width, clamped to 1..3, and phones always get 1. At
        // density 2.0, 1920 px gives 1920/600=3 and 2560 px gives 4, cut to 3.
        spanCount = (int) (screenWidth / (dpToPx(300)));
        if (!isTablet) {
            spanCount = 1;
        }
        else {
            if (spanCount <= 0) {
                spanCount = 1;
            }
        }
        if (spanCount > 3) spanCount = 3;

        // One column uses the grid manager; two or three use the vertical staggered one.
        if (spanCount == 1) {
            layoutManager = new WrapContentGridLayoutManager(context, spanCount);
        }
        else {
            layoutManager = new WrapContentStaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);
        }

        rvList.setLayoutManager(layoutManager);

        // The adapter's last-item callback drives paging. loadItems fetches the next page and does
        // nothing while a request is pending or the end was reached.
        adapter = new AddonListAdapter(context, spanCount, new AddonListAdapter.LastItemListener() {
            @Override
            public void onLastItemViewed() {
                DebugLog.logWarn(DebugLog.callerTag(), "Last Item Viewd..");
                loadItems();

                // Pending ads are reloaded only while more pages may come and the main activity's
                // first tab is current.
                if (!reachedEnd && context instanceof MainActivity) {
                    if (((MainActivity) context).getCurrentTabIndex() == 0) {
                        DebugLog.logWarn(DebugLog.callerTag(), "Last Item Viewed.. Reload Ads category");
                        AdsManager.getInstance().reloadPendingAds(context);
                    }
                }
            }
        });
        adapter.setLayoutManager(layoutManager);

        rvList.setAdapter(adapter);
        rvList.setHasFixedSize(false);
        // Order must match the filterIndex mapping in loadItems.
        filterOptions = new String[] { getString(R.string.filter_all),  getString(R.string.filter_mcworld), getString(R.string.filter_mcpack)};

        spnFilter = parent.findViewById(R.id.dd_filter);
        final ArrayAdapter<String> filterAdapter = new ArrayAdapter<String>(context, R.layout.item_ddl_text, filterOptions);
        spnFilter.setAdapter(filterAdapter);
        spnFilter.setSelection(0);
        filterIndex = 0;

        if (spnFilter.getOnItemClickListener() == null) {
            // Every selection the spinner reports, including its initial one, stores the index and
            // reloads from the start.
            spnFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    filterIndex = position;
                    reload();
                    DebugLog.logWarn(DebugLog.callerTag(), "Selected... " + filterOptions[filterIndex]);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        // Hidden at first; setEmptyVisible shows it after a load leaves the adapter empty.
        txtListEmpty = parent.findViewById(R.id.txt_empty);
        txtListEmpty.setVisibility(View.GONE);

        listRefresh = parent.findViewById(R.id.refresh);
        listRefresh.setOnRefreshListener(refreshListener);
        listRefresh.setColorSchemeResources(R.color.colorAccent);

        // Replaces any dialog already made lazily by showProgress or dismissProgress.
        progressDialog = new ProgressDialog(context, R.style.MyTheme);
        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
        progressDialog.setCancelable(false);
    }

    /**
     * Shows the progress, then after 1000 ms marks the layout refreshing and reloads. While
     * refreshing, loadItems does not show the progress itself, and the result handler ends the
     * refresh.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            progressDialog.show();
            showProgress();

            listRefresh.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listRefresh.setRefreshing(true);
                    reload();
                }
            }, 1000);
        }
    };

    /**
     * The gate on loading also dismisses the progress, so a blocked call never leaves a dialog it
     * opened behind.
     */
    private void loadItems () {
        // Blocks overlapping requests, for example from repeated last-item callbacks. The flag is
        // cleared in the posted result handler, or by reload.
        if (loading) {
            dismissProgress();
            return;
        }

        // At the end of the data, a refresh is stopped, the progress hidden and the empty view
        // shown only if nothing was loaded.
        if (reachedEnd) {
            if (listRefresh.isRefreshing()) {
                listRefresh.setRefreshing(false);
            }
            dismissProgress();
            setEmptyVisible(adapter.getItemCount() == 0);
            return;
        }

        loading = true;
        // Captured so the posted result can tell whether a newer request replaced it.
        final int request = ++requestCount;

        if (!listRefresh.isRefreshing()) {
            showProgress();
        }

        // For sortIndex 1, filterIndex 2 and offset 24 the map is {sort=rate, cat=mcpack,
        // start=24}; the first page omits start.
        final HashMap params = new HashMap<>();

        if (sortIndex == 0) {
            params.put("sort", "latest");
        }
        else if (sortIndex == 1) {
            params.put("sort", "rate");
        }
        else if (sortIndex == 2) {
            params.put("sort", "download");
        }

        if (filterIndex == 0){
            params.put("cat", "all");
        }
        else if (filterIndex == 1) {
            params.put("cat", "mcworld");
        }
        else if (filterIndex == 2){
            params.put("cat", "mcpack");
        }

        if (offset > 0) {
            params.put("start", offset);
        }

        DebugLog.logWarn(DebugLog.callerTag(), "Load Item... " + params);
        // The API call runs off the main thread; its callback posts to handler, so flags, offset
        // and adapter change only on the main thread.
        new Thread() {
            @Override
            public void run() {
                AddonsApiClient.getInstance().getAddons(params, new AddonsApiClient.ResponseCallback() {
                    @Override
                    public void onResult(final boolean success, String message, final Object result) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A reload has sent a newer request since.
                                if (request != requestCount) {
                                    return;
                                }
                                dismissProgress();
                                loading = false;

                                if (listRefresh.isRefreshing()) {
                                    listRefresh.setRefreshing(false);
                                }

                                // On failure loading is cleared but offset is left unchanged, so
                                // the next last-item callback retries the same start; result is
                                // cast to JSONObject for the message.
                                if (!success) {
                                    UiMessages.showErrorResponse(context, (JSONObject) result);
                                    return;
                                }

                                try {
                                    // A non-array result leaves the list and offset unchanged.
                                    if (result instanceof JSONArray) {
                                        List items = JsonUtils.jsonArrayToList((JSONArray) result);
                                        insertAds(items);

                                        // Counts only API items, so start matches the server's
                                        // positions: 20 items with 4 ads added still moves offset
                                        // by 20.
                                        offset += items.size();

                                        // An empty page marks the end.
                                        if (items.size() == 0) {
                                            reachedEnd = true;
                                        }
                                    }
                                    // Checked after every handled page, so a filter with no
                                    // matches shows the empty view.
                                    setEmptyVisible(adapter.getItemCount() == 0);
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

    /**
     * Builds a titleless dialog of the three sort options with the current one drawn in the accent
     * colour; a tap sets sortIndex, reloads and closes.
     */
    private void showSortDialog() {
        final Dialog dialog = new Dialog(context);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_sort_option, null));

        View cancelView = dialog.findViewById(R.id.cancel);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        sortOptions = new String[] { getString(R.string.sort_option_1), getString(R.string.sort_option_2), getString(R.string.sort_option_3) };
        ListView lvSortOptions = dialog.findViewById(R.id.list);
        final ArrayAdapter<String> sortAdapter = new ArrayAdapter<String>(context, R.layout.item_more_text, sortOptions) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView tv = v.findViewById(android.R.id.text1);
                if (position == sortIndex) {
                    tv.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
                } else {
                    tv.setTextColor(ContextCompat.getColor(context, R.color.text_sub));
                }
                return v;
            }
        };
        lvSortOptions.setAdapter(sortAdapter);
        lvSortOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String sort = sortAdapter.getItem(position);
                DebugLog.logWarn(DebugLog.callerTag(), " Option clicked ... ::::" + sort);
                // Matched by text against the string resources; a text matching none leaves
                // sortIndex as it was, but reload still runs.
                if (sort.contentEquals(getString(R.string.sort_option_1))) {
                    sortIndex = 0;
                }
                else if (sort.contentEquals(getString(R.string.sort_option_2))) {
                    sortIndex = 1;
                }
                else if (sort.contentEquals(getString(R.string.sort_option_3))) {
                    sortIndex = 2;
                }

                reload();

                dialog.dismiss();
            }
        });

        // Width is set to wrap content before the dialog is shown.
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.width = WindowManager.LayoutParams.WRAP_CONTENT;

        window.setAttributes(wlp);
        dialog.show();
    }

    /**
     * Handles OK results for request codes 500 and 600 only. UPDATE_INFO replaces an item in the
     * adapter; otherwise a RATE extra updates the rating of the add-on named by EXTRA_ADDON_ID.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.logWarn(DebugLog.callerTag(), "Activity Result..." + data + ", " + requestCode);
        if (resultCode == Activity.RESULT_OK && (requestCode == 500 || requestCode == 600)) {

            if (data != null && adapter != null) {
                if (data.hasExtra("UPDATE_INFO")) {
                    HashMap info = (HashMap) data.getSerializableExtra("UPDATE_INFO");
                    adapter.updateItem(info);
                }
                else {
                    String addonId = null;
                    if (data.hasExtra("EXTRA_ADDON_ID")) {
                        addonId = data.getStringExtra("EXTRA_ADDON_ID");
                    }

                    // Returns before the final notify, so no row is redrawn when the id is missing
                    // or empty.
                    if (addonId == null || addonId.length() == 0) {
                        DebugLog.logWarn(DebugLog.callerTag(), "Update falied... empty addonId " + addonId);
                        return;
                    }

                    if (data.hasExtra("RATE")) {
                        HashMap rateInfo = (HashMap) data.getSerializableExtra("RATE");
                        adapter.updateReviewRate(addonId, rateInfo);
                    }
                }
            }

            // Redraws every row after any handled result.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * context and handler are set before initViews, because the adapter, dialog and posted steps
     * use them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category, container, false);

        context = getContext();

        // Remote config is fetched only when Play services are available; otherwise it stays null.
        if (AdsManager.getInstance().isPlayServicesAvailable(getActivity())) {
            remoteConfig = FirebaseRemoteConfig.getInstance();
        }

        handler = new Handler(Looper.getMainLooper());

        DebugLog.logWarn(DebugLog.callerTag(), "Created Category");

        initViews(view);
        return view;
    }

    /**
     * Closes a showing dialog and detaches this fragment's adapter from DownloadManager before
     * teardown.
     */
    @Override
    public void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        DownloadManager.getInstance().removeAdapterListener(adapter);
        super.onDestroy();
    }

    /**
     * Rebinds every row on each resume so the adapter redraws from its current data.
     */
    @Override
    public void onResume() {
        super.onResume();

        DebugLog.logWarn(DebugLog.callerTag(), "Resume.. category");
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Paired with onStop, so the subscriber is registered only between start and stop.
     */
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
}
