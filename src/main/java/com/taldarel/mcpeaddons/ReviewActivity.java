/*
 * Loads an addon's reviews in pages and shows them, and lets the user rate, review, report, vote
 * on, reply to or delete them. Each network call runs on a new background thread, and its
 * AddonsApiClient callback posts back to the main-thread handler. The shared fields loading,
 * offset, allLoaded and pendingScrollPosition are read and changed there. With a valid session the
 * user's own review is fetched first to fill the input form, and only then does the first page
 * load; later pages load as the list nears its end. Choosing a row's response option puts that row
 * into editing mode through setEditingPosition. The right-hand button then hands the text to
 * ReportUserThread, whose result task refreshes the list and scrolls back to that row.
 */
package com.taldarel.mcpeaddons;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import utils.AnalyticsTracker;

/**
 * Shows the reviews of one addon, given by EXTRA_ADDON_ID, a page at a time. A signed-in user can
 * rate and review it. When the user is among the EXTRA_CREATOR list, the row menu offers creator
 * actions instead of report and helpful votes.
 */
public class ReviewActivity extends Activity {

    /**
     * The activity itself, used for dialogs, toasts, resources and the anonymous listeners below.
     */
    Context context;

    /**
     * Bound to the main looper, and every background callback posts through it. showProgress and
     * hideProgress also post, so their effects keep the order of their calls.
     */
    Handler handler;
    /**
     * Created lazily by whichever of showProgress or hideProgress runs first. It is shared by all
     * requests, so a single hide closes it whatever started it.
     */
    ProgressDialog progressDialog;

    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    /**
     * Banner that updateBlocked shows when the review list response reports the user as blocked.
     */
    private View blockedView;
    private View emptyView;

    private ReviewAdapter adapter;
    /**
     * Number of reviews received since the last refresh. It is sent as "start" so the next page
     * follows on, and refresh() resets it to 0.
     */
    private int offset;
    /**
     * Set once a page comes back empty. It stops the scroll listener from asking for more until
     * refresh() clears it.
     */
    private boolean allLoaded;

    /**
     * The "rate" map from the "stat" of the last successful review send. When it is set, finish()
     * returns it to the caller.
     */
    private HashMap myRate;

    /**
     * Sends a developer response. It is visible only while a row is in editing mode, and the back
     * button checks that to choose between leaving editing and closing the screen.
     */
    private Button btnRight;

    /**
     * True from the start of loadMyReview or loadReviews until its result is handled on the main
     * thread. While it is true, further load calls return at once, so scrolling cannot start
     * overlapping page requests.
     */
    private boolean loading;

    private EditText reviewInput;
    private TextView limitText;
    /**
     * Character count at which the counter label switches to its exceeded format. It is 300 unless
     * remote config supplies another value.
     */
    private long maxLength;
    private Button sendButton;
    private RelativeLayout imagesLayout;
    /**
     * The star ImageViews of the input form, each tagged with its index among imagesLayout's
     * children plus one.
     */
    private ArrayList<ImageView> rateStars;

    /**
     * Stars chosen in the input form. 0 means none, and sendReview refuses to send then.
     */
    private int rating;

    /**
     * The review input area, hidden while a developer response is being edited.
     */
    private View inputForm;

    /**
     * EditText of the row in editing mode, or null when no row is being edited. Its tag holds that
     * row's position.
     */
    private EditText responseInput;

