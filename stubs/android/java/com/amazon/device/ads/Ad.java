// Stand-in for Amazon Mobile Ads (not served here): ads never fill.
package com.amazon.device.ads;

public interface Ad {
}
