// Stand-in for Twitter Kit (not served; the app shows "temporarily unavailable" instead of a Twitter sign-in): the sign-in client. The app
// declares one but never signs in with it.
package com.twitter.sdk.android.core.identity;

public class TwitterAuthClient {
}
