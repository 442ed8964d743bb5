// Stand-in for the AppLovin SDK (not served here): ads never fill, so no ad exists.
package com.applovin.sdk;

public interface AppLovinAd {
}
