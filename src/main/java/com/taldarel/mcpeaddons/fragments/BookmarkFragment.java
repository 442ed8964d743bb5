/*
 * Shows the signed-in user's bookmarked add-ons in a paged RecyclerView, with a type filter,
 * pull-to-refresh and native ad entries mixed into each page. onItemRefresh resets the list and
 * the paging offset, then LoadItems fetches one page on a worker thread through NetworkManager and
 * posts the answer back to the main thread, where parsingItems appends it to the ItemAdapter. The
 * adapter's last-item callback asks for the next page. A login prompt replaces the list while the
 * session is invalid, and refreshLoginState, run when the fragment becomes visible or login
 * returns, decides whether to refresh, load more or clear.
 */
package com.taldarel.mcpeaddons.fragments;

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
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.taldarel.mcpeaddons.ActivityResultBus;
import com.taldarel.mcpeaddons.ActivityResultEvent;
import com.taldarel.mcpeaddons.AdsManager;
import com.taldarel.mcpeaddons.Constants;
import com.taldarel.mcpeaddons.JsonHelper;
import com.taldarel.mcpeaddons.LoginActivity;
import com.taldarel.mcpeaddons.MainActivity;
import com.taldarel.mcpeaddons.NetworkManager;
import com.taldarel.mcpeaddons.R;
import com.taldarel.mcpeaddons.UIUtils;
import com.taldarel.mcpeaddons.layoutmanager.WrapContentGridLayoutManager;
import com.taldarel.mcpeaddons.layoutmanager.WrapContentStaggeredGridLayoutManager;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.AnalyzeManager;
import utils.Logger;

public class BookmarkFragment extends Fragment
{
    //--- widget ---
    private Context             mContext;
    /**
     * Grid of bookmarks; InitUI fixes its layout manager and span count once, from the screen
     * width.
     */
    private RecyclerView        mGridView;

    private Spinner             mFilter;
    /**
     * Labels for the filter spinner: index 0 is all, 1 is mcworld and 2 is mcpack, matching the
     * cat values LoadItems sends.
     */
    private String[]            mFilterList;

    /**
     * Empty-state view, switched by showEmpty after each load and when paging has ended.
     */
    private View                mEmpty;

    /**
     * Spinner position last chosen; LoadItems reads it to pick the cat parameter.
     */
    private int mSelectedFilter;

    /**
     * Passes each ActivityResultEvent to this fragment's onActivityResult. It is registered in
     * onStart and unregistered in onStop, so events posted while the fragment is stopped do not
     * reach it.
     */
    private Object mActivityResultSubscriber = new
            Object() {
                @Subscribe
                public void onActivityResultReceived(ActivityResultEvent event)
                {
                    int requestCode = event.getRequestCode();
                    int resultCode = event.getResultCode();
                    Intent data = event.getData();

                    onActivityResult(requestCode, resultCode, data);
                }
            };

    /**
     * Set when LoadItems sends a request and cleared when the matching answer is handled or when a
     * refresh resets it.
     */
    private boolean     bLoading;
    /**
     * Set when a page comes back with zero items; LoadItems then stops requesting until
     * onItemRefresh clears it.
     */
    private boolean     isEndOfItems;
    // Counts the page requests sent. Only the latest one's answer is used.
    private int         mRequestCount;

    //--- recyclerview ---
    private RecyclerView.LayoutManager mLayoutManager;
    private ItemAdapter mAdapter;
    /**
     * Scratch list for the page being parsed. parsingItems clears it each time, so it holds only
     * the latest page and its ad entries, while the adapter keeps the full list.
     */
    private ArrayList   mItemList;

