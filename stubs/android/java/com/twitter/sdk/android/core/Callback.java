// Stand-in for Twitter Kit (not served; the app shows "temporarily unavailable" instead of a Twitter sign-in): the outcome of a call.
package com.twitter.sdk.android.core;

public abstract class Callback<T> {

    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
