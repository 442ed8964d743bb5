/*
 * Shows a searchable, paged list of add-ons with a category filter, a sort order and tappable
 * trending searches. Typing, the search button, pull-to-refresh, a filter change and scrolling to
 * the last row all lead to loadItems. loadItems builds request parameters from sortIndex,
 * filterIndex, offset and query, fetches on a background thread, and handles the answer on the
 * main thread through handler. Each answered page goes through appendItems, which may mix native
 * ad entries in before adding rows to the adapter. The fields loading, endReached, offset and
 * requestCount hold the paging state, and onCreateView must run first because it sets context and
 * handler.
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
import com.taldarel.mcpeaddons.AddonsApiClient;
import com.taldarel.mcpeaddons.AdsManager;
import com.taldarel.mcpeaddons.AddonUtils;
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

import utils.AnalyticsTracker;

/**
 * Keeps paging state for a single result list, so a new query, filter change or refresh resets
 * offset and endReached before fetching that list from its start.
 */
public class SearchFragment extends Fragment {

    /**
     * A distinct object per fragment, used as the key for EventBus registration in onStart and
     * removal in onStop.
     */
    private Object observerKey = new Object(){};

    /**
     * Shown only when the adapter holds no items; setEmptyState looks it up again from the root
     * view if it is still null.
     */
    private View emptyView;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Pull-to-refresh shows the progress dialog at once, then after 1000 ms turns the refresh
     * indicator on and reloads; the loadItems callback turns the indicator off again.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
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
     * Taken from getContext in onCreateView; used for dialogs and adapters, and cast to Activity
     * to hide the keyboard.
     */
    private Context context;
    /**
     * Bound to the main looper; every view change caused by a network callback is posted through
     * it.
     */
    private Handler handler;

    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView;
    private AddonListAdapter adapter;

    private ProgressDialog progressDialog;
    private boolean loading;
    /**
     * Set when a page comes back with zero items and cleared only by reload or search; while it is
     * set, loadItems sends no request.
     */
    private boolean endReached;
    // Counts the page requests sent. Only the latest one's answer is used.
    private int requestCount;

    private FirebaseRemoteConfig remoteConfig;
    /**
     * Static, so one value is shared by every instance and overwritten each time initViews runs.
     */
    private static int screenWidth;
    private static int screenHeight;
    private static boolean isLargeScreen;

    /**
     * Position in filterOptions: 0 sends cat=all, 1 sends cat=mcworld and 2 sends cat=mcpack.
     */
    private int filterIndex;
    private String[] filterOptions;
    private Spinner filterSpinner;

    /**
     * Set from the sort dialog: 0 sends sort=latest, 1 sends sort=rate and 2 sends sort=download;
     * it starts at 0.
     */
    private int sortIndex;
    private String[] sortOptions;

    /**
     * Text of the search box at the last search; null until the first one, after which it is sent
     * as q even when empty.
     */
    private String query;
    /**
     * Number of list items received for the current list, sent as start for the next page once it
     * is above zero.
     */
    private int offset;
    private EditText searchEditText;
    private LinearLayout trendingLayout;

    /**
     * Running count of ad entries this fragment has created, stored as IDX in each; reload and
     * search do not reset it.
     */
    private int adIndex = 0;


