// Stand-in for Amazon Mobile Ads' interstitial (not served here): ads never fill. loadAd ends in
// onAdFailedToLoad, posted on the main looper; it is never ready and never shown or dismissed.
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdFailedToLoad(InterstitialAd.this, new AdError(AdError.ErrorCode.NO_FILL, "No ad to show"));
                }
            }
        });
    }

    public boolean isReady() {
        return false;
    }

    public boolean showAd() {
        // Nothing loaded, nothing to show.
        return false;
    }
}
