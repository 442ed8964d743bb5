/*
 * Shows a preloaded native ad full screen, then hides the action bar, the controls view and the
 * system bars. onPostCreate and onResume both go through scheduleHide, which drops any pending
 * hide before posting a new one on the shared handler. hideControls then posts the immersive-flag
 * runnable 300 ms later. If no ad is loaded, the activity finishes at once. Back is swallowed, so
 * the close button is the user's way out.
 */
package com.taldarel.mcpeaddons;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

public class FullscreenAdsActivity extends AppCompatActivity {
    /**
     * A single handler runs every runnable here, so removeCallbacks on it cancels pending work
     * posted by any of them.
     */
    private final Handler handler = new Handler();
    private View contentView;
    private final Runnable hideSystemUiRunnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            // Combines the low-profile, fullscreen and hide-navigation flags with sticky immersive
            // mode. The layout flags lay the content out as if the bars were already hidden, so it
            // does not jump when they disappear.
            contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    };
    private View controlsView;
    /**
     * Reverses hideControls by showing the action bar and the controls view again.
     */
    private final Runnable showControlsRunnable = new Runnable() {
        @Override
        public void run() {
            @SuppressLint("RestrictedApi") ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
            controlsView.setVisibility(View.VISIBLE);
        }
    };
    private boolean controlsVisible;
    private final Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };
    /**
     * Returns false so the touch still reaches the view's own handlers, while each touch pushes
     * the hide back to 3 seconds from now.
     */
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            scheduleHide(3000);
            return false;
        }
    };

    /**
     * Removing first keeps only one hide pending, so repeated calls restart the delay instead of
     * stacking. For example, calls at 0 and 2000 ms with delay 3000 hide once, at 5000 ms.
     */
    private void scheduleHide(int delay) {
        handler.removeCallbacks(hideControlsRunnable);
        handler.postDelayed(hideControlsRunnable, delay);
    }

    private void hideControls() {
        // Hide UI first
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        controlsView.setVisibility(View.GONE);
        controlsVisible = false;

        // Schedule a runnable to remove the status and navigation bar after a delay
        handler.removeCallbacks(showControlsRunnable);
        handler.postDelayed(hideSystemUiRunnable, 300L);
    }

    private void loadNativeAd() {
        // The ad comes already loaded from AdsManager. With none ready, the screen closes before
        // anything is inflated.
        NativeAd ad = AdsManager.getInstance().getLoadedNativeAd();
        if (ad == null) {
            finish();
            return;
        }
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        ViewGroup nativeContainer = findViewById(R.id.ads_container);

        // Inflated with attachToRoot false so the container supplies the layout params. The view
        // is then added explicitly, after the ad has been bound to it.
        NativeAdView newAdView = (NativeAdView) inflater.inflate(R.layout.item_admob_native_unified_fullscreen, nativeContainer, false);
        DebugLog.logWarn(DebugLog.callerTag(), "Interstitial Debug] Fullscreen Native activity init (Unified Ad)" + ad + " :: " + newAdView);

        if (newAdView != null) {
            AdsManager.getInstance().bindAdMobNativeAd(ad, newAdView);
            nativeContainer.addView(newAdView);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fullscreen_ads);

        // Locks the screen to portrait unless the app setting allows rotation.
        if(!Application.isRotationAllowed(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        controlsVisible = false;
        controlsView = findViewById(R.id.fullscreen_content_controls);
        contentView = findViewById(R.id.fullscreen_content);

        // A click on the background only logs; it neither closes the screen nor reveals the
        // controls.
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DebugLog.logWarn(DebugLog.callerTag(), "Interstitial Debug] Fullscreen clicked.. background");
            }
        });

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        loadNativeAd();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Don't finish activities on back press
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Trigger the initial hide() shortly after the activity has been
        // created, to briefly hint to the user that UI controls
        // are available.
        scheduleHide(100);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Even a zero delay posts through the handler, so hiding runs after onResume returns
        // rather than inside it.
        scheduleHide(0);
    }
}
