/*
 * Implements a search screen that asks a network service for add-on items page by page and shows
 * them in a RecyclerView grid, with a type filter, a sort dialog, swipe-to-refresh and a list of
 * trending keywords. Network calls run on new threads, and their callbacks post to a main-thread
 * handler, where every adapter and view change happens. The paging state (mItemCount,
 * isEndOfItems, bLoading and mRequestCount) is shared by search, onItemRefresh and LoadItems. The
 * first two reset it and then call LoadItems, which builds the request from the sort index, filter
 * index, offset and keyword. Each page goes through parsingItems, which copies the item maps, may
 * insert native ad entries and appends the result to the adapter, while activity results patch
 * single items in place.
 */
package com.taldarel.mcpeaddons.fragments;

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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.taldarel.mcpeaddons.ActivityResultBus;
import com.taldarel.mcpeaddons.ActivityResultEvent;
import com.taldarel.mcpeaddons.AdsManager;
import com.taldarel.mcpeaddons.Constants;
import com.taldarel.mcpeaddons.Helper;
import com.taldarel.mcpeaddons.JsonHelper;
import com.taldarel.mcpeaddons.Logger;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.AnalyzeManager;

public class SearchFragment extends Fragment{

    private Spinner mFilter;
    private String[]  mFilterList;
    /**
     * Position chosen in mFilter. LoadItems maps 0, 1 and 2 to the cat values all, mcworld and
     * mcpack, so the order of mFilterList must match those indices.
     */
    private int       mSelectedFilter;

    /**
     * Written only by the sort dialog. LoadItems maps 0, 1 and 2 to the sort values latest, rate
     * and download, and because it starts at 0 the first requests ask for latest.
     */
    private int                                 mSortOptionIdx;
    private String[]                            mSortOptionList;

    /**
     * Number of entries in the server arrays received for the current list, reset to 0 by search
     * and onItemRefresh. It is sent as start only once it is above zero, so the first page has no
     * offset.
     */
    private int                                 mItemCount;
    private RecyclerView                        mGridView;
    private RecyclerView.LayoutManager          mLayoutManager;
    private ItemAdapter                         mAdapter;

    /**
     * Set when a page comes back empty. While it is true, LoadItems sends nothing and only hides
     * progress and updates the empty view.
     */
    private boolean                             isEndOfItems;
    private boolean                             bLoading;
    // Counts the page requests sent. Only the latest one's answer is used.
    private int                                 mRequestCount;

    private View                                mEmpty;
    private ProgressDialog                      mProgressBar;
    /**
     * Bound to the main looper. Network callbacks post through it before they touch the adapter or
     * any view, and the progress and empty helpers use it too.
     */
    private Handler                             guiThreadHandler;
    private SwipeRefreshLayout                  mSwipeRefreshLayout;

    private Context                             mContext;

    private EditText mEtxtSearch;
    private LinearLayout mTrendingForm;
    /**
     * Stays null until search runs, and until then LoadItems sends no q parameter. An empty box
     * sets it to the empty string, which is still sent as q.
     */
    private String mKeyword;

    /**
     * Screen size in pixels and the large-screen flag, all written in InitUI. They are static, so
     * every instance shares them.
     */
    private static int sw;
    private static int sh;
    private static boolean isTablet;

    /**
     * Stored as IDX in each native ad entry and incremented once per insert. The shown code never
     * resets it, so it keeps counting across refreshes and searches.
     */
    private int mAdIdx=0;
    /**
     * Stays null when Google Play services are missing, and parsingItems then uses an ad ratio of
     * 1.
     */
    private FirebaseRemoteConfig mConfig;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate( R.layout.fragment_search, container, false );
        mContext = getContext();

        if( AdsManager.instance().isGooglePlayServicesAvailable(mContext) ) {
            mConfig = FirebaseRemoteConfig.getInstance();
        }

        guiThreadHandler = new Handler(Looper.getMainLooper());
        InitUI(v);

        // InitUI has to run first, because the trending callback adds rows to mTrendingForm and
        // reads mEtxtSearch.
        LoadTrending();

