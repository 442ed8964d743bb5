// Stand-in for Google Mobile Ads' rewarded video (not served here): ads never fill. loadAd ends in
// onRewardedVideoAdFailedToLoad (no fill), posted on the main looper; nothing is ever shown.
package com.google.android.gms.ads.reward;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    private RewardedVideoAdListener listener;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRewardedVideoAdFailedToLoad(3); // no fill
                }
            }
        });
    }

    public void show() {
        // Nothing loaded, nothing to show.
    }
}
