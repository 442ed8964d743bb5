/*
 * Lists addon files from the app's download folder and lets the user open, remove or uninstall
 * them. When that folder is not a directory, it lists file paths stored as preference values
 * instead. loadAddons turns each file into a HashMap row held in downloadedItems and sorts the
 * rows. It then posts to the main thread to rebuild the filter spinner and hand the rows to
 * AddonAdapter through refreshList. The adapter keeps an unfiltered list and a copy filtered by
 * category; every position it reports, including the tag on each row's button, indexes whichever
 * list the current filter selects. Searching, swipe-to-refresh, the refresh button and tab changes
 * all reset state and reload, and the loader, adapter and spinner share the activity fields
 * selectedTab, selectedFilter, searchQuery, categories and latestDates.
 */
package com.taldarel.mcpeaddons.manage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.taldarel.mcpeaddons.AddonDetailActivity;
import com.taldarel.mcpeaddons.R;
import com.taldarel.mcpeaddons.DownloadManager;
import com.taldarel.mcpeaddons.AddonUtils;
import com.taldarel.mcpeaddons.DebugLog;
import com.taldarel.mcpeaddons.Addon;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import utils.AnalyticsTracker;

public class ManageAddonsActivity extends Activity {

    private final String mojangPath = "/games/com.mojang/";
    private final String behaviorPacksPath = "/behavior_packs";
    private final String resourcePacksPath = "/resource_packs";
    private final int maxEntries = 30;
    private Context context;
    /**
     * Index of the visible tab: 0 for downloaded, 1 for installed. The adapter, the click
     * handlers, the spinner labels and the empty-view text all branch on it.
     */
    private int selectedTab;
    private Button downloadedTab;
    private Button installedTab;
    private View emptyView;
    private Handler mainHandler;
    /**
     * Rows built by loadAddons, each a HashMap with string keys such as path, name, category,
     * date, addonid, title, empty, key and addon_recent.
     */
    private ArrayList downloadedItems;
    private ArrayList installedItems;
    private SwipeRefreshLayout refreshLayout;
    private ListView addonList;
    private AddonAdapter addonAdapter;
    private ProgressDialog progressDialog;
    private Spinner filterSpinner;
    private String[] filterLabels;
    /**
     * Label chosen in the spinner. addItems reapplies it, so newly added rows are filtered the
     * same way until setupFilterSpinner resets it to the first label.
     */
    private String selectedFilter;
    /**
     * selectTab already clears everything and queues a reload. The spinner and list rebuilt here
     * therefore show the cleared state until the queued loadAddons posts its own rebuild.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            selectTab(v);
            setupFilterSpinner();
            refreshList();
        }
    };
    /**
     * Created without a looper argument, so it binds to the looper of the thread constructing the
     * activity, which is the main thread. loadAddons therefore runs on the UI thread, after the
     * progress dialog post queued just before it.
     */
    Handler handler = new Handler();
    private EditText searchField;
    /**
     * Trimmed search text. addAddonFile and the preferences branch of loadAddons drop rows whose
     * name does not contain it, ignoring case; null or empty means no search.
     */
    private String searchQuery;
    private SharedPreferences prefs;
    /**
     * Distinct file extensions seen by addAddonFile, compared ignoring case. They become the
     * downloaded tab's filter labels after the first label.
     */
    private ArrayList<String> categories = new ArrayList<>();
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Posts the reload 500 ms later. setRefreshing(true) keeps the indicator visible until
            // the final main-thread post of loadAddons turns it off.
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                    refreshAll();
                }
            }, 500);
        }
    };

    @Override
    public void finish() {
        super.finish();
        // Plays the reverse of the slide set in onCreate as the activity closes.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        setContentView(R.layout.activity_manage_addons);

        context = this;
        mainHandler = new Handler(getMainLooper());
        // Same preferences file that loadAddons reads as a fallback and removeAddon cleans up. Its
        // String values are treated as addon file paths.
        prefs = getSharedPreferences("PREF_MCPE_ADDONS", MODE_PRIVATE);

        installedItems = new ArrayList();
        downloadedItems = new ArrayList();

        // Views and the adapter must exist before reloadAddons, because the loader's final post
        // calls setupFilterSpinner and refreshList on them.
        initViews();
        reloadAddons();

        AnalyticsTracker.getInstance().logCustomEventSafe("Open Manage Addons",null);

    }

    @Override
    public void onDestroy() {
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // dismissed first.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Runs on the main thread. If showProgress never created the dialog, one is created so dismiss
     * has a target; window errors from a finishing activity are only printed.
     */
    private void dismissProgress() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(context, R.style.MyTheme);
                        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                        progressDialog.setCancelable(false);
                    }
                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Both posts go to the main looper in this order, so the dialog is shown before loadAddons
     * starts its work.
     */
    private void reloadAddons() {
        showProgress();
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadAddons();
            }
        });
    }

    // Refresh list = reset all states then
    // reload
    private void refreshAll() {
        // latestDates must be cleared along with the lists. Otherwise dates from files no longer
        // present would reach addon_recent and stop loadAddons from clearing the stored addons.
        latestDates.clear();
        downloadedItems.clear();
        installedItems.clear();
        addonAdapter.clearItems();
        addonAdapter.notifyDataSetChanged();
        reloadAddons();
        AddonUtils.hideKeyboard(((Activity) context));
        searchField.clearFocus();
    }

    /**
     * Removes a downloaded row: it deletes the file, drops the stored addon when the file's id
     * folder becomes empty, removes the matching preference entry and finally the row. position
     * indexes the adapter's current, possibly filtered, list.
     */
    private void removeAddon(int position) {

        DebugLog.logWarn(DebugLog.callerTag(), "Remove Download Selected.." + position);

        Map addonData = addonAdapter.getItem(position);

        DebugLog.logWarn(DebugLog.callerTag(), "Uninstall Selected.." + addonData);

        if (addonData == null || !addonData.containsKey("path"))
            return;

        String filePath = addonData.get("path").toString();

        File addonFile = new File(filePath);

        if (addonFile.exists()) {

            // The stored addon is dropped only when the file sits directly in a folder named after
            // the addon id, ignoring case. Otherwise both values are reset, so the empty-folder
            // check below is skipped.
            File parentFile = null;
            String addonId = null;
            if (addonData.containsKey("addonid")) {
                addonId = String.valueOf(addonData.get("addonid"));
                parentFile = addonFile.getParentFile();
                if (!(parentFile.isDirectory() && parentFile.getName().equalsIgnoreCase(addonId))) {
                    parentFile = null;
                    addonId = null;
                }
            }

            if (addonFile.delete()) {
                Toast.makeText(context, getString(R.string.uninstalled), Toast.LENGTH_SHORT).show();

                if (addonId != null && parentFile != null) {
                    DebugLog.logWarn(DebugLog.callerTag(),
                            "delete check.. get count.. " + parentFile.listFiles().length);
                    // The folder is counted after the delete. For example, a folder holding two
                    // packs keeps its stored addon when the first pack is removed and loses it
                    // when the second one goes.
                    if (parentFile.listFiles().length == 0) {
                        AddonUtils.removeStoredAddon(context, addonId);
                        onStorageEmptied();
                    }
                }
            }
        }

        // Rows from the folder scan carry no key, so the first preference whose String value
        // equals the path, ignoring case, is found and removed. This runs even when the file was
        // missing or could not be deleted.
        if (!addonData.containsKey("key")) {
            Map prefsObj = prefs.getAll();
            Object prefKeyObj;
            for (Iterator it = prefsObj.keySet().iterator(); it.hasNext();) {
                prefKeyObj = it.next();

                if (prefKeyObj instanceof String) {
                    String prefKey = prefKeyObj.toString();
                    if (prefsObj.get(prefKey) instanceof String) {
                        try {
                            if (((String) prefsObj.get(prefKey))
                                    .equalsIgnoreCase(filePath)) {
                                prefs.edit().remove(prefKey).commit();
                                DebugLog.logWarn(DebugLog.callerTag(),
                                        "Remove.. from sp " + filePath + " :: " + prefKey);
                                // Remove and then exit
                                break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        } else {
            // Rows built from preferences keep their own key, so that entry is removed directly.
            String prefKey = addonData.get("key").toString();
            prefs.edit().remove(prefKey).commit();
        }

        // The row leaves the list even if the file delete failed.
        addonAdapter.removeItem(position);
        addonAdapter.notifyDataSetChanged();

    }

    private void onStorageEmptied() {
        // Intentionally left empty
    }

    /**
     * With an empty query, refreshAll reloads without any search because searchQuery is now empty.
     * Otherwise the same reset steps as refreshAll run, and loadAddons applies the query while it
     * scans.
     */
    private void performSearch() {

        searchQuery = searchField.getText().toString().trim();

        DebugLog.logWarn(DebugLog.callerTag(), "Search  : " + searchQuery);

        // Reload all if search query is empty
        if (searchQuery.length() == 0) {
            refreshAll();
            return;
        }

        latestDates.clear();
        installedItems.clear();
        downloadedItems.clear();
        addonAdapter.clearItems();
        addonAdapter.notifyDataSetChanged();

        reloadAddons();

        AddonUtils.hideKeyboard(((Activity) context));

        searchField.clearFocus();

    }

    /**
     * Copies the current tab's rows into the adapter. addItems reapplies selectedFilter, so the
     * empty view follows the filtered count rather than the total.
     */
    private void refreshList() {
        addonAdapter.clearItems();

        ArrayList sourceList = selectedTab == 0 ? downloadedItems : installedItems;
        addonAdapter.addItems(sourceList);
        addonAdapter.notifyDataSetChanged();

        updateEmptyView(addonAdapter.getCount() == 0);

    }


    // region ================================== INIT VIEWS
    private void initViews() {

        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads everything from disk and clears the search field's focus.
                refreshAll();
            }
        });

        ((TextView) findViewById(R.id.txt_title)).setText(getString(R.string.manage_addons));

        refreshLayout = findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);
        refreshLayout.setEnabled(true);

        addonList = findViewById(R.id.list_addons);
        addonAdapter = new AddonAdapter(context);
        // A null filter makes getCount and getItem use the unfiltered list until a label is
        // selected.
        addonAdapter.setFilter(null);
        addonList.setAdapter(addonAdapter);
        addonList.setClickable(true);
        addonList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Only rows on the downloaded tab open details, and only those with an addonid,
                // which addAddonFile sets for files inside a folder.
                if (selectedTab == 0) {
                    Map item = addonAdapter.getItem(position);

                    DebugLog.logWarn(DebugLog.callerTag(), "Clicked Item.. " + position + " : " + item);

                    if (item.containsKey("addonid")) {

                        String addonId = String.valueOf(item.get("addonid"));
                        Intent detailIntent = new Intent(context,
                                AddonDetailActivity.class);
                        detailIntent.putExtra("ADDONID", addonId);
                        context.startActivity(detailIntent);
                        // The event attributes are parsed from a JSON literal into a Map for the
                        // tracker.
                        AnalyticsTracker.getInstance().logCustomEventSafe("Open Detail Addon",new Gson().fromJson("{'from':'manage addon using addonid'}",Map.class));
                    }
                }
            }
        });

        addonList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int state) {
                // Swipe refresh is allowed only while the list rests with its first child at or
                // below the top edge, or with no children. Any other scroll state turns it off, so
                // a downward swipe in the middle of the list scrolls instead of refreshing.
                if (state == SCROLL_STATE_IDLE) {
                    try {
                        DebugLog.logWarn(DebugLog.callerTag(),
                                "SCROLL : " + state + " check :: " + addonList.getChildCount() + " :: "
                                        + addonList.getChildAt(0).getTop());
                        if (
                                addonList.getChildCount() == 0
                                        || addonList.getChildAt(0).getTop() >= 0) {
                            // We are at the top
                            refreshLayout.setEnabled(true);
                        }
                    } catch (Exception e) {
                        // Any failure while reading the first child leaves refresh disabled.
                        refreshLayout.setEnabled(false);
                        e.printStackTrace();
                    }
                }else {
                    refreshLayout.setEnabled(false);
                }
            }


            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        emptyView = findViewById(R.id.txt_empty);
        // Hidden until updateEmptyView decides based on the adapter's count.
        emptyView.setVisibility(View.GONE);

        searchField = findViewById(R.id.etxt_search);
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView view, int actionId,
                                          KeyEvent event) {
                // Key events other than ACTION_DOWN are ignored, so a hardware Enter searches
                // once, on press, and not again on release.
                if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }

                // A null event comes from an IME action without a key event, so any such action
                // also triggers a search.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    DebugLog.logWarn(DebugLog.callerTag(),
                            "Search  : event clicked " + event + " : " + actionId);
                    performSearch();
                    return true;
                }

                return false;
            }
        });
        findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performSearch();
            }
        });

        // =================================================================== ADDONS
        downloadedTab = findViewById(R.id.tab_downloaded);
        installedTab = findViewById(R.id.tab_installed);

        downloadedTab.setOnClickListener(tabClickListener);
        installedTab.setOnClickListener(tabClickListener);

        // Make default selected
        downloadedTab.setSelected(true);
        // 0 selects the downloaded tab, whose labels setupFilterSpinner builds next.
        selectedTab = 0;

        setupFilterSpinner();

    }

    /**
     * Holds allItems and a filteredItems copy built by setFilter. getCount, getItem and removeItem
     * all use filteredItems unless the filter is null or lowercases to "all", so every position
     * refers to the list on screen.
     */
    private class AddonAdapter extends BaseAdapter {

        // ===========================================================
        // Fields
        // ===========================================================

        private final LayoutInflater inflater;
        private final ArrayList<HashMap> allItems;

        private ArrayList<HashMap> filteredItems;
        private String filterCategory;
        private final Context context;


        /**
         * Reads the row position from the tag that getView put on the button. Downloaded rows are
         * removed at once; installed rows are uninstalled only after the dialog is confirmed.
         */
        private View.OnClickListener removeClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // position is final so the dialog callback can use it once the user confirms.
                final int position = (int) v.getTag();
                if (selectedTab == 0) {
                    // Downloaded tab then remove item
                    removeAddon(position);
                } else {
                    try {

                        new MaterialDialog.Builder(context)
                                .content(R.string.dialog_uninstall_desc)
                                .positiveColorRes(R.color.warm_pink).positiveText(R.string.dialog_uninstall)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        dialog.dismiss();
                                        uninstallAddon(position);
                                    }
                                })
                                .negativeColorRes(R.color.slate).negativeText(R.string.dialog_cancel).onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss();
                            }
                        }).show();
                    } catch (MaterialDialog.DialogException e) {
                        e.printStackTrace();
                    }

                }
            }
        };

        // ===========================================================
        // Constructors
        // ===========================================================

        @SuppressWarnings("unchecked")
        public AddonAdapter(Context _context) {
            this.context = _context;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.allItems = new ArrayList<HashMap>();
            this.filteredItems = new ArrayList<HashMap>();
        }

        // ===========================================================
        // Getter & Setter
        // ===========================================================

        public void addItems(List<HashMap> list) {
            // Appends the rows, then rebuilds filteredItems for selectedFilter so the filtered
            // view includes them.
            this.allItems.addAll(list);
            setFilter(selectedFilter);
        }

        public void clearItems() {
            // Only the unfiltered list is cleared here; filteredItems keeps its rows until the
            // next addItems or setFilter rebuilds it.
            this.allItems.clear();
        }

        @Override
        public HashMap getItem(int position) {
            // A negative position returns null, which getView relies on when it looks at the row
            // before position 0.
            if (position < 0)
                return null;

            if (this.filterCategory != null
                    && !this.filterCategory.toLowerCase().contentEquals("all")) {
                return this.filteredItems.get(position);
            }
            return this.allItems.get(position);

        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressWarnings("unchecked")
        public HashMap removeItem(int position) {
            HashMap removedItem = null;
            if (this.filterCategory != null
                    && !this.filterCategory.toLowerCase().contentEquals("all")) {
                // remove(Object) uses HashMap equality, which compares entries, and removes the
                // first equal map it finds in allItems.
                removedItem = this.filteredItems.remove(position);
                // Also remove it from all other items
                // using reference
                this.allItems.remove(removedItem);
            } else {
                removedItem = this.allItems.remove(position);
            }

            return removedItem;

        }

        /**
         * Stores the filter as given and collects the rows whose category equals it, ignoring
         * case; rows with no category never match. For example, filter "mcpack" keeps rows of
         * category "MCPACK" and "mcpack". A null filter leaves filteredItems empty.
         */
        public void setFilter(String filter) {
            this.filteredItems.clear();

            this.filterCategory = filter;
            DebugLog.logWarn(DebugLog.callerTag(), "Filter.. " + filter);
            if (filter != null) {
                filter = filter.toLowerCase();
                for (HashMap item : this.allItems) {

                    if (item.containsKey("category")) {
                        String category = item.get("category").toString();
                        if (filter.contentEquals(category.toLowerCase())) {
                            this.filteredItems.add(item);
                        }
                    }

                }

            }
        }

        // ===========================================================
        // Methods
        // ===========================================================

        @Override
        public int getCount() {
            if (filterCategory != null
                    && !filterCategory.toLowerCase().contentEquals("all")) {
                return this.filteredItems.size();
            }
            return this.allItems.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view;

            // Each row is inflated once and its subviews are cached in a ViewHolder stored as the
            // tag. Recycled views reuse that holder, so every branch below must set visibility
            // both ways.
            if (convertView == null) {

                final ViewHolder holder = new ViewHolder();

                view = inflater.inflate(R.layout.item_manage_addons, parent,
                        false);

                holder.putView("txt_type", view.findViewById(R.id.txt_addon_type));
                holder.putView("txt_title", view.findViewById(R.id.txt_addon_title));
                holder.putView("txt_name", view.findViewById(R.id.txt_addon_name));
                holder.putView("txt_downloaded",
                        view.findViewById(R.id.txt_addon_downloaded));
                holder.putView("btn_uninstall", view.findViewById(R.id.btn_uninstall));
                holder.putView("divider", view.findViewById(R.id.divider));

                view.setTag(holder);
            } else {
                view = convertView;
            }

            @SuppressWarnings("unchecked")
            HashMap data = getItem(position);
            final ViewHolder holder = (ViewHolder) view.getTag();

            if (data.containsKey("category")) {

                holder.findTypedView("txt_type", TextView.class)
                        .setVisibility(View.VISIBLE);

                String category = data.get("category").toString();
                holder.findTypedView("txt_type", TextView.class)
                        .setText(category);
            } else {
                holder.findTypedView("txt_type", TextView.class)
                        .setVisibility(View.GONE);
            }

            if (data.containsKey("name")) {
                holder.findTypedView("txt_name", TextView.class)
                        .setVisibility(View.VISIBLE);
                String addonName = data.get("name").toString();
                holder.findTypedView("txt_name", TextView.class)
                        .setText(addonName);
            } else {
                holder.findTypedView("txt_name", TextView.class)
                        .setVisibility(View.GONE);
            }

            if (data.containsKey("date")) {
                holder.findTypedView("txt_downloaded", TextView.class)
                        .setVisibility(View.VISIBLE);
                // The date comes from lastModified. The no-argument SimpleDateFormat uses the
                // default locale's short date and time pattern.
                Date date = (Date) data.get("date");
                SimpleDateFormat sdf = new SimpleDateFormat();
                holder.findTypedView("txt_downloaded", TextView.class)
                        .setText(sdf.format(date.getTime()));
            } else {
                holder.findView("txt_downloaded")
                        .setVisibility(View.GONE);
            }

            // Set title visibility if exist
            // Basically for header
            if (data.containsKey("title")) {
                // A row with a title starts a group. The title shows only when the previous row
                // has a different addonid, ignoring case, so rows 3 and 4 with the same id show a
                // header above row 3 only. This relies on loadAddons keeping rows of one addon
                // next to each other.
                String addonId = String.valueOf(data.get("addonid"));
                holder.findTypedView("txt_title", TextView.class)
                        .setText(String.valueOf(data.get("title")));

                HashMap prevItem = getItem(position - 1);
                if (prevItem != null) {
                    if (prevItem.containsKey("addonid")) {
                        if (addonId.equalsIgnoreCase(
                                String.valueOf(prevItem.get("addonid")))) {
                            holder.findTypedView("txt_title", TextView.class)
                                    .setVisibility(View.GONE);
                        } else {
                            holder.findTypedView("txt_title", TextView.class)
                                    .setVisibility(View.VISIBLE);
                        }
                    } else {
                        holder.findTypedView("txt_title", TextView.class)
                                .setVisibility(View.VISIBLE);

                    }
                } else {
                    holder.findTypedView("txt_title", TextView.class)
                            .setVisibility(View.VISIBLE);

                }

                // Header rows hide the divider.
                holder.findView("divider")
                        .setVisibility(View.GONE);
            } else if (data.containsKey("empty")) {
                // Empty item

                HashMap prevItem = getItem(position - 1);
                // Loose files carry "empty". One at position 0 or after another loose file hides
                // the title and shows the divider. The first loose file after a folder row shows a
                // blank title as a spacer and hides the divider.
                if (prevItem == null || prevItem.containsKey("empty")) {

                    holder.findView("txt_title")
                            .setVisibility(View.GONE);
                    holder.findView("divider")
                            .setVisibility(View.VISIBLE);
                } else {

                    holder.findView("txt_title")
                            .setVisibility(View.VISIBLE);

                    holder.findTypedView("txt_title", TextView.class)
                            .setText("");

                    holder.findView("divider")
                            .setVisibility(View.GONE);
                }
            } else {
                // Rows without a title or empty mark, such as files in a folder with no stored
                // addon, hide the title and show the divider.
                holder.findView("txt_title")
                        .setVisibility(View.GONE);
                holder.findView("divider")
                        .setVisibility(View.VISIBLE);
            }

            // set UNINSTALL buttons
            String uninstallLabel = getString(R.string.manage_addons_button_uninstall);
            // The same button serves both tabs, labelled remove on the downloaded tab and
            // uninstall on the installed tab.
            if (selectedTab == 0) {
                uninstallLabel = getString(R.string.manage_addons_button_remove);
            }
            // A focusable button inside a ListView row keeps the row from receiving item clicks;
            // turning focus off keeps onItemClick working.
            holder.findTypedView("btn_uninstall", Button.class).setFocusable(false);
            holder.findTypedView("btn_uninstall", Button.class).setFocusableInTouchMode(false);
            holder.findTypedView("btn_uninstall", Button.class).setText(uninstallLabel);
            // The tag is this row's adapter position, read back by removeClickListener. Rebinding
            // a recycled view overwrites it.
            holder.findTypedView("btn_uninstall", Button.class).setTag(position);
            holder.findTypedView("btn_uninstall", Button.class).setOnClickListener(removeClickListener);

            return view;

        }

        // ===========================================================
        // Inner and Anonymous Classes
        // ===========================================================

        private class ViewHolder {

            /**
             * Subviews keyed by the names passed to putView. findTypedView casts with Class.cast,
             * so asking for the wrong type throws ClassCastException, while an unknown key gives
             * null.
             */
            private Hashtable<String, View> views;

            public ViewHolder() {
                views = new Hashtable<String, View>();
            }

            public View findView(String key) {
                return views.get(key);
            }

            public <T> T findTypedView(String key, Class<T> clazz) {
                return clazz.cast(findView(key));
            }

            public void putView(String key, View view) {
                views.put(key, view);
            }
        }

    }
    // endregion =============================================

    // region ======================================= ~~~ [HELPER] ~~~
    private void uninstallAddon(int position) {
        // Deletes the row's path, recursively for a directory, then removes the row. Unlike
        // removeAddon, it changes neither preferences nor stored addons. For a directory the toast
        // shows without checking the result; for a file, only when delete returns true.
        DebugLog.logWarn(DebugLog.callerTag(), "Uninstall Selected.." + position);
        Map addonData = addonAdapter.getItem(position);

        DebugLog.logWarn(DebugLog.callerTag(), "Uninstall Selected.." + addonData);

        if (addonData == null || !addonData.containsKey("path"))
            return;

        String filePath = addonData.get("path").toString();

        File addonFile = new File(filePath);

        if (addonFile.exists()) {

            if (addonFile.isDirectory()) {
                // Recursively delete all
                deleteRecursive(addonFile);
                Toast.makeText(context, getString(R.string.uninstalled), Toast.LENGTH_SHORT).show();
            } else if (addonFile.delete()) {
                Toast.makeText(context, getString(R.string.uninstalled), Toast.LENGTH_SHORT).show();
            }

        }

        // Remove from list view
        addonAdapter.removeItem(position);
        addonAdapter.notifyDataSetChanged();
    }

    private void deleteRecursive(File fileOrDirectory) {
        // Children are deleted first because File.delete only removes empty directories.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    /**
     * Newest lastModified date per stored addon id, filled by addAddonFile. loadAddons copies each
     * date into addon_recent for sorting and clears the stored addons when this map is empty.
     */
    HashMap<String, Date> latestDates = new HashMap<>();
    private void addAddonFile(File file, String cat) {

        String fileName = file.getName();
        // A name without a dot (a nested folder, a file with no extension) is skipped, as the
        // preferences branch skips it. Example: "castle.mcworld" gives name "castle" and category
        // "mcworld".
        int exIndex = file.getName().lastIndexOf(".");
        if (exIndex < 0)
            return;
        fileName = fileName.substring(0, exIndex);

        // Takes the text after the last dot in the absolute path. The check above guarantees the
        // file name has a dot, so this is the name's own extension.
        String extensionStr = file.getAbsolutePath().substring(file
                .getAbsolutePath().lastIndexOf(".") + 1);

        HashMap item = new HashMap();

        item.put("path", file.getAbsolutePath());
        item.put("name", fileName);
        item.put("category", extensionStr);

        // Adds each extension once, ignoring case: seeing "MCPACK" after "mcpack" keeps only
        // "mcpack". This runs before the search check, so hidden files still add filter labels.
        if (categories.size() > 0) {
            boolean isAdded = false;
            for (String catStr : categories) {
                if (catStr.equalsIgnoreCase(extensionStr)) {
                    isAdded = true;
                    break;
                }
            }

            if (!isAdded)
                categories.add(extensionStr);

        } else {
            categories.add(extensionStr);
        }

        Date date = new Date(file.lastModified());
        item.put("date", date);

        DebugLog.logWarn(DebugLog.callerTag(), "ADDONS :: " + item);

        // cat is the name of the enclosing folder; null means the file lay directly in the
        // download folder.
        if (cat != null) {
            // Try to find addon id list by checking it on stored adddons
            List<Addon> storedAddons = AddonUtils.loadStoredAddons(context);
            if (storedAddons != null) {
                for (Addon storedAddon : storedAddons) {
                    DebugLog.logWarn(DebugLog.callerTag(), "ITEMS... " + storedAddon.toString());
                    if (storedAddon.getId().equalsIgnoreCase(cat)) {
                        // It matched so set title and addon id
                        item.put("title", storedAddon.getTitle());
                        item.put("addonid", storedAddon.getId());

                        // Keeps the newest date per id. With a saved time of 300 and this file at
                        // 100, max gives 300 and the entry stays 300.
                        if (latestDates.containsKey(storedAddon.getId())) {
                            long savedTime = latestDates.get(storedAddon.getId()).getTime();
                            long nowTime = date.getTime();
                            long saveTime = Math.max(nowTime, savedTime);
                            latestDates.put(storedAddon.getId(), new Date(saveTime));
                        } else {
                            latestDates.put(storedAddon.getId(), date);
                        }
                    }
                }
            }

            // Folders with no stored addon still group by folder name through addonid, but their
            // rows get no title.
            if (!item.containsKey("addonid")) {
                // Set addon id now
                item.put("addonid", cat);
            }
        } else {
            // Marks a loose file; getView uses the mark to place spacers and dividers.
            item.put("empty", true);
        }

        // The search is checked after the stored-addon lookup, so files it hides still count as
        // matching their addon and loadAddons keeps the stored addon list.
        if (this.searchQuery != null && this.searchQuery.length() > 0) {
            if (!fileName.toLowerCase().contains(this.searchQuery.toLowerCase())) {
                // this means no match
                return;
            }
        }

        DebugLog.logWarn(DebugLog.callerTag(), "ITEM :: " + item);

        downloadedItems.add(item);
    }

    /**
     * Scans the download folder one level deep. Files in subfolders are grouped by folder name,
     * and loose files are marked empty. If the folder is not a directory, rows come from
     * preference values instead. Ends by sorting and posting the UI rebuild.
     */
    private void loadAddons() {

        onStorageEmptied();

        String downloadFolder = DownloadManager.getInstance()
                .getFilesSubdir(context, Environment.DIRECTORY_DOWNLOADS);
        File downloadDir = new File(downloadFolder);

        if (downloadDir.isDirectory()) {

            File[] folderFile = downloadDir.listFiles();

            File cur = null;
            File[] subFiles = null;
            // listFiles returns entries in no guaranteed order; only the sort at the end orders
            // the rows.
            for (int i = 0; i < folderFile.length; i++) {
                cur = folderFile[i];
                if (cur != null && (cur.exists())) {

                    DebugLog.logWarn(DebugLog.callerTag(), "FILE :: " + cur.getAbsolutePath());

                    if (cur.isDirectory()) {
                        String cat = cur.getName();
                        subFiles = cur.listFiles();
                        DebugLog.logWarn(DebugLog.callerTag(), "FILE :: " + cat + " :: " + subFiles.length);
                        for (File subFile : subFiles) {

                            DebugLog.logWarn(DebugLog.callerTag(),
                                    "FILE :: " + cat + " :: " + subFile.getAbsolutePath());
                            addAddonFile(subFile, cat);

                        }
                    } else {
                        addAddonFile(cur, null);
                    }
                }
            }

            // Every row of an addon gets addon_recent set to that addon's newest date, so all its
            // files sort together. tempSortedDate holds the same map objects, so these puts also
            // change the rows in downloadedItems.
            if (latestDates.size() > 0) {
                // Replace
                Iterator addIT = latestDates.entrySet().iterator();
                Map.Entry parentEntry;
                String addonId;
                Object dateObj;
                HashMap childMap;
                ArrayList tempSortedDate = new ArrayList();
                tempSortedDate.addAll(downloadedItems);

                while (addIT.hasNext()) {
                    parentEntry = (Map.Entry) addIT.next();
                    addonId = String.valueOf(parentEntry.getKey());
                    dateObj = parentEntry.getValue();

                    if (dateObj instanceof Date) {
                        for (Object mapObj : tempSortedDate) {
                            if (mapObj instanceof HashMap) {
                                childMap = (HashMap) mapObj;
                                if (!childMap.containsKey("addonid"))
                                    continue;

                                if (String.valueOf(childMap.get("addonid"))
                                        .equalsIgnoreCase(addonId)) {
                                    childMap.put("addon_recent", dateObj);
                                }
                            }
                        }

                        DebugLog.logWarn(DebugLog.callerTag(), "Replace.. " +
                                downloadedItems);
                    }
                }

                // Clearing and re-adding restores the same rows in the same order.
                downloadedItems.clear();
                downloadedItems.addAll(tempSortedDate);
            } else {
                // No folder file matched a stored addon id, or there were no folder files, so the
                // stored addon list is cleared.
                AddonUtils.clearStoredAddons(context);
                DebugLog.logWarn(DebugLog.callerTag(), "Remove all stored addon.. delete check..");
            }
        } else {
            // Get all from preferences instead
            Map prefsObj = context.getSharedPreferences("PREF_MCPE_ADDONS",
                    MODE_PRIVATE).getAll();
            Object prefKeyObj;
            for (Iterator it = prefsObj.keySet().iterator(); it.hasNext();) {
                prefKeyObj = it.next();
                if (prefKeyObj instanceof String) {
                    String prefKey = prefKeyObj.toString();
                    if (prefsObj.get(prefKey) instanceof String) {
                        // An entry whose value has no usable name is skipped by the empty catches
                        // below.
                        try {

                            File addonFile = new File(
                                    (String) prefsObj.get(prefKey));
                            if (addonFile.exists()) {
                                // The name is taken after the last slash, so a value ending in
                                // "/x/skin.mcpack" gives name "skin" and category "mcpack". A name
                                // without a dot makes the nameStr substring throw, and that entry
                                // is skipped.
                                String fileName = ((String) prefsObj.get(prefKey))
                                        .substring(((String) prefsObj.get(prefKey))
                                                .lastIndexOf("/") + 1);
                                String extensionStr = fileName.substring(fileName
                                        .lastIndexOf(".") + 1);

                                String nameStr = fileName.substring(0, fileName
                                        .lastIndexOf("."));

                                // The search is applied before the row is built, so non-matching
                                // entries never reach the list.
                                if (this.searchQuery != null && this.searchQuery.length() > 0) {
                                    if (!nameStr.toLowerCase().contains(this.searchQuery.toLowerCase())) {
                                        // this means no match
                                        continue;
                                    }
                                }

                                HashMap item = new HashMap();
                                item.put("path", prefsObj.get(prefKey));
                                item.put("name", nameStr);
                                item.put("category", extensionStr);
                                // key lets removeAddon delete this preference directly instead of
                                // searching by path.
                                item.put("key", prefKey);

                                // Date
                                if (addonFile.exists())
                                    item.put("date", new Date(addonFile.lastModified()));

                                DebugLog.logWarn(DebugLog.callerTag(),
                                        "ADDONS :: " + item);
                                downloadedItems.add(item);
                            }

                        } catch (StringIndexOutOfBoundsException ex) {
                        } catch (NullPointerException ex) {
                        }

                    }
                }
            }

        }

        // Sort by latest date
        Collections.sort(downloadedItems, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {

                HashMap a = (HashMap) o1;
                HashMap b = (HashMap) o2;
                // Sorts newest addon_recent first. Rows without it compare as the epoch and sink
                // to the bottom: A at 300 and B without one put A first. Collections.sort is
                // stable, so ties such as files of one addon or all loose files keep their scan
                // order.
                Date dateA = new Date(0);
                Date dateB = new Date(0);

                if (a.containsKey("addon_recent")) {
                    dateA = (Date) a.get("addon_recent");
                }

                if (b.containsKey("addon_recent")) {
                    dateB = (Date) b.get("addon_recent");
                }

                return dateB.compareTo(dateA);
            }
        });

        // Posted so the UI rebuild runs after this load. It rebuilds the spinner from the new
        // categories, which resets the filter to the first label, then fills the adapter, hides
        // the dialog and ends swipe refresh.
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                setupFilterSpinner();
                refreshList();
                dismissProgress();
                // Stop refreshing
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            }
        });

    }

    private void showProgress() {

        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                // Creates the dialog lazily on the main thread. Showing it on a finishing
                // activity's window can throw BadTokenException, which is only printed.
                try {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(context, R.style.MyTheme);
                        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                        progressDialog.setCancelable(false);

                    }
                    progressDialog.show();

                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void selectTab(View view) {

        // Marks the tapped tab and clears the other. Any view other than downloadedTab counts as
        // the installed tab. Then everything is reloaded.
        if (view.isSelected() == false) {
            view.setSelected(true);
        }

        // Unselect other
        if (view.equals(downloadedTab)) {
            installedTab.setSelected(false);
            selectedTab = 0;

        } else {
            downloadedTab.setSelected(false);
            selectedTab = 1;
        }

        refreshAll();

    }

    private void updateEmptyView(final boolean visible) {

        // Posted to the main thread. It picks the message for the current tab and shows it only
        // when visible is true; emptyView is looked up again if it is null.
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    if (emptyView == null) {
                        emptyView = findViewById(R.id.txt_empty);
                    }

                    if (selectedTab == 0) {
                        ((TextView) emptyView).setText(getString(R.string.addons_empty));
                    } else {
                        ((TextView) emptyView)
                                .setText(getString(R.string.addons_empty_installed));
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

    private void setupFilterSpinner() {

        // Installed tab: three fixed labels. Downloaded tab: three default labels until categories
        // has entries, then the filter_all string followed by each extension, e.g. categories
        // mcworld and mcpack give three labels with filter_all first.
        if (selectedTab == 1) {
            // Installed filter
            filterLabels = new String[]{getString(R.string.filter_manage_addon_all),
                    getString(R.string.filter_manage_addon_behavior),
                    getString(R.string.filter_manage_addon_resource)};
        } else {
            if (categories.size() == 0) {
                filterLabels = new String[]{getString(R.string.filter_all),
                        getString(R.string.filter_mcworld),
                        getString(R.string.filter_mcpack)};
            } else {
                // Set filter using categories
                filterLabels = new String[categories.size() + 1];
                filterLabels[0] = getString(R.string.filter_all);
                int catIndex = 1;
                for (String catStr : categories) {
                    filterLabels[catIndex] = catStr;
                    catIndex++;
                }
            }
        }
        if (filterSpinner == null) {
            filterSpinner = findViewById(R.id.dd_filter);
        }

        ArrayAdapter adapter = new ArrayAdapter<String>(context,
                R.layout.item_ddl_text, filterLabels);

        filterSpinner.setAdapter(adapter);
        // Resets the spinner to the first label, so each rebuild drops the previous choice.
        filterSpinner.setSelection(0);
        // Set directly so addItems filters by the new first label before the spinner reports its
        // selection.
        selectedFilter = filterLabels[0];
        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {

                // Selecting a label re-filters the adapter's current rows without reloading from
                // disk.
                selectedFilter = filterLabels[position];
                addonAdapter.setFilter(selectedFilter);

                DebugLog.logWarn(DebugLog.callerTag(), "Selected... " + filterLabels[position]);

                addonAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }
    // endregion =========================================

}
