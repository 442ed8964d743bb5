// Stand-in for Twitter Kit (not served; the app shows "temporarily unavailable" instead of a Twitter sign-in):
// the sessions; no sign-in makes one here.
package com.twitter.sdk.android.core;

public class SessionManager<T> {

    /** No session is ever made here, so there is none to clear. */
    public void clearActiveSession() {
    }
}
