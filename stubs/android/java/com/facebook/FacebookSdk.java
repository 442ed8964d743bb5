// Stand-in for the Facebook SDK core (Facebook sign-in is a service that can't be had here): holds the
// application context given to sdkInitialize.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static volatile Context applicationContext;

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    private FacebookSdk() {
    }
}
