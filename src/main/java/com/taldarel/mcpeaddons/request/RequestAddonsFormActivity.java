/*
 * Runs a form that either creates a new addon request or edits an existing one. onCreate sets
 * context and handler, then initViews binds the inputs and spinner, then fillFormFromExtras
 * pre-fills from "EXTRA_INFO", whose "id" switches the form into edit mode, and finally it may
 * show an interstitial. The submit button sends users without a valid session to LoginActivity;
 * otherwise submitRequest builds a form map on a worker thread and calls the API client's create
 * or update. The callbacks post error dialogs or a success toast and finish() to the main-looper
 * handler. showProgress and hideProgress share one lazily created dialog.
 */
package com.taldarel.mcpeaddons.request;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.taldarel.mcpeaddons.AddonUtils;
import com.taldarel.mcpeaddons.AddonsApiClient;
import com.taldarel.mcpeaddons.AdsManager;
import com.taldarel.mcpeaddons.Constants;
import com.taldarel.mcpeaddons.LoginActivity;
import com.taldarel.mcpeaddons.R;
import com.taldarel.mcpeaddons.UiMessages;

import org.json.JSONObject;

import utils.AnalyticsTracker;
import utils.DebugLog;

public class RequestAddonsFormActivity extends Activity {

    private android.content.SharedPreferences preferences;

	private FirebaseRemoteConfig remoteConfig;
	/**
	 * Localized labels, indexed the same way as the codes mcworld, mcpack and other in
	 * onItemSelected.
	 */
	private String[] categories;
	/**
	 * The code sent to the server; defaults to "mcpack" and is updated by the spinner or by the
	 * extras.
	 */
	private String category;

	private android.os.Handler handler;

	private android.content.Context context;
	private ProgressDialog progressDialog;
	/**
	 * Null means submit creates a new request; a value means that request is updated.
	 */
	private String requestId;

	private android.widget.EditText contactInput;
	private android.widget.EditText titleInput;
	private android.widget.EditText descriptionInput;
	private android.widget.EditText urlInput;
	private android.widget.Spinner categorySpinner;

