// Stand-in for Twitter Kit (not served; the app shows "temporarily unavailable" instead of a Twitter sign-in): a Twitter error.
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {

    public TwitterException(String message) {
        super(message);
    }
}
