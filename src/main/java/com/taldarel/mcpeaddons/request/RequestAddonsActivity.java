/*
 * Shows a paged, searchable list of add-on requests fetched from AddonsApiClient, with a spinner
 * that picks the sort order, like buttons on each row, and links to login, a new-request form and
 * a detail screen. loadPage builds the query from searchQuery, the number of rows already shown
 * and sortOrder, then fetches on a worker thread. onListLoaded turns the JSONArray reply into
 * HashMap rows and appends them to RequestAdapter on the main thread through handler. The loading
 * and endReached flags gate paging, and listVersion is bumped on every reset so that a reply for
 * an older list is dropped. onCreate must set context and handler before setupViews and loadPage,
 * because both of those use them.
 */
package com.taldarel.mcpeaddons.request;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.taldarel.mcpeaddons.AddonUtils;
import com.taldarel.mcpeaddons.AddonsApiClient;
import com.taldarel.mcpeaddons.DebugLog;
import com.taldarel.mcpeaddons.JsonUtils;
import com.taldarel.mcpeaddons.LoginActivity;
import com.taldarel.mcpeaddons.R;
import com.taldarel.mcpeaddons.UiMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.AnalyticsTracker;

public class RequestAddonsActivity extends Activity {
    private SharedPreferences prefs;
    /**
     * Bound to the main looper; code on worker threads touches views only by posting Runnables
     * here.
     */
    Handler handler;
    /**
     * The activity itself, assigned in onCreate; the adapter, dialogs and intents all use it.
     */
    private Context context;
    private ListView listView;
    private RequestAdapter adapter;
    private final int pageSize = 30;
    /**
     * Set once a fetched page comes back with zero rows; it stops further loadPage calls until
     * reloadList or applySearch clears it.
     */
    private boolean endReached;
    /**
     * True from the start of a fetch until its rows are appended or it fails, so repeated scroll
     * events cannot start a second request for the same offset.
     */
    private boolean loading;
    /**
     * Each fetch captures this value, and a reply whose captured value no longer matches is
     * ignored; it is volatile because callback threads read it.
     */
    private volatile int listVersion;
    // Spinner Filter
    private Spinner filterSpinner;

    private View searchForm;
    private EditText searchInput;
    private View sortForm;
    private View emptyView;

    private SwipeRefreshLayout refreshLayout;
    /**
     * Server sort key, one of latest, mostliked, byme or liked, taken from the spinner position in
     * setupFilter.
     */
    private String sortOrder;
    /**
     * Null when no search is active; when set and non-empty it is sent as the q parameter.
     */
    private String searchQuery;

    /**
     * Spinner labels; their index order must match the position-to-sortOrder mapping in
     * onItemSelected.
     */
    private String[] filterLabels;

    /**
     * Without a valid session only the first two filters are offered, and with one all four are.
     * It is called from setupViews and again after a successful login, so the user-specific
     * filters appear without recreating the activity.
     */
    private void setupFilter() {
        if (!AddonsApiClient.getInstance().hasValidSession()) {
            filterLabels = new String[]{
                    getString(R.string.filter_request_addon_latest),
                    getString(R.string.filter_request_addon_most_liked)
            };
        } else {
            filterLabels = new String[]{
                    getString(R.string.filter_request_addon_latest),
                    getString(R.string.filter_request_addon_most_liked),
                    getString(R.string.filter_request_addon_by_me),
                    getString(R.string.filter_request_addon_liked)
            };
        }

        // Looked up only on the first call, so a second call replaces the adapter and listener on
        // the same spinner.
        if (filterSpinner == null) {
            filterSpinner = findViewById(R.id.dd_filter);
        }

        // Reset to match the forced selection of position 0 below.
        sortOrder = "latest";

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.item_ddl_text, filterLabels);
        filterSpinner.setAdapter(adapter);
        filterSpinner.setSelection(0);
        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions 2 and 3 exist only in the four-label list built for a logged-in
                // session.
                if (position == 0) {
                    sortOrder = "latest";
                } else if (position == 1) {
                    sortOrder = "mostliked";
                } else if (position == 2) {
                    sortOrder = "byme";
                } else if (position == 3) {
                    sortOrder = "liked";
                }

