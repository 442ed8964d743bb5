// Stand-in for Google Mobile Ads' reward item (not served here): ads never fill, so no reward is
// ever given.
package com.google.android.gms.ads.reward;

public interface RewardItem {
    String getType();

    int getAmount();
}
