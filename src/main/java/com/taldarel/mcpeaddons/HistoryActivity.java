/*
 * Shows a scrolling list of version-history entries that arrive in the launching intent under
 * EXTRA_HISTORY. onCreate sets the slide animation, locks phones to portrait, reads the list, then
 * calls initViews and showHistory in that order, since showHistory feeds the adapter that
 * initViews creates. showHistory keeps only the HashMap elements, copies each, and appends them to
 * the adapter. The adapter turns each map into a version label, a relative date and a description
 * that is clipped to three lines behind a "more" link until that version is expanded.
 */
package com.taldarel.mcpeaddons;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import utils.ValueConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class HistoryActivity extends Activity {

	private Context context;
	private Handler handler;
	
	/**
	 * Raw list taken from the intent extra; it may hold any element type, and showHistory keeps
	 * only HashMap elements.
	 */
	private ArrayList history;

	private ProgressDialog progressDialog;
	
	private ListView listView;
	private RelativeLayout layout;
	private View emptyView;

	private HistoryAdapter adapter;
	
	/**
	 * Wires the back button to finish, sets the title, attaches a fresh adapter to the list view
	 * and, on tablets only, narrows the history panel.
	 */
	private void initViews() {
        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ((TextView)findViewById(R.id.txt_title)).setText(getString(R.string.version_history));

		layout = findViewById(R.id.history_layout);
		listView = findViewById(R.id.list_review);

		adapter = new HistoryAdapter(context);
		listView.setAdapter(adapter);

		// Panel width is a share of the screen width: landscape screens at least 1024 px wide get
		// 70%, all others 90%, e.g. 1280 px landscape gives 896 and 800 px portrait gives 720.
		if(Application.isTablet(context)) {
			Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int width = size.x;
			// Any exception while resizing is only printed, so the panel keeps the width declared
			// in its layout.
			try {
				ViewGroup.LayoutParams params = layout.getLayoutParams();
				if (Application.isLandscape(context)
					&& width >= 1024) {
					params.width = Math.round(width * 0.7f);
				} else {
					params.width = Math.round(width * 0.9f);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

        // The empty-state text starts hidden, so an empty history shows a blank list rather than
        // that message.
        emptyView = findViewById(R.id.txt_empty);
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Copies each HashMap element into a new map, so the adapter works on its own maps and not the
     * objects from the intent, then refreshes the list.
     */
    private void showHistory(List list) {

    	ArrayList<HashMap> readyItems = new ArrayList<HashMap>();
    	Iterator iterator = list.iterator();

    	while(iterator.hasNext()) {
    		Object item = iterator.next();
    		// Elements of any other type are dropped without notice.
    		if(item instanceof HashMap) {
    			readyItems.add(new HashMap((HashMap)item));
	    	}
    	}

    	DebugLog.logWarn(DebugLog.callerTag(), "Parsing... :: " + readyItems);

        // addItems appends, so calling this twice shows every entry twice; notifyDataSetChanged
        // makes the ListView redraw with the new rows.
        adapter.addItems(readyItems);
		adapter.notifyDataSetChanged();
    }

	@Override
	public void finish() {
		super.finish();

		// Slides back the opposite way to the entry animation set in onCreate.
		overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);

		setContentView(R.layout.activity_history);

		context = this;
		handler = new Handler(this.getMainLooper());
        // Phones are pinned to portrait; tablets keep the default orientation so the width rules
        // in initViews can apply.
        if(!Application.isTablet(context)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

		history = (ArrayList) getIntent().getSerializableExtra("EXTRA_HISTORY");
        initViews();
        showHistory(history);
	}

	@Override
	public void onDestroy() {
		
		if(progressDialog != null
			&& progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();

	}
    
    /**
     * Renders history maps into rows; items holds the rows in display order and expandedVersions
     * records which versions the user opened in full.
     */
    private static class HistoryAdapter extends BaseAdapter {

        private final Context context;
        private final LayoutInflater inflater;
        private final ArrayList<HashMap> items;
        /**
         * Versions whose "more" link was tapped; a version listed here always shows its whole
         * description, and the list only grows.
         */
        private final ArrayList<String> expandedVersions;

        private int selectedPosition = -1;

        public HistoryAdapter(Context context) {
            this.context = context;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.items = new ArrayList<>();
            this.expandedVersions = new ArrayList<>();
        }

        public void addItems(List<HashMap> readyItems) {
            this.items.addAll(readyItems);
        }

        @Override
        public HashMap getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Row ids are just positions, so ids change if items are reordered.
            return i;
        }

        @Override
        public int getCount() { return items.size(); }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            if(view == null) {

                // The holder stores each child view by string key once per inflated row, saving
                // findViewById calls when the row is recycled.
                ViewHolder holder = new ViewHolder();

                view = inflater.inflate(R.layout.item_history_detail, parent, false);

                holder.setView("tv_version_string", view.findViewById(R.id.tv_version_string));
                holder.setView("tv_version_date", view.findViewById(R.id.tv_version_date));
                holder.setView("tv_version_desc", view.findViewById(R.id.tv_version_desc));
                holder.setView("tv_more", view.findViewById(R.id.tv_more));

                view.setTag(holder);
            }

            final HashMap item = getItem(position);

            ViewHolder holder = (ViewHolder) view.getTag();

            String version_string = null;

            // No "version" key leaves version_string null and the label reads "Loading"; a value
            // that cannot be converted falls back to "Unknown".
            if (item.containsKey("version")) {

                version_string = ValueConverter.convertOrDefault(item.get("version"),
                        String.class,
                        "Unknown");

            }

            holder.getAs("tv_version_string", TextView.class).setText("Loading");
            if(version_string != null) {

                holder.getAs("tv_version_string", TextView.class).setText(version_string);
            }

            long updated = 0;

            // Accepts Double, Float, Long or Integer, dropping any fraction, e.g. 1.6E9 becomes
            // 1600000000; any other type leaves updated at zero.
            if(item.containsKey("updated")) {

                if (item.get("updated") instanceof Double) {
                    updated = (long) (double) item.get("updated");
                } else if (item.get("updated") instanceof Float) {
                    updated = (long) (float) item.get("updated");
                } else if (item.get("updated") instanceof Long) {

                    updated = (long) item.get("updated");
                } else if (item.get("updated") instanceof Integer) {

                    updated = (int) item.get("updated");
                }

            }

            // Zero, from a missing or unsupported value, shows the current time; otherwise the
            // value is read as seconds and scaled to milliseconds, e.g. 1600000000 becomes
            // 1600000000000.
            if(updated == 0) {
                updated = System.currentTimeMillis();
            } else {
                updated *= 1000L;
            }

            String dateString =
                    AddonUtils.formatRecentTime(context, updated, 7L);

            holder.getAs("tv_version_date", TextView.class).setText(dateString);

            final String versionString = version_string;
            // Tapping "more" records this row's version as expanded and redraws every row, so the
            // next getView shows the full text.
            holder.getAs("tv_more", TextView.class).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    expandedVersions.add(versionString);

                    notifyDataSetChanged();
                }
            });

            String versionDesc = null;

            // Any value type is accepted and shown through its toString.
            if(item.containsKey("text")) {
                versionDesc = item.get("text").toString();
            }

            holder.getAs("tv_version_desc", TextView.class).setText("Loading");
            // A recycled row may still be clipped with its "more" link from the entry it showed.
            holder.getAs("tv_version_desc", TextView.class).setMaxLines(Integer.MAX_VALUE);
            holder.getAs("tv_more", TextView.class).setVisibility(View.GONE);
            if(versionDesc != null) {

                // Rows with an unexpanded version may be clipped; rows with no version, or an
                // expanded one, fall to the else branch and show all text.
                if(version_string != null
                    && !expandedVersions.contains(version_string)) {

                    // A description is clipped when it has more than three lines or more than 100
                    // characters, e.g. a single 120-character line gets three lines plus the
                    // "more" link.
                    String[] lines = versionDesc.split(System.getProperty("line.separator"));
                    if ((lines.length > 3) || (versionDesc.length() > 100)) {

                        holder.getAs("tv_version_desc", TextView.class).setMaxLines(3);
                        holder.getAs("tv_more", TextView.class).setVisibility(View.VISIBLE);
                    } else {
                        holder.getAs("tv_more", TextView.class).setVisibility(View.GONE);
                    }
                } else {
                    holder.getAs("tv_version_desc", TextView.class).setMaxLines(Integer.MAX_VALUE);
                    holder.getAs("tv_more", TextView.class).setVisibility(View.GONE);
                }

                holder.getAs("tv_version_desc", TextView.class).setText(versionDesc);
            }
            
            return view;
        }

        /**
         * Maps string keys to child views of one row; getAs casts with Class.cast, so asking for
         * the wrong view type throws ClassCastException.
         */
        private static class ViewHolder {

            private Hashtable<String, View> views = new Hashtable<String, View>();

            public View findView(String id) {

                return views.get(id);
            }

            public <T> T getAs(String id, Class<T> clazz) {

                return clazz.cast(findView(id));
            }

            public void setView(String id, View view) {

                views.put(id, view);
            }
        }
    }
}
