// Stand-in for the AppLovin SDK's ad view (not served here): ads never fill. loadNextAd is taken
// and never answers (no failure callback: the code would answer one by reloading); the view stays
// empty.
package com.applovin.adview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;

public class AppLovinAdView extends FrameLayout {
    private AppLovinAdSize adSize;
    private AppLovinAdLoadListener adLoadListener;

    public AppLovinAdView(Context context) {
        super(context);
    }

    public AppLovinAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppLovinAdView(AppLovinAdSize adSize, Context context) {
        super(context);
        this.adSize = adSize;
    }

    public void setAdLoadListener(AppLovinAdLoadListener listener) {
        this.adLoadListener = listener;
    }

    public void loadNextAd() {
    }
}
