// Stand-in for Amazon Mobile Ads (not served here): ads never fill.
package com.amazon.device.ads;

public class AdRegistration {
    private static String appKey;

    public static void setAppKey(String key) {
        appKey = key;
    }
}
