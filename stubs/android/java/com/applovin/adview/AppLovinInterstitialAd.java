// Stand-in for the AppLovin SDK's interstitial (not served here): ads never fill, so there is never
// an ad to render and nothing is displayed.
package com.applovin.adview;

import android.content.Context;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinInterstitialAd {
    public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, Context context) {
        return new AppLovinInterstitialAdDialog() {
            private AppLovinAdDisplayListener listener;

            @Override
            public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
                this.listener = listener;
            }

            @Override
            public void showAndRender(AppLovinAd ad) {
                // No ad was ever received: nothing to display.
            }
        };
    }
}
