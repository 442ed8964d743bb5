// Stand-in for the AppLovin SDK (not served here): ads never fill, and no load ever reports back.
package com.applovin.sdk;

public interface AppLovinAdLoadListener {
    void adReceived(AppLovinAd ad);

    void failedToReceiveAd(int errorCode);
}
