// Stand-in for the Facebook SDK core (Facebook sign-in is a service that can't be had here): the token of the
// signed-in user, as the login result intent carried it, with the profile extras of that intent (which the Graph
// "me" request answers from).
package com.facebook;

import android.os.Bundle;

public final class AccessToken {

    private static AccessToken currentAccessToken;

    private final String token;
    private final String userId;
    final Bundle profile;

    public AccessToken(String token, String userId, Bundle profile) {
        this.token = token;
        this.userId = userId;
        this.profile = profile == null ? new Bundle() : new Bundle(profile);
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    /** There is no server here to refresh with: the current token stays as it is. */
    public static void refreshCurrentAccessTokenAsync() {
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
