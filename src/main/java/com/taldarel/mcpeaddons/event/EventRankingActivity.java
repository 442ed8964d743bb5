/*
 * Shows an event's ranking screen. The event is read from a JSON "DATA" intent extra, and the
 * screen then shows a title, a date range, a live countdown, the signed-in user's own rank row and
 * a scrolling ranking list. Ranking data comes from EventManager on a background thread and is
 * handed back through a Handler on the main looper. There it is turned into row maps in the shared
 * items list, which are copied into ItemAdapter. Each row map carries a "TYPE" string that the
 * adapter maps to a view type and layout, and link-button clicks come back through ItemListener to
 * start login or join the event. Pull to refresh, a successful login and a successful join all
 * rebuild the list through reloadList, which also restarts the countdown.
 */
package com.taldarel.mcpeaddons.event;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.taldarel.mcpeaddons.Application;
import com.taldarel.mcpeaddons.AddonUtils;
import com.taldarel.mcpeaddons.JsonUtils;
import com.taldarel.mcpeaddons.LoginActivity;
import com.taldarel.mcpeaddons.R;
import com.taldarel.mcpeaddons.UiMessages;
import com.taldarel.mcpeaddons.layoutmanager.WrapContentGridLayoutManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import utils.AnalyticsTracker;
import utils.DebugLog;
import utils.ValueConverter;

/**
 * Ranking Activity
 */

public class EventRankingActivity extends AppCompatActivity {

    /**
     * Request code passed to startActivityForResult when opening LoginActivity; onActivityResult
     * compares against it so that only a finished login triggers a reload.
     */
    private static final int REQUEST_LOGIN = 999;

    private Context context;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView;
    private ItemAdapter adapter;
    private View emptyView;
    private SwipeRefreshLayout refreshLayout;
    private View myRankView;
    private View footerView;
    private TextView durationView;
    private Handler handler;
    /**
     * Row maps for the list, built by showRankList and created lazily in fetchRanking. The adapter
     * keeps its own copy, filled with addAll, so clearing this list alone does not change what is
     * on screen until the adapter is refilled.
     */
    private ArrayList items;
    /**
     * Parsed once in onCreate from the intent's JSON. Its title, from, to and link fields feed the
     * header, the date range, the countdown end time and the banner row's button text.
     */
    private EventData eventData;
    /**
     * Only one timer runs at a time. startCountdown cancels the previous one before creating
     * another, and onDestroy cancels the last one so it stops touching durationView after the
     * screen is gone.
     */
    private CountDownTimer countDownTimer;

    /**
     * Pull-to-refresh handler; the actual reload is posted to run one second after the gesture.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // While the post is pending the spinner stays as the gesture left it. fetchRanking
            // sets and later clears it again around the network call.
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);

                    reloadList();

                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }

                }
            }, 1000 * 1);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enter animation for the modal; finish() plays the matching exit animation.
        overridePendingTransition(R.anim.modal_enter, R.anim.none);

        setContentView(R.layout.activity_event_ranking);
        context = this;
        // Bound to the main looper so that callbacks arriving on other threads from EventManager
        // can post their UI updates here.
        handler = new Handler(getMainLooper());

        // Portrait is locked only when Application.isTablet(context) is false, which is also the case
        // where applyScreenWidth changes nothing.
        if (!Application.isTablet(context)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Without the extra there is no event to show, so the screen closes before any view is
        // bound. onDestroy still runs and tolerates a null timer.
        if (!getIntent().hasExtra("DATA")) {
            DebugLog.logWarning(DebugLog.getCallerTag(), "Not found data");
            finish();
            return;
        }

        String json = getIntent().getStringExtra("DATA");
        // Must happen before bindViews, which reads eventData's title, from and to right away.
        eventData = new Gson().fromJson(json, EventData.class);

        bindViews();

    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish() so the exit animation replaces the default close transition;
        // the back button and the right button both go through here.
        overridePendingTransition(R.anim.none, R.anim.modal_exit);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the per-second ticks. Without this the timer would keep calling onTick and setText
        // on a destroyed activity's view until it ran out.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.logWarning(DebugLog.getCallerTag(), "Activity Result..." + data + ", " + requestCode);

        // A cancelled login or any other request code leaves the list as it is. After a successful
        // login the ranking and my-rank row are fetched again for the now-known user.
        if (resultCode == RESULT_OK && requestCode == REQUEST_LOGIN) {
            reloadList();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reads the current display size after the change and re-sizes the list and footer for the
        // new width, for example after a tablet rotates.
        Activity activity = (Activity) context;
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        DebugLog.logWarning(DebugLog.getCallerTag(), "Screen Orientation " + width + ", " + height);

        applyScreenWidth(width, height);
    }

    /**
     * Only applies when Application.isTablet(context) is true. The list and footer are sized to 70% of
     * the width when Application.isLargeScreen(context) is true and the width is at least 1024, otherwise 90%:
     * 1280 → 896, 800 → 720.
     */
    private void applyScreenWidth(int width, int height) {
        if (Application.isTablet(context)) {
            ViewGroup.LayoutParams layoutParams = refreshLayout.getLayoutParams();
            int newWidth;
            if (Application.isLargeScreen(context) && width >= 1024) {
                newWidth = Math.round(width * 0.7f);
            } else {
                newWidth = Math.round(width * 0.9f);
            }
            layoutParams.width = newWidth;

            refreshLayout.setLayoutParams(layoutParams);
            refreshLayout.invalidate();

            // The footer lives inside myRankView and is given the same width as the list so the
            // two line up.
            if (footerView != null) {
                ViewGroup.LayoutParams footerParams = footerView.getLayoutParams();
                footerParams.width = newWidth;
                footerView.setLayoutParams(footerParams);
                footerView.invalidate();
            }


        }
    }