    /**
     * Multiplies by the system display density and truncates; for example 300 dp at density 2.75
     * gives 825 px.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Posted to the main thread, so any thread may call it; a dialog is created first if none
     * exists so dismiss has a target, and the two exceptions are printed and otherwise ignored.
     */
    private void dismissProgress() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(context, R.style.MyTheme);
                        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                        progressDialog.setCancelable(false);
                    }
                    progressDialog.dismiss();
                }catch(IllegalArgumentException ex) {
                    ex.printStackTrace();
                }catch (WindowManager.BadTokenException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Masks the size bits of screenLayout, so both the large and the xlarge size classes count as
     * large.
     */
    public static boolean isLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }


    /**
     * Restarts the current list from its first page using the current query, filter and sort. With
     * no adapter it only closes the progress dialog, and it returns early when the fragment is not
     * marked visible to the user.
     */
    private void reload() {
        if(adapter == null) {
            dismissProgress();
            return;
        }

        if (!getUserVisibleHint()) {
            DebugLog.logWarn(DebugLog.callerTag(), "Not visible to user");
            return;
        }

        // Both must be reset, or loadItems would ask for a later page or stop at once because the
        // old list had ended.
        offset = 0;
        endReached = false;
        adapter.clearItems();
        // Drops cached row views along with the cleared items before the adapter is told that all
        // data changed.
        recyclerView.getRecycledViewPool().clear();
        adapter.notifyDataSetChanged();

        // A request still in flight is for the old list. Its answer is dropped, and the new one
        // goes out now.
        loading = false;
        loadItems();
        AdsManager.getInstance().reloadIfNeeded(context);
    }

    /**
     * Copies every HashMap element of the page into a new map and skips any other element, then
     * may insert ad entries. It adds the result to the adapter and notifies only the inserted
     * range.
     */
    private void appendItems(List items) {
        List<HashMap> addonItems = new ArrayList<>();
        for(Object obj : items) {
            if(obj instanceof HashMap) {
                addonItems.add(new HashMap<>((HashMap<String, Object>) obj));
            }
        }

        // Stays 1.0 when remoteConfig is null, which happens when onCreateView found Play services
        // unavailable.
        double nativeRatio = 1.0;
        if(remoteConfig != null)
            nativeRatio = remoteConfig.getValue("ad_native_ratio_search").asDouble();

        DebugLog.logWarn(DebugLog.callerTag(), "DEBUG NATIVE :: Ratio :: " + nativeRatio + " :: " + remoteConfig);
        // Only when shouldShowNativeAd allows it is the ratio replaced by refreshNativeAdRatio;
        // insertCount is ratio times page size, rounded, so a ratio of 0.2 on 10 items gives 2
        // ads.
        if(AddonListAdapter.shouldShowNativeAd(nativeRatio)) {
           nativeRatio = AddonListAdapter.refreshNativeAdRatio();
           int insertCount = (int) Math.round(nativeRatio * addonItems.size());
           DebugLog.logWarn(DebugLog.callerTag(), "DEBUG NATIVE :: Insert Count ::  " + insertCount + " :: " + addonItems.size());
           // Each ad goes to a random position within its own slice of the list
           for(int index = 0; index < insertCount; index++) {
               // The slice width is recomputed from the growing list; with 10 items and 2 ads, the
               // first ad lands at 0 plus randomIndex(5), and the list then has 11 items, so the
               // second lands at 5 plus randomIndex(5).
               int insertIndex = (addonItems.size() / insertCount) * index + AddonListAdapter.randomIndex(addonItems.size() / insertCount);
               HashMap<String, Object> adItem = new HashMap<>();
               adItem.put("ADS", true);
               adItem.put("IDX", adIndex);
               // Equals the position the entry takes in the adapter: the count before this page is
               // added plus its index within the page.
               adItem.put("ID", adapter.getItemCount() + insertIndex);
               String adUnitId = Constants.NATIVE_ADS_UNIT_ID;
               // Used when Constants.NATIVE_ADS_UNIT_ID is null.
               if (adUnitId != null) {
                   adItem.put("AD_UNIT_ID", adUnitId);
               } else {
                   adItem.put("AD_UNIT_ID", "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
               }
               // Each insertion grows addonItems, so later slices are computed on the larger size
               // and any index after it shifts by one.
               addonItems.add(insertIndex, adItem);
               adIndex++;
               DebugLog.logWarn(DebugLog.callerTag(), "DEBUG NATIVE :: " + index + " :: " + adItem);
           }
        }

        DebugLog.logWarn(DebugLog.callerTag(), "Parsing.... " + addonItems);
        adapter.addItems(addonItems);
        recyclerView.getRecycledViewPool().clear();
        // The range starts at the count after addition minus the rows added; for example 30 rows
        // after adding 12 gives start 18 and length 12.
        adapter.notifyItemRangeInserted(adapter.getItemCount() - addonItems.size(), addonItems.size());
    }

    /**
     * Takes the query from the search box. An empty box stores "" in query and falls back to
     * reload, so later requests send q as empty rather than leaving it out.
     */
    private void search() {
        query = searchEditText.getText().toString();
        if(query.length() == 0) {
            reload();

            AddonUtils.hideKeyboard((Activity)context);
            return;
        }

        // The interstitial and the analytics event happen only for a non-empty query.
        AdsManager.getInstance().showSearchInterstitial(getActivity());
        AnalyticsTracker.getInstance().logSearch(query, null, null, null);

        adapter.clearItems();
        recyclerView.getRecycledViewPool().clear();
        adapter.notifyDataSetChanged();

        endReached = false;
        offset = 0;
        // Clearing loading lets the new first-page request go out even while an older one is
        // pending; the callback's request check then drops the older answer.
        loading = false;
        loadItems();

        AddonUtils.hideKeyboard((Activity)context);
    }


    /**
     * Does nothing without a layout, and keeps the layout hidden while it has no children,
     * whatever is asked. Showing it also empties the result list so trending searches take the
     * place of results.
     */
    private void setTrendingVisible(boolean visible) {
        DebugLog.logWarn(DebugLog.callerTag(), "Trending VISIBLE :: " + visible);
        if(trendingLayout == null) {
            return;
        }

        if(trendingLayout.getChildCount() == 0) {
            trendingLayout.setVisibility(View.GONE);
            return;
        }

        if(visible) {
            trendingLayout.setVisibility(View.VISIBLE);
            adapter.clearItems();
            recyclerView.getRecycledViewPool().clear();
            adapter.notifyDataSetChanged();
        }else {
            trendingLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Posted to the main thread; empty is captured from the call, so the last posted call decides
     * what shows.
     */
    private void setEmptyState(boolean empty) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if(emptyView == null)
                        emptyView = getView().findViewById(R.id.txt_empty);

                    if (empty) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                }catch(IllegalArgumentException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }


    /**
     * Posted to the main thread, creating the dialog the same way as dismissProgress when none
     * exists yet.
     */
    private void showProgress() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if(progressDialog == null) {
                        progressDialog = new ProgressDialog(context, R.style.MyTheme);
                        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                        progressDialog.setCancelable(false);
                    }
                    progressDialog.show();
                }catch(IllegalArgumentException ex) {
                    ex.printStackTrace();
                }catch (WindowManager.BadTokenException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }


    /**
     * Wires every view of the layout. It reads the screen size, sets up the list and its adapter,
     * the filter spinner, the search box and buttons, the trending row and the progress dialog.
     * context must already be set.
     */
    private void initViews(View view) {
        isLargeScreen = isLargeScreen(context);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        screenWidth = point.x;
        screenHeight = point.y;

        recyclerView = view.findViewById(R.id.gv_list);
        view.findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSortDialog();
            }
        });

        // Fits one column per 300 dp of width; for example 1600 px at density 2 gives 1600 / 600 =
        // 2 columns on a large screen. Other screens get 1, and the count is capped at 3.
        int spanCount = screenWidth / dpToPx(300);
        if (!isLargeScreen || spanCount <= 0)
            spanCount = 1;
        if (spanCount > 3)
            spanCount = 3;

        // One column uses a plain grid manager; more columns use a vertical staggered grid.
        if (spanCount == 1) {
            layoutManager = new WrapContentGridLayoutManager(context, spanCount);
        } else {
            layoutManager = new WrapContentStaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);
        }
        recyclerView.setLayoutManager(layoutManager);
        // Reaching the last row asks for the next page; loadItems itself ignores the call while a
        // request is pending or the list has ended.
        adapter = new AddonListAdapter(context, spanCount, new AddonListAdapter.LastItemListener() {
            @Override
            public void onLastItemViewed() {
                DebugLog.logWarn(DebugLog.callerTag(), "Last Item Viewd..");
                loadItems();
                // Pending ads reload only while more pages may come and MainActivity reports tab
                // index 2 as current.
                if(!endReached) {
                    if(context instanceof MainActivity && ((MainActivity) context).getCurrentTabIndex() == 2) {
                        DebugLog.logWarn(DebugLog.callerTag(), "Last Item Viewed.. Reload Ads Search");
                        AdsManager.getInstance().reloadPendingAds(context);
                    }
                }
            }
        });
        adapter.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(false);

        // The order of these labels must match the cat mapping in loadItems, since filterIndex is
        // the selected position.
        filterOptions = new String[]{getString(R.string.filter_all), getString(R.string.filter_mcworld), getString(R.string.filter_mcpack)};
        filterSpinner = view.findViewById(R.id.dd_filter);
        ArrayAdapter<String> filterAdapter = new ArrayAdapter<String>(context, R.layout.item_ddl_text, filterOptions);
        filterSpinner.setAdapter(filterAdapter);
        filterSpinner.setSelection(0);
        filterIndex = 0;

        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any selection stores the position and restarts the list from its first page.
                filterIndex = position;
                reload();
                DebugLog.logWarn(DebugLog.callerTag(), "Selected... " + filterOptions[filterIndex]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        emptyView = view.findViewById(R.id.txt_empty);
        // Visible from the start, before any results have arrived.
        emptyView.setVisibility(View.VISIBLE);

        swipeRefresh = view.findViewById(R.id.refresh);
        swipeRefresh.setOnRefreshListener(refreshListener);
        swipeRefresh.setColorSchemeResources(R.color.colorAccent);

        searchEditText = view.findViewById(R.id.etxt_search);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Show trending searches while the search box is empty
                setTrendingVisible(searchEditText.getText().length() == 0);

                // Showing trending already cleared the list when it has children, but clearing
                // here as well also covers an empty trending row; the empty state then follows the
                // adapter's count after clearing.
                if(searchEditText.getText().length() == 0) {
                    if(adapter != null) {
                        adapter.clearItems();
                        adapter.notifyDataSetChanged();
                        setEmptyState(adapter.getItemCount() == 0);
                    }
                }
            }
        });
        searchEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Key-up and other non-down events are ignored, so one Enter press, which sends
                // both down and up, searches only once.
                if(event != null && event.getAction() != KeyEvent.ACTION_DOWN)
                    return false;

                // Searches on the search IME action, on any action that comes without a key event,
                // or on an Enter key-down.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    DebugLog.logWarn(DebugLog.callerTag(), "Search  : event clicked " + event + " : " + actionId);
                    search();
                    return true;
                }
                return false;
            }
        });
        view.findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        trendingLayout = view.findViewById(R.id.trending_form);

        // Created here so the refresh listener can show it directly without going through
        // showProgress.
        progressDialog = new ProgressDialog(context, R.style.MyTheme);
        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
        progressDialog.setCancelable(false);
    }

    /**
     * Only one request runs at a time. While loading is set, extra calls just dismiss the progress
     * dialog. The flag is set before the thread starts and cleared on the main thread in the
     * callback, or by a reload or a new search, whose request then drops the older answer.
     */
    private void loadItems() {
        if(loading) {
            dismissProgress();
            return;
        }
        // Without a network call, it stops the refresh indicator, closes the dialog and updates
        // the empty state from the current count.
        if(endReached) {
            if(swipeRefresh.isRefreshing())
                swipeRefresh.setRefreshing(false);

            dismissProgress();
            setEmptyState(adapter.getItemCount() == 0);
            return;
        }

        final HashMap<String, Object> params = new HashMap<>();
        // An index outside 0 to 2 sends no sort parameter; the same holds for filterIndex and cat
        // below.
        if(sortIndex == 0)
            params.put("sort", "latest");
        else if(sortIndex == 1)
            params.put("sort", "rate");
        else if(sortIndex == 2)
            params.put("sort", "download");

        if(filterIndex == 0)
            params.put("cat", "all");
        else if(filterIndex == 1)
            params.put("cat", "mcworld");
        else if(filterIndex == 2)
            params.put("cat", "mcpack");
        // The first page leaves start out; later pages send the running offset.
        if(offset > 0) {
            params.put("start", offset);
        }
        if(query != null) {
            params.put("q", query);
        }

        loading = true;
        // The number is captured for the callback; for example, if request 3 is pending when a
        // reload sends request 4, the answer to 3 finds 3 != 4 and is dropped.
        final int request = ++requestCount;
        // The empty view is hidden while a page is loading.
        setEmptyState(false);
        showProgress();
        new Thread() {
            @Override
            public void run() {
                AddonsApiClient.getInstance().getAddons(params, new AddonsApiClient.ResponseCallback() {
                    @Override
                    public void onResult(final boolean success, final String message, final Object response) {
                        // The client's callback is not assumed to run on the main thread, so all
                        // handling is posted to handler.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A reload or a new search has sent a newer request since.
                                if (request != requestCount)
                                    return;
                                loading = false;
                                if(swipeRefresh.isRefreshing())
                                    swipeRefresh.setRefreshing(false);

                                // On failure, the response is read as a JSONObject for the error
                                // message. loading is already cleared, so a later scroll or
                                // refresh can try again.
                                if(!success) {
                                    UiMessages.showErrorResponse(context, (JSONObject)response);
                                    dismissProgress();
                                    return;
                                }

                                try {
                                    // Only a JSONArray answer adds rows. offset grows by the
                                    // page's own item count, not counting inserted ads; for
                                    // example 20 plus 20 gives 40, while a page of zero items ends
                                    // the list.
                                    if (response instanceof JSONArray) {
                                        List items = JsonUtils.jsonArrayToList((JSONArray) response);
                                        appendItems(items);
                                        offset += items.size();
                                        DebugLog.logWarn(DebugLog.callerTag(), "ITEM::: Count " + offset);
                                        if (items.size() == 0) {
                                            endReached = true;
                                        }
                                    }

                                    setEmptyState(adapter.getItemCount() == 0);
                                }catch (JSONException ex) {
                                    ex.printStackTrace();
                                }
                                dismissProgress();
                            }
                        });
                    }
                });
            }
        }.start();
    }


    /**
     * Fetches trending search terms once per view creation on a background thread and adds one
     * tappable row per term to trendingLayout on the main thread.
     */
    private void loadTrending() {
        new Thread() {
            @Override
            public void run() {
                AddonsApiClient.getInstance().getSearchStats(new AddonsApiClient.ResponseCallback() {
                    @Override
                    public void onResult(final boolean success, final String message, final Object response) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(!success) {
                                    UiMessages.showErrorResponse(context, (JSONObject) response);
                                    return;
                                }

                                try {
                                    List items = JsonUtils.jsonArrayToList((JSONArray) response);
                                    DebugLog.logWarn(DebugLog.callerTag(), "Trending..... " + items);
                                    for(int index = 0; index < items.size(); index++) {
                                        try {
                                            View trendingView =
                                                    getActivity().getLayoutInflater().inflate(R.layout.item_trending_text, null);
                                            TextView trendingText = trendingView.findViewById(R.id.trending_text);
                                            // The same string is the label and the tag, and a tap
                                            // reads the tag back into the search box before
                                            // searching.
                                            trendingText.setText(items.get(index).toString());
                                            trendingView.setTag(items.get(index).toString());
                                            trendingView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    String query = (String) v.getTag();
                                                    searchEditText.setText(query);
                                                    search();
                                                }
                                            });

                                            trendingLayout.addView(trendingView);
                                        }catch (NullPointerException ex) {}
                                    }

                                    // After all rows are added, visibility follows whether the
                                    // search box is currently empty.
                                    setTrendingVisible(searchEditText.getText().length() == 0);
                                }catch (JSONException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }
                });
            }
        }.start();
    }

    /**
     * Opens a title-less dialog listing the three sort labels, with the current choice tinted in
     * the accent colour.
     */
    private void showSortDialog() {
        final Dialog dialog = new Dialog(context);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_sort_option, null);
        dialog.setContentView(layout);
        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        sortOptions = new String[] {getString(R.string.sort_option_1), getString(R.string.sort_option_2), getString(R.string.sort_option_3)};
        ListView listView = dialog.findViewById(R.id.list);
        final ArrayAdapter<String> itemAdapter = new ArrayAdapter<String>(context, R.layout.item_more_text, sortOptions) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView text= v.findViewById(android.R.id.text1);
                if(position == sortIndex)
                    text.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
                else
                    text.setTextColor(ContextCompat.getColor(context, R.color.text_sub));
                return v;
            }
        };
        listView.setAdapter(itemAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String option = itemAdapter.getItem(position);
                DebugLog.logWarn(DebugLog.callerTag()," Option clicked ... ::::" + option);
                // The choice is matched by label text, not position; it only changes sortIndex, so
                // the new order applies to the next request that loadItems sends.
                if (option.contentEquals(getString(R.string.sort_option_1)))
                    sortIndex = 0;
                else if(option.contentEquals(getString(R.string.sort_option_2)))
                    sortIndex = 1;
                else if (option.contentEquals(getString(R.string.sort_option_3))) {
                    sortIndex = 2;
                }

                dialog.dismiss();
            }
        });

        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Only the width is changed, so the dialog is as wide as its content.
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.logWarn(DebugLog.callerTag(),"Activity Result..." + data + ", " + requestCode);
        // Acts only on an OK result for request codes 500 or 600, with data present and the
        // adapter already built.
        if(resultCode == Activity.RESULT_OK && (requestCode == 500 || requestCode == 600) && data != null && adapter != null) {
            // UPDATE_INFO takes precedence; RATE is only read when it is absent.
            if (data.hasExtra("UPDATE_INFO")) {
                HashMap<String, Object> updateInfo = (HashMap<String, Object>) data.getSerializableExtra("UPDATE_INFO");
                adapter.updateItem(updateInfo);

            }else {
                String addonId = null;
                if(data.hasExtra("EXTRA_ADDON_ID"))
                    addonId = data.getStringExtra("EXTRA_ADDON_ID");

                // A missing or empty add-on id is logged and nothing is updated.
                if(addonId == null || addonId.length() == 0) {
                    DebugLog.logWarn(DebugLog.callerTag(), "Update falied... empty addonId " + addonId);
                } else if (data.hasExtra("RATE")) {
                    HashMap<String, Object> rateInfo = (HashMap<String, Object>) data.getSerializableExtra("RATE");
                    adapter.updateReviewRate(addonId, rateInfo);
                }
            }
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // The order matters: context comes first, and remoteConfig is set only when Play services
        // are available, otherwise it stays null. handler is created before initViews and
        // loadTrending, because their callbacks post to it.
        View root = inflater.inflate(R.layout.fragment_search, container, false);
        context = getContext();
        if(AdsManager.getInstance().isPlayServicesAvailable(context))
            remoteConfig = FirebaseRemoteConfig.getInstance();

        handler = new Handler(Looper.getMainLooper());

        initViews(root);
        loadTrending();
        return root;
    }

    @Override
    public void onDestroy() {
        // Closes the progress dialog if it is still showing, then detaches the adapter from
        // DownloadManager.
        if(progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        DownloadManager.getInstance().removeAdapterListener(adapter);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.logWarn(DebugLog.callerTag(), "Resume.. search");
        // Rebinds all rows on return, so any item state changed elsewhere meanwhile is shown.
        if(adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop with the same key, so observation lasts only
        // while the fragment is started.
        EventBus.getInstance().register(observerKey);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getInstance().unregister(observerKey);
    }
}
