// Stand-in for Google Mobile Ads' old-API native ad (not served here): ads never fill, so no
// instance is ever made and the loaded-listener is never called.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.nativead.NativeAd;

public abstract class UnifiedNativeAd extends NativeAd {
    public abstract String getMediationAdapterClassName();

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }
}