                DebugLog.logWarn(DebugLog.callerTag(), "Selected... " + filterLabels[position] + " :: " + sortOrder);
                // Besides restarting from offset 0, reloadList also drops any active searchQuery.
                reloadList();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    /**
     * Adapts the list of rows, each a raw HashMap parsed from JSON whose status, likes, user and
     * profile_picture values are nested maps. The four colors are resolved once here rather than
     * on each getView.
     */
    class RequestAdapter extends BaseAdapter {
        final Context context;
        private final ArrayList<HashMap> items;
        private final LayoutInflater inflater;
        private final int responseColor;
        private final int requestingColor;

        private final int likedColor;
        private final int defaultLikedColor;

        public RequestAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            items = new ArrayList<HashMap>();
            likedColor = ContextCompat.getColor(context, R.color.liked_color);
            defaultLikedColor = ContextCompat.getColor(context, R.color.default_liked_color);
            responseColor = ContextCompat.getColor(context, R.color.request_response);
            requestingColor = ContextCompat.getColor(context, R.color.request_requesting);
        }

        /**
         * Does not notify the ListView; the caller must call notifyDataSetChanged afterwards, as
         * onListLoaded does.
         */
        public void addItems(ArrayList<HashMap> addons) {
            items.addAll(addons);
        }

        /**
         * Like addItems, this leaves notifying to the caller.
         */
        public void clearItems() {
            items.clear();
        }

        public HashMap getItem(int i) {
            return items.get(i);
        }

        /**
         * Replaces the row whose id string matches the given row's id, keeping its position. It
         * loops over a copy so that the live list can be changed inside the loop. Both maps must
         * carry an id, or toString throws a NullPointerException; when no id matches, the list is
         * unchanged but is still notified.
         */
        public void updateItem(HashMap item) {
            final ArrayList<HashMap> itemsCopy = new ArrayList<>();
            itemsCopy.addAll(items);
            for (HashMap itm : itemsCopy) {
                if (itm.get("id").toString().contentEquals(item.get("id").toString())) {
                    int index = items.indexOf(itm);
                    items.remove(itm);
                    items.add(index, item);
                    break;
                }
            }
            notifyDataSetChanged();
        }

        public int getCount() {
            return items.size();
        }

