/*
 * Shows one addon request that was passed in as a serialized map under ITEM. onCreate reads the
 * map and the screen size, then runs initViews, bindDetails and setupAddonTabs in that order,
 * because binding uses the views that initViews finds. requestData is shared with the like
 * classes, which change it and call bindDetails again. API calls run on plain threads and return
 * through handler, which is bound to the main looper. The options menu lets the owner edit or
 * delete the request and lets anyone else report it.
 */
package com.taldarel.mcpeaddons.request;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.taldarel.mcpeaddons.EventBus;
import com.taldarel.mcpeaddons.ActivityResultEvent;
import com.taldarel.mcpeaddons.AddonUtils;
import com.taldarel.mcpeaddons.AddonsApiClient;
import com.taldarel.mcpeaddons.DebugLog;
import com.taldarel.mcpeaddons.R;
import com.taldarel.mcpeaddons.ReportActivity;
import com.taldarel.mcpeaddons.UiMessages;
import com.taldarel.mcpeaddons.addonlist.AddonListAdapter;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import utils.AnalyticsTracker;

public class RequestAddonsDetailActivity extends FragmentActivity {
	/**
	 * Request map read from the ITEM extra; nested values such as status, likes, user and addons
	 * are maps or lists. It is package-private so the like classes can read and update it.
	 */
	HashMap requestData;
	/**
	 * Handler on the main looper; callbacks from background threads post here before they touch
	 * views or the dialog.
	 */
	Handler handler;
	Context context;
	private ProgressDialog progressDialog;
	private SharedPreferences prefs;

	private String requestId;
	private int screenWidth;
	private int screenHeight;

	// UI Views
	private TextView categoryText, statusText, titleText, descriptionText, linkText;
	private View voteButton;
	private ImageView likeIcon;
	private TextView likeCountText;
	private SimpleDraweeView profileImage;
	private TextView usernameText;
	private View suggestionFormLayout;
	private ViewPager addonPager;
	private SmartTabLayout addonTabLayout;
	private boolean editing;
	/**
	 * Tallest scaled image height across all suggested addons, in pixels. It only grows, and it
	 * sets the pager height.
	 */
	private int maxImageHeight;
	private int itemWidth;

	// Colors
	private int likedColor, unlikedColor;
	private int responseColor, requestingColor;

