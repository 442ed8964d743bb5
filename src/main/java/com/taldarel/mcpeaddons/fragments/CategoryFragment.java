/*
 * Shows a paged grid of add-on items fetched from the network, with a sort dialog and a filter
 * spinner that each clear the list and reload it from the first page. LoadItems builds query
 * parameters from the current sort index, filter index and item count and calls NetworkManager on
 * a new thread. guiThreadHandler hands the answer back to the main thread, where parsingItems
 * mixes in native ad entries and appends the page to the adapter. The adapter's last-item callback
 * asks for the next page, while bLoading, mRequestCount and isEndOfItems keep requests from
 * overlapping and stop them after an empty page. Results from other screens arrive through
 * ActivityResultBus while the fragment is started and patch single items in place.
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
import com.taldarel.mcpeaddons.ActivityResultBus;
import com.taldarel.mcpeaddons.ActivityResultEvent;
import com.taldarel.mcpeaddons.AdsManager;
import com.taldarel.mcpeaddons.Constants;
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

/**
 *  1. main recycle view grid
 *  2. sort [latest | stars | downloads]
 *  3. filter [all | mcworld | mcpack]
 */
public class CategoryFragment extends Fragment {

  /**
   * Non-cancelable spinner built in InitUI; showProgress and hideProgress rebuild it if it is ever
   * null.
   */
  private ProgressDialog mProgressBar;
  /**
   * These four are static, so every instance of this fragment shares them and each InitUI call
   * overwrites them.
   */
  private static boolean isTablet;
  private static int screenWidth;
  private static int screenHeight;
  /**
   * Held between 1 and 3 by InitUI and passed to both the layout manager and the adapter.
   */
  private static int mColumnCount;

  private ItemAdapter mAdapter;
  private RecyclerView mGridView;
  private SwipeRefreshLayout mSwipeRefreshLayout;
  private RecyclerView.LayoutManager mLayoutManager;

  /**
   * Values 0, 1 and 2 become the "sort" parameter "latest", "rate" and "download" in LoadItems; it
   * starts at 0.
   */
  private int mSortOptionIdx;
  private String[] mSortOptionList;

  private Spinner mFilter;
  private String[] mFilterList;
  /**
   * Spinner position 0, 1 or 2, sent as the "cat" parameter "all", "mcworld" or "mcpack".
   */
  private int mSelectedFilter;

  /**
   * Registered in onStart and unregistered in onStop, so results posted while the fragment is
   * stopped are not forwarded to onActivityResult.
   */
  private Object mActivityResultSubscriber = new Object() {
    @Subscribe
    public void onActivityResultReceived(ActivityResultEvent evt) {
      int requestCode = evt.getRequestCode();
      int resultCode = evt.getResultCode();
      Intent data = evt.getData();
      CategoryFragment.this.onActivityResult(requestCode, resultCode, data);
    }
  };

  /**
   * Counts every ad entry created and is never reset by a refresh, so each ad gets a distinct IDX
   * across pages and refreshes.
   */
  private int mAdIdx = 0;
  /**
   * Number of received items since the last refresh, ads excluded, sent as "start" for the next
   * page; after two pages of 20 it is 40.
   */
  private int mItemCount;
  private Context mContext;
  /**
   * Set by an empty page; LoadItems stops requesting until onItemRefresh clears it.
   */
  private boolean isEndOfItems;
  private View mEmpty;
  /**
   * True from the moment a request is sent until its answer is handled on the main thread.
   */
  private boolean bLoading;
  // Counts the page requests sent. Only the latest one's answer is used.
  private int mRequestCount;
  /**
   * Stays null without Google Play services, which makes parsingItems use a ratio of 1.0.
   */
  private FirebaseRemoteConfig mConfig;

  public CategoryFragment() {

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_category, container, false);

    mContext = getContext();

    boolean gms = AdsManager.instance().isGooglePlayServicesAvailable(getActivity());
    if (gms)
      mConfig = FirebaseRemoteConfig.getInstance();

    // Created before InitUI; every view update from showProgress, hideProgress, showEmpty and the
    // network callback is posted through it to the main looper.
    guiThreadHandler = new Handler(Looper.getMainLooper());

    Logger.W(Logger.getTag(), "Created Category");
    InitUI(rootView);

