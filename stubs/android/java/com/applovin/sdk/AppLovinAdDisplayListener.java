// Stand-in for the AppLovin SDK (not served here): ads never fill, so nothing is displayed.
package com.applovin.sdk;

public interface AppLovinAdDisplayListener {
    void adDisplayed(AppLovinAd ad);

    void adHidden(AppLovinAd ad);
}
