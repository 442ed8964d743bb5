// Stand-in for Unity Ads (not served here): ads never fill. initialize records the game and its
// listener; no placement ever becomes ready, so nothing is shown.
package com.unity3d.ads;

import android.app.Activity;

public class UnityAds {
    private static boolean initialized;
    private static String gameId;
    private static IUnityAdsListener listener;

    public static boolean isInitialized() {
        return initialized;
    }

    public static void initialize(Activity activity, String gameId, IUnityAdsListener listener, boolean testMode) {
        UnityAds.gameId = gameId;
        UnityAds.listener = listener;
        initialized = true;
    }

    public static boolean isReady(String placementId) {
        return false;
    }

    public static void show(Activity activity, String placementId) {
        // No placement is ever ready: nothing to show.
    }

    public enum FinishState {
        COMPLETED,
        SKIPPED,
        ERROR
    }

    public enum UnityAdsError {
    }
}
