// Stand-in for Amazon Mobile Ads (not served here): ads never fill, so no ad has properties.
package com.amazon.device.ads;

public interface AdProperties {
    AdType getAdType();

    enum AdType {
    }
}