        /**
         * The position doubles as the id because the rows have no stable numeric key here.
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * A ViewHolder is built only for a freshly inflated row, and recycled rows reuse the one
         * stored in the view tag. Because recycled views keep the last row's values, most fields
         * below are set on both the present and the absent branch.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (convertView == null) {
                ViewHolder holder = new ViewHolder();
                view = inflater.inflate(R.layout.item_request_form, parent, false);
                holder.bindView("txt_addon_category", view.findViewById(R.id.txt_addon_category));
                holder.bindView("txt_status", view.findViewById(R.id.txt_status));
                holder.bindView("txt_title", view.findViewById(R.id.txt_title));
                holder.bindView("txt_desc", view.findViewById(R.id.txt_desc));
                holder.bindView("btn_vote", view.findViewById(R.id.btn_vote));
                holder.bindView("img_like_vote", view.findViewById(R.id.img_like_vote));
                holder.bindView("txt_like_vote", view.findViewById(R.id.txt_like_vote));
                holder.bindView("img_profile", view.findViewById(R.id.img_profile));
                holder.bindView("txt_username", view.findViewById(R.id.txt_username));
                holder.bindView("txt_datetime", view.findViewById(R.id.txt_datetime));
                view.setTag(holder);
            }
            final HashMap item = getItem(position);
            DebugLog.logWarn(DebugLog.callerTag(), "ITEM].. " + position + " : " + item);

            final ViewHolder holder = (ViewHolder) view.getTag();

            if (item.containsKey("category")) {
                holder.findViewAs("txt_addon_category", TextView.class).setText(AddonUtils.toAddonTypeLabel(String.valueOf(item.get("category"))));
                holder.findViewAs("txt_addon_category", TextView.class).setVisibility(View.VISIBLE);
            } else {
                holder.findViewAs("txt_addon_category", TextView.class).setVisibility(View.GONE);
            }

            // The status map needs a label; its optional color is hex without the leading '#'. For
            // example, "3F51B5" becomes "#3F51B5". Color.parseColor throws
            // IllegalArgumentException on a string it cannot read. A row with no status shows
            // "Requesting" on the requesting color.
            if (item.containsKey("status") && ((Map) item.get("status")).containsKey("label")) {
                String statusLabel = (String) ((Map) item.get("status")).get("label");
                int finalColor = responseColor;
                if (((Map) item.get("status")).containsKey("color")) {
                    String colorString = (String) ((Map) item.get("status")).get("color");
                    finalColor = Color.parseColor("#" + colorString);
                }
                holder.findViewAs("txt_status", TextView.class).setBackgroundColor(finalColor);
                holder.findViewAs("txt_status", TextView.class).setText(AddonUtils.toStatusLabel(String.valueOf(statusLabel)));
            } else {
                holder.findViewAs("txt_status", TextView.class).setBackgroundColor(requestingColor);
                holder.findViewAs("txt_status", TextView.class).setText("Requesting");
            }

            if (item.containsKey("title")) {
                holder.findViewAs("txt_title", TextView.class).setText(String.valueOf(item.get("title")));
            } else {
                holder.findViewAs("txt_title", TextView.class).setText("");
            }

            if (item.containsKey("description")) {
                holder.findViewAs("txt_desc", TextView.class).setText(String.valueOf(item.get("description")));
            } else {
                holder.findViewAs("txt_desc", TextView.class).setText("");
            }

            if (item.containsKey("likes") && ((Map) item.get("likes")).containsKey("count")) {
                // The count must already be an Integer in the parsed map; the vote handler below
                // keeps it as an int when it changes the count.
                int countLike = (Integer) ((Map) item.get("likes")).get("count");
                holder.findViewAs("txt_like_vote", TextView.class).setText(AddonUtils.formatCount(countLike, true));
            } else {
                holder.findViewAs("txt_like_vote", TextView.class).setText("0");
            }

            // Liked rows tint both the count text and the icon with likedColor, and setSelected
            // also flips the icon's selected state.
            if (item.containsKey("liked_by_me") && (Boolean) item.get("liked_by_me")) {
                holder.findViewAs("txt_like_vote", TextView.class).setTextColor(likedColor);
                holder.findViewAs("img_like_vote", ImageView.class).setSelected(true);
                holder.findViewAs("img_like_vote", ImageView.class).setColorFilter(new PorterDuffColorFilter(likedColor, PorterDuff.Mode.SRC_ATOP));
            } else {
                holder.findViewAs("txt_like_vote", TextView.class).setTextColor(defaultLikedColor); // color default
                holder.findViewAs("img_like_vote", ImageView.class).setSelected(false);
                holder.findViewAs("img_like_vote", ImageView.class).setColorFilter(new PorterDuffColorFilter(defaultLikedColor, PorterDuff.Mode.SRC_ATOP));
            }

            // One listener serves every row, so the row position is stored in the button tag for
            // voteListener to read back.
            holder.findView("btn_vote").setOnClickListener(voteListener);
            holder.findView("btn_vote").setTag(position);

            // The value is in seconds and is multiplied by 1000 for formatDateTime. Its boxed type
            // depends on how the JSON was parsed, and any type not listed keeps the current time.
            // The long cast happens before the multiply, so 12.7 seconds becomes 12 and then 12000
            // ms.
            if (item.containsKey("time")) {
                double millis = System.currentTimeMillis();

                if (item.get("time") instanceof Integer) {
                    millis = (int) item.get("time");
                } else if (item.get("time") instanceof Double) {
                    millis = (double) item.get("time");
                } else if (item.get("time") instanceof Long) {
                    millis = (long) item.get("time");
                } else if (item.get("time") instanceof Float) {
                    millis = (float) item.get("time");
                }

                holder.findViewAs("txt_datetime", TextView.class).setText(AddonUtils.formatDateTime((long) millis * 1000));
                holder.findView("txt_datetime").setVisibility(View.VISIBLE);
            } else {
                holder.findView("txt_datetime").setVisibility(View.GONE);
            }

            // Only fields that are present are set, and a missing picture url or username leaves
            // the views as they were.
            if (item.containsKey("user")) {
                HashMap userdata = (HashMap) item.get("user");
                if ((userdata.containsKey("profile_picture") && ((Map) userdata.get("profile_picture")).containsKey("url"))) {
                    String imgUrl = (String) ((Map) userdata.get("profile_picture")).get("url");

                    holder.findViewAs("img_profile", SimpleDraweeView.class).setImageURI(imgUrl);
                }

                if (userdata.containsKey("username")) {
                    holder.findViewAs("txt_username", TextView.class).setText(String.valueOf(userdata.get("username")));
                }
            }

            return view;
        }

        /**
         * Without a session it opens LoginActivity with request code 999, which onActivityResult
         * handles. With a session it reads the row from the button tag and sends the opposite of
         * its current like state on a worker thread. On success it edits the same HashMap in place
         * and refreshes the list.
         */
        private View.OnClickListener voteListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!AddonsApiClient.getInstance().hasValidSession()) {
                    Intent i = new Intent(context, LoginActivity.class);
                    AnalyticsTracker.getInstance().logCustomEventSafe("Open Login View", new Gson().fromJson("{'from':'vote'}", Map.class));
                    startActivityForResult(i, 999);
                } else {
                    int index = (int) view.getTag();
                    final HashMap item = getItem(index);

                    // An absent liked_by_me key counts as not liked, matching getView.
                    final boolean liked = (item.containsKey("liked_by_me") && (boolean) item.get("liked_by_me"));
                    final String requestId = (item.containsKey("id")) ? String.valueOf(item.get("id")) : null;

                    // A row without an id sends nothing and shows no progress.
                    if (requestId == null) {
                        return;
                    }

                    // Shown before the thread starts; the posted callback dismisses it on both
                    // success and failure.
                    showProgress();

                    new Thread() {
                        public void run() {
                            AddonsApiClient.getInstance().likeAddon(requestId, !liked, new AddonsApiClient.ResponseCallback() {
                                @Override
                                public void onResult(final boolean success, String message, final Object results) {
                                    handler.post(new Runnable() {
                                         public void run() {
                                            if (success) {
                                                // handle add like/dislike and item

                                                if (liked) {
                                                    // Removing the key has the same effect in getView as
                                                    // setting it to false.
                                                    item.remove("liked_by_me");

                                                    if (item.containsKey("likes")) {
                                                        HashMap likes = (HashMap) item.get("likes");
                                                        // For example, a row liked with a count of 5 drops
                                                        // to 4. When there is no likes map on unliking, the
                                                        // count is left alone.
                                                        likes.put("count", (int) likes.get("count") - 1);
                                                        item.put("likes", likes);
                                                    }
                                                } else {
                                                    item.put("liked_by_me", true);
                                                    if (item.containsKey("likes")) {
                                                        HashMap likes = (HashMap) item.get("likes");
                                                        likes.put("count", (int) likes.get("count") + 1);
                                                        item.put("likes", likes);
                                                    } else {
                                                        // Liking a row that had no likes map creates one
                                                        // with a count of 1.
                                                        HashMap likes = new HashMap();
                                                        likes.put("count", 1);
                                                        item.put("likes", likes);
                                                    }
                                                }

                                                // item is the same object already in the list, so
                                                // the replacement keeps its position, and the call
                                                // mainly triggers notifyDataSetChanged.
                                                updateItem(item);

                                                DebugLog.logWarn(DebugLog.callerTag(), "RESULT :: " + results + " :: " + item);
                                            } else {
                                                // On failure the results are assumed to be a
                                                // JSONObject error body.
                                                UiMessages.showErrorResponse(context, (JSONObject) results);
                                            }

                                            dismissProgress();
                                        }
                                    });
                                }
                            });
                        }
                    }.start();

                }
            }
        };

        /**
         * Maps the layout names used in getView to their views. findViewAs throws
         * ClassCastException when the stored view is not of the requested type, and it returns
         * null for an unbound name.
         */
        private class ViewHolder {
            private Hashtable<String, View> views = new Hashtable<String, View>();

            /**
             * find view.
             *
             * @param name   view name.
             * @return   matched <code>{@link View}</code>.
             */
            public View findView(String name) {
                return views.get(name);
            }

            /**
             * find and cast view.
             *
             * @param name   view name.
             * @param type   view type.
             * @param <T>    generic type.
             * @return   matched <code>{@link View}</code>.
             */
            public <T> T findViewAs(String name, Class<T> type) {
                return type.cast(findView(name));
            }

            /**
             * bind view.
             *
             * @param name   view name.
             * @param  view   view instance.
             */
            public void bindView(String name, View view) {
                views.put(name, view);
            }
        }
    }

    /**
     * The form is started without a result code, so nothing here refreshes the list when it
     * closes.
     */
    private void openRequestForm() {
        Intent i = new Intent(context, RequestAddonsFormActivity.class);
        startActivity(i);
        AnalyticsTracker.getInstance().logCustomEventSafe("Open Request Addons Form", new Gson().fromJson("{'from':'new'}", Map.class));
    }

    /**
     * Waits one second and then resets the list. setRefreshing(false) runs as soon as reloadList
     * returns, but loadPage is asynchronous, so the swipe spinner hides before the rows arrive and
     * the progress dialog covers the rest.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                    reloadList();
                    refreshLayout.setRefreshing(false);
                }
            }, 1000);
        }
    };

    private ProgressDialog progressDialog;

    /**
     * Posted to handler so it can be called from any thread. The dialog is created once and
     * reused, and an IllegalArgumentException from show is printed rather than thrown.
     */
    final void showProgress() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(context, R.style.MyTheme);
                        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                        progressDialog.setCancelable(false);
                    }

                    progressDialog.show();
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Posted like showProgress, so show and dismiss run in the order they were posted. It creates
     * the dialog when none exists yet, so the dismiss call always has an object.
     */
    final void dismissProgress() {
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
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Wires the header buttons, search bar, list, pull-to-refresh and empty view, and ends with
     * setupFilter. It must run before loadPage because loadPage reads adapter.
     */
    private void setupViews() {
        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // A user without a session goes to login first; onActivityResult then opens the form after
        // a successful login.
        findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!AddonsApiClient.getInstance().hasValidSession()) {
                    Intent i = new Intent(context, LoginActivity.class);
                    AnalyticsTracker.getInstance().logCustomEventSafe("Open Login View", new Gson().fromJson("{'from':'request addon list'}", Map.class));
                    startActivityForResult(i, 999);
                } else {
                    openRequestForm();
                }
            }
        });

        TextView titleView = findViewById(R.id.txt_title);
        titleView.setText(getString(R.string.request_addons));

        searchForm = findViewById(R.id.layout_search_form);
        searchInput = findViewById(R.id.etxt_search);
        sortForm = findViewById(R.id.layout_sort_form);

        searchForm.setVisibility(View.GONE);

        // The IME search action with text starts a search. With empty text the action is still
        // consumed but does nothing.
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (searchInput.getText().length() > 0) {
                        searchQuery = searchInput.getText().toString();
                        applySearch();
                    }
                    return true;
                }

                return false;
            }
        });

        // This only hides the search bar and clears searchQuery; rows already loaded from the
        // search stay until the next reload.
        findViewById(R.id.btn_search_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchInput.setText("");
                searchQuery = null;
                searchForm.setVisibility(View.GONE);
                sortForm.setVisibility(View.VISIBLE);

                AddonUtils.hideKeyboard((Activity) context);
            }
        });

        // The first press opens the search bar and forces the keyboard up. A later press searches
        // when there is text, and otherwise closes the bar just like the cancel button.
        findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (searchForm.getVisibility() == View.GONE) {
                    searchForm.setVisibility(View.VISIBLE);
                    sortForm.setVisibility(View.GONE);
                    searchInput.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.toggleSoftInputFromWindow(searchInput.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                } else {
                    if (searchInput.getText().length() > 0) {
                        searchQuery = searchInput.getText().toString();
                        applySearch();
                    } else  {
                        searchQuery = null;
                        searchForm.setVisibility(View.GONE);
                        sortForm.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        listView = findViewById(R.id.list_addons);

        adapter = new RequestAdapter(context);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // do nothing
            }

            // The next page loads once the last visible row passes 80% of the total, e.g. with 30
            // rows rightEdge is 24.
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // getChildAt(0) is null while no rows are shown, so paging never starts from here
                // on an empty list, and the first page comes from onCreate or a reset.
                // Pull-to-refresh is enabled only when the first row is fully at the top.
                if (absListView.getChildAt(0) != null) {
                    refreshLayout.setEnabled(firstVisibleItem == 0 && absListView.getChildAt(0).getTop() >= 0);

                    int rightEdge = (int) (totalItemCount * 0.8f);
                    // loadPage itself returns while a fetch is running, so the many scroll events
                    // during one fetch start only one request.
                    if (firstVisibleItem + visibleItemCount >= rightEdge) {
                        if (!endReached) {
                            loadPage();
                        }
                    }
                }
            }
        });
        // The row HashMap is passed as a Serializable extra with request code 1000, and
        // onActivityResult merges the row the detail screen returns.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                try {
                    HashMap itemClicked = (HashMap) listView.getAdapter().getItem(pos);
                    Intent i = new Intent(context, RequestAddonsDetailActivity.class);
                    i.putExtra("ITEM", itemClicked);
                    startActivityForResult(i, 1000);
                } catch (ClassCastException ex) {
                    ex.printStackTrace();
                }
            }
        });

        refreshLayout = findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);

        emptyView = findViewById(R.id.txt_empty);
        // Kept hidden until the first page reply decides whether the list is empty.
        emptyView.setVisibility(View.GONE);

        setupFilter();
    }

    /**
     * Keeps searchQuery, clears the rows and the end marker, and fetches from offset 0. A page
     * still in flight for the old list is dropped when it arrives.
     */
    private void applySearch() {
        AddonUtils.hideKeyboard(this);
        searchInput.clearFocus();
        adapter.clearItems();
        adapter.notifyDataSetChanged();
        endReached = false;
        loading = false;
        listVersion++;

        loadPage();
    }

    /**
     * Performs the same reset as applySearch but also clears searchQuery, so results come back
     * unfiltered under the current sortOrder. It does not hide the search bar.
     */
    private void reloadList() {
        adapter.clearItems();
        adapter.notifyDataSetChanged();
        endReached = false;
        loading = false;
        listVersion++;
        searchQuery = null;

        loadPage();
    }

    /**
     * Returns early while a fetch is running or after the last page. The offset is the number of
     * rows already shown, and it is left out for the first page. For example, after two pages of
     * 30 rows, start is 60.
     */
    private void loadPage() {
        if (endReached) {
            return;
        }

        if (loading) {
            return;
        }

        final HashMap<String, Object> params = new HashMap<>();

        if (searchQuery != null && searchQuery.length() > 0) {
            params.put("q", searchQuery);
        }

        if (adapter.getCount() > 0) {
            params.put("start", adapter.getCount());
        }

        //  latest (default, terbaru), byme (diposting oleh pengguna), mostliked (terbanyak disukai), liked (disukai pengguna)
        if (sortOrder != null && sortOrder.length() > 0) {
            params.put("sort", sortOrder);
        }

        // Set on the calling thread before the worker starts, so the next scroll event already
        // sees it.
        loading = true;
        showProgress();
        // Captured now so the callback can tell whether the list was reset while the request was
        // running.
        final int version = listVersion;

        new Thread() {
            // fetch/start here
            @Override
            public void run() {
                AddonsApiClient.getInstance().getAddonRequests(params, new AddonsApiClient.ResponseCallback() {
                    @Override
                    public void onResult(boolean success, String message, Object results) {
                        // A stale reply returns without touching loading, because the reset that
                        // made it stale has already cleared the flag and started its own fetch.
                        if (version != listVersion) {
                            return;
                        }
                        // On failure loading is cleared so that a later scroll can retry the same
                        // offset. The error dialog is posted to the main thread.
                        if (!success) {
                            dismissProgress();
                            loading = false;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    UiMessages.showErrorResponse(context, (JSONObject) results);
                                }
                            });
                        } else {
                            onListLoaded(results, version);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Runs on the callback thread. Only non-empty HashMap rows are kept. endReached is judged on
     * the raw row count, so a page made only of skipped rows does not end paging. A result that is
     * not a JSONArray, or that fails to parse, adds no rows and leaves endReached unset.
     */
    private void onListLoaded(final Object results, final int version) {
        final ArrayList<HashMap> items = new ArrayList();

        if (results instanceof JSONArray) {
            try {
                List rows = JsonUtils.jsonArrayToList((JSONArray) results);

                for (Object value : rows) {
                    if (value instanceof HashMap) {
                        HashMap val = (HashMap) value;

                        if (!val.isEmpty()) {
                            items.add(val);
                        }
                    }
                }

                DebugLog.logWarn(DebugLog.callerTag(), "datas ::: "  + items.size());

                if (rows.size() == 0) {
                    endReached = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        dismissProgress();

        // Cleared with the rows, so a scroll event before they are added cannot start the next
        // page with the old count as its offset. Rows of a list reloaded meanwhile are dropped.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (version != listVersion) {
                    return;
                }
                loading = false;
                adapter.addItems(items);
                adapter.notifyDataSetChanged();
                // The empty state reflects the whole list, not just this page, so a later empty
                // page does not show it over existing rows.
                showEmptyState(adapter.getCount() == 0);
            }
        });
    }

    /**
     * Posted to handler again, so it runs after the adapter update that precedes it. The text is
     * set on every call, and the view is looked up again if the field is null.
     */
    private void showEmptyState(final boolean visible) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (emptyView == null) {
                        emptyView = findViewById(R.id.txt_empty);
                    }
                    ((TextView) emptyView).setText(getString(R.string.addons_empty_requests));
                    if (visible) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // Reverses the slide set in onCreate, so the screen slides back out to the right.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.logWarn(DebugLog.callerTag(), "Activity Result : " + requestCode + ", " + resultCode + ", " + data);

        // Request 999 comes from the vote button and from the new-request button when no session
        // exists; both go on to the form after a successful login.
        if (requestCode == 999) {
            // setupFilter is called again to add the logged-in filters and reset sortOrder to
            // latest; the list itself is not reloaded here.
            if (resultCode == Activity.RESULT_OK && AddonsApiClient.getInstance().hasValidSession()) {
                // post submit page now
                setupFilter();
                openRequestForm();
            }
        } else if (requestCode == 1000 && resultCode == Activity.RESULT_OK && data != null) {
            // do refresh from detail result
            HashMap item = (HashMap) data.getSerializableExtra("ITEM");

            // The detail screen returns the edited row, and updateItem puts it back in place by
            // matching its id.
            adapter.updateItem(item);
        }
    }

    /**
     * The order of steps matters: the layout must be set before any findViewById, context and
     * handler before setupViews, and the views before the first loadPage.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);

        setContentView(R.layout.activity_request_addons);

        context = this;
        handler = new Handler(getMainLooper());
        prefs = getSharedPreferences("PREF_MCPE_ADDONS", MODE_PRIVATE);

        setupViews();

        AnalyticsTracker.getInstance().logCustomEventSafe("Open Request Addons List", null);
        // load request
        loadPage();
    }

    @Override
    public void onDestroy() {
        // Dismissing a dialog that is still showing before the window goes away avoids leaking it;
        // the isShowing check skips a dialog that was never shown.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }
}
