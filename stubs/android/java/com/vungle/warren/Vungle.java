// Stand-in for the Vungle SDK (not served here): ads never fill. The SDK is never initialized here,
// so no ad can load or play; a load or play request ends in onError, posted on the main looper.
package com.vungle.warren;

import android.os.Handler;
import android.os.Looper;

public class Vungle {
    public static boolean isInitialized() {
        return false;
    }

    public static void loadAd(final String placementId, final LoadAdCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onError(placementId, new Throwable("Vungle is not initialized"));
            }
        });
    }

    public static boolean canPlayAd(String placementId) {
        return false;
    }

    public static void playAd(final String placementId, AdConfig config, final PlayAdCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onError(placementId, new Throwable("Vungle is not initialized"));
            }
        });
    }

    public static VungleNativeAd getNativeAd(String placementId, PlayAdCallback callback) {
        return null;
    }
}
