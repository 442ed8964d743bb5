/*
 * Shows an event promotion screen built from JSON passed in the launching intent's "DATA" extra
 * and parsed into EventData in onCreate. setupViews wires the header and footer, then buildItems
 * turns the event's description, prize, link, how-to steps and terms into a list of tagged maps,
 * which EventAdapter renders by picking a row layout from each map's "TYPE". Row taps come back to
 * the activity as copied maps carrying an "action" key. A link tap either opens LoginActivity or
 * calls EventManager.joinEvent, and a successful login result or join triggers reload.
 * Pull-to-refresh also runs reload, and on tablets the list width is resized on creation and on
 * configuration change.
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
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.taldarel.mcpeaddons.Application;
import com.taldarel.mcpeaddons.LoginActivity;
import com.taldarel.mcpeaddons.R;
import com.taldarel.mcpeaddons.layoutmanager.WrapContentGridLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import utils.AnalyticsTracker;
import utils.DebugLog;

public class EventActivity extends AppCompatActivity {

    /**
     * Set to this activity in onCreate; code below casts it back to Activity, so it must not be
     * replaced by another kind of Context.
     */
    private Context context;
    private EventData eventData;
    private boolean fromDetail;
    /**
     * Bound to the main looper; EventManager callbacks are posted through it before they touch any
     * view.
     */
    private Handler handler;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private EventAdapter adapter;
    /**
     * Row maps shared with the adapter through addItems. buildItems fills it only when it is
     * empty, so reload clears it first.
     */
    private ArrayList items;
    private SwipeRefreshLayout swipeRefresh;
    private View emptyView;
    private SwipeRefreshLayout.OnRefreshListener refreshListener;
    {

        // This instance initializer runs before onCreate, but swipeRefresh is only read when a
        // refresh fires, and by then setupViews has assigned it.
        refreshListener = new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // After a one-second delay, reload runs on the UI thread and the spinner is turned
                // off straight after. The ranking fetch that reload may start is not awaited.
                swipeRefresh.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(true);
                        // load data
                        reload();
                        if (swipeRefresh.isRefreshing()) {
                            swipeRefresh.setRefreshing(false);
                        }
                    }
                }, 1000);
            }
        };
    }

    /**
     * Each holder registers, under string keys, only the child views its layout needs.
     * onBindViewHolder binds whichever keys are present, so one bind routine serves every layout.
     */
    private static class EventAdapter extends RecyclerView.Adapter<EventAdapter.EventViewHolder> {
        private final Context context;
        private final LayoutInflater inflater;
        EventItemListener listener;
        private final ArrayList<HashMap> items;
        private int spanCount;
        private int screenWidth;
        private int screenHeight;

        /**
         * Precondition: ctx must be an Activity, or the cast below throws ClassCastException.
         * listener may be null, and every use checks it.
         */
        public EventAdapter(Context ctx, int span, EventItemListener listener) {
            if (listener != null) {
                this.listener = listener;
            }
            this.context = ctx;
            this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.items = new ArrayList<>();
            this.spanCount = span;

            Display display = ((Activity) ctx).getWindowManager().getDefaultDisplay();
            Point screenSize = new Point();
            display.getSize(screenSize);
            screenWidth = screenSize.x;
            screenHeight = screenSize.y;
        }

        private void notifyLastItemViewed() {
            if (listener != null) {
                DebugLog.logWarning(DebugLog.getCallerTag(), "Last Item viewed...... listener called..");
                listener.onLastItemViewed();
            }
        }

        @Override
        public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View convertView;
            EventViewHolder holder;

            // viewType comes from getItemViewType. Every id passed to putView must exist in its
            // layout: Hashtable rejects null values, so a missing id makes putView throw
            // NullPointerException.
            switch (viewType) {
                // Types 1 and 6 and the fallback register no views, so binding leaves their
                // layouts exactly as inflated.
                case 1:
                    convertView = inflater.inflate(R.layout.item_event_image, parent, false);
                    holder = new EventViewHolder(convertView);
                    break;

                case 2:
                    convertView = inflater.inflate(R.layout.item_event_desc_link, parent, false);
                    holder = new EventViewHolder(convertView);
                    holder.putView("txt_desc", convertView.findViewById(R.id.txt_desc));
                    holder.putView("btn_link", convertView.findViewById(R.id.btn_link));
                    holder.putView("btn_title", convertView.findViewById(R.id.btn_title));
                    holder.putView("progress", convertView.findViewById(R.id.progress));
                    break;

                case 3:
                    convertView = inflater.inflate(R.layout.item_event_image_link, parent, false);
                    holder = new EventViewHolder(convertView);
                    holder.putView("btn_title", convertView.findViewById(R.id.btn_title));
                    holder.putView("btn_link", convertView.findViewById(R.id.btn_link));
                    holder.putView("progress", convertView.findViewById(R.id.progress));
                    break;
                
                case 4:
                    convertView = inflater.inflate(R.layout.item_event_header, parent, false);
                    holder = new EventViewHolder(convertView);
                    holder.putView("txt_title", convertView.findViewById(R.id.txt_title));
                    break;
                    
                case 5:
                    convertView = inflater.inflate(R.layout.item_event_how_to, parent, false);
                    holder = new EventViewHolder(convertView);
                    holder.putView("txt_number", convertView.findViewById(R.id.txt_number));
                    holder.putView("txt_title", convertView.findViewById(R.id.txt_title));
                    break;

                case 6:
                    convertView = inflater.inflate(R.layout.item_event_terms_header, parent, false);
                    holder = new EventViewHolder(convertView);
                    break;

                case 7:
                    convertView = inflater.inflate(R.layout.item_event_terms, parent, false);
                    holder = new EventViewHolder(convertView);
                    holder.putView("txt_number", convertView.findViewById(R.id.txt_number));
                    holder.putView("txt_title", convertView.findViewById(R.id.txt_title));
                    break;

                case 8:
                    convertView = inflater.inflate(R.layout.item_event_ok_with_checkbox, parent, false);
                    holder = new EventViewHolder(convertView);
                    holder.putView("btn_check", convertView.findViewById(R.id.btn_check));
                    holder.putView("btn_ok", convertView.findViewById(R.id.btn_ok));
                    holder.putView("btn_title", convertView.findViewById(R.id.btn_title));
                    break;

                // Type 0, returned for a missing or unknown TYPE, falls back to the image layout.
                default:
                    convertView = inflater.inflate(R.layout.item_event_image, parent, false);
                    holder = new EventViewHolder(convertView);
                    break;
            }

            return holder;
        }

        private HashMap getItem(int index) {
            return this.items.get(index);
        }

        /**
         * Appends without removing duplicates, and does not notify. Callers clear first, as reload
         * does, or rows repeat.
         */
        public void addItems(List<HashMap> items) {
            this.items.addAll(items);
        }

        public void clearItems() {
            this.items.clear();
        }

        @Override
        public void onBindViewHolder(final EventViewHolder holder, int position) {

            // Fires on every bind of the final row. For example, with 10 items, position 9 gives
            // 10 <= 10. Scrolling away and back calls it again.
            if (getItemCount() <= (position + 1)) {
                DebugLog.logWarning(DebugLog.getCallerTag(), "Last Item viewed......");
                notifyLastItemViewed();
            }

            final HashMap item = getItem(position);

            if (holder.getView("txt_desc") != null) {
                TextView textView = holder.getViewAs("txt_desc", TextView.class);

                if (item.containsKey("desc")) {
                    textView.setText(String.valueOf(item.get("desc")));
                }

                // Reads the text back from the view and colours only the first match. With desc
                // "Win 100 gems and 100 coins" and prize "100", only characters 4 to 7 turn white.
                // When the prize is absent, the text is re-set without a span.
                if (item.containsKey("prize") && textView.getText().length() > 0) {
                    String text = textView.getText().toString();
                    String prize = String.valueOf(item.get("prize"));

                    Spannable spannable = new SpannableString(text);
                    // highlight the prize only where the description mentions it
                    int start = text.indexOf(prize);
                    if (start >= 0) {
                        spannable.setSpan(new ForegroundColorSpan(Color.WHITE), start, start + prize.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    textView.setText(spannable, TextView.BufferType.SPANNABLE);
                }
            }

            if (holder.getView("btn_link") != null) {
                // Copied so the progress view and action key added here never land in the
                // adapter's own item map, which is bound again on every rebind.
                final HashMap data = new HashMap(item);

                if (holder.getView("progress") != null) {
                    data.put("progress", holder.getView("progress"));
                }

                holder.getView("btn_link").setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Once the event has ended, link taps are ignored and no spinner is shown.
                        if (EventManager.getInstance().isEventEnded()) {
                            return;
                        }

                        // The spinner shown here is hidden again by the activity's listener,
                        // either when it opens login or when joinEvent answers.
                        if (data.containsKey("progress") && data.get("progress") instanceof View) {
                            ((View) data.get("progress")).setVisibility(View.VISIBLE);
                        }

                        // The activity's listener acts on any action containing "link", so this
                        // value is what routes the tap to login or joinEvent.
                        data.put("action", "button_link");

                        if (listener != null) {
                            listener.onItemSelected(data);
                        }
                    }
                });
            }

            if (holder.getView("txt_number") != null && item.containsKey("number")) {
                TextView textView = holder.getViewAs("txt_number", TextView.class);
                textView.setText(String.valueOf(item.get("number")));
            }

            if (holder.getView("txt_title") != null && item.containsKey("title")) {
                TextView textView = holder.getViewAs("txt_title", TextView.class);
                textView.setText(String.valueOf(item.get("title")));
            }

            if (holder.getView("btn_check") != null) {
                final ImageButton checkButton = holder.getViewAs("btn_check", ImageButton.class);

                checkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Toggles first so "checked" reports the new state. An unselected button
                        // sends true.
                        checkButton.setSelected(!checkButton.isSelected());

                        // Neither "button_check" nor "button_ok" contains "link", so the
                        // activity's listener only logs these.
                        HashMap data = new HashMap(item);
                        data.put("action", "button_check");
                        data.put("checked", checkButton.isSelected());

                        if (listener != null) {
                            listener.onItemSelected(data);
                        }
                    }
                });
            }
            
            if (holder.getView("btn_ok") != null) {
                holder.getView("btn_ok").setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        HashMap data = new HashMap(item);
                        data.put("action", "button_ok");

                        if (listener != null) {
                            listener.onItemSelected(data);
                        }
                    }
                });
            }

            // The button label is the item's "link" value, which buildItems fills from
            // eventData.link or from placeholder text.
            if (holder.getView("btn_title") != null && item.containsKey("link")) {
                TextView txtTitle = holder.getViewAs("btn_title", TextView.class);
                txtTitle.setText(String.valueOf(item.get("link")));
            }
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        /**
         * Maps TYPE strings to the codes 1 to 8 that onCreateViewHolder switches on. For example,
         * "HOW_TO" gives 5 and item_event_how_to. A missing or unrecognised TYPE yields 0.
         */
        @Override
        public int getItemViewType(int pos) {
            Map item = getItem(pos);

            if (item.containsKey("TYPE")) {
                String type = String.valueOf(item.get("TYPE"));
                
                switch (type) {
                    case "IMAGE":
                        return 1;
                        
                    case "DESC_LINK":
                        return 2;
                        
                    case "IMAGE_LINK":
                        return 3;
                        
                    case "HOW_TO_HEADER":
                        return 4;
                        
                    case "HOW_TO":
                        return 5;
                        
                    case "TERMS_HEADER":
                        return 6;
                        
                    case "TERMS":
                        return 7;

                    case "CHECK_BUTTON":
                        return 8;
                        
                    default:
                        return 0;
                }
            }

            return 0;
        }
        
        public interface EventItemListener {
            void onItemSelected(Object item);
            void onLastItemViewed();
        }

        public static class EventViewHolder extends RecyclerView.ViewHolder {
            /**
             * Hashtable accepts neither null keys nor null values.
             */
            private Hashtable<String, View> views = new Hashtable<>();

            public EventViewHolder(View itemView) {
                super(itemView);
            }

            public View getView(String key) {
                return views.get(key);
            }

            /**
             * Returns null when the key was never registered, and throws ClassCastException when
             * the stored view is not of the requested type.
             */
            public <T> T getViewAs(String key, Class<T> type) {
                return type.cast(getView(key));
            }

            public void putView(String key, View view) {
                views.put(key, view);
            }
        }
    }

    /**
     * Needs context, handler and eventData set first. Inside, emptyView, recyclerView and adapter
     * must be assigned before buildItems reads them, and swipeRefresh before updateLayoutWidth
     * resizes it.
     */
    private void setupViews() {
        View button = findViewById(R.id.btn_left);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        button = findViewById(R.id.btn_right);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // When opened from a detail screen, the header close button shows and the footer is
        // hidden. Otherwise the close button is INVISIBLE, so it still takes its space, and the
        // footer offers a checkbox and OK.
        if (fromDetail) {
            findViewById(R.id.btn_right).setVisibility(View.VISIBLE);
            findViewById(R.id.footer).setVisibility(View.GONE);
            findViewById(R.id.footer_sep).setVisibility(View.GONE);
        } else {
            findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
            findViewById(R.id.footer).setVisibility(View.VISIBLE);
            findViewById(R.id.footer_sep).setVisibility(View.VISIBLE);

            View footer = findViewById(R.id.footer);

            footer.findViewById(R.id.btn_check).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.setSelected(!view.isSelected());
                    DebugLog.logWarning(DebugLog.getCallerTag(), "Check.. " + view.isSelected());

                    // Each change to selected calls postponeShow(7). Unselecting does not reverse
                    // it.
                    if (view.isSelected()) {
                        EventManager.getInstance().postponeShow(7);
                    }
                }
            });

            footer.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

        TextView textView = findViewById(R.id.txt_title);
        textView.setText(eventData.title);

        // These are seconds since the epoch; formatDate scales them to milliseconds.
        long from = eventData.from;
        long to = eventData.to;

        String text = formatDate(from) + " ~ " + formatDate(to);

        // Once the event has ended, the label replaces the date range entirely.
        if (EventManager.getInstance().isEventEnded()) {
            text = "Event Ended";
        }

        textView = findViewById(R.id.txt_duration);
        textView.setText(text);

        emptyView = findViewById(R.id.txt_empty);

        recyclerView = findViewById(R.id.gv_list);

        // A single-column grid, matching the span of 1 given to the adapter.
        layoutManager = new WrapContentGridLayoutManager(context, 1);
        recyclerView.setLayoutManager(layoutManager);

        // specify an adapter
        adapter = new EventAdapter(context, 1, new EventAdapter.EventItemListener() {
            @Override
            public void onItemSelected(final Object item) {
                DebugLog.logWarning(DebugLog.getCallerTag(), "item selected " + item);

                if (item != null && item instanceof Map) {
                    final Map data = (Map) item;

                    if (data.containsKey("action") && String.valueOf(data.get("action")).contains("link")) {
                        // With no user id, the tap hides the spinner and opens LoginActivity with
                        // request code 999, which onActivityResult matches. An analytics event
                        // carrying a small map parsed from a JSON literal is logged first.
                        if (EventManager.getInstance().getUserId() == null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (data.containsKey("progress") && data.get("progress") instanceof View) {
                                        ((View) data.get("progress")).setVisibility(View.GONE);
                                    }
                                    Intent intent = new Intent(context, LoginActivity.class);
                                    AnalyticsTracker.getInstance().logCustomEventSafe("Open Login View For Event", new Gson().fromJson("{\'from\':\'event\'}",Map.class));
                                    startActivityForResult(intent, 999);
                                }
                            });
                        } else {
                            // The join result is posted to the main thread. The spinner is hidden
                            // whatever the outcome, and only on success are the rows rebuilt and a
                            // share of the event link started from this activity.
                            EventManager.getInstance().joinEvent(context, new EventManager.ResponseCallback() {
                                @Override
                                public void onResult(final boolean success, final String cursor, final Object result) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (data.containsKey("progress") && data.get("progress") instanceof View) {
                                                ((View) data.get("progress")).setVisibility(View.GONE);
                                            }

                                            DebugLog.logWarning(DebugLog.getCallerTag(), "Invite Action :: " + success + " :: " + result);

                                            if (success) {
                                                reload();
                                                EventManager.getInstance().shareEventLink((Activity) context, null);
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }
                }
            }

            @Override
            public void onLastItemViewed() {
                DebugLog.logWarning(DebugLog.getCallerTag(), "last item viewed");
            }
        });

        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(false);

        swipeRefresh = findViewById(R.id.refresh);
        swipeRefresh.setOnRefreshListener(refreshListener);
        swipeRefresh.setColorSchemeResources(R.color.colorAccent);
        // Fills the list and hands it to the adapter. This must follow setAdapter and the
        // emptyView lookup.
        buildItems();

        // Applies the initial width once; onConfigurationChanged repeats this after size changes.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        updateLayoutWidth(screenSize.x, screenSize.y);
    }

    /**
     * Builds rows only when the list is empty, in order: image, description with link, how-to
     * header, one numbered row per howTo entry, terms header, then one row per term. A null
     * description, prize or link gets placeholder text. howTo and terms are iterated directly, so
     * both must be non-null.
     */
    private void buildItems() {
        if (items == null) {
            items = new ArrayList();
        }

        if (items.size() == 0) {
            HashMap data = new HashMap();
            data.put("TYPE", "IMAGE");
            data.put("image", R.drawable.promotion_img);
            data.put("background", "#267505");
            items.add(data);

            data = new HashMap();
            data.put("TYPE", "DESC_LINK");
            data.put("desc", eventData.description == null ? "Description Sample" : eventData.description);
            data.put("prize", eventData.prize == null ? "Sample" : eventData.prize);
            data.put("link", eventData.link == null ? "Link Text" : eventData.link);
            data.put("background", "#1e6500");
            items.add(data);

            data = new HashMap();
            data.put("TYPE", "HOW_TO_HEADER");
            data.put("title", "How to invite friends");
            data.put("background", "#267505");
            items.add(data);

            int index = 0;
            for (Object info : eventData.howTo) {
                data = new HashMap();
                data.put("TYPE", "HOW_TO");
                // Pre-increment numbers from 1, so three entries read "1.", "2." and "3.".
                data.put("number", (++index) + ".");
                data.put("title", String.valueOf(info));
                data.put("background", "#267505");
                items.add(data);
            }

            data = new HashMap();
            data.put("TYPE", "TERMS_HEADER");
            data.put("background", "#267505");
            items.add(data);

            for (Object info : eventData.terms) {
                data = new HashMap();
                data.put("TYPE", "TERMS");
                // Terms use a dash instead of a number in the txt_number slot.
                data.put("number", "-");
                data.put("title", String.valueOf(info));
                data.put("background", "#267505");
                items.add(data);
            }

            DebugLog.logWarning(DebugLog.getCallerTag(), "ITEMS :: " + items);
        }

        if (items.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        }

        // Hands over the whole list. The recycled pool is emptied so cached holders are discarded
        // before the full data-set change is announced.
        adapter.addItems(items);
        recyclerView.getRecycledViewPool().clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Only tablets are resized; phones keep the layout's own width. A large screen at least 1024px
     * wide gets 70%, so 1280 becomes 896. Otherwise it gets 90%, so 800 becomes 720.
     */
    private void updateLayoutWidth(int width, int height) {
        if (Application.isTablet(context)) {
            ViewGroup.LayoutParams params = swipeRefresh.getLayoutParams();

            if (Application.isLargeScreen(context) && width >= 1024) {
                params.width = Math.round(width * 0.70f);
            } else {
                params.width = Math.round(width * 0.90f);
            }

            swipeRefresh.setLayoutParams(params);
            swipeRefresh.invalidate();
        }
    }

    /**
     * Multiplies seconds by 1000 into milliseconds and formats "MMM dd" using the device's default
     * time zone and locale.
     */
    private String formatDate(long date) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTimeInMillis(date * 1000);

        return DateFormat.format("MMM dd", cal).toString();
    }

    /**
     * Empties both the activity's list and the adapter's list and notifies before rebuilding, so
     * the old rows are gone before buildItems adds new ones. Rows come from the eventData parsed
     * in onCreate; nothing is refetched here. The ranking callback discards its result.
     */
    private void reload() {
        items.clear();
        adapter.clearItems();
        recyclerView.getRecycledViewPool().clear();
        adapter.notifyDataSetChanged();

        DebugLog.logWarning(DebugLog.getCallerTag(), "OnRefresh..");

        buildItems();

        if (EventManager.getInstance().getUserId() != null) {
            EventManager.getInstance().fetchRanking(null, new EventManager.ResponseCallback() {
                @Override
                public void onResult(boolean success, String cursor, Object result) {

                }
            });
        }
    }

    /**
     * Applies the exit animation to every finish, including the early ones in onCreate.
     */
    @Override
    public void finish() {
        super.finish();

        overridePendingTransition(R.anim.none, R.anim.modal_exit);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        DebugLog.logWarning(DebugLog.getCallerTag(), "Activity Result..." + data + ", " + requestCode);

        // Only RESULT_OK for request 999, the login screen opened by a link tap, triggers a
        // reload. Other results are ignored.
        switch (resultCode) {
            case RESULT_OK:
                if (requestCode == 999) {
                    reload();
                }
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Re-reads the display size after rotation or resize. updateLayoutWidth then acts only on
        // tablets.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);

        int width = screenSize.x;
        int height = screenSize.y;

        DebugLog.logWarning(DebugLog.getCallerTag(), "Screen Orientation " + width + ", " + height);
        updateLayoutWidth(width, height);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This enter animation pairs with the modal_exit applied in finish.
        overridePendingTransition(R.anim.modal_enter, R.anim.none);

        setContentView(R.layout.activity_event);
        // context and handler must be set before setupViews and before any callbacks use them.
        context = this;
        handler = new Handler(getMainLooper());

        // Phones are locked to portrait; tablets may rotate, which is where onConfigurationChanged
        // matters.
        if (!Application.isTablet(context)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Without a DATA extra there is nothing to show, so the screen closes before any view is
        // wired.
        if (!getIntent().hasExtra("DATA")) {
            DebugLog.logWarning(DebugLog.getCallerTag(), "Not found data");
            finish();
            return;
        }

        fromDetail = getIntent().getBooleanExtra("FROM_DETAIL", false);

        // For an ended event, a screen not opened from detail postpones itself with
        // postponeShow(7) and closes. One opened from detail still shows, labelled "Event Ended".
        if (EventManager.getInstance().isEventEnded() && !fromDetail) {
            EventManager.getInstance().postponeShow(7);
            finish();
            return;
        }

        String data = getIntent().getStringExtra("DATA");

        Gson gson = new Gson();

        // Gson maps the JSON fields onto EventData, and malformed JSON throws JsonSyntaxException
        // here.
        eventData = gson.fromJson(data, EventData.class);

        setupViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