        return v;
    }


    @Override
    public void onResume() {
        super.onResume();
        Logger.W(Logger.getTag(), "Resume.. search");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop. Results posted on the bus while the fragment
        // is stopped are not delivered here.
        ActivityResultBus.getInstance().register(mActivityResultSubscriber);
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityResultBus.getInstance().unregister(mActivityResultSubscriber);
    }

    @Override
    public void onDestroy()
    {
        // Dismiss a still showing dialog before the fragment goes away
        if( null != mProgressBar && mProgressBar.isShowing() )
            mProgressBar.dismiss();
        super.onDestroy();
    }

    private Object          mActivityResultSubscriber = new Object()
    {
        @Subscribe
        public void onActivityResultReceived(ActivityResultEvent event)
        {
            // Activity results posted on the bus are forwarded to this fragment
            int requestCode = event.getRequestCode();
            int resultCode = event.getResultCode();
            android.content.Intent data = event.getData();

            SearchFragment.this.onActivityResult( requestCode, resultCode, data );
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult( requestCode, resultCode, data);
        utils.Logger.W(utils.Logger.getTag(), "Activity Result..." + data + ", " + requestCode);

        // Only OK results for request codes 500 or 600 that carry data are handled. UPDATE_INFO
        // replaces a whole item and takes precedence. Otherwise an EXTRA_ADDON_ID together with a
        // RATE map updates only that item's rating.
        if ( Activity.RESULT_OK == resultCode &&
                    ( 500 == requestCode || 600 == requestCode) && null != data )
        {
            if( null != mAdapter ){

                if( data.hasExtra("UPDATE_INFO") )
                {
                    // The extra has to be a HashMap, because any other serializable type throws
                    // ClassCastException at this cast.
                    HashMap<String, Object> item = (HashMap<String, Object>)data.getSerializableExtra("UPDATE_INFO");
                    mAdapter.replace(item);
                }
                else{
                    String id = null;
                    if( data.hasExtra("EXTRA_ADDON_ID") )
                        id = data.getStringExtra("EXTRA_ADDON_ID");
                    // A missing or empty id is logged and the result is ignored. An id without a
                    // RATE extra is also ignored, without a log.
                    if( null == id || 0 == id.length() )
                    {
                        Logger.W(Logger.getTag(), "Update falied... empty addonId " + id);
                    }
                    else {
                        if (data.hasExtra("RATE")) {
                            HashMap<String, Object> rate = (HashMap<String, Object>) data.getSerializableExtra("RATE");
                            mAdapter.replaceStatRate(id, rate);
                        }
                    }
                }
            }
        }

    }


    private void InitUI( View v )
    {
        isTablet = isTablet(mContext);

        // Calls getActivity, so InitUI needs the fragment attached, as it is during onCreateView.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        sw = size.x;
        sh = size.y;

        mGridView = (RecyclerView)v.findViewById(R.id.gv_list);

        (v.findViewById(R.id.btn_right)).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenSortDialog();
            }
        });

        // Grid View: column count depends on screen width, at most 3
        int _max = sw/ dpToPx(300);
        // Take a tablet with sw 1800 px and density 2: dpToPx(300) is 600, so _max is 3 and cols
        // is 3. A width of 500 px gives _max 0 and cols 1, and a non-tablet always gets 1.
        int cols = isTablet?(_max>1?_max:1):1;
        cols = cols > 3 ? 3 : cols;
        // One column uses the grid manager and more columns use the staggered one. The adapter is
        // handed the same manager further down, so both see one layout.
        mLayoutManager = cols == 1 ? new WrapContentGridLayoutManager( mContext, cols)
                                    : new WrapContentStaggeredGridLayoutManager( cols,
                                            StaggeredGridLayoutManager.VERTICAL);
        mGridView.setLayoutManager( mLayoutManager );


        // Reaching the last item asks for the next page. LoadItems itself skips the request while
        // one is in flight or after the end was reached.
        mAdapter = new ItemAdapter( mContext, cols, new ItemAdapter.OnLastItemListener() {
            @Override
            public void onLastItemViewed() {
                Logger.W(Logger.getTag(), "Last Item Viewd..");

                SearchFragment.this.LoadItems();

                // Read right after LoadItems returns, before that page's answer arrives. Ads
                // reload unless an earlier empty page ended the list, and only while the
                // MainActivity tab at index 2 is selected.
                if ( !isEndOfItems ){
                    if( mContext instanceof MainActivity &&
                            2 == ((MainActivity) mContext).getSelectedTab() ){
                        Logger.W(Logger.getTag(), "Last Item Viewed.. Reload Ads Search");
                        AdsManager.instance().reLoadAds(mContext);
                    }
                }
            }
        });

        mAdapter.setLayoutManager(mLayoutManager);
        mGridView.setAdapter(mAdapter);

        mGridView.setHasFixedSize( false );

        // Filter
        mFilterList= new String[]{
                getString(R.string.filter_all),
                getString(R.string.filter_mcworld),
                getString(R.string.filter_mcpack)};

        mFilter = (Spinner) v.findViewById(R.id.dd_filter);
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(mContext,
                R.layout.item_ddl_text, mFilterList );
        mFilter.setAdapter( spinnerArrayAdapter );
        mFilter.setSelection( 0 );
        mSelectedFilter = 0;
        mFilter.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected( AdapterView<?> parent, View view, int position, long id ) {
                // Any selection resets paging and reloads the list through onItemRefresh, keeping
                // the current keyword and sort.
                mSelectedFilter = position;
                onItemRefresh();

                Logger.W(Logger.getTag(), "Selected... " + mFilterList[mSelectedFilter]);
            }

            @Override
            public void onNothingSelected( AdapterView<?> parent ) {
            }
        } );


        mEmpty = v.findViewById(R.id.txt_empty);
        // The empty view starts visible and is hidden only once a page shows items.
        mEmpty.setVisibility(View.VISIBLE);

        mSwipeRefreshLayout = (SwipeRefreshLayout)v.findViewById(R.id.refresh);
        mSwipeRefreshLayout.setOnRefreshListener(mRefreshListener);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);

        // Search
        mEtxtSearch = (EditText) v.findViewById(R.id.etxt_search);

        mEtxtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trending shows only while the box is empty. setTrendingVisible(true) also clears
                // the adapter, and the block below clears it again and updates the empty view.
                setTrendingVisible(mEtxtSearch.getText().length() == 0);

                if( mEtxtSearch.getText().length() == 0&&null!=mAdapter ){
                    mAdapter.clear();
                    mAdapter.notifyDataSetChanged();
                    showEmpty(mAdapter.getItemCount() == 0 );
                }

            }
        });

        mEtxtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only ACTION_DOWN is handled, so one press of a hardware Enter does not search
                // twice, once for down and once for up. A null event, the search action or the
                // Enter key runs search, and returning true consumes it.
                if ( null != event && event.getAction() != KeyEvent.ACTION_DOWN )
                    return false;
                else if ( actionId == EditorInfo.IME_ACTION_SEARCH ||
                        null == event || event.getKeyCode() == KeyEvent.KEYCODE_ENTER )
                {
                    Logger.W(Logger.getTag(), "Search  : event clicked " + event + " : " + actionId );
                    search();
                }else
                    return false;
                return true;
            }
        });

        (v.findViewById(R.id.btn_search)).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });


        // Trending
        mTrendingForm = (LinearLayout) v.findViewById(R.id.trending_form);



        // Created once here. showProgress and hideProgress build a new one only if this field is
        // null.
        mProgressBar = new ProgressDialog(mContext, R.style.MyTheme);
        mProgressBar.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
        mProgressBar.setCancelable(false);


    }


    private void LoadTrending()
    {
            // getTrending runs on a new thread. Its result is handled on the main thread through
            // guiThreadHandler, because the handler inflates and adds views.
            Thread thread = new Thread() {
                public void run() {

                    NetworkManager.getInstance().getTrending(new NetworkManager.OnCompleteListener() {
                        @Override
                        public void onComplete(final boolean bSuccess, String statusCode, final Object result) {
                            guiThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {

                                    // On failure the result is cast to JSONObject for the alert.
                                    // On success it is cast to JSONArray, and each entry becomes
                                    // one clickable row through toString.
                                    if (!bSuccess) {
                                        UIUtils.MakeNetworkAlert(mContext, (org.json.JSONObject) result);
                                        return;
                                    } else {
                                        try {
                                            org.json.JSONArray array = (org.json.JSONArray) result;
                                            List list = JsonHelper.toList(array);
                                            Logger.W(Logger.getTag(), "Trending..... " + list);

                                            for (int i = 0; i < list.size(); i++) {
                                                try {
                                                    // getActivity returns null once the fragment is
                                                    // detached. The NullPointerException catch below
                                                    // then skips that row without adding anything.
                                                    LayoutInflater inflater = getActivity().getLayoutInflater();
                                                    View rowview = inflater.inflate(R.layout.item_trending_text, null);

                                                    TextView trendingText = (TextView) rowview.findViewById(R.id.trending_text);
                                                    trendingText.setText(list.get(i).toString());
                                                    // The keyword is kept as the row tag, so the click
                                                    // handler can read it back, put it in the box and
                                                    // run the search.
                                                    rowview.setTag(list.get(i).toString());
                                                    rowview.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            String str = (String) v.getTag();
                                                            mEtxtSearch.setText(str);
                                                            SearchFragment.this.search();
                                                        }
                                                    });
                                                    mTrendingForm.addView(rowview);
                                                } catch (NullPointerException e) {

                                                }
                                            }
                                            // The rows are appended to whatever mTrendingForm
                                            // already holds. They are shown only while the box is
                                            // empty, as showing them also clears the result list,
                                            // see setTrendingVisible.
                                            setTrendingVisible(mEtxtSearch.getText().length() == 0);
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

            thread.start();
    }


    private void setTrendingVisible( boolean visible )
    {
        Logger.W(Logger.getTag(), "Trending VISIBLE :: " + visible);
        // Before the trending rows have loaded the form has no children. It then stays GONE,
        // whatever visible says.
        if( null == mTrendingForm )
            return;

        if( mTrendingForm.getChildCount() == 0 ){
            mTrendingForm.setVisibility(View.GONE);
            return;
        }

        // Showing the keywords empties the result list and its recycled views, so only the
        // trending rows remain on screen.
        if( visible ){
            mTrendingForm.setVisibility(View.VISIBLE);
            mAdapter.clear();
            mGridView.getRecycledViewPool().clear();
            mAdapter.notifyDataSetChanged();
        }
        else
            mTrendingForm.setVisibility(View.GONE);
    }


    private void search()
    {
        mKeyword = mEtxtSearch.getText().toString();

        // Empty text runs an unfiltered refresh with the current filter and sort instead. mKeyword
        // has just become the empty string, so that refresh sends an empty q.
        if( mKeyword.length() == 0 ){
            onItemRefresh();
            Helper.hideKeyboard((Activity)mContext);
            return;
        }

        // The interstitial call and the analytics event come before the list is cleared and the
        // first page is requested.
        AdsManager.instance().showInterstitialForSearch(getActivity());

        AnalyzeManager.instance().searchEvent(mKeyword, null, null, null);


        mAdapter.clear();
        // The recycled view pool is emptied together with the items, the same way onItemRefresh
        // and setTrendingVisible reset the grid.
        mGridView.getRecycledViewPool().clear();
        mAdapter.notifyDataSetChanged();

        // These are reset before LoadItems so the first request omits start. A request still in
        // flight is for the old list; its answer is dropped.
        isEndOfItems = false;
        mItemCount = 0;
        bLoading = false;

        LoadItems();

        Helper.hideKeyboard((Activity) mContext );
    }


    private void OpenSortDialog()
    {
        // The dialog only records mSortOptionIdx. The chosen order is sent with whatever request
        // LoadItems makes next.
        final Dialog dialog = new Dialog(mContext);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_sort_option, null));

        dialog.findViewById(R.id.cancel).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        mSortOptionList= new String[]{
                getString(R.string.sort_option_1),
                getString(R.string.sort_option_2),
                getString(R.string.sort_option_3)};

        ListView           list = (ListView) dialog.findViewById(R.id.list);
        // Each time a row is bound, it is coloured from mSortOptionIdx: the chosen option gets the
        // accent colour and the others get text_sub.
        final ArrayAdapter<String> adapter= new ArrayAdapter<String>(mContext,R.layout.item_more_text,mSortOptionList){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView) v.findViewById(android.R.id.text1);
                if( position == mSortOptionIdx )
                    tv.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent));
                else
                    tv.setTextColor(ContextCompat.getColor(mContext, R.color.text_sub));
                return v;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                String str = adapter.getItem( position );
                utils.Logger.W(utils.Logger.getTag(), " Option clicked ... ::::" + str);


                // The index is found by comparing the clicked text with the string resources, so
                // it follows the array order 0 to 2. Text that matches none of them leaves the
                // index unchanged.
                if( str.contentEquals( getString(R.string.sort_option_1) ) )
                    mSortOptionIdx = 0;
                else if( str.contentEquals( getString(R.string.sort_option_2) ) )
                    mSortOptionIdx = 1;
                else if( str.contentEquals( getString(R.string.sort_option_3) ) )
                    mSortOptionIdx = 2;

                dialog.dismiss();
            }
        });


        android.view.Window window = dialog.getWindow();
        android.view.WindowManager.LayoutParams wlp = window.getAttributes();

        // Only the width is changed, to wrap the content; the other window attributes stay as they
        // are.
        wlp.width = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wlp);
        dialog.show();
    }


    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // The progress dialog shows at once. After 1000 ms the swipe spinner is set and the
            // list is reloaded.
            mProgressBar.show();
            mSwipeRefreshLayout.postDelayed(new Runnable() {
                @Override public void run() {
                    mSwipeRefreshLayout.setRefreshing(true);
                    onItemRefresh();
                }
            }, 1000);
        }
    };


    private void onItemRefresh() {
        // Without an adapter there is nothing to reload, so only the progress dialog is hidden.
        if( null == mAdapter ) {
            hideProgress();
            return;
        }

        // While getUserVisibleHint is false, nothing is reset or requested.
        if( !getUserVisibleHint() ){
            Logger.W(Logger.getTag(), "Not visible to user");
            return;
        }


        mItemCount = 0;
        isEndOfItems = false;
        mAdapter.clear();
        mGridView.getRecycledViewPool().clear();
        mAdapter.notifyDataSetChanged();

        // A request still in flight is for the old list. Its answer is dropped, and the new one
        // goes out now.
        bLoading = false;
        LoadItems();
        AdsManager.instance().CheckAndReloadAds(mContext);
    }


    private void LoadItems()
    {
        // A request already in flight turns this call into a no-op, apart from hiding the progress
        // dialog.
        if( bLoading ) {
            hideProgress();
            return;
        }

        // At the end of the list no request goes out. The swipe spinner and progress dialog are
        // stopped, and the empty view shows only if the adapter holds nothing.
        if( isEndOfItems )
        {
            if (mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }

            hideProgress();
            showEmpty( mAdapter.getItemCount() == 0 );
            return;
        }

        final HashMap<String, Object> params = new HashMap<String, Object>();
        if( mSortOptionIdx == 0 )
            params.put("sort", "latest");
        else if( mSortOptionIdx == 1 )
            params.put("sort", "rate");
        else if( mSortOptionIdx == 2 )
            params.put("sort", "download");


        if( mSelectedFilter == 0 )
            params.put("cat", "all");
        else if( mSelectedFilter == 1 )
            params.put("cat", "mcworld");
        else if( mSelectedFilter == 2 )
            params.put("cat", "mcpack");


        // start is the offset of the next page. After two pages of 20, mItemCount is 40 and start
        // is 40.
        if( mItemCount > 0 )
            params.put("start", mItemCount);
        if( null != mKeyword )
            params.put("q", mKeyword);


        // bLoading is set and cleared only on the main thread, which keeps at most one page
        // request in flight; a refresh or a new search clears it and drops the older answer. A
        // failed request clears it but leaves isEndOfItems as it was, so the next scroll to the
        // end tries again.
        bLoading = true;
        // Each request gets a new number. If a refresh comes while request 3 is pending, it sends
        // request 4, and the answer to 3 is dropped in the callback.
        final int request = ++mRequestCount;
        // Both calls are posted to the main thread, so the empty view hides and the progress
        // dialog shows after any work already queued there.
        showEmpty(false);
        showProgress();
        Thread thread = new Thread() {
            public void run() {
                NetworkManager.getInstance().getAddonsWithParameters(params, new NetworkManager.OnCompleteListener() {
                    @Override
                    public void onComplete(final boolean bSuccess, String statusCode, final Object result) {

                        guiThreadHandler.post( new Runnable() {
                            @Override
                            public void run() {

                                // A refresh or a new search has sent a newer request since.
                                if( request != mRequestCount )
                                    return;
                                // Only the answer to the latest request gets here, so only it
                                // clears bLoading.
                                bLoading = false;

                                if (mSwipeRefreshLayout.isRefreshing()) {
                                    mSwipeRefreshLayout.setRefreshing(false);
                                }

                                if( !bSuccess ) {
                                    UIUtils.MakeNetworkAlert(mContext, (org.json.JSONObject) result);
                                    hideProgress();
                                    return;
                                }

                                try {

                                    // A successful result that isn't a JSONArray adds nothing and
                                    // leaves mItemCount and isEndOfItems as they were. Only the
                                    // empty view is updated.
                                    if ( result instanceof org.json.JSONArray )
                                    {
                                        org.json.JSONArray array = (org.json.JSONArray)result;
                                        List list = JsonHelper.toList(array);
                                        parsingItems(list);
                                        // This counts every entry of the server array, including
                                        // any that parsingItems skips because they are not maps,
                                        // and none of the ad entries it adds.
                                        mItemCount += list.size();
                                        Logger.W(Logger.getTag(), "ITEM::: Count " + mItemCount );

                                        // Only an empty page marks the end. A short page that
                                        // still has items does not, so the end is seen only after
                                        // one more request.
                                        if( list.size() == 0 )
                                            isEndOfItems = true;
                                    }

                                    showEmpty( mAdapter.getItemCount() == 0 );

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                hideProgress();
                            }
                        });
                    }
                });
            }
        };
        thread.start();
    }


    private void parsingItems( List list )
    {
        // Only HashMap entries are kept, and each is copied into a new map, so the adapter holds
        // its own shallow copy.
        ArrayList _list = new ArrayList<>();

        for( Object obj : list ){
            if ( obj instanceof HashMap )
            {
                HashMap<String, Object> item = new HashMap<>((HashMap<String,Object>)obj);
                _list.add( item );
            }
        }

        double adRatio = 1;
        if(null!=mConfig)
            adRatio =  mConfig.getValue("ad_native_ratio_search").asDouble();
        Logger.W( Logger.getTag(), "DEBUG NATIVE :: Ratio :: " + adRatio + " :: " + mConfig);

        // Insert native ad placeholders at random positions spread over the page
        if( ItemAdapter.checkRatio(adRatio) ){
            // The ad count is the page size times ItemAdapter.getRandomIdxRatio(), rounded. With
            // 20 items and a returned 0.1 the count is 2. A count of 0 skips the loop, so the
            // division below never runs with zero.
            int count = (int)Math.round(ItemAdapter.getRandomIdxRatio()* _list.size());
            Logger.W( Logger.getTag(), "DEBUG NATIVE :: Insert Count ::  " + count + " :: " + _list.size());
            for( int i = 0; i <count; i++ ) {
                // Each pass uses the current list size, which has grown by one for every ad
                // already inserted. With 20 items and a count of 2, the slot width is 20/2 = 10 on
                // the first pass and 21/2 = 10 on the second, so ad 1 goes at 10 plus
                // ItemAdapter.getRandomIdx(10).
                int idx = (_list.size()/count)*i+ ItemAdapter.getRandomIdx(_list.size()/count);
                HashMap map = new HashMap<>();
                map.put("ADS",true);
                map.put("IDX",mAdIdx);
                // ID is the ad's position in the whole adapter, counting the items shown before
                // this page: with 40 shown and idx 7 it is 47.
                map.put("ID",mAdapter.getItemCount()+idx);
                if(null!=Constants.NATIVE_ADS_UNIT_ID)
                    map.put("AD_UNIT_ID", Constants.NATIVE_ADS_UNIT_ID);
                else
                    map.put("AD_UNIT_ID", "ca-app-pub-0000000000000000/0000000000");
                _list.add(idx, map);
                mAdIdx++;

                Logger.W( Logger.getTag(), "DEBUG NATIVE :: " + i +" :: " + map);
            }
        }

        Logger.W(Logger.getTag(), "Parsing.... " + _list);
        mAdapter.addAll(_list);
        mGridView.getRecycledViewPool().clear();
        // The insertion is signalled only for the appended range. For example, 40 items before
        // and 22 appended give positions 40 to 61.
        mAdapter.notifyItemRangeInserted(mAdapter.getItemCount()-_list.size(), _list.size());
    }


    /**
     * The size bits of screenLayout are masked out and compared with LARGE, so both large and
     * xlarge layouts count as tablets.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }


    /**
     * Uses the system display density and truncates. At density 2.625, 300 dp gives 787.5, which
     * becomes 787 px.
     */
    public static int dpToPx(int dp) {
        return (int)(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * This is the inverse of dpToPx, also truncated, so a round trip can lose a unit. 787 px at
     * 2.625 gives 299.8, which becomes 299 dp.
     */
    public static int pxToDp(int px) {
        return (int)(px / Resources.getSystem().getDisplayMetrics().density);
    }


    private void showProgress()
    {
        // Posted to the main thread, so it can be called from any thread. A missing dialog is
        // created first. IllegalArgumentException and BadTokenException, thrown when the window is
        // no longer usable, are printed instead of propagating.
        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if( null == mProgressBar ) {
                        mProgressBar = new ProgressDialog(mContext, R.style.MyTheme);
                        mProgressBar.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                        mProgressBar.setCancelable(false);
                    }
                    mProgressBar.show();
                } catch ( IllegalArgumentException e) {
                    e.printStackTrace();

                } catch ( WindowManager.BadTokenException e){
                    e.printStackTrace();

                }
            }
        });
    }


    private void hideProgress()
    {
        // Works like showProgress but dismisses the dialog instead of showing it, with the same
        // null check and the same two exceptions caught.
        guiThreadHandler.post( new Runnable() {
            @Override
            public void run() {
                try {
                    if( null == mProgressBar ) {
                        mProgressBar = new ProgressDialog(mContext, R.style.MyTheme);
                        mProgressBar.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                        mProgressBar.setCancelable(false);
                    }
                    mProgressBar.dismiss();
                } catch ( IllegalArgumentException e) {
                    e.printStackTrace();
                } catch ( WindowManager.BadTokenException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    private void showEmpty( final boolean bShow )
    {
        // Posted to the main thread, so it runs after any view changes already queued. If mEmpty
        // is null, it is looked up again from getView, which needs the fragment's view to exist.
        guiThreadHandler.post( new Runnable() {
            @Override
            public void run() {
                try {
                    if (null == mEmpty)
                        mEmpty = getView().findViewById(R.id.txt_empty);
                    if (bShow)
                        mEmpty.setVisibility(View.VISIBLE);
                    else
                        mEmpty.setVisibility(View.GONE);
                } catch ( IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });
    }


}