    private String formatDate (long unixSeconds) {
        Calendar cal = Calendar.getInstance();
        // The event times are in seconds since the epoch, so they are scaled to milliseconds for
        // Calendar. "MMM dd" then gives a short month name and a two-digit day in the device's
        // time zone.
        cal.setTimeInMillis(unixSeconds*1000L);

        return DateFormat.format("MMM dd", cal).toString();
    }

    private void reloadList () {
        // Empties both the activity's list and the adapter's copy and redraws, so the old rows
        // vanish before the new fetch returns.
        items.clear();
        adapter.clearItems();
        // Drops cached row views so no recycled holder carries text or images over from the
        // previous list.
        recyclerView.getRecycledViewPool().clear();
        adapter.notifyDataSetChanged();

        DebugLog.logWarning(DebugLog.getCallerTag(), "OnRefresh..");

        // Re-fetches both the ranking and the my-rank row. The countdown is restarted because the
        // event may have become active or ended since the screen opened.
        fetchRanking();
        startCountdown();
    }

    /**
     * The banner and "RANK_HEADER" rows are added only when the list is empty, which fetchRanking
     * makes it before each call. The adapter's rows are then replaced by the whole list.
     */
    private void showRankList (List result) {
        if (items.size() == 0) {
            HashMap item = new HashMap();
            item.put("TYPE", "IMAGE_LINK");
            item.put("image", R.drawable.promotion_img_2);
            // The banner row's button text is the event's link when one was parsed, else the
            // literal "Link Text"; the adapter writes it into btn_title.
            String link = eventData.link != null ? eventData.link : "Link Text";
            item.put("link", link);
            item.put("background", "#ffffff");
            items.add(item);

            item = new HashMap();
            item.put("TYPE", "RANK_HEADER");
            item.put("background", "#ffffff");
            items.add(item);


            DebugLog.logWarning(DebugLog.getCallerTag(), "ITEMS :: " + items);
        }

        if (result != null) {
            // Each ranking entry is copied into a fresh map tagged "RANK". An entry that is not a
            // Map fails the cast inside the try and is skipped, so one bad entry does not drop the
            // rest.
            for (Object object : result) {
                HashMap item = new HashMap();
                try {
                    // Copying keeps the response's own maps unchanged while "TYPE" and
                    // "background" are added for the adapter.
                    item.putAll((Map)object);
                    item.put("TYPE", "RANK");
                    item.put("background", "#ffffff");
                    items.add(item);
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (items.size() == 0) {
            emptyView.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);
        }

        DebugLog.logWarning(DebugLog.getCallerTag(), "ITEMS Rank :: " + items);

        // The adapter's rows are replaced wholesale rather than appended to, so calling this twice
        // with the same result does not duplicate rows.
        adapter.clearItems();
        adapter.addItems(items);
        recyclerView.getRecycledViewPool().clear();
        adapter.notifyDataSetChanged();
    }

    private void showMyRank (Map result) {
        // The row stays hidden until a response with a "me" entry arrives, a user id is known and
        // a link has been saved. bindViews passes null so the row starts hidden. In fetchRanking
        // this runs before the link from the same response is saved.
        if (result == null || EventManager.getInstance().getUserId() == null) {
            myRankView.setVisibility(View.GONE);
            return;
        }

        if (EventManager.getInstance().getSavedLink() == null) {
            myRankView.setVisibility(View.GONE);
            return;
        }

        DebugLog.logWarning(DebugLog.getCallerTag(), "My RANK :: " + result);
        myRankView.setVisibility(View.VISIBLE);

        TextView txt_grade = myRankView.findViewById(R.id.txt_grade);
        ImageView iv_grade = myRankView.findViewById(R.id.iv_grade);
        TextView txt_title = myRankView.findViewById(R.id.txt_title);
        TextView txt_count = myRankView.findViewById(R.id.txt_count);

        int grade = 0;

        // An "n" of -1 shows "-". Values 1 to 3 show a medal image. Values above 3 show the
        // number. Any other value clears the text.
        if (result.containsKey("n")) {
            // Without an "n" key the grade stays 0, which hides the medal and clears the number
            // text.
            grade = (Integer)result.get("n");
        }

        if (iv_grade != null) {
            if (grade >= 1 && grade <= 3) {
                iv_grade.setVisibility(View.VISIBLE);
                if (grade == 1) {
                    iv_grade.setImageResource(R.drawable.grade_1_st);
                } else if (grade == 2) {
                    iv_grade.setImageResource(R.drawable.grade_2_nd);
                } else if (grade == 3) {
                    iv_grade.setImageResource(R.drawable.grade_3_rd);
                }
            } else {
                // INVISIBLE rather than GONE keeps the medal's space, so the row's layout does not
                // shift between medal and number ranks.
                iv_grade.setVisibility(View.INVISIBLE);
            }
        }
        if (txt_grade != null) {
            if (grade == -1) {
                txt_grade.setText("-");
            } else if (grade > 3) {
                txt_grade.setText(String.valueOf(grade));
            } else {
                txt_grade.setText("");
            }
        }
        if (txt_title != null) {
            if (result.containsKey("username")) {
                txt_title.setText(String.valueOf(result.get("username")));
            }
        }
        if (txt_count != null) {
            if (result.containsKey("count")) {
                try {
                    // Casting an Object to int unboxes an Integer. If the value is held as another
                    // type the cast throws and the raw value is shown as text instead.
                    int count = (int)result.get("count");
                    txt_count.setText(AddonUtils.formatCount(count,  count > 1000000));
                } catch (Exception e) {
                    e.printStackTrace();
                    txt_count.setText(String.valueOf(result.get("count")));
                }

            }
        }
    }

    private void startCountdown () {
        // An ended event shows a fixed label and no timer is created. An event that is neither
        // ended nor active gets no countdown either, and the date range set in bindViews stays.
        if (EventManager.getInstance().isEventEnded()) {
            durationView.setText("Event Ended");
            return;
        }

        if (!EventManager.getInstance().isEventActive()) return;

        // Start count down calculation
        int now = (int)(Calendar.getInstance().getTimeInMillis()/1000);

        // Seconds left until the event's "to" time, using the same seconds-since-epoch scale as
        // eventData.
        int leftTime = (eventData.to - now);

        // Needed because reloadList calls this again; otherwise two timers would write to
        // durationView at once.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        countDownTimer = new CountDownTimer(1000L * leftTime, 1000) {
            @Override
            public void onTick(long millis) {
                // Checked on every tick so that a state change in EventManager stops the countdown
                // without waiting for the timer to run out.
                if (!EventManager.getInstance().isEventActive()){
                    countDownTimer.cancel();
                    return;
                }

                // Worked example: millis 3723000 gives seconds 3723, minutes 62 and hours 1, so s
                // = 3, m = 2 and h = 1, shown as "1 : 02 : 03".
                int seconds = (int)(millis/1000);
                int minutes = (int)(millis/(1000*60));
                int hours = (int)(millis/(1000*60*60));

                int s = seconds % 60;
                int m = minutes % 60;
                int h = hours;

                // More than 24 whole hours shows whole days: millis 90061000 gives hours 25, so "1
                // days left". Exactly 24 whole hours, meaning anything from 24h up to just under
                // 25h, shows "1 day left". Below that, the clock format is used.
                if (h > 24) {
                    int days = h/24;
                    durationView.setText(days + " days left");
                } else if (hours == 24) {
                    durationView.setText("1 day left");
                } else {
                    String text = String.format("%d : %02d : %02d", h, m, s);
                    durationView.setText(text);
                }
            }
            @Override
            public void onFinish() {
                // Reached when the full duration has elapsed without the tick check cancelling the
                // timer.
                durationView.setText("Not available");
            }
        }.start();
    }

    private void bindViews () {

        // The left button opens the event screen through EventManager, and the right button closes
        // this one.
        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventManager.getInstance().startEventActivity(context, true);
            }
        });

        findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        myRankView = findViewById(R.id.my_rank);
        // The footer is looked up inside myRankView, so myRankView must be found first;
        // applyScreenWidth later resizes it.
        footerView = myRankView.findViewById(R.id.my_rank_view);
        DebugLog.logWarning(DebugLog.getCallerTag(), "mFooterView " + footerView);


        TextView title = findViewById(R.id.txt_title);
        title.setText(eventData.title);

        long from = eventData.from;
        long to = eventData.to;
        // Shows the fixed date range first. startCountdown overwrites this text on its first tick
        // when the event is active, or at once when it has ended.
        String duration = formatDate(from) + " ~ " + formatDate(to);
        durationView = findViewById(R.id.txt_duration);
        durationView.setText(duration);

        // durationView must be assigned above before this call, since both the ended label and
        // every tick write to it.
        startCountdown();

        emptyView = findViewById(R.id.txt_empty);

        recyclerView = findViewById(R.id.gv_list);
        // One column, so the grid acts as a plain vertical list.
        layoutManager = new WrapContentGridLayoutManager(context, 1);
        recyclerView.setLayoutManager(layoutManager);

        // The listener receives copies of row maps with an "action" key added by the adapter's
        // button handlers. Only actions containing "link" are handled here; check and OK actions
        // are only logged.
        adapter = new ItemAdapter(context, 1, new ItemAdapter.ItemListener() {
            @Override
            public void onLastItemViewed() {
                DebugLog.logWarning(DebugLog.getCallerTag(), "last item viewed");
            }

            @Override
            public void onItemSelected(Object item) {
                DebugLog.logWarning(DebugLog.getCallerTag(), "item selected " + item);

                // Only Map payloads with an "action" key are acted on; anything else returns after
                // logging.
                if (item == null || !(item instanceof Map)) return;
                //need to login the event
                final Map data = (Map) item;
                if (!data.containsKey("action")) return;

                // "button_link" from a banner row matches here. Without a user id the login screen
                // opens, otherwise the event is joined.
                if (String.valueOf(data.get("action")).contains("link")) {
                    if (EventManager.getInstance().getUserId() == null) {
                        // Posted to the main-looper handler so the progress view and the new
                        // activity are handled on the UI thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (data.containsKey("progress") &&
                                        data.get("progress") instanceof View) {
                                    View progressView = (View) data.get("progress");
                                    progressView.setVisibility(View.GONE);
                                }

                                Intent intent = new Intent(context, LoginActivity.class);
                                AnalyticsTracker.getInstance().logCustomEvent("Open Login View For Event", new Gson().fromJson("{'from':'event'}", Map.class));
                                startActivityForResult(intent, REQUEST_LOGIN);
                            }
                        });
                    }
                    else {


                        // On a successful join the list is reloaded so the user's new standing
                        // shows, and the event link is shared. The progress spinner is hidden
                        // whether or not the join worked.
                        EventManager.getInstance().joinEvent(context, new EventManager.ResponseCallback() {
                            @Override
                            public void onResult(boolean success, String message, Object result) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (data.containsKey("progress") &&
                                                data.get("progress") instanceof View) {
                                            View progressView = (View) data.get("progress");
                                            progressView.setVisibility(View.GONE);
                                        }

                                        DebugLog.logWarning(DebugLog.getCallerTag(), "Invite Action :: " + success + " :: " + result);
                                        if (success) {
                                            reloadList();
                                            EventManager.getInstance().shareEventLink((Activity)context, null);
                                        }
                                    }
                                });

                            }
                        });
                    }

                }
            }
        });

        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(false);

        // refreshLayout has to be bound before fetchRanking and applyScreenWidth below, since both
        // use it right away.
        refreshLayout = findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);

        // The list is fetched asynchronously, while the my-rank row starts hidden until the
        // response supplies a "me" entry.
        fetchRanking();
        showMyRank(null);

        // Sizes the list for the screen at start-up; onConfigurationChanged repeats this for later
        // size changes.
        Activity activity = (Activity) context;
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        applyScreenWidth(width, height);
    }

    private void fetchRanking() {

        // Created on the first fetch; later fetches reuse the same list, which is cleared before
        // the new rows are added.
        if (items == null) {
            items = new ArrayList();
        }

        // No params: EventManager then fetches the ranking after the event has ended too.
        final HashMap params = null;

        // Shows the spinner on the UI thread before the background request starts; the posted
        // callback turns it off on both success and failure.
        refreshLayout.setRefreshing(true);
        // The request is started from a new thread so that it is not issued on the UI thread; the
        // callback's results are sent back through handler.
        Thread task = new Thread() {
            @Override
            public void run() {
                EventManager.getInstance().fetchRanking(params, new EventManager.ResponseCallback() {
                    @Override
                    public void onResult(final boolean success, final String message, final Object result) {
                        DebugLog.logWarning(DebugLog.getCallerTag(), "RESULT : " + success + " result : " + result);
                        // All view and list changes in the callback are posted to the main-looper
                        // handler, because the callback may arrive on another thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                refreshLayout.setRefreshing(false);
                                if(!success) {
                                    // On failure the result is passed on as a JSONObject error
                                    // response for UiMessages to show.
                                    UiMessages.showErrorResponse(context, (JSONObject) result);
                                }
                                else {
                                    try {
                                        // Converts the JSON response to nested maps and lists. Any
                                        // exception while reading it is caught below and printed,
                                        // leaving the screen as it was.
                                        Map rankingResponse = JsonUtils.jsonObjectToMap((JSONObject)result);
                                        if (rankingResponse.containsKey("me")) {
                                            Map me = (Map)rankingResponse.get("me");
                                            showMyRank(me);

                                            // The saved link mirrors this response: a "link" under
                                            // "me" is stored, otherwise the stored link is cleared
                                            // to null.
                                            if (me.containsKey("link")) {
                                                EventManager.getInstance().saveEventLink(String.valueOf(me.get("link")));
                                            } else {
                                                EventManager.getInstance().saveEventLink(null);
                                            }

                                        }
                                        if (rankingResponse.containsKey("ranking")) {
                                            List list = ValueConverter.convertOrDefault(rankingResponse.get("ranking"), List.class, null);
                                            // Each response holds the whole ranking, so rows from
                                            // an earlier fetch still in flight are dropped.
                                            items.clear();
                                            showRankList(list);
                                        }

                                        // When the event is over, the whole ranking response is
                                        // also handed to a dialog through EventManager.
                                        if (EventManager.getInstance().isEventEnded()) {
                                            EventManager.getInstance().showRankingDialog(context, rankingResponse);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                });
            }
        };
        task.start();
    }


    /**
     * Adapter for rows stored as HashMaps. Each row's "TYPE" picks a layout, and
     * onCreateViewHolder registers named child views on the holder. onBindViewHolder then fills
     * each named view that the holder has and whose key the row carries. It also wires the buttons
     * to report back through ItemListener.
     */
    private static class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemViewHolder> {

        private final Context context;
        private final LayoutInflater inflater;
        private final ArrayList<HashMap> items;
        private int spanCount;
        private int screenWidth;
        private int screenHeight;
        /**
         * May stay null; each use checks it before calling.
         */
        ItemListener listener;

        public ItemAdapter(Context context, int spanCount, ItemListener listener) {
            if (listener != null) {
                this.listener = listener;
            }
            this.context = context;
            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.items = new ArrayList();
            this.spanCount = spanCount;

            // The context must be an Activity because the screen size is read through its window
            // manager; the size is captured once, at construction.
            Activity activity = (Activity) context;
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
        }

        /**
         * Forwards to the listener only when one was given; here it only logs.
         */
        private void fireLastItemViewed () {
            if (this.listener != null) {
                DebugLog.logWarning(DebugLog.getCallerTag(), "Last Item viewed...... listener called..");
                this.listener.onLastItemViewed();
            }
        }

        private HashMap getItem(int index) {
            return items.get(index);
        }

        /**
         * Appends, so callers clear first when replacing rows, as showRankList does.
         */
        public void addItems(List<HashMap> items) {
            this.items.addAll(items);
        }

        public void clearItems () {
            items.clear();
        }

        @Override
        public ItemViewHolder onCreateViewHolder (ViewGroup parent, int viewType) {

            View view;
            ItemViewHolder holder;

            // View types 1 to 10 come from getItemTypeFromString. Each case inflates its layout
            // and registers only the child views that the layout has, which is what
            // onBindViewHolder tests for.
            switch (viewType) {
                case 1:
                    view = this.inflater.inflate(R.layout.item_event_image, parent, false);
                    return new ItemViewHolder(view);
                case 2:
                    view = this.inflater.inflate(R.layout.item_event_desc_link, parent, false);
                    holder = new ItemViewHolder(view);
                    holder.putView("txt_desc", view.findViewById(R.id.txt_desc));
                    holder.putView("btn_link", view.findViewById(R.id.btn_link));
                    holder.putView("btn_title", view.findViewById(R.id.btn_title));
                    holder.putView("progress", view.findViewById(R.id.progress));
                    return holder;
                case 3:
                    view = this.inflater.inflate(R.layout.item_event_image_link, parent, false);
                    holder = new ItemViewHolder(view);
                    holder.putView("btn_title", view.findViewById(R.id.btn_title));
                    holder.putView("btn_link", view.findViewById(R.id.btn_link));
                    holder.putView("progress", view.findViewById(R.id.progress));
                    return holder;
                case 4:
                    view = this.inflater.inflate(R.layout.item_event_header, parent, false);
                    holder = new ItemViewHolder(view);
                    holder.putView("txt_title", view.findViewById(R.id.txt_title));
                    return holder;
                case 5:
                    view = this.inflater.inflate(R.layout.item_event_how_to, parent, false);
                    holder = new ItemViewHolder(view);
                    holder.putView("txt_number", view.findViewById(R.id.txt_number));
                    holder.putView("txt_title", view.findViewById(R.id.txt_title));
                    return holder;
                case 6:
                    view = this.inflater.inflate(R.layout.item_event_terms_header, parent, false);
                    return new ItemViewHolder(view);
                case 7:
                    view = this.inflater.inflate(R.layout.item_event_terms, parent, false);
                    holder = new ItemViewHolder(view);
                    holder.putView("txt_number", view.findViewById(R.id.txt_number));
                    holder.putView("txt_title", view.findViewById(R.id.txt_title));
                    return holder;
                case 8:
                    view = this.inflater.inflate(R.layout.item_event_ok_with_checkbox, parent, false);
                    holder = new ItemViewHolder(view);
                    holder.putView("btn_check", view.findViewById(R.id.btn_check));
                    holder.putView("btn_ok", view.findViewById(R.id.btn_ok));
                    holder.putView("btn_title", view.findViewById(R.id.btn_title));
                    return holder;
                case 9:
                    view = this.inflater.inflate(R.layout.item_event_ranking_header, parent, false);
                    holder = new ItemViewHolder(view);
                    holder.putView("txt_title", view.findViewById(R.id.txt_title));
                    return holder;
                case 10:
                    view = this.inflater.inflate(R.layout.item_event_ranking_content, parent, false);
                    holder = new ItemViewHolder(view);
                    holder.putView("iv_grade", view.findViewById(R.id.iv_grade));
                    holder.putView("txt_grade", view.findViewById(R.id.txt_grade));
                    holder.putView("txt_username", view.findViewById(R.id.txt_username));
                    holder.putView("txt_count", view.findViewById(R.id.txt_count));
                    return holder;
                // Type 0, given to rows with no or unknown "TYPE", falls through to the plain
                // image layout with no registered views, so nothing on it is bound.
                default:
                    view = this.inflater.inflate(R.layout.item_event_image, parent, false);
                    return new ItemViewHolder(view);
            }
        }

        @Override
        public int getItemCount () {
            return items.size();
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {

            // True only for the last position, for example position 4 of 5 rows, so the listener
            // hears each time the final row is bound, including when it is re-bound.
            if (getItemCount() <= position + 1) {
                DebugLog.logWarning(DebugLog.getCallerTag(), "Last Item viewed......");
                fireLastItemViewed();
            }

            final HashMap item = getItem(position);

            // Each block below runs only when the holder registered that view name in
            // onCreateViewHolder, so one bind method serves every layout.
            if (holder.findView("txt_desc") != null) {
                TextView textView = holder.getView("txt_desc", TextView.class);
                if (item.containsKey("desc")) {
                    textView.setText(String.valueOf(item.get("desc")));
                }
                if (item.containsKey("prize") && textView.getText().length() > 0) {
                    String desc = textView.getText().toString();
                    String prize = String.valueOf(item.get("prize"));
                    Spannable sb = new SpannableString(desc);
                    // The first occurrence of the prize text inside the description is coloured
                    // white; the rest of the text keeps its colour.
                    sb.setSpan(new ForegroundColorSpan(Color.WHITE), desc.indexOf(prize), desc.indexOf(prize) + prize.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    textView.setText(sb, TextView.BufferType.SPANNABLE);
                }
            }

            if (holder.findView("btn_link") != null) {
                // A per-bind copy of the row plus the holder's progress view, so the listener can
                // hide the spinner later without the view being stored in the adapter's own row
                // map.
                final HashMap linkData = new HashMap(item);
                if (holder.findView("progress") != null) {
                    linkData.put("progress", holder.findView("progress"));
                }

                holder.findView("btn_link").setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Link buttons do nothing once the event has ended: no spinner and no
                        // listener call.
                        if (EventManager.getInstance().isEventEnded()) {
                            return;
                        }

                        if (linkData.containsKey("progress") &&
                                linkData.get("progress") instanceof View) {
                            View progressView = (View) linkData.get("progress");
                            progressView.setVisibility(View.VISIBLE);
                        }

                        // The activity's listener checks this value for "link" to decide between
                        // login and joining.
                        linkData.put("action", "button_link");
                        if (listener != null) {
                            listener.onItemSelected(linkData);
                        }
                    }
                });
            }

            if (holder.findView("txt_number") != null) {
                if (item.containsKey("number")) {
                    TextView textView = holder.getView("txt_number", TextView.class);
                    textView.setText(String.valueOf(item.get("number")));
                }
            }

            if (holder.findView("txt_title") != null) {
                if (item.containsKey("title")) {
                    TextView textView = holder.getView("txt_title", TextView.class);
                    textView.setText(String.valueOf(item.get("title")));
                }
            }

            if (holder.findView("btn_check") != null) {
                final ImageButton button = holder.getView("btn_check", ImageButton.class);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Selection state lives on the button view itself. Each click flips it and
                        // sends a copy of the row with the new "checked" value.
                        button.setSelected(!button.isSelected());
                        HashMap data = new HashMap(item);
                        data.put("action", "button_check");
                        data.put("checked", button.isSelected());

                        if (listener != null) {
                            listener.onItemSelected(data);
                        }
                    }
                });
            }

            if (holder.findView("btn_ok") != null) {
                holder.findView("btn_ok").setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HashMap data = new HashMap(item);
                        data.put("action", "button_ok");

                        if (listener != null) {
                            listener.onItemSelected(data);
                        }
                    }
                });
            }

            // On the banner row the button's text comes from the row's "link" value, set by
            // showRankList.
            if (holder.findView("btn_title") != null) {
                if (item.containsKey("link")) {
                    TextView btnText = holder.getView("btn_title", TextView.class);
                    btnText.setText(String.valueOf(item.get("link")));
                }
            }

            // Stays -1 when the row has no "n", and in that case the medal and number views are
            // left untouched.
            int rank = -1;

            if (item.containsKey("n")) {
                rank = (Integer)item.get("n");

                // Ranks 1 to 3 get a medal image and any other rank hides the image. Only ranks
                // above 3 show the number text; other ranks clear it.
                if (holder.findView("iv_grade") != null) {
                    if (rank > 0 && rank <= 3) {
                        holder.findView("iv_grade").setVisibility(View.VISIBLE);
                        if (rank == 1) {
                            holder.getView("iv_grade", ImageView.class).setImageResource(R.drawable.grade_1_st);
                        } else if (rank == 2) {
                            holder.getView("iv_grade", ImageView.class).setImageResource(R.drawable.grade_2_nd);
                        } else if (rank == 3) {
                            holder.getView("iv_grade", ImageView.class).setImageResource(R.drawable.grade_3_rd);
                        }
                    } else {
                        holder.findView("iv_grade").setVisibility(View.GONE);
                    }
                }
                if (holder.findView("txt_grade") != null) {
                    TextView grade = holder.getView("txt_grade", TextView.class);

                    if (rank > 3) {
                        grade.setText(String.valueOf(rank));
                    } else {
                        grade.setText("");
                    }
                }
            }
            if (holder.findView("txt_count") != null) {
                TextView countView = holder.getView("txt_count", TextView.class);
                if (item.containsKey("count")) {
                    try {
                        // Same Integer-unboxing rule as the my-rank row: values of any other type
                        // fall back to their plain text form.
                        int count = (int)item.get("count");
                        countView.setText(AddonUtils.formatCount(count,  count > 1000000));
                    } catch (Exception e) {
                        countView.setText(String.valueOf(item.get("count")));
                    }

                }
            }

            if (holder.findView("txt_username") != null) {
                if (item.containsKey("username")) {
                    String username = String.valueOf(item.get("username"));
                    // Masking keeps a prefix and replaces the rest with '*'. For length 2 to 5,
                    // length minus 3 letters are kept, at least 1: "ab" becomes "a*", "abcde"
                    // becomes "ab***". For length 6 or more, 5 letters are kept: "abcdefgh"
                    // becomes "abcde***". One-letter names are shown unchanged and empty names
                    // show "Unknown".
                    if (username.length() == 0) {
                        username = "Unknown";
                    } else if (username.length() != 1) {
                        // mask the tail of the name with '*'
                        int remain = username.length() - 3;
                        if (remain < 1) {
                            remain = 1;
                        }
                        if (username.length() > 5) {
                            remain = 5;
                        }

                        // Number of stars to append, equal to the characters cut off, so the
                        // masked name keeps the original length.
                        int fixedLength = username.length() - remain;

                        username = username.substring(0, remain);
                        for (int i = 0; i < fixedLength; i++) {
                            username += "*";
                        }
                    }

                    TextView usernameView = holder.getView("txt_username", TextView.class);
                    usernameView.setText(username);
                }
            }
        }
        /**
         * Rows without a "TYPE" key get view type 0, the same as rows with an unrecognised type.
         */
        @Override
        public int getItemViewType(int position) {
            Map data = getItem(position);
            if (!data.containsKey("TYPE")) {
                return 0;
            }
            return getItemTypeFromString(String.valueOf(data.get("TYPE")));
        }

        /**
         * Maps the row's "TYPE" string to the view types handled by onCreateViewHolder. Any string
         * not listed returns 0; in this activity only IMAGE_LINK, RANK_HEADER and RANK rows are
         * created.
         */
        private int getItemTypeFromString (String type) {
            int result = 0;
            switch (type) {
                case "IMAGE":
                    result = 1;
                    break;
                case "DESC_LINK":
                    result = 2;
                    break;
                case "IMAGE_LINK":
                    result = 3;
                    break;
                case "HOW_TO_HEADER":
                    result = 4;
                    break;
                case "HOW_TO":
                    result = 5;
                    break;
                case "TERMS_HEADER":
                    result = 6;
                    break;
                case "TERMS":
                    result = 7;
                    break;
                case "CHECK_BUTTON":
                    result = 8;
                    break;
                case "RANK_HEADER":
                    result = 9;
                    break;
                case "RANK":
                    result = 10;
                    break;
            }
            return result;
        }

        /**
         * Holds child views under string names, so binding code can test for a view by name
         * instead of by layout type.
         */
        public static class ItemViewHolder extends RecyclerView.ViewHolder {

            private Hashtable<String, View> views = new Hashtable<String, View>();

            public ItemViewHolder(View v)
            {
                super(v);
            }

            public View findView(String id) {
                return this.views.get(id);
            }

            /**
             * Returns null for an unregistered name, and throws ClassCastException if the
             * registered view is not of the requested class.
             */
            public <T> T getView(String id, Class<T> clazz) {
                return clazz.cast(findView(id));
            }

            public void putView(String key, View view) {
                views.put(key, view);
            }
        }


        /**
         * Callbacks from the adapter to its owner. onItemSelected receives a copy of the row map
         * with an "action" entry, and sometimes "checked" or "progress" entries added.
         */
        public interface ItemListener {
            public void onLastItemViewed();
            public void onItemSelected(Object data);
        }

    }
}