    return rootView;
  }

  private Handler guiThreadHandler;

  @Override
  public void onResume() {
    super.onResume();
    Logger.W(Logger.getTag(), "Resume.. category");
  }

  @Override
  public void onStart() {
    super.onStart();

    ActivityResultBus.getInstance().register(mActivityResultSubscriber);
  }

  @Override
  public void onStop() {
    super.onStop();

    ActivityResultBus.getInstance().unregister(mActivityResultSubscriber);
  }

  @Override
  public void onDestroy() {
    // A showing dialog is dismissed before the fragment is destroyed so it is not left on the
    // activity window.
    if (mProgressBar != null && mProgressBar.isShowing())
      mProgressBar.dismiss();
    super.onDestroy();
  }

  /**
   * Only RESULT_OK with request code 500 or 600 is handled. An "UPDATE_INFO" map replaces the
   * whole item; otherwise a non-empty "EXTRA_ADDON_ID" plus a "RATE" map updates that item's
   * rating, and a missing or empty id is only logged.
   */
  @Override
  public void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    utils.Logger.W(utils.Logger.getTag(), "Activity Result..." + data + ", " + request);

    if (result == Activity.RESULT_OK) {
      if (request == 500 || request == 600) {
        if (data != null && mAdapter != null) {
          if (data.hasExtra("UPDATE_INFO")) {
            HashMap addon = (HashMap)data.getSerializableExtra("UPDATE_INFO");
            mAdapter.replace(addon);
          } else {
            String addonId = null;
            if (data.hasExtra("EXTRA_ADDON_ID"))
              addonId = data.getStringExtra("EXTRA_ADDON_ID");

            if (addonId != null && addonId.length() != 0) {
              if (data.hasExtra("RATE")) {
                HashMap rate = (HashMap)data.getSerializableExtra("RATE");
                mAdapter.replaceStatRate(addonId, rate);
              }
            } else
              Logger.W(Logger.getTag(), "Update falied... empty addonId " + addonId);
          }
        }
      }
    }
  }

  private void InitUI(View rootView) {
    // True for the large and xlarge screen size classes.
    isTablet = isTablet(mContext);
    Display display = getActivity().getWindowManager().getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);
    // Screen size in pixels, used only for the column count below.
    screenWidth  = size.x;
    screenHeight = size.y;

    mGridView = (RecyclerView) rootView.findViewById(R.id.gv_list);
    rootView.findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // sort options
        OpenSortDialog();
      }
    });

    {
      // Columns are screen width over 300 dp, forced to 1 on phones and kept within 1 to 3. At
      // density 2.0, 300 dp is 600 px, so 2560 px gives 4 and is cut to 3, while 1200 px gives 2.
      mColumnCount = screenWidth / dpToPx(300);
      if (!isTablet)
        mColumnCount = 1;
      else if (mColumnCount <= 0)
        mColumnCount = 1;

      if (mColumnCount > 3)
        mColumnCount = 3;

      // One column uses a plain grid; more use a staggered grid so items of different heights pack
      // per column.
      if (mColumnCount == 1)
        mLayoutManager = new WrapContentGridLayoutManager(mContext, mColumnCount);
      else
        mLayoutManager = new WrapContentStaggeredGridLayoutManager(mColumnCount,
                StaggeredGridLayoutManager.VERTICAL);

      mGridView.setLayoutManager(mLayoutManager);

      // Reaching the last item requests the next page, which LoadItems skips while a request is
      // pending. Unless the end was reached, ads are reloaded when the host is MainActivity with
      // tab 0 selected.
      mAdapter = new ItemAdapter(mContext, mColumnCount, new ItemAdapter.OnLastItemListener() {
        @Override
        public void onLastItemViewed() {
          Logger.W(Logger.getTag(), "Last Item Viewd..");

          LoadItems();
          //Ad
          if (!isEndOfItems) {
            if (mContext instanceof MainActivity) {
              MainActivity activity = (MainActivity) mContext;
              int currentTab = activity.getSelectedTab();
              if (currentTab == 0) {
                Logger.W(Logger.getTag(), "Last Item Viewed.. Reload Ads category");
                AdsManager.instance().reLoadAds(mContext);
              }
            }
          }
        }
      });

      mAdapter.setLayoutManager(mLayoutManager);
      mGridView.setAdapter(mAdapter);
      mGridView.setHasFixedSize(false);

      // Filter Option
      mFilterList = new String[] { getString(R.string.filter_all),
              getString(R.string.filter_mcworld),
              getString(R.string.filter_mcpack)};

      mFilter = (Spinner)rootView.findViewById(R.id.dd_filter);
      ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.item_ddl_text, mFilterList);
      mFilter.setAdapter(adapter);
      mFilter.setSelection(0);
      // Kept in step with the spinner's initial position so the first request uses "all".
      mSelectedFilter = 0;
      if (mFilter.getOnItemClickListener() == null) {
        mFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView<?> av, View view, int i, long l) {
            // Any selection clears the list and reloads; Android also reports the initial
            // selection once laid out, so this is where the first page is requested.
            mSelectedFilter = i;
            // reset and reload
            onItemRefresh();

            Logger.W(Logger.getTag(), "Selected... " + mFilterList[mSelectedFilter]);
          }

          @Override
          public void onNothingSelected(AdapterView<?> adapterView) {

          }
        });
      }

      // Empty View
      mEmpty = rootView.findViewById(R.id.txt_empty);
      // Hidden until a load result shows the adapter is empty.
      mEmpty.setVisibility(View.GONE);
    }

    mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh);
    mSwipeRefreshLayout.setOnRefreshListener(mRefreshListener);
    mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);

    // Not cancelable, so the user cannot close it while a request is pending.
    mProgressBar = new ProgressDialog(mContext, R.style.MyTheme);
    mProgressBar.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
    mProgressBar.setCancelable(false);
  }

  /**
   * Opens a title-less dialog with the three sort options, marks the current one in the accent
   * color, and on a tap stores the new index and reloads.
   */
  private void OpenSortDialog() {
    final Dialog dialog = new Dialog(mContext);
    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

    LayoutInflater layoutInflater = getActivity().getLayoutInflater();
    View view = layoutInflater.inflate(R.layout.dialog_sort_option, null);
    dialog.setContentView(view);

    dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });

    // Rebuilt each time the dialog opens, in the same order as the indexes 0 to 2.
    mSortOptionList = new String[]{getString(R.string.sort_option_1),
            getString(R.string.sort_option_2),
            getString(R.string.sort_option_3)
    };

    ListView listview = (ListView) dialog.findViewById(R.id.list);
    final ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.item_more_text, mSortOptionList) {
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        TextView text = v.findViewById(android.R.id.text1);
        // getView runs again for every row, so the highlight follows mSortOptionIdx as it stood
        // when the dialog opened.
        if (position == mSortOptionIdx)
          text.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent));
        else
          text.setTextColor(ContextCompat.getColor(mContext, R.color.text_sub));

        return v;
      }
    };

    listview.setAdapter(adapter);

    listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String text = adapter.getItem(position);
        utils.Logger.W(utils.Logger.getTag(), " Option clicked ... ::::" + text);

        // The index comes from matching the tapped text against the string resources; with this
        // order it equals the tapped position.
        if (text.contentEquals(getString(R.string.sort_option_1)))
          mSortOptionIdx = 0;
        else if (text.contentEquals(getString(R.string.sort_option_2)))
          mSortOptionIdx = 1;
        else if (text.contentEquals(getString(R.string.sort_option_3)))
          mSortOptionIdx = 2;

        onItemRefresh();

        dialog.dismiss();
      }
    });

    // Width is set after the content view so the dialog shrinks to its list instead of the default
    // width.
    Window window = dialog.getWindow();
    WindowManager.LayoutParams wlp = window.getAttributes();
    wlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
    window.setAttributes(wlp);

    dialog.show();
  }

  /**
   * Clears the list and paging state and requests page one. With no adapter it only hides
   * progress; when the fragment is not visible to the user, nothing is reset and the old list
   * stays.
   */
  private void onItemRefresh() {
    if (mAdapter == null) {
      hideProgress();
      return;
    }

    if (!getUserVisibleHint()) {
      Logger.W(Logger.getTag(), "Not visible to user");
      return;
    }
    mItemCount = 0;
    isEndOfItems = false;
    mAdapter.clear();
    // Cached item views are dropped along with the data so none from the old list are reused.
    mGridView.getRecycledViewPool().clear();
    mAdapter.notifyDataSetChanged();

    // A request still in flight is for the old list. Its answer is dropped, and the new one goes
    // out now.
    bLoading = false;
    LoadItems();

    AdsManager.instance().CheckAndReloadAds(mContext);
  }

  /**
   * Shows the progress dialog, then waits 1000 ms before turning on the swipe spinner and
   * reloading from the first page.
   */
  private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
    @Override
    public void onRefresh() {
      mProgressBar.show();
      showProgress();

      mSwipeRefreshLayout.postDelayed(
              new Runnable() {
                @Override
                public void run() {
                  mSwipeRefreshLayout.setRefreshing(true);
                  // refresh items
                  onItemRefresh();
                }
              }, 1000);
    }
  };

  /**
   * Returns early while a request is pending. At the end of items it stops the spinners and shows
   * the empty text when there is nothing to list; otherwise it sends one page request.
   */
  private void LoadItems() {
    if (bLoading) {
      hideProgress();
      return;
    }

    // The refresh spinner is stopped here too, since no request will come back to stop it.
    if (isEndOfItems) {
      if (mSwipeRefreshLayout.isRefreshing())
        mSwipeRefreshLayout.setRefreshing(false);

      hideProgress();
      showEmpty(0 == mAdapter.getItemCount());
      return;
    }

    // load item from remote
    bLoading = true;
    // Each request keeps its own number. If page request 3 is pending and a refresh sends 4, the
    // answer to 3 finds 3 != 4 and is dropped without touching the list or bLoading.
    final int request = ++mRequestCount;
    // During a swipe refresh the swipe spinner already shows progress.
    if (!mSwipeRefreshLayout.isRefreshing())
      showProgress();

    final HashMap params = new HashMap<>();

    // sort
    if (mSortOptionIdx == 0)
      params.put("sort", "latest");
    else if (mSortOptionIdx == 1)
      params.put("sort", "rate");
    else if (mSortOptionIdx == 2)
      params.put("sort", "download");

    // filter
    if (mSelectedFilter == 0)
      params.put("cat", "all");
    else if (mSelectedFilter == 1)
      params.put("cat", "mcworld");
    else if (mSelectedFilter == 2)
      params.put("cat", "mcpack");

    // Left out for the first page; later pages pass the count of items already received.
    if (mItemCount > 0)
      params.put("start", mItemCount);


    Logger.W(Logger.getTag(), "Load Item... " + params);

    // The network call starts on a new thread, and its answer is posted back to the main thread
    // because it touches views and shared fields.
    Thread thread = new Thread() {
      @Override
      public void run() {
        NetworkManager.getInstance().getAddonsWithParameters(params, new NetworkManager.OnCompleteListener() {
          @Override
          public void onComplete(boolean bSuccess, String message, final Object obj) {
            guiThreadHandler.post(new Runnable() {
              @Override
              public void run() {
                // A refresh has sent a newer request since.
                if (request != mRequestCount)
                  return;
                // Progress and bLoading are cleared for both success and failure, so the next
                // scroll can request again.
                hideProgress();
                bLoading = false;

                if (mSwipeRefreshLayout.isRefreshing())
                  mSwipeRefreshLayout.setRefreshing(false);

                if (!bSuccess) {
                  // On failure the returned object is cast to JSONObject for the network alert,
                  // and the page count stays unchanged.
                  UIUtils.MakeNetworkAlert(mContext, (JSONObject)obj);
                  return;
                }

                try {
                  // Only a JSONArray counts as a page; any other object leaves the counts alone,
                  // though the empty view is still updated.
                  if (obj instanceof  JSONArray) {
                    JSONArray array = (JSONArray)obj;
                    List list = JsonHelper.toList(array);

                    parsingItems(list);

                    // Add count
                    mItemCount += list.size();

                    // An empty page marks the end.
                    if (list.size() == 0)
                      isEndOfItems = true;
                  }
                  showEmpty(0 == mAdapter.getItemCount());

                } catch (JSONException e) {
                  e.printStackTrace();
                }
              }
            });
          }
        });
      }
    };

    thread.start();
  }


  /**
   * Copies each map in the page into a new HashMap and drops other entries, may insert ad entries,
   * then appends the batch to the adapter.
   */
  private void parsingItems(List list) {
    ArrayList<HashMap> arrLists = new ArrayList<>();

    for (Object obj: list) {
      if (obj instanceof HashMap)
        arrLists.add(new HashMap((HashMap) obj));
    }

    double ratio = 1.0;
    // Remote config key "ad_native_ratio_main" replaces the default 1.0 when GMS is present.
    if (mConfig != null)
      ratio = mConfig.getValue("ad_native_ratio_main").asDouble();

    Logger.W(Logger.getTag(), "DEBUG NATIVE :: Ratio :: " + ratio + " :: " + mConfig);

    if (ItemAdapter.checkRatio(ratio)) {
      // Ratio
      double nRandomAds = ItemAdapter.getRandomIdxRatio();
      // The ad count is a random ratio times the page size, rounded; with 20 items and 0.1 that
      // gives 2 ads.
      int nInsertCount = (int) Math.round(nRandomAds * arrLists.size());
      double insRatio = ItemAdapter.getRandomIdxRatio();
      long nCount = Math.round(insRatio * arrLists.size());

      Logger.W(Logger.getTag(), "DEBUG NATIVE :: Insert Count :: " + " " + nInsertCount + " :: " + arrLists.size() + " :: " +  nCount);

      for (int i = 0; i < nInsertCount; i++) {
        // The page is split into nInsertCount equal segments and ad i is placed at the start of
        // segment i plus ItemAdapter.getRandomIdx of the segment size. With 20 items and 2 ads the
        // segments are 10, so ad 1 goes at 10 plus that offset.
        int insertPos = arrLists.size() / nInsertCount * i + ItemAdapter.getRandomIdx(arrLists.size() / nInsertCount);

        HashMap adItem = new HashMap();
        adItem.put("ADS", true);
        adItem.put("IDX", mAdIdx);
        // The ID is the ad's adapter position right after this batch is appended.
        adItem.put("ID", mAdapter.getItemCount() + insertPos);
        if (Constants.NATIVE_ADS_UNIT_ID != null)
          adItem.put("AD_UNIT_ID", Constants.NATIVE_ADS_UNIT_ID);
        else
          adItem.put("AD_UNIT_ID", "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        // Inserting shifts later items, so later ads land relative to the grown list.
        arrLists.add(insertPos, adItem);
        mAdIdx ++;

        Logger.W(Logger.getTag(), "DEBUG NATIVE :: " + i + " :: " + adItem );
      }
    }

    if (arrLists.size() > 0) {
      mAdapter.addAll(arrLists);

      // refresh list
      mGridView.getRecycledViewPool().clear();
      // Starts at the first new position: with 40 items before and 22 added, the count is 62, so
      // the range is 40 to 61.
      mAdapter.notifyItemRangeInserted(mAdapter.getItemCount() - arrLists.size(), arrLists.size());
    }
  }

  /**
   * Compares only the size bits of screenLayout, so large and xlarge both count.
   */
  public static boolean isTablet(Context context) {
    return (context.getResources().getConfiguration().screenLayout
        & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
  }

  public static int dpToPx(int dp) {
    // Uses the system display density and truncates; 300 dp at density 2.625 gives 787 px.
    return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
  }

  public static int pxToDp(int px) {
    // The inverse of dpToPx, also truncated toward zero.
    return (int) (px / Resources.getSystem().getDisplayMetrics().density);
  }

  /**
   * Posted to the main thread; the dialog is shown only while the fragment has an activity, and an
   * IllegalArgumentException from the window is logged.
   */
  private void showProgress() {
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
        } catch (IllegalArgumentException ex) {
          ex.printStackTrace();
        }
      }
    });
  }

  /**
   * Posted like showProgress, so it runs after any show posted earlier; it dismisses only a
   * showing dialog and only while attached to an activity.
   */
  private void hideProgress() {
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
        } catch (IllegalArgumentException ex) {
          ex.printStackTrace();
        }
      }
    });
  }

  /**
   * Posted to the main thread; the view is looked up from the fragment root only when the field is
   * null.
   */
  private void showEmpty(boolean bShow) {
    guiThreadHandler.post(new Runnable() {
      @Override
      public void run() {
        try {
          if (mEmpty == null)
            mEmpty = getView().findViewById(R.id.txt_empty);

          if (bShow)
            mEmpty.setVisibility(View.VISIBLE);
          else
            mEmpty.setVisibility(View.GONE);
        } catch (IllegalArgumentException ex) {
          ex.printStackTrace();
        }
      }
    });
  }
}