    /**
     * When the current user is in this list, the row menu shows that user's creator roles instead
     * of report and helpful votes.
     */
    private List creators = null;
    /**
     * Attached to btnRight by bindRightButton.
     */
    private View.OnClickListener responseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendDeveloperResponse();
        }
    };

    /**
     * Read from EXTRA_ADDON_ID in onCreate. It is sent with every API request here and read by
     * ReportUserThread.
     */
    String addonId;

    /**
     * Row to bring back into view after the next page is appended, or -1 for none.
     * ReportUserResultTask sets it before refreshing, loadReviews uses it to size the first page,
     * and appendReviews resets it.
     */
    int pendingScrollPosition = -1;
    /**
     * The clicked star's tag is its value, so a star tagged 3 sets a rating of 3.
     */
    private View.OnClickListener rateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Integer rating = (Integer) v.getTag();
            setRating(rating);
        }
    };

    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // The reload starts after a one-second delay. The indicator is switched on and
            // refresh() starts the background load, and the indicator is then turned off at once
            // if it is still showing. The load callbacks also clear it when the result arrives.
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                    //perform api actions

                    refresh();

                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                }
            }, 1000);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_in_from_right,
                R.anim.slide_out_to_left);

        setContentView(R.layout.activity_review);

        context = this;
        handler = new Handler(getMainLooper());

        // Phones are locked to portrait; tablets may rotate.
        if (!Application.isTablet(context)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        addonId = getIntent().getStringExtra("EXTRA_ADDON_ID");

        // Without EXTRA_CREATOR, creators stays null and each row menu offers report and the two
        // helpful votes.
        if (getIntent().hasExtra("EXTRA_CREATOR")) {
            creators = (List) getIntent()
                    .getSerializableExtra("EXTRA_CREATOR");
        }

        // Views and the adapter are set up before either load starts, because the load callbacks
        // use refreshLayout and the adapter.
        initViews();

        // With a session, loadMyReview fetches the user's own review and then calls loadReviews
        // itself. Without one, the list loads directly.
        if (AddonsApiClient.getInstance().hasValidSession()) {

            // load my review first
            loadMyReview();

        } else {
            loadReviews();
        }


    }

    @Override
    public void onDestroy() {

        // Dismissed here so the dialog is not left showing on a window that is being destroyed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Shows or hides the blocked banner from the list response. "blocked_until" takes precedence:
     * a value above 0, in seconds, shows the date after multiplying by 1000, so 1,700,000,000
     * becomes 1,700,000,000,000 ms. Otherwise the banner is hidden and "blocked" is ignored.
     * Without "blocked_until", a true "blocked" shows the plain message. Any exception, such as a
     * non-Boolean "blocked", is printed and leaves the banner as it was.
     */
    private void updateBlocked(Map results) {

        try {
            if (!results.containsKey("blocked_until") && !results.containsKey("blocked")) {

                blockedView.setVisibility(View.GONE);
            } else {
                boolean showBlocked = false;
                if (results.containsKey("blocked_until")) {
                    long until = utils.ValueConverter.convertOrDefault(results.get("blocked_until"), long.class, 0l);
                    if (until > 0) {
                        showBlocked = true;
                    }

                    if (showBlocked) {
                        blockedView.setVisibility(View.VISIBLE);
                        TextView tv = blockedView.findViewById(R.id.blocked_text);
                        tv.setText(getString(R.string.error_blocked_until) + " " + AddonUtils.formatDateWithOrdinal(until * 1000l) + ".");
                    } else {
                        blockedView.setVisibility(View.GONE);
                    }
                } else if (results.containsKey("blocked")) {
                    showBlocked = (Boolean) results.get("blocked");

                    if (showBlocked) {
                        blockedView.setVisibility(View.VISIBLE);
                        TextView tv = blockedView.findViewById(R.id.blocked_text);
                        tv.setText(getString(R.string.error_blocked));
                    } else {
                        blockedView.setVisibility(View.GONE);
                    }
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the on-screen child for a position. For a position outside the visible range it
     * returns a fresh view built by the adapter, which is not attached to the list. Example: first
     * visible 10 with 6 children covers 10 to 15, so position 12 gives child index 2.
     */
    private View getViewAt(int position, ListView listView) {

        int firstListItemPosition = listView.getFirstVisiblePosition();
        int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (position < firstListItemPosition || position > lastListItemPosition) {
            return listView.getAdapter().getView(position, null, listView); // not on screen: build a fresh view
        } else {
            final int childIndex = position - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    /**
     * Posts the dismissal to the main thread, so network callbacks may call it directly. It
     * creates the dialog first if none exists yet, so dismiss always has an instance. Exceptions
     * from a window that is already gone are printed and ignored.
     */
    final void hideProgress() {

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
                } catch (WindowManager.BadTokenException ex) {
                    ex.printStackTrace();
                }
            }
        });

    }

    private void bindRightButton() {
        btnRight = this.findViewById(R.id.btn_right);

        btnRight.setOnClickListener(responseClickListener);

    }

    /**
     * Calls getReviews with "me" set to 1 for the signed-in user's own review. On the main thread
     * it fills the text box and stars from that review's "text" and "rate". A success with a
     * JSONObject result then calls loadReviews; a failure shows the error and the list is not
     * loaded.
     */
    private void loadMyReview() {

        if (loading) {
            return;
        }
        // Set here on the main thread and cleared only in the posted result handler below.
        loading = true;
        showProgress();
        Thread thread = new Thread() {
            public void run() {

                final HashMap params = new HashMap();
                params.put("me", 1);

                DebugLog.logWarn(DebugLog.callerTag(), "Load My Items " + params);

                AddonsApiClient.getInstance().getReviews(addonId, params, new AddonsApiClient.ResponseCallback() {
                    @Override
                    public void onResult(final boolean success, String cursor, final Object results) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Must be cleared before loadReviews is called below, or its
                                // loading guard would return without loading the first page.
                                loading = false;
                                hideProgress();
                                if (refreshLayout.isRefreshing()) {
                                    refreshLayout.setRefreshing(false);
                                }

                                if (!success) {
                                    UiMessages.showErrorResponse(context, ((JSONObject) results));
                                    return;
                                }

                                try {
                                    if (results instanceof JSONObject) {
                                        final Map decode = JsonUtils.jsonObjectToMap(((JSONObject) results));

                                        if (decode.containsKey("me")) {
                                            // load my review
                                            DebugLog.logWarn(DebugLog.callerTag(), "Me Reviewed.." + decode.get("me"));

                                            Map me = (Map) decode.get("me");

                                            if (me.containsKey("text")) {
                                                reviewInput.setText(me.get("text").toString());
                                            }
                                            if (me.containsKey("rate")) {
                                                // "rate" may decode as Integer or Double. A Double
                                                // is truncated, so 4.0 gives 4, and any other type
                                                // leaves 0, which clears all stars.
                                                int rateVal = 0;
                                                if (me.get("rate") instanceof Integer) {
                                                    rateVal = (Integer) me.get("rate");
                                                } else if (me.get("rate") instanceof Double) {
                                                    rateVal = (int) ((Double) me.get("rate")).doubleValue();
                                                }
                                                setRating(rateVal);
                                            }
                                        }

                                        loadReviews();
                                    }
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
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
     * Fetches the page starting at offset and appends it. offset grows by the number of rows
     * received, and an empty page marks allLoaded. The same response also drives the blocked
     * banner and the empty view.
     */
    private void loadReviews() {

        if (loading) {
            return;
        }
        loading = true;

        showProgress();

        final HashMap params = new HashMap();
        // The first page after a refresh sends no "start".
        if (offset > 0) {
            params.put("start", offset);
        }

        // When the row to reach is above 15 and below 100, the page size is rounded up past it in
        // steps of 15. Position 40 gives (40 / 15) * 15 + 15 = 2 * 15 + 15 = 45 rows, so row 40
        // arrives in the first page and appendReviews can select it. Positions up to 15 send no
        // limit.
        if (pendingScrollPosition > 0 && pendingScrollPosition > 15 && pendingScrollPosition < 100) {
            params.put("limit", ((pendingScrollPosition / 15) * 15) + 15);
        }


        Thread thread = new Thread() {
            public void run() {

                utils.DebugLog.logWarning(utils.DebugLog.getCallerTag(), "Load Next Items " + params);

                AddonsApiClient.getInstance().getReviews(addonId, params, new AddonsApiClient.ResponseCallback() {
                    @Override
                    public void onResult(final boolean success, String cursor, final Object results) {

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Cleared before any early return, so a failed load does not block
                                // later ones.
                                loading = false;
                                hideProgress();
                                if (refreshLayout.isRefreshing()) {
                                    refreshLayout.setRefreshing(false);
                                }

                                if (!success) {
                                    UiMessages.showErrorResponse(context, ((JSONObject) results));
                                    return;
                                }

                                try {
                                    if (results instanceof JSONObject) {
                                        final List decodes = JsonUtils.jsonArrayToList(((JSONObject) results).getJSONArray("reviews"));
                                        appendReviews(decodes);

                                        DebugLog.logWarn(DebugLog.callerTag(), "DATAS :::: " + decodes);
                                        // offset counts the full array length, including entries
                                        // that appendReviews skips because they are not HashMaps.
                                        offset += decodes.size();

                                        if (decodes.size() == 0) {
                                            allLoaded = true;
                                        }


                                        try {
                                            // Converted in its own try, so a failure reading the
                                            // block fields leaves the rows already appended in
                                            // place.
                                            Map<String, Object> decode = JsonUtils.jsonObjectToMap(((JSONObject) results));

                                            updateBlocked(decode);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }


                                    }


                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                    // A missing or malformed "reviews" array returns here, before
                                    // the empty view is updated.
                                    return;
                                }

                                // Checked against the adapter's total since the last refresh, so
                                // the empty view shows only when no page so far held a review.
                                boolean showEmpty = adapter.getCount() == 0;
                                showEmpty(showEmpty);

                            }
                        });

                    }
                });


            }
        };
        thread.start();

    }

    /**
     * Leaves editing mode, drops every loaded row and the paging state, and loads again from the
     * first page. pendingScrollPosition is kept, so a pending row can still be reached after the
     * reload.
     */
    final void refresh() {
        setEditingPosition(-1);

        allLoaded = false;
        offset = 0;
        adapter.clearItems();
        adapter.notifyDataSetChanged();


        loadReviews();
    }

    /**
     * Opens the menu for one row, but only for a review whose "user" map has a "userid". Items
     * come from the signed-in user's creator roles when creators lists that user; otherwise the
     * menu shows report, helpful and not helpful.
     */
    private void showOptions(final Map review, final int position) {

        DebugLog.logWarn(DebugLog.callerTag(), "Review Option.." + review);

        if (!review.containsKey("user")) {
            return;
        }

        HashMap userObj = (HashMap) review.get("user");
        if (!userObj.containsKey("userid")) {
            return;
        }

        final String reviewerUserId = String.valueOf(userObj.get("userid"));


        final Dialog dialog = new Dialog(context);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(getLayoutInflater().inflate(R.layout.dialog_more_option, null));

        if (dialog.findViewById(R.id.title) != null) {
            ((TextView) dialog.findViewById(R.id.title)).setText("Review");
        }

        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });


        String[] items = null;
        List roles = null;
        if (creators != null) {
            // get creator role

            ArrayList textRoles = new ArrayList();
            // Finds the entry whose "userid" matches the signed-in user's id, compared as strings
            // ignoring case. Non-map entries are skipped and the first match wins.
            for (Object entry : this.creators) {
                DebugLog.logWarn(DebugLog.callerTag(), "Creators : " + entry + ":" + entry.getClass());

                if (!(entry instanceof Map)) {
                    continue;
                }
                Map creator = (Map) entry;
                if (String.valueOf(creator.get("userid")).equalsIgnoreCase(AddonsApiClient.getInstance().getUserId())) {
                    roles = (List) creator.get("roles");
                    break;
                }
            }

            // Only the "reply" and "delete" roles become menu items, and other roles are dropped.
            // A matched creator with an empty roles list gets an empty menu, because roles is then
            // non-null and the defaults below are not used.
            for (Object role : roles != null ? roles : new ArrayList()) {
                DebugLog.logWarn(DebugLog.callerTag(), "Creators Role : " + role + ":" + role.getClass());

                if (role instanceof String) {
                    if (String.valueOf(role).equalsIgnoreCase("reply")) {

                        textRoles.add(getString(R.string.response));
                    } else if (String.valueOf(role).equalsIgnoreCase("delete")) {

                        textRoles.add(getString(R.string.delete));
                    }
                }

            }

            items = new String[textRoles.size()];
            textRoles.toArray(items);

        }
        // Also reached when creators is set but the user is not among them, or when their entry
        // has no "roles".
        if (roles == null) {
            items = new String[3];
            items[0] = getString(R.string.report);
            items[1] = getString(R.string.helpful);
            items[2] = getString(R.string.not_helpful);
        }

        ListView list = dialog.findViewById(R.id.list);

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.item_more_text, items);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int itemPosition, long l) {

                // Every choice needs a session; without one the login screen opens instead and the
                // choice is dropped.
                if (AddonsApiClient.getInstance().hasValidSession()) {
                    String item = adapter.getItem(itemPosition);
                    // The label is stripped of spaces and lower-cased before the comparisons. This
                    // normalized form is also what reportReview sends as the type, so a label "Not
                    // Helpful" would be sent as "nothelpful".
                    item = item.replaceAll(" ", "").toLowerCase();

                    // Report opens ReportActivity for this reviewer instead of calling the API
                    // here. With no addonId nothing opens, but the dialog still closes.
                    if (item.equalsIgnoreCase(getString(R.string.report))) {
                        if (addonId != null) {
                            Intent intent = new Intent(context, ReportActivity.class);
                            intent.putExtra("ADDON_ID", addonId);
                            intent.putExtra("REVIEWER_USERID", reviewerUserId);

                            startActivity(intent);
                        }
                    } else if (item.equalsIgnoreCase(getString(R.string.response))) {
                        beginResponse(review, position);
                    } else if (item.equalsIgnoreCase(getString(R.string.delete))) {
                        requestReviewDelete(review);
                    } else {
                        // Any label other than report, response and delete goes to reportReview as
                        // the vote type.
                        reportReview(reviewerUserId, item);
                    }
                    dialog.dismiss();

                } else {
                    Intent intent = new Intent(context, LoginActivity.class);
                    startActivity(intent);
                    AnalyticsTracker.getInstance().logCustomEventSafe("Open Login View", new Gson().fromJson("{'from':'review - report'}", Map.class));

                    Toast.makeText(context, getString(R.string.rate_not_sign_in), Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }

            }

        });

        // The dialog width follows its content rather than the window default.
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        dialog.show();


    }

    /**
     * Adds a shallow copy of each HashMap entry to the adapter, skips anything else, and redraws.
     * If a row above 0 is pending, the list jumps to it and the request is reset to -1. While
     * listView is null, the request stays pending.
     */
    private void appendReviews(List reviews) {

        ArrayList<HashMap> items = new ArrayList<HashMap>();
        for (Object decode : reviews) {
            if (!(decode instanceof HashMap)) {
                continue;
            }
            items.add(new HashMap((HashMap) decode));
        }


        DebugLog.logWarn(DebugLog.callerTag(), "Parsing... :: " + items);


        adapter.addItems(items);

        adapter.notifyDataSetChanged();

        if (pendingScrollPosition > 0) {
            DebugLog.logWarn(DebugLog.callerTag(), "Position After Refresh " + pendingScrollPosition);

            if (listView != null) {
                listView.setSelection(pendingScrollPosition);

                pendingScrollPosition = -1;
            }

        }

    }

    /**
     * Sends the text of the row in editing mode through ReportUserThread. With no row open,
     * responseInput is null and only an error toast is shown.
     */
    private void sendDeveloperResponse() {
        if (responseInput == null) {
            Toast.makeText(context, getString(R.string.error_developer_response), Toast.LENGTH_SHORT).show();
            return;
        }

        String text = String.valueOf(responseInput.getText());
        int position = (int) responseInput.getTag();
        Map review = adapter.getItem(position);


        // The text and the position from the input's tag are read above because this call sets
        // responseInput to null.
        setEditingPosition(-1);

        showProgress();
        // The thread reports back through ReportUserCallback and ReportUserResultTask, which hide
        // the progress shown above and refresh to this row's position.
        ReportUserThread reportUserThread = new ReportUserThread(this, review, text, position);
        reportUserThread.start();

    }

    /**
     * Sends the form's rating and text with addReview. A rating of 0 stops with a toast. Empty
     * text is left out of the request, while "rate" is always sent. On success the returned "stat"
     * "rate" map is kept for finish(), the keyboard is hidden and the list is refreshed.
     */
    private void sendReview() {
        // This local is used only for the log line; the request below uses the field.
        String addonId = getIntent().getStringExtra("EXTRA_ADDON_ID");

        DebugLog.logWarn(DebugLog.callerTag(), "AddonID :: " + addonId + " :: " + rating);

        String text = reviewInput.getText().toString();
        if (rating == 0) {
            Toast.makeText(context, getString(R.string.error_rate_min_one), Toast.LENGTH_SHORT).show();
            return;
        }

        showProgress();

        final HashMap params = new HashMap();
        if (text != null && text.length() > 0) {
            params.put("text", text);
        }
        params.put("rate", rating);

        Thread thread = new Thread() {
            public void run() {
                // The analytics payload is written as JSON text with single quotes and parsed by
                // Gson into a map.
                AnalyticsTracker.getInstance().logCustomEvent("Review Send", new Gson().fromJson("{'addonid':'" + ReviewActivity.this.addonId + "', 'rate':'" + rating + "'}", Map.class));
                AddonsApiClient.getInstance().addReview(ReviewActivity.this.addonId, params, new AddonsApiClient.ResponseCallback() {
                    @Override
                    public void onResult(final boolean success, String cursor, final Object results) {

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();

                                // On failure the form keeps its text and rating, and only the
                                // error is shown.
                                if (!success) {
                                    UiMessages.showErrorResponse(context, ((JSONObject) results));
                                    return;
                                }

                                try {
                                    if (results instanceof JSONObject) {
                                        Map decode = JsonUtils.jsonObjectToMap(((JSONObject) results));

                                        DebugLog.logWarn(DebugLog.callerTag(), "Send Reviewed.." + decode);
                                        if (decode.containsKey("stat")) {
                                            HashMap stats = (HashMap) decode.get("stat");
                                            if (stats.containsKey("rate")) {
                                                myRate = (HashMap) stats.get("rate");
                                            }
                                        }

                                        reviewInput.clearFocus();

                                        AddonUtils.hideKeyboard((Activity) context);

                                        refresh();
                                    }

                                } catch (JSONException ex) {
                                    ex.printStackTrace();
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
     * Without a session, opens login and shows a toast instead of sending. Nothing is queued to
     * send after signing in.
     */
    private void trySendReview() {
        if (AddonsApiClient.getInstance().hasValidSession()) {
            sendReview();
        } else {
            startActivity(new Intent(context, LoginActivity.class));
            AnalyticsTracker.getInstance().logCustomEventSafe("Open Login View", new Gson().fromJson("{'from':'review - send'}", Map.class));
            Toast.makeText(context, getString(R.string.rate_not_sign_in), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Tags each ImageView child with its child index plus one. With five stars as the only
     * children the tags run 1 to 5, and a non-image child before them would shift the numbers.
     */
    private void initRateStars() {
        rateStars = new ArrayList<ImageView>();

        for (int i = 0; i < imagesLayout.getChildCount(); i++) {
            if (imagesLayout.getChildAt(i) instanceof ImageView) {
                ImageView star = (ImageView) imagesLayout.getChildAt(i);
                star.setTag(i + 1);
                star.setOnClickListener(rateClickListener);
                rateStars.add(star);
            }
        }


    }

    /**
     * Sends the vote or report type for one reviewer with rateReview. A success toasts the
     * response's "message", or "Thank you!" when reading it throws JSONException. A failure shows
     * the error response.
     */
    private void reportReview(final String reviewerId, final String type) {

        showProgress();
        Thread reportThread = new Thread() {
            @Override
            public void run() {

                AnalyticsTracker.getInstance().logCustomEvent("Review Report Helpful", new Gson().fromJson("{'addonid':'" + addonId + "', 'type':'" + type + "'}", Map.class));

                AddonsApiClient.getInstance().rateReview(addonId, reviewerId, type, new AddonsApiClient.ResponseCallback() {
                    @Override
                    public void onResult(final boolean success, String cursor, final Object response) {


                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();

                                if (success) {
                                    try {
                                        JSONObject results = (JSONObject) response;
                                        String msg = String.valueOf(results.get("message"));

                                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Toast.makeText(context, "Thank you!", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    UiMessages.showErrorResponse(context, ((JSONObject) response));
                                }
                            }
                        });

                    }
                });
            }
        };
        reportThread.start();
    }

    /**
     * Wires the header, list, pull-to-refresh, star row, character counter and send button, and
     * reads the length limit from remote config.
     */
    private void initViews() {
        View backBtn = this.findViewById(R.id.btn_left);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a row is being edited, back leaves editing mode instead of closing the
                // screen.
                if (btnRight.getVisibility() == View.VISIBLE) {
                    // clear input edit
                    setEditingPosition(-1);
                } else {
                    finish();
                }
            }
        });

        TextView titleView = this.findViewById(R.id.txt_title);
        titleView.setText(getString(R.string.review));

        listView = findViewById(R.id.list_review);

        adapter = new ReviewAdapter(context);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh is enabled only when the first row sits fully at the top. The
                // next page is requested once the last visible row reaches 80% of the loaded
                // count: with 30 rows, (int) (30 * .8) = 24, so first 18 plus 6 visible triggers
                // it. The loading flag stops repeats while a page is in flight.
                if (view.getChildAt(0) != null) {
                    refreshLayout.setEnabled(firstVisibleItem == 0 && view.getChildAt(0).getTop() >= 0);

                    if (firstVisibleItem + visibleItemCount >= (int) (totalItemCount * .8f)) {
                        if (!allLoaded) {
                            // load next page
                            loadReviews();
                        }
                    }
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // No header views are added, so the click position indexes the adapter directly.
                Map review = adapter.getItem(position);

                showOptions(review, position);
            }
        });

        refreshLayout = findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);

        // On tablets the list is narrowed to 70% of the screen width on large screens at least
        // 1024 px wide, and to 90% otherwise. A 1280 px screen gives Math.round(1280 * 0.7) = 896.
        if (Application.isTablet(context)) {
            Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            int screenWidth = size.x;

            ViewGroup.LayoutParams lp = refreshLayout.getLayoutParams();
            if (Application.isLargeScreen(context) &&
                    screenWidth >= 1024) {
                lp.width = Math.round(screenWidth * 0.7f);
            } else {
                lp.width = Math.round(screenWidth * 0.9f);
            }

        }

        emptyView = findViewById(R.id.txt_empty);
        emptyView.setVisibility(View.GONE);

        imagesLayout = findViewById(R.id.review_images);
        initRateStars();

        // 300 stays in place if reading the remote value throws.
        maxLength = 300;
        try {
            maxLength = FirebaseRemoteConfig.getInstance().getValue("maximum_review_characters_length").asLong();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        limitText = findViewById(R.id.tv_limit_review);
        // The counter starts at 0 of maxLength.
        Spanned formattedLabel = Html.fromHtml(String.format(context.getString(R.string.review_limit_text_format), AddonUtils.formatCount(0, false), AddonUtils.formatCountCompact(maxLength, false)));
        limitText.setText(formattedLabel);

        reviewInput = findViewById(R.id.etxt_review);
        reviewInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int charsCount = s.length();

                Spanned formattedLabel = Html.fromHtml(String.format(context.getString(R.string.review_limit_text_format), AddonUtils.formatCount(charsCount, false), AddonUtils.formatCountCompact(maxLength, false)));

                // At or above maxLength the counter uses the exceeded format. This changes only
                // the label, not the input.
                if (charsCount >= maxLength) {
                    formattedLabel = Html.fromHtml(String.format(context.getString(R.string.review_limit_text_format_exceed), AddonUtils.formatCount(charsCount, false), AddonUtils.formatCountCompact(maxLength, false)));

                }

                limitText.setText(formattedLabel);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        sendButton = findViewById(R.id.btn_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trySendReview();

            }
        });

        inputForm = findViewById(R.id.input_form);
        blockedView = findViewById(R.id.blocked_view);
        blockedView.setVisibility(View.GONE);

        // Runs last, so btnRight is set before the back button or setEditingPosition can read it.
        bindRightButton();

    }

    /**
     * Stores the rating and selects each star whose tag is at most that value. 3 selects tags 1, 2
     * and 3, and 0 clears them all.
     */
    private void setRating(int rating) {
        this.rating = rating;
        for (ImageView star : rateStars) {
            int starValue = (int) star.getTag();
            star.setSelected(starValue <= this.rating);
        }
    }

    /**
     * Asks the API to delete the review of the row's user, found under "user" "userid". On success
     * a non-null response is passed to UiMessages.showErrorResponse. On failure a "message" in the
     * response is shown as a toast. The list is not reloaded here.
     */
    private void requestReviewDelete(Map review) {
        if (review == null) {
            return;
        }

        showProgress();

        if (review.containsKey("user")) {
            Map user = (Map) review.get("user");

            if (user.containsKey("userid")) {
                final String userId = String.valueOf(user.get("userid"));
                Thread deleteThread = new Thread() {
                    @Override
                    public void run() {
                        DebugLog.logWarn(DebugLog.callerTag(), "Send Info : " + userId);

                        AddonsApiClient.getInstance().requestReviewDelete(addonId, userId, new AddonsApiClient.ResponseCallback() {
                            @Override
                            public void onResult(final boolean success, String cursor, final Object response) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideProgress();

                                        if (success) {
                                            if (response != null) {
                                                UiMessages.showErrorResponse(context, ((JSONObject) response));
                                            }

                                        } else {

                                            if (response instanceof JSONObject) {
                                                try {
                                                    Map<String, Object> info = JsonUtils.jsonObjectToMap((JSONObject) response);
                                                    if (info.containsKey("message")) {
                                                        Toast.makeText(context, String.valueOf(info.get("message")), Toast.LENGTH_SHORT).show();
                                                    }

                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }


                                            }
                                        }
                                    }
                                });

                            }
                        });

                    }
                };

                deleteThread.start();
            }


        }


    }


    /**
     * Posted to the main thread, and looks emptyView up again if it was not set yet.
     */
    private void showEmpty(final boolean showEmpty) {

        // empty
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (emptyView == null) {
                        emptyView = findViewById(R.id.txt_empty);
                    }

                    if (showEmpty) {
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

    /**
     * Puts the chosen row into editing mode; only the position is used to pick it.
     */
    private void beginResponse(Map review, int position) {

        setEditingPosition(position);

    }

    /**
     * Mirrors hideProgress. It posts to the main thread, creates the shared non-cancelable dialog
     * on first use, and ignores failures from a window that is gone.
     */
    private void showProgress() {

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
                } catch (WindowManager.BadTokenException ex) {
                    ex.printStackTrace();
                }

            }
        });


    }

    /**
     * Enters editing mode for a row at position 0 or above, or leaves it with -1. Entering keeps
     * that row's EditText in responseInput tagged with its position, scrolls to the row and hides
     * the review form. Leaving clears responseInput, hides the keyboard and shows the form again.
     * Either way it then installs a scroll listener that matches the one from initViews.
     */
    protected void setEditingPosition(final int position) {
        // The adapter is told first; on its next pass getView draws the input for this position
        // and hides it on other rows.
        adapter.setEditPosition(position);


        if (position >= 0) {

            View view = getViewAt(position, listView);
            // A null view returns early, leaving the adapter in edit mode while the buttons and
            // form keep their state.
            if (view == null) {
                return;
            }
            // open individual view
            responseInput = view.findViewById(R.id.developer_response_input);

            responseInput.setTag(position);

            responseInput.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // While the input has focus, the list is asked not to intercept the touch, so
                    // dragging acts within the EditText. A scroll action hands interception back
                    // and is consumed. Returning false otherwise lets the EditText handle the
                    // event.
                    if (responseInput.hasFocus()) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        switch (event.getAction() & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_SCROLL:
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                                return true;
                        }
                    }
                    return false;
                }
            });
            listView.setSelection(position);
            listView.setScrollContainer(false);

        } else {
            listView.setScrollContainer(true);

            // hide
            responseInput = null;

            AddonUtils.hideKeyboard(this);
        }

        // btnRight shows only while editing, which the back button relies on. INVISIBLE keeps its
        // space in the header.
        btnRight.setVisibility(position >= 0 ? View.VISIBLE : View.INVISIBLE);

        inputForm.setVisibility(position >= 0 ? View.GONE : View.VISIBLE);

        // Same behaviour as the listener set in initViews: pull-to-refresh only at the top, and
        // the next page at 80% of the loaded rows.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (view.getChildAt(0) != null) {
                    refreshLayout.setEnabled(firstVisibleItem == 0 && view.getChildAt(0).getTop() >= 0);

                    if (firstVisibleItem + visibleItemCount >= (int) (totalItemCount * .8f)) {
                        if (!allLoaded) {
                            // load next page
                            loadReviews();
                        }
                    }
                }
            }
        });
    }

    /**
     * When a review was sent, returns RESULT_OK with the addon id and the new "rate" map;
     * otherwise no result is set. The slide-out animation is applied after super.finish().
     */
    @Override
    public void finish() {

        if (myRate != null) {
            Intent intent = getIntent();
            intent.putExtra("EXTRA_ADDON_ID", addonId);
            intent.putExtra("RATE", myRate);

            setResult(RESULT_OK, intent);

        }
        super.finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);

    }


    /**
     * Looks up a row's child views by string name. getTyped casts with Class.cast, so a name
     * mapped to a view of another type throws ClassCastException, and an unknown name gives null.
     */
    private static class ViewHolder {
        private Hashtable<String, View> views = new Hashtable<String, View>();

        public View findView(String viewName) {
            return views.get(viewName);
        }

        public <T> T getTyped(String viewName, Class<T> viewType) {
            return viewType.cast(findView(viewName));
        }

        public void putView(String viewName, View view) {
            views.put(viewName, view);
        }
    }

    /**
     * Holds the loaded reviews in arrival order and draws each as an item_long_review row.
     * Positions are list indexes and double as item ids. editPosition marks the single row drawn
     * with a response input, or -1 for none.
     */
    private static class ReviewAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final ArrayList<HashMap> items;
        private final Context context;
        private int editPosition = -1;

        public ReviewAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.
                    LAYOUT_INFLATER_SERVICE);

            items = new ArrayList<HashMap>();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public HashMap getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;

            // New rows cache their child views in a ViewHolder kept as the row's tag, and recycled
            // rows reuse it.
            if (row == null) {
                ViewHolder holder = new ViewHolder();
                row = inflater.inflate(R.layout.item_long_review, parent, false);
                holder.putView("img_profile", row.findViewById(R.id.img_profile));
                holder.putView("txt_username", row.findViewById(R.id.txt_username));
                holder.putView("txt_review", row.findViewById(R.id.txt_review_desc));
                holder.putView("btn_review_more", row.findViewById(R.id.btn_review_desc_more));
                holder.putView("txt_date", row.findViewById(R.id.txt_time));

                holder.putView("img_rate_1", row.findViewById(R.id.img_review_1));
                holder.putView("img_rate_2", row.findViewById(R.id.img_review_2));
                holder.putView("img_rate_3", row.findViewById(R.id.img_review_3));
                holder.putView("img_rate_4", row.findViewById(R.id.img_review_4));
                holder.putView("img_rate_5", row.findViewById(R.id.img_review_5));

                holder.putView("developer_response", row.findViewById(R.id.developer_response));

                holder.putView("img_profile_developer", row.findViewById(R.id.img_profile_developer));
                holder.putView("txt_username_developer", row.findViewById(R.id.txt_username_developer));

                holder.putView("txt_review_desc_developer", row.findViewById(R.id.txt_review_desc_developer));
                holder.putView("txt_time_developer", row.findViewById(R.id.txt_time_developer));

                holder.putView("developer_response_input", row.findViewById(R.id.developer_response_input));


                row.setTag(holder);
            }

            HashMap item = getItem(position);

            final ViewHolder holder = (ViewHolder) row.getTag();

            // get user

            Map user = (Map) item.get("user");
            // Stays null when "profile_picture" or its "url" is missing, which clears the image
            // below.
            String profileUrl = null;

            if (user.containsKey("profile_picture")) {
                Map pic = (Map) user.get("profile_picture");
                if (pic.containsKey("url")) {
                    profileUrl = pic.get("url").toString();
                }

            }

            if (profileUrl != null) {
                holder.getTyped("img_profile", SimpleDraweeView.class).setImageURI(profileUrl);
            } else {
                // A recycled row would otherwise keep the previous reviewer's picture.
                holder.getTyped("img_profile", SimpleDraweeView.class).setImageURI((String) null);
            }

            String username = null;

            if (user.containsKey("username")) {
                username = user.get("username").toString();
            }
            // Set to "Unknown" first, so a recycled row does not keep the previous reviewer's
            // name.
            holder.getTyped("txt_username", TextView.class).setText("Unknown");
            if (username != null) {
                holder.getTyped("txt_username", TextView.class).setText(username);
            }


            // Reviews without "rate" show five stars. The value may decode as Double, Float, Long
            // or Integer, and fractions are cut, so 3.7 shows 3 stars.
            int rate = 5;
            if (item.containsKey("rate")) {
                if (item.get("rate") instanceof Double) {
                    rate = (int) ((Double) item.get("rate")).doubleValue();
                } else if (item.get("rate") instanceof Float) {
                    rate = (int) ((Float) item.get("rate")).floatValue();
                } else if (item.get("rate") instanceof Long) {
                    rate = (int) ((Long) item.get("rate")).longValue();
                } else {
                    rate = (Integer) item.get("rate");
                }

            }

            // update stars
            for (int i = 1; i <= 5; i++) {

                // Stars are display-only here. Star i is selected when i - 1 < rate, so rate 3
                // selects stars 1 to 3.
                holder.getTyped("img_rate_" + i, ImageView.class).setEnabled(false);

                holder.getTyped("img_rate_" + i, ImageView.class).setSelected((i - 1) < rate);
            }

            // Review time is in seconds. A missing or zero value shows the current time; anything
            // else is multiplied by 1000 to get milliseconds, so 1,600,000,000 becomes
            // 1,600,000,000,000.
            long epoch = 0;
            if (item.containsKey("time")) {

                if (item.get("time") instanceof Double) {
                    epoch = (long) ((Double) item.get("time")).doubleValue();
                } else if (item.get("time") instanceof Float) {
                    epoch = (long) ((Float) item.get("time")).floatValue();
                } else if (item.get("time") instanceof Long) {
                    epoch = (Long) item.get("time");
                } else if (item.get("time") instanceof Integer) {
                    epoch = (Integer) item.get("time");
                }

            }

            if (epoch == 0) {
                epoch = System.currentTimeMillis();
            } else {
                epoch *= 1000;
            }
            String timestamp = AddonUtils.formatTimestamp(context, epoch);

            holder.getTyped("txt_date", TextView.class).setText(timestamp);

            // text for review
            String text = null;
            if (item.containsKey("text")) {
                text = item.get("text").toString();
            }

            // A row recycled for another review's text is measured again below.
            if (text == null || !text.equals(holder.getTyped("txt_review", TextView.class).getText().toString())) {
                holder.getTyped("txt_review", TextView.class).setTag(null);
                holder.getTyped("txt_review", TextView.class).setMaxLines(Integer.MAX_VALUE);
            }
            // The placeholder stays only for reviews without "text"; otherwise it is replaced just
            // below.
            holder.getTyped("txt_review", TextView.class).setText("Loading");
            if (text != null) {

                final TextView reviewText = holder.getTyped("txt_review", TextView.class);

                reviewText.setText(text);
                if (holder.findView("btn_review_more") != null) {
                    final View moreButton = holder.findView("btn_review_more");
                    moreButton.setVisibility(View.GONE);
                    // The line count is known only after layout, hence the post. The tag on the
                    // TextView records the state: null means not yet measured, true means cut to 5
                    // lines with the more button shown, and false means shown in full with no
                    // button. The tag stays on the TextView while its row shows the same text.
                    reviewText.post(new Runnable() {
                        @Override
                        public void run() {
                            int lineCount = reviewText.getLineCount();
                            if (reviewText.getTag() == null) {
                                // Exactly 5 lines is capped at 5 with no button, and 6 or more is
                                // capped and gets the button. Fewer than 5 stays in full. The
                                // max-lines check skips text that is already capped.
                                if (lineCount >= 5 && reviewText.getMaxLines() == Integer.MAX_VALUE) {
                                    reviewText.setMaxLines(5);

                                    if (lineCount > 5) {
                                        reviewText.setTag(true);

                                        moreButton.setVisibility(View.VISIBLE);

                                        moreButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                reviewText.setTag(false);
                                                reviewText.setMaxLines(Integer.MAX_VALUE);
                                                moreButton.setVisibility(View.GONE);
                                            }
                                        });

                                    } else {
                                        reviewText.setTag(false);
                                        moreButton.setVisibility(View.GONE);
                                    }
                                } else {
                                    reviewText.setTag(false);
                                    moreButton.setVisibility(View.GONE);
                                }
                            } else {
                                boolean showMore = (Boolean) reviewText.getTag();
                                if (showMore) {
                                    moreButton.setVisibility(View.VISIBLE);
                                } else {
                                    moreButton.setVisibility(View.GONE);
                                }
                            }
                        }
                    });

                }

            }


            // The response block is shown when the review has a "response" map, and is replaced by
            // the input when this is the edit row.
            Map response = null;

            if (item.containsKey("response")) {
                holder.findView("developer_response").setVisibility(View.VISIBLE);
                response = (Map) item.get("response");

                DebugLog.logWarn(DebugLog.callerTag(), "Review Response " + response);
            } else {
                holder.findView("developer_response").setVisibility(View.GONE);
            }

            // In the edit row the input is cleared first, then prefilled with any existing
            // response text with the cursor at its end.
            if (position == editPosition) {

                holder.findView("developer_response").setVisibility(View.GONE);

                holder.findView("developer_response_input").setVisibility(View.VISIBLE);
                holder.getTyped("developer_response_input", EditText.class).setText(null);

                if (response != null && response.containsKey("text")) {
                    String responseText = String.valueOf(response.get("text"));
                    holder.getTyped("developer_response_input", EditText.class).setText(responseText);
                    holder.getTyped("developer_response_input", EditText.class).setSelection(responseText.length());
                }


            } else {

                holder.findView("developer_response_input").setVisibility(View.GONE);


                // Each response field below is set only when its key is present.
                if (response != null) {

                    Map responseUser = (Map) response.get("user");

                    if (responseUser != null) {

                        if (responseUser.containsKey("profile_picture") && responseUser.get("profile_picture") != null) {
                            if (((Map) responseUser.get("profile_picture")).containsKey("url")) {
                                String url = String.valueOf(((Map) responseUser.get("profile_picture")).get("url"));
                                holder.getTyped("img_profile_developer", SimpleDraweeView.class).setImageURI(url);
                            }
                        }
                        if (responseUser.containsKey("username")) {
                            holder.getTyped("txt_username_developer", TextView.class).setText(String.valueOf(responseUser.get("username")));
                        }
                    }

                    // A "title" replaces the responder's username and is shown as "<title>
                    // Response".
                    if (response.containsKey("title")) {
                        holder.getTyped("txt_username_developer", TextView.class).setText(response.get("title") + " Response");
                    }

                    if (response.containsKey("text")) {
                        holder.getTyped("txt_review_desc_developer", TextView.class).setText(String.valueOf(response.get("text")));
                    }

                    // "updated" is in seconds and is converted to milliseconds for formatting.
                    if (response.containsKey("updated")) {

                        long timeLong = utils.ValueConverter.convert(response.get("updated"), long.class);
                        String timeReviewText = AddonUtils.formatTimestamp(context, timeLong * 1000);
                        holder.getTyped("txt_time_developer", TextView.class).setText(timeReviewText);
                    }

                }


            }

            return row;
        }

        /**
         * Appends without removing duplicates; clearItems is the only call here that empties the
         * list.
         */
        public void addItems(List<HashMap> decodes) {

            items.addAll(decodes);

        }

        public void clearItems() {
            items.clear();
        }

        /**
         * Notifies the list, so the old edit row drops its input and the new one shows it on the
         * next redraw.
         */
        public void setEditPosition(int position) {
            editPosition = position;
            notifyDataSetChanged();
        }
    }
}
