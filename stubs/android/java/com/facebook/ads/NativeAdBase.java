// Stand-in for Facebook Audience Network (not served here): ads never fill.
package com.facebook.ads;

public abstract class NativeAdBase implements Ad {
    public enum MediaCacheFlag {
        ALL
    }
}