    /**
     * Offset of the next page, counting server items only; ad entries are left out, so two pages
     * of 20 give 40 whatever ads were mixed in.
     */
    private int mStart;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * The dialog appears at once, and after 1000 ms the spinner is set and the list reloads.
     * Because the spinner is then refreshing, LoadItems does not show the dialog a second time;
     * the answer's callback hides it.
     */
    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener()
    {
        @Override
        public void onRefresh()
        {
            mProgressBar.show();

            mSwipeRefreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(true);
                    onItemRefresh();
                }
            }, 1000);
        }
    };

    //--- firebase remote config values ---
    private FirebaseRemoteConfig mConfig;

    /**
     * Non-cancelable progress dialog, built in InitUI and rebuilt lazily by showProgress and
     * hideProgress if it is null.
     */
    private ProgressDialog mProgressBar;
    /**
     * Main-looper handler that brings network answers and all dialog and empty-view changes back
     * to the UI thread.
     */
    private Handler guiThreadHandler;

    /**
     * Login prompt that covers the list while there is no valid session; tapping it starts
     * LoginActivity with request code 700.
     */
    private View mLoginFirstView;

    /**
     * Screen size in pixels, held in static fields, so every instance shares them and each InitUI
     * run overwrites them.
     */
    private static int sw;
    private static int sh;

    /**
     * Large-screen flag; the grid can use more than one column only when it is set.
     */
    private static boolean isTablet;

    /**
     * Running index written into each ad entry as "IDX"; it keeps counting across pages and
     * refreshes.
     */
    private int mAdIdx = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view =  inflater.inflate(R.layout.fragment_bookmark, container, false);

        mContext = getContext();
        // Remote Config is fetched only when Play services are available; otherwise mConfig stays
        // null and parsingItems uses an ad ratio of 0.
        if(AdsManager.instance().isGooglePlayServicesAvailable(mContext)) {
            mConfig = FirebaseRemoteConfig.getInstance();
        }
        guiThreadHandler = new Handler(Looper.getMainLooper());
        // The list must exist before InitUI, because the callbacks wired there clear it.
        mItemList = new ArrayList();
        InitUI(view);
        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        ActivityResultBus.getInstance().register(mActivityResultSubscriber);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        ActivityResultBus.getInstance().unregister(mActivityResultSubscriber);
    }

    /**
     * Code 700 (login) rechecks the session. Codes 500 and 600 carry an edit to one item: either a
     * whole "UPDATE_INFO" map that the adapter swaps in, or an "EXTRA_ADDON_ID" with a "RATE" map
     * for that add-on's rating. Results other than RESULT_OK are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        Logger.W(Logger.getTag(), "Activity Result..." + data + ", " + requestCode);
        if(resultCode == Activity.RESULT_OK)
        {
            if(requestCode == 700)
            {
                refreshLoginState();
            }
            else if(requestCode == 500 ||
                    requestCode == 600)
            {
                // With no extras, or before the adapter exists, there is nothing to apply.
                if(data == null || mAdapter == null)
                    return;

                if(data.hasExtra("UPDATE_INFO"))
                {
                    HashMap map = (HashMap) data.getSerializableExtra("UPDATE_INFO");
                    mAdapter.replace(map);
                }
                else
                {
                    String addonId = null;
                    if(data.hasExtra("EXTRA_ADDON_ID"))
                        addonId = data.getStringExtra("EXTRA_ADDON_ID");

                    // A missing or empty id ends here, so a "RATE" extra without an id is only
                    // logged.
                    if(addonId == null || addonId.length() == 0)
                    {
                        com.taldarel.mcpeaddons.Logger.W(com.taldarel.mcpeaddons.Logger.getTag(), "Update falied... empty addonId " + addonId);
                        return;
                    }

                    if(data.hasExtra("RATE"))
                    {
                        HashMap map = (HashMap) data.getSerializableExtra("RATE");
                        mAdapter.replaceStatRate(addonId, map);
                    }
                }
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        com.taldarel.mcpeaddons.Logger.W(com.taldarel.mcpeaddons.Logger.getTag(), "Resume.. bookmark");
    }

    /**
     * Becoming the visible page rechecks login, which may refresh the list or load more; being
     * hidden does nothing.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible)
    {
        super.setMenuVisibility(menuVisible);

        if(menuVisible)
        {
            com.taldarel.mcpeaddons.Logger.W(com.taldarel.mcpeaddons.Logger.getTag(), "Visible..");
            refreshLoginState();
        }
    }

    @Override
    public void onDestroy()
    {
        // Dismissed here so the dialog is not left showing after the fragment is destroyed.
        if(mProgressBar != null && mProgressBar.isShowing())
            mProgressBar.dismiss();

        super.onDestroy();
    }

    /**
     * Builds the grid, filter, empty view, refresh layout, dialog and login prompt. It needs an
     * attached activity to read the display size, and it must run before any loading, because
     * LoadItems and the callbacks use the views set here.
     */
    private void InitUI(View view)
    {
        isTablet = isTablet(mContext);

        Display display = this.getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        sw = size.x;
        sh = size.y;

        mGridView = (RecyclerView) view.findViewById(R.id.gv_list);
        // One column per 300 dp of width. For example, 1600 px at density 2.0 gives 1600 / 600 =
        // 2. Non-tablets and widths under 300 dp get 1, and more than 3 is clamped to 3.
        int spanCount = sw/dpToPx(300);
        if(!isTablet || spanCount <= 0)
            spanCount = 1;

        if(spanCount > 3)
            spanCount = 3;

        // A single column uses the grid manager; two or three columns use the staggered grid.
        if(spanCount == 1)
            mLayoutManager = new WrapContentGridLayoutManager(mContext, spanCount);
        else
            mLayoutManager = new WrapContentStaggeredGridLayoutManager(spanCount, GridLayoutManager.VERTICAL);

        mGridView.setLayoutManager(mLayoutManager);
        // Runs when the adapter reports its last item seen. It requests the next page, and while
        // more pages remain and the main activity has tab 1 selected, it reloads ads.
        mAdapter = new ItemAdapter(mContext, spanCount, new ItemAdapter.OnLastItemListener() {
            @Override
            public void onLastItemViewed()
            {
                com.taldarel.mcpeaddons.Logger.W(com.taldarel.mcpeaddons.Logger.getTag(), "Last Item Viewd..");
                LoadItems();

                if(!isEndOfItems && mContext instanceof MainActivity)
                {
                    MainActivity act = (MainActivity)mContext;
                    if(act.getSelectedTab() == 1) {
                        com.taldarel.mcpeaddons.Logger.W(com.taldarel.mcpeaddons.Logger.getTag(), "Last Item Viewed.. Reload Ads bookmark");
                        AdsManager.instance().reLoadAds(mContext);
                    }
                }
            }
        });
        mAdapter.setLayoutManager(mLayoutManager);

        mGridView.setAdapter(mAdapter);
        mGridView.setHasFixedSize(false);

        mFilterList = new String[]{getString(R.string.filter_all), getString(R.string.filter_mcworld), getString(R.string.filter_mcpack)};
        mFilter = (Spinner)view.findViewById(R.id.dd_filter);
        ArrayAdapter adapter = new ArrayAdapter(mContext, R.layout.item_ddl_text, mFilterList);
        mFilter.setAdapter(adapter);

        // The filter starts at "all"; choosing any entry resets paging and reloads from the first
        // page.
        mFilter.setSelection(0);
        mSelectedFilter = 0;
        mFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                mSelectedFilter = i;
                onItemRefresh();
                com.taldarel.mcpeaddons.Logger.W(com.taldarel.mcpeaddons.Logger.getTag(), "Selected... " + mFilterList[mSelectedFilter]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
            }
        });

        mEmpty = view.findViewById(R.id.txt_empty);
        mEmpty.setVisibility(View.GONE);

        mSwipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.refresh);
        mSwipeRefreshLayout.setOnRefreshListener(mRefreshListener);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);

        mProgressBar = new ProgressDialog(mContext, R.style.MyTheme);
        mProgressBar.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
        mProgressBar.setCancelable(false);

        mLoginFirstView = view.findViewById(R.id.txt_login_first);
        mLoginFirstView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent login = new Intent(mContext, LoginActivity.class);
                // Analytics attributes are parsed from a JSON literal into a map that records
                // where login was opened from.
                Map<String, Object> attrs = new Gson().fromJson("{'from':'bookmark list'}", Map.class);
                AnalyzeManager.instance().viewEvent("Open Login View", attrs);
                // Started from the hosting activity with request code 700; the bus subscriber
                // above passes the returned event on to onActivityResult.
                getActivity().startActivityForResult(login, 700);
            }
        });
    }

    /**
     * Brings the list in line with the session. If logged in with the prompt showing, it hides the
     * prompt and refreshes. If logged in with Constants.ACCOUNT_CHANGED set, it refreshes and
     * clears the flag. Otherwise, if logged in, it loads the next page unless paging has ended. If
     * logged out, it shows the prompt, empties the list and clears the flag.
     */
    private void refreshLoginState()
    {
        // A null prompt view means onCreateView has not run, so there is nothing to update yet.
        if(mLoginFirstView == null)
            return;

        if(NetworkManager.getInstance().isValidSession())
        {
            if(mLoginFirstView.getVisibility() == View.VISIBLE)
            {
                mLoginFirstView.setVisibility(View.GONE);
                onItemRefresh();
            }
            else
            {
                if(Constants.ACCOUNT_CHANGED)
                {
                    onItemRefresh();
                    Constants.ACCOUNT_CHANGED = false;
                }
                else
                {
                    if(isEndOfItems)
                        return;

                    com.taldarel.mcpeaddons.Logger.W(com.taldarel.mcpeaddons.Logger.getTag(), "On Load with login status");
                    LoadItems();
                }
            }
        }
        else
        {
            mLoginFirstView.setVisibility(View.VISIBLE);
            mItemList.clear();

            mAdapter.clear();
            // Recycled holders are dropped together with the items, so none from the old list is
            // reused.
            mGridView.getRecycledViewPool().clear();
            mAdapter.notifyDataSetChanged();

            Constants.ACCOUNT_CHANGED = false;
        }
    }

    /**
     * Only writes a log line.
     */
    private void OpenSortDialog()
    {
        com.taldarel.mcpeaddons.Logger.W(com.taldarel.mcpeaddons.Logger.getTag(), "SORT....");
    }

    /**
     * Starts the list over: it resets the offset and end flag, empties the list and the adapter,
     * sends a first-page request and asks AdsManager to check its ads. While the fragment is not
     * visible to the user, it returns without touching anything.
     */
    private void onItemRefresh()
    {
        // Views not built yet, so the only step is dismissing the dialog.
        if(mItemList == null || mAdapter == null)
        {
            hideProgress();
            return;
        }

        if(!getUserVisibleHint())
        {
            com.taldarel.mcpeaddons.Logger.W(com.taldarel.mcpeaddons.Logger.getTag(), "Not visible to user");
            return;
        }

        mStart = 0;
        isEndOfItems = false;
        mItemList.clear();

        mAdapter.clear();
        mGridView.getRecycledViewPool().clear();
        mAdapter.notifyDataSetChanged();
        com.taldarel.mcpeaddons.Logger.W(com.taldarel.mcpeaddons.Logger.getTag(), "OnRefresh..");
        // A request still in flight is for the old list. Its answer is dropped, and the new one
        // goes out now.
        bLoading = false;
        LoadItems();
        AdsManager.instance().CheckAndReloadAds(mContext);
    }

    /**
     * Sends one page request for the current offset and filter. It exits early, in this order,
     * when a request is in flight, when the last page has been reached (which also sets the empty
     * view) or when there is no valid session.
     */
    protected void LoadItems()
    {
        // bLoading is set and cleared only on the main thread: here, in the posted callback and in
        // onItemRefresh.
        // This keeps a second request from starting while one is in flight. Every early exit still
        // stops the swipe spinner and the dialog.
        if(bLoading)
        {
            if(mSwipeRefreshLayout.isRefreshing())
                mSwipeRefreshLayout.setRefreshing(false);

            hideProgress();
            return;
        }

        if(isEndOfItems)
        {
            if(mSwipeRefreshLayout.isRefreshing())
                mSwipeRefreshLayout.setRefreshing(false);

            hideProgress();
            if(mAdapter.getItemCount() == 0)
                showEmpty(true);
            else
                showEmpty(false);

            return;
        }

        if(!NetworkManager.getInstance().isValidSession())
        {
            if(mSwipeRefreshLayout.isRefreshing())
                mSwipeRefreshLayout.setRefreshing(false);

            hideProgress();
            return;
        }

        bLoading = true;
        // The callback compares this number with mRequestCount, so an answer overtaken by a
        // refresh is ignored; for example, request 3 returning after a refresh sent request 4 is
        // dropped.
        final int request = ++mRequestCount;
        // During pull-to-refresh the spinner already shows progress, so the dialog is shown only
        // for other loads.
        if(!mSwipeRefreshLayout.isRefreshing())
        {
            showProgress();
        }

        final HashMap params = new HashMap();

        // The first page omits "start"; later pages send the number of server items already
        // received.
        if(mStart > 0)
            params.put("start", mStart);
        // The filter is sent as "cat"; "all" sends none.
        if(mSelectedFilter == 1)
            params.put("cat", "mcworld");
        else if(mSelectedFilter == 2)
            params.put("cat", "mcpack");

        // The request runs on a new thread, and its answer is posted through guiThreadHandler, so
        // the handling below runs on the main thread whatever thread NetworkManager calls back on.
        Thread th = new Thread()
        {
            @Override
            public void run()
            {
                NetworkManager.getInstance().getBookmarksWithParams(params, new NetworkManager.OnCompleteListener() {
                    @Override
                    public void onComplete(final boolean bSuccess, String resultCodeMessage, final Object result) {

                        guiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                // A refresh has sent a newer request since.
                                if(request != mRequestCount)
                                    return;
                                hideProgress();
                                bLoading = false;

                                if(mSwipeRefreshLayout.isRefreshing())
                                    mSwipeRefreshLayout.setRefreshing(false);

                                // On failure the result is cast to a JSONObject and shown as a
                                // network alert.
                                if (!bSuccess) {
                                    UIUtils.MakeNetworkAlert(mContext, (JSONObject)result);
                                } else {
                                    try {

                                        // Only an array result adds items, and an empty array
                                        // marks the end of paging. Any other result type leaves
                                        // the list unchanged and only updates the empty view.
                                        if(result instanceof  JSONArray)
                                        {
                                            List temp = JsonHelper.toList((JSONArray)result);
                                            parsingItems(temp);
                                            // temp holds only server items, because parsingItems
                                            // copies them into mItemList, so ads never advance the
                                            // offset.
                                            mStart += temp.size();
                                            if(temp.size() == 0)
                                                isEndOfItems = true;
                                        }

                                        if(mAdapter.getItemCount() == 0)
                                            showEmpty(true);
                                        else
                                            showEmpty(false);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                });
            }
        };
        th.start();
    }

    /**
     * Turns one page into adapter entries. Each map element is copied into mItemList and other
     * element types are skipped. Native ad entries are mixed in when the remote ratio allows. The
     * batch is then appended to the adapter, and only the inserted range is notified.
     */
    private void parsingItems(List data)
    {
        if(mItemList == null)
            mItemList = new ArrayList();
        else
            mItemList.clear();

        for(Object item: data)
        {
            if(item instanceof HashMap)
            {
                HashMap map = new HashMap((HashMap)item);
                mItemList.add(map);
            }
        }

        // Ratio comes from the Remote Config key "ad_native_ratio_bookmarks", or 0 without a
        // config; ItemAdapter.checkRatio decides whether any ads go in.
        double ratio = 0;
        if(mConfig != null)
            ratio = mConfig.getValue("ad_native_ratio_bookmarks").asDouble();

        com.taldarel.mcpeaddons.Logger.W(com.taldarel.mcpeaddons.Logger.getTag(), "DEBUG NATIVE :: Ratio :: " + ratio + " :: " + mConfig);

        if(ItemAdapter.checkRatio(ratio))
        {
            //-- native ad insert --

            double rand = ItemAdapter.getRandomIdxRatio();
            // Page size times a random ratio from ItemAdapter, rounded; for example, 10 items at
            // 0.2 give 2, and 0 skips the loop below.
            int insertCount = (int)Math.round(mItemList.size() * rand);

            com.taldarel.mcpeaddons.Logger.W(com.taldarel.mcpeaddons.Logger.getTag(), "DEBUG NATIVE :: Insert Count ::  " + insertCount + " :: " + mItemList.size());

            for(int i=0 ; i< insertCount; i++)
            {
                // The page is cut into insertCount slots, with one ad at a random offset in each.
                // Size grows as ads go in: with 10 items and 2 ads, the first goes at
                // getRandomIdx(10/2 = 5) and the second at 5 + getRandomIdx(11/2 = 5).
                int insertIdx = (mItemList.size()/insertCount) * i + ItemAdapter.getRandomIdx(mItemList.size()/insertCount);
                HashMap adBox = new HashMap();
                adBox.put("ADS", true);
                adBox.put("IDX", mAdIdx);
                // The ad's planned position in the whole adapter: the items already there plus its
                // index in this page.
                adBox.put("ID", (mAdapter.getItemCount() + insertIdx));

                // Uses the fixed unit id string below when Constants has none.
                if(Constants.NATIVE_ADS_UNIT_ID != null)
                    adBox.put("AD_UNIT_ID", Constants.NATIVE_ADS_UNIT_ID);
                else
                    adBox.put("AD_UNIT_ID", "ca-app-pub-0000000000000000/0000000000");

                mItemList.add(insertIdx, adBox);
                mAdIdx++;

                com.taldarel.mcpeaddons.Logger.W(com.taldarel.mcpeaddons.Logger.getTag(), "DEBUG NATIVE :: " + i + " :: " + adBox);
            }
        }

        com.taldarel.mcpeaddons.Logger.W(com.taldarel.mcpeaddons.Logger.getTag(), "Parsing.... " + mItemList);

        // For example, an adapter holding 20 items takes a 12-entry batch, holds 32, and positions
        // 20 to 31 are announced as inserted.
        mAdapter.addAll(mItemList);
        mGridView.getRecycledViewPool().clear();
        mAdapter.notifyItemRangeInserted(mAdapter.getItemCount() - mItemList.size(), mItemList.size());
    }

    /**
     * True for large and xlarge screens: the masked size bits are compared with
     * SCREENLAYOUT_SIZE_LARGE.
     */
    public static boolean isTablet(Context ctx)
    {
        return (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Uses system display metrics and truncates: 300 dp at density 2.625 gives 787 px.
     */
    public static int dpToPx(int dp)
    {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int)(dp*(displayMetrics.density));
    }

    /**
     * Inverse of dpToPx, also truncated: 787 px at density 2.625 gives 299 dp.
     */
    public static int pxToDp(int px)
    {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int)(px/(displayMetrics.density));
    }

    /**
     * Posted to the main looper, so it runs in order with other posted UI work. It builds the
     * dialog if it is missing and shows it only while an activity is attached and it is not
     * already showing. An IllegalArgumentException from the dialog is caught and printed.
     */
    private void showProgress()
    {
        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mProgressBar == null) {
                        mProgressBar = new ProgressDialog(mContext, R.style.MyTheme);
                        mProgressBar.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                        mProgressBar.setCancelable(false);
                    }

                    if (getActivity() != null && !mProgressBar.isShowing())
                        mProgressBar.show();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Mirror of showProgress that dismisses the dialog. Both are posted to the same handler, so a
     * hide queued after a show runs after it.
     */
    private void hideProgress()
    {
        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mProgressBar == null) {
                        mProgressBar = new ProgressDialog(mContext, R.style.MyTheme);
                        mProgressBar.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                        mProgressBar.setCancelable(false);
                    }

                    if (getActivity() != null && mProgressBar.isShowing())
                        mProgressBar.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Posted like the dialog calls; if the field is null, the view is looked up again from
     * getView().
     */
    private void showEmpty(boolean bShow)
    {
        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if(mEmpty == null)
                        mEmpty = getView().findViewById(R.id.txt_empty);

                    if(bShow)
                        mEmpty.setVisibility(View.VISIBLE);
                    else
                        mEmpty.setVisibility(View.GONE);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