	private void initViews() {
		findViewById(R.id.btn_left).setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(android.view.View view) {
				finish();
			}
		});
		findViewById(R.id.btn_right).setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(android.view.View view) {
				// The session is checked on every tap. The login result (code 999) is only logged,
				// so the user taps again after logging in.
				boolean isLogined = AddonsApiClient.getInstance().hasValidSession();
				if (!isLogined) {
					android.content.Intent intent = new android.content.Intent(context, LoginActivity.class);
                    AnalyticsTracker.getInstance().logCustomEventSafe("Open Login View", new Gson().fromJson("{'from':'request addon form'}", java.util.Map.class));
                    startActivityForResult(intent, 999);
				} else {
					submitRequest();
				}
			}
		});

		((TextView)findViewById(R.id.txt_title)).setText(getString(R.string.request_write_form_title));

		this.contactInput = (android.widget.EditText)findViewById(R.id.etxt_contact);
		this.titleInput = (android.widget.EditText)findViewById(R.id.etxt_title);
		this.descriptionInput = (android.widget.EditText)findViewById(R.id.etxt_desc);
		this.urlInput = (android.widget.EditText)findViewById(R.id.etxt_url);

		// Builds its adapter with the context field, so onCreate must set context before calling
		// initViews.
		setupCategorySpinner();
	}

	/**
	 * Must run after initViews, because it writes into the inputs and the spinner.
	 */
	private void fillFormFromExtras() {
		if (!getIntent().hasExtra("EXTRA_INFO")) {
			return;
		}
		DebugLog.logWarning(DebugLog.getCallerTag(), "WHERE IS.... 1");
		java.util.HashMap info = (java.util.HashMap)getIntent().getSerializableExtra("EXTRA_INFO");

		DebugLog.logWarning(DebugLog.getCallerTag(), "WHERE IS.... 2 " + info);

		if (info.containsKey("id")) {
			this.requestId = String.valueOf(info.get("id"));
		}
		if (info.containsKey("contact")) {
			this.contactInput.setText(String.valueOf(info.get("contact")));
		}
		if (info.containsKey("title")) {
			this.titleInput.setText(String.valueOf(info.get("title")));
		}
		if (info.containsKey("description")) {
			this.descriptionInput.setText(String.valueOf(info.get("description")));
		}
		if (info.containsKey("url")) {
			this.urlInput.setText(String.valueOf(info.get("url")));
		}
		if (info.containsKey("category")) {
			String cate = String.valueOf(info.get("category"));
			if (this.categories != null && this.categorySpinner != null) {
				// Counts labels before the first exact match. With no match, position ends at 3,
				// which is not below the spinner's count of 3, so the selection is left unchanged.
				int position = 0;
				int length = this.categories.length;

				for (int i = 0 ; i < length; i++) {
					if (this.categories[i].contentEquals(cate)) {
						break;
					}
					position++;
				}
				if (position < this.categorySpinner.getCount()) {
					this.categorySpinner.setSelection(position);
				}
			}
			// The raw extra value becomes the category whether or not any label matched.
			this.category = cate;
		}

		DebugLog.logWarning(DebugLog.getCallerTag(), "WHERE IS.... 3");
	}

	/**
	 * 작성된 정보를 업로드한다.
	 */
	private void submitRequest() {

		// Show progress
		showProgress();

		new Thread() {
			@Override
			public void run() {
				// Only non-empty text fields go into the form, so an unchanged blank field is
				// simply left out rather than sent empty.
				java.util.HashMap<String, Object> form = new java.util.HashMap<String, Object>();
				if (category != null) {
					form.put("category", category);
				}
				if (titleInput.getText().length() > 0) {
					form.put("title", titleInput.getText().toString());
				}
				if (descriptionInput.getText().length() > 0) {
					form.put("description", descriptionInput.getText().toString());
				}
				if (contactInput.getText().length() > 0) {
					form.put("contact", contactInput.getText().toString());
				}
				if (urlInput.getText().length() > 0) {
					form.put("url", urlInput.getText().toString());
				}

				// A null requestId means a new request. Otherwise the existing request with that id
				// is updated.
				if (requestId == null) {
					// Both outcomes call hideProgress, and UI work is posted to the main handler
					// because this callback may run off the main thread.
					AddonsApiClient.getInstance().createAddonRequest(form, new AddonsApiClient.ResponseCallback() {
						@Override
						public void onResult(boolean result, String message, Object response) {

							if (!result) {
								hideProgress();
								handler.post(new Runnable() {
									@Override
									public void run() {
										// The failure response is cast to JSONObject; any other
										// type throws ClassCastException.
										com.taldarel.mcpeaddons.UiMessages.showErrorResponse(context, (JSONObject) response);
									}
								});

							} else {

								hideProgress();

								handler.post(new Runnable() {
									@Override
									public void run() {
										android.widget.Toast.makeText(context, getString(R.string.toast_success_requst_upload), android.widget.Toast.LENGTH_SHORT).show();
										finish();
									}
								});
							}
						}
					});
				} else {
					// Same result handling as the create path; on failure it returns early,
					// otherwise it shows the toast and finishes.
					AddonsApiClient.getInstance().updateAddonRequest(requestId, form, false, new AddonsApiClient.ResponseCallback() {
						@Override
						public void onResult(boolean result, String message, Object response) {

							if (!result) {
								hideProgress();
								handler.post(new Runnable() {
									@Override
									public void run() {
										com.taldarel.mcpeaddons.UiMessages.showErrorResponse(context, (JSONObject) response);
									}
								});
								return;
							}

							hideProgress();

							handler.post(new Runnable() {
								@Override
								public void run() {
									android.widget.Toast.makeText(context, getString(R.string.toast_success_requst_upload), android.widget.Toast.LENGTH_SHORT).show();
									finish();
								}
							});

						}
					});
				}

			}
		}.start();

	}

	/**
	 * Creates the dialog if absent so dismiss always has a target. IllegalArgumentException, which
	 * dismissing a detached dialog can raise, is caught and printed.
	 */
	private void hideProgress() {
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

				} catch (java.lang.IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void setupCategorySpinner() {
		categories = new String[] {
			getString(R.string.filter_request_addon_category_mcworld),
			getString(R.string.filter_request_addon_category_mcpack),
			getString(R.string.filter_request_addon_category_other)
		};
		if (categorySpinner == null) {
			categorySpinner = (android.widget.Spinner)findViewById(R.id.dd_category);
		}

		this.category = "mcpack"; // Default is mcpack

		// Uses the context field, so onCreate must assign it before initViews.
		ArrayAdapter adapter = new ArrayAdapter(context, R.layout.item_ddl_text, categories);
		categorySpinner.setAdapter(adapter);
		// Index 1 is the mcpack label, which matches the default category above.
		categorySpinner.setSelection(1);

		categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
				// Positions outside 0 to 2 leave category unchanged.
				if (position == 0) {
					category = "mcworld";
				} else if (position == 1) {
					category = "mcpack";
				} else if (position == 2) {
					category = "other";
				}

				DebugLog.logWarning(DebugLog.getCallerTag(), "Selected... " + categories[position] + " :: " + category);
			}

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
	}

	/**
	 * Posting to the main handler lets this be called from any thread. Because it is posted before
	 * the worker thread starts, show always runs ahead of the later hideProgress post on the same
	 * queue.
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

				} catch (java.lang.IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void finish() {
		super.finish();
	}

    @Override
	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		DebugLog.logWarning(DebugLog.getCallerTag(), "Activity Result : " + requestCode + ", " + resultCode + ", " + data);
	}

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.activity_request_addon_form);

		this.context = this;
        if (com.taldarel.mcpeaddons.AdsManager.getInstance().isPlayServicesAvailable(this.context)) {
            this.remoteConfig = FirebaseRemoteConfig.getInstance();
        }

		// Main-looper handler used by every callback that touches the UI.
		this.handler = new android.os.Handler(getMainLooper());
		this.preferences = getSharedPreferences("PREF_MCPE_ADDONS", MODE_PRIVATE);

		initViews();
		fillFormFromExtras();

        com.taldarel.mcpeaddons.AdsManager ads = com.taldarel.mcpeaddons.AdsManager.getInstance();
        if (Constants.USE_AD) {

            // Without remote config the ratio defaults to 1.0, unlike the 0.0 default in the
            // suggestion fragment.
            double ratio = this.remoteConfig != null ? this.remoteConfig.getValue("ad_fullscreen_ratio_request_form").asDouble() : 1.0f;
            ads.showInterstitial(this.context, ratio, null);
        }
	}

	@Override
	public void onDestroy() {
		// Dismisses a still-showing dialog before the activity is torn down.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}
}
