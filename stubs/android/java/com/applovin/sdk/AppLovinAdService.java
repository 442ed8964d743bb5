// Stand-in for the AppLovin SDK (not served here): ads never fill. A load request is taken and
// never answers (no failure callback: the code would answer one by reloading).
package com.applovin.sdk;

public class AppLovinAdService {
    AppLovinAdService() {
    }

    public void loadNextAd(AppLovinAdSize adSize, AppLovinAdLoadListener listener) {
    }
}