	private void initViews() {
		// Setup action bar
		findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showOptionsMenu();
			}
		});
		((TextView)findViewById(R.id.txt_title)).setText(getString(R.string.request_addon));

		// Details
		categoryText = findViewById(R.id.txt_addon_category);
		statusText = findViewById(R.id.txt_status);
		titleText = findViewById(R.id.txt_request_title);
		descriptionText = findViewById(R.id.txt_desc);
		linkText = findViewById(R.id.txt_link);
		voteButton = findViewById(R.id.btn_vote);
		voteButton.setOnClickListener(voteClickListener);
		likeIcon = findViewById(R.id.img_like_vote);
		likeCountText = findViewById(R.id.txt_like_vote);
		profileImage = findViewById(R.id.img_profile);
		usernameText = findViewById(R.id.txt_username);

		// Form
		suggestionFormLayout = findViewById(R.id.layout_suggestion_form);

	}

	/**
	 * Can run again after a like changes requestData. Most fields either fill their view or clear
	 * it, but a missing category only hides its view and never shows it again, and a missing user
	 * leaves the profile views as they were.
	 */
	final void bindDetails() {
		// Check login
		if (!AddonsApiClient.getInstance().hasValidSession()) {
			findViewById(R.id.btn_right).setVisibility(View.GONE);
		}

		DebugLog.logWarn(DebugLog.callerTag(), "Request Addon Details " + requestData);
		if (requestData.containsKey("category")) {
			categoryText.setText(AddonUtils.toAddonTypeLabel(String.valueOf(requestData.get("category"))));
		} else {
			categoryText.setVisibility(View.GONE);
		}

		if (requestData.containsKey("status") && ((Map)requestData.get("status")).containsKey("label")) {
			String status = (String) ((Map)requestData.get("status")).get("label");
			int statusColor = responseColor;
			if (((Map)requestData.get("status")).containsKey("color")) {
				// The stored color has no leading #, so it is added before parsing; for example
				// ff8800 becomes #ff8800.
				statusColor = Color.parseColor("#" + (String) ((Map)requestData.get("status")).get("color"));
			}
			statusText.setBackgroundColor(statusColor);
			statusText.setText(AddonUtils.toStatusLabel(String.valueOf(status)));
		} else {
			statusText.setBackgroundColor(requestingColor);
			statusText.setText("Requesting");
		}

		if (requestData.containsKey("title")) {
			titleText.setText(String.valueOf(requestData.get("title")));
		} else {
			titleText.setText("");
		}

		if (requestData.containsKey("description")) {
			descriptionText.setText(String.valueOf(requestData.get("description")));
		} else {
			descriptionText.setText("");
		}

		if (requestData.containsKey("url")) {
			// If formatting with the link template throws, the raw URL is shown instead.
			try {
				String link = String.format(getString(R.string.request_related_link), String.valueOf(requestData.get("url")));
				linkText.setText(link);
			} catch (Exception e) {
				linkText.setText(String.valueOf(requestData.get("url")));
			}
		} else {
			linkText.setText("");
		}

		// Like count and state
		if (requestData.containsKey("likes") && ((Map)requestData.get("likes")).containsKey("count")) {
			int likes = (Integer) ((Map)requestData.get("likes")).get("count");
			likeCountText.setText(AddonUtils.formatCount(likes, true));
		} else {
			likeCountText.setText("0");
		}

		// The liked state colors both the count text and the icon, tinting the icon with SRC_ATOP.
		if (requestData.containsKey("liked_by_me") && (Boolean) requestData.get("liked_by_me")) {
			likeCountText.setTextColor(likedColor);
			likeIcon.setSelected(true);
			likeIcon.setColorFilter(new PorterDuffColorFilter(likedColor, PorterDuff.Mode.SRC_ATOP));
		} else {
			likeCountText.setTextColor(unlikedColor);
			likeIcon.setSelected(false);
			likeIcon.setColorFilter(new PorterDuffColorFilter(unlikedColor, PorterDuff.Mode.SRC_ATOP));
		}

		// Show profile
		if (requestData.containsKey("user")) {
			HashMap user = (HashMap) requestData.get("user");
			if (user.containsKey("profile_picture") && ((Map)user.get("profile_picture")).containsKey("url")) {
				String url = (String) ((Map)user.get("profile_picture")).get("url");
				profileImage.setImageURI(url);
			}
			if (user.containsKey("username")) {
				usernameText.setText(String.valueOf(user.get("username")));
			} else {
				usernameText.setText("");
			}
		}
	}

	/**
	 * Without an addons list the suggestion area is hidden. Otherwise each addon becomes one
	 * fragment page that receives its map under ADDON, and the pager is sized once to the tallest
	 * image plus 100dp.
	 */
	private void setupAddonTabs() {
		if (! requestData.containsKey("addons")) {
			suggestionFormLayout.setVisibility(View.GONE);
			return;
		}

		// Setup tabs
		addonPager = findViewById(R.id.container);
		addonTabLayout = findViewById(R.id.tabs);
		ArrayList addons = new ArrayList();
		// Copies the entries into a new list before iterating.
		addons.addAll((ArrayList<HashMap>) requestData.get("addons"));
		for (HashMap addon : (ArrayList<HashMap>) addons) {
			// Every height must be computed before the pager is sized below.
			computeImageHeight(addon);
		}
		com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems pagerItems = new com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems(context);

		// Create tabs and pages
		int index = 0;
		for (HashMap addon : (ArrayList<HashMap>)addons) {
			Bundle args = new Bundle();
			args.putSerializable("ADDON", addon);
			// Page titles are ADDON_0, ADDON_1 and so on, following the order of the list.
			pagerItems.add(com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem.of("ADDON_" + index, AddonSuggestionFragment.class, args));
			index ++;
		}
		DebugLog.logWarn(DebugLog.callerTag(), "REQUEST DEBUG NATIVE :: " + addons.size());

		// Fix the pager height to the tallest image
		addonPager.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				maxImageHeight + AddonListAdapter.dpToPx(100)
		));

		FragmentPagerItemAdapter pageAdapter = new FragmentPagerItemAdapter(getSupportFragmentManager(), pagerItems);
		addonPager.setAdapter(pageAdapter);
		// Keeps every page alive, so no fragment is rebuilt while swiping.
		addonPager.setOffscreenPageLimit(addons.size());
		// Bind the tab layout to the pager
		addonTabLayout.setViewPager(addonPager);
	}

	/**
	 * Offers Edit and Remove when the request's userid matches the signed-in user, and Report
	 * otherwise. The chosen item is matched by its label text, not its position.
	 */
	private void showOptionsMenu() {
		String userid = null;
		if (requestData.containsKey("user") && requestData.get("user") instanceof HashMap) {
			HashMap user = (HashMap) requestData.get("user");
			if (user.containsKey("userid")) {
				userid = String.valueOf(user.get("userid"));
			}
		}

		String[] options;

		if (userid != null && AddonsApiClient.getInstance().getUserId().contentEquals(userid)) {
			options = new String[]{
					getString(R.string.edit),
					getString(R.string.remove)
			};
		} else {
			options = new String[]{getString(R.string.report)};
		}

		try {
			new MaterialDialog.Builder(context)
					.title(R.string.more_option)
					.items(options)
					.itemsCallback(new MaterialDialog.ListCallback() {

						@Override
						public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
							dialog.dismiss();
							// editing is set before finish so the finish override skips the
							// slide-out animation while the form opens.
							if (text.toString().contentEquals(getString(R.string.edit))) {
								openEditForm();
								editing = true;
								finish();
							} else if (text.toString().contentEquals(getString(R.string.remove))) {
								deleteRequest();
							} else if (text.toString().contentEquals(getString(R.string.report))) {
								// requestId stays null when the ITEM map had no id.
								if (requestId == null) {
									Toast.makeText(context, "Request not found.", Toast.LENGTH_SHORT).show();
								} else {
									Intent intent = new Intent(context, ReportActivity.class);
									intent.putExtra("REQUEST_ID", requestId);
									startActivity(intent);
								}
							}
						}
					})
					.show();
		} catch (MaterialDialog.DialogException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes through updateAddonRequest with the delete flag set. On success the screen shows a
	 * toast and closes; on failure the error is shown. The dialog is hidden in both cases.
	 */
	private void deleteRequest() {
		showProgressDialog();
		new Thread() {
			@Override
			public void run() {
				AddonsApiClient.getInstance().updateAddonRequest(requestId, null, true, new AddonsApiClient.ResponseCallback() {
					@Override
					public void onResult(final boolean success, String responseBody, final Object data) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (success) {
									Toast.makeText(context, getString(R.string.toast_delete_done), Toast.LENGTH_SHORT).show();
									finish();
								} else {
									UiMessages.showErrorResponse(context, (JSONObject) data);
								}
								hideProgressDialog();
							}
						});
					}
				});
			}
		}.start();
	}

	/**
	 * Posted to the handler so it can be called from any thread. The dialog is created on first
	 * use and cannot be cancelled by the user.
	 */
	final void showProgressDialog() {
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
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Creates the dialog if none exists yet, so dismiss always has an object to act on.
	 */
	final void hideProgressDialog() {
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
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Built when fields are initialized, before onCreate, and attached to the vote button in
	 * initViews.
	 */
	private View.OnClickListener voteClickListener = new LikeClickListener(this);

	/**
	 * Estimates a display height for an addon's first image, raises maxImageHeight if it is
	 * taller, and sets itemWidth. Phone example: a 1080 px screen and a 600x300 image give 300 *
	 * 1080 / 600 = 540.
	 */
	private void computeImageHeight(HashMap info) {
		// Default size from the screen width
		int defaultWidth = screenWidth - AddonListAdapter.dpToPx(50);
		int defaultHeight = 0;

		// Fallback when the addon has no images: one third of the screen width minus 50dp.
		defaultHeight = defaultWidth / 3;
		itemWidth = defaultWidth;

		if (info.containsKey("images") && ((ArrayList)info.get("images")).size() > 0) {
			Map image = (Map) ((ArrayList)info.get("images")).get(0);

			// Sizes may arrive as Integer, Double or Float, and each is truncated to int. Any
			// other type keeps the default.
			if (image.get("width") instanceof Integer) {
				defaultWidth = (int) image.get("width");
			} else if (image.get("width") instanceof Double) {
				defaultWidth = ((Double) image.get("width")).intValue();
			} else if (image.get("width") instanceof Float) {
				defaultWidth = ((Float) image.get("width")).intValue();
			}

			if (image.get("height") instanceof Integer) {
				defaultHeight = (int) image.get("height");
			} else if (image.get("height") instanceof Double) {
				defaultHeight = ((Double) image.get("height")).intValue();
			} else if (image.get("height") instanceof Float) {
				defaultHeight = ((Float) image.get("height")).intValue();
			}
		}

		if (defaultHeight > 0) {
			if (AddonListAdapter.isLargeScreen(context)) {
				// On large screens the height is divided by the number of 300dp columns that fit.
				// If 300dp is 900 px, a 2400 px screen fits 2 columns and the height is halved.
				if (screenWidth / AddonListAdapter.dpToPx(300) > 1) {
					defaultHeight = defaultHeight / (screenWidth / AddonListAdapter.dpToPx(300));
				}
			} else {
				// Scales the image to the full screen width while keeping its aspect ratio.
				defaultHeight = defaultHeight * screenWidth / defaultWidth;
			}
		}

		// Apply new height for image
		if (defaultHeight > maxImageHeight) {
			maxImageHeight = defaultHeight;
		}
	}

	private void openEditForm() {
		// Show form
		Intent intent = new Intent(context, RequestAddonsFormActivity.class);
		intent.putExtra("EXTRA_INFO", requestData);
		startActivity(intent);

		// log form event
		Gson gson = new Gson();
		Map map = gson.fromJson("{'from':'edit'}", Map.class);
		AnalyticsTracker.getInstance().logCustomEventSafe("Open Request Addons Form", map);
	}

	/**
	 * Skips the slide-out animation when leaving for the edit form. Otherwise it slides out to the
	 * right, mirroring the enter animation set in onCreate.
	 */
	@Override
	public void finish() {
		if (editing) {
			super.finish();
			return;
		}

		super.finish();
		overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		DebugLog.logWarn(DebugLog.callerTag(), "Activity Result : " + requestCode + ", " + resultCode + ", " + data);
		// Re-posts every result on EventBus so listeners outside this activity receive
		// it.
		EventBus.getInstance().post(new ActivityResultEvent(requestCode, resultCode, data));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);

		setContentView(R.layout.activity_request_addon_detail);

		// context and handler are set first because the color lookups, dialogs and later callbacks
		// use them.
		this.context = this;
		this.handler = new Handler(getMainLooper());
		this.prefs = getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE);
		likedColor = ContextCompat.getColor(context, R.color.liked_color);
		unlikedColor = ContextCompat.getColor(context, R.color.default_liked_color);
		responseColor = ContextCompat.getColor(context, R.color.request_response);
		requestingColor = ContextCompat.getColor(context, R.color.request_requesting);

		DebugLog.logWarn(DebugLog.callerTag(), "Init " + requestData);

		// Get request item from intent
		try {
			// With no ITEM extra, requestData is null and containsKey throws. The catch below then
			// substitutes an empty map and shows a message.
			requestData = (HashMap) getIntent().getSerializableExtra("ITEM");
			if (requestData.containsKey("id")) {
				requestId = String.valueOf(requestData.get("id"));
			}
		} catch (NullPointerException e) {
			requestData = new HashMap();
			UiMessages.showDialog(context, "Cannot load requests. Please try again");
		}

		// Get screen size
		Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenWidth = size.x;
		screenHeight = size.y;

		// Render data
		initViews();
		bindDetails();
		setupAddonTabs();

		// log detail
		AnalyticsTracker.getInstance().logCustomEventSafe("Open Request Addons Detail", null);
	}

	@Override
	public void onDestroy() {
		// Dismisses a showing dialog so it is not left attached to the destroyed window.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}
}
