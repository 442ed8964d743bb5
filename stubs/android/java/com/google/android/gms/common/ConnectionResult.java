// Stand-in for Google Play services (not served here): a connection or availability status.
package com.google.android.gms.common;

import android.app.PendingIntent;

public final class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
    public static final int SERVICE_INVALID = 9;

    private final int statusCode;
    private final String message;

    public ConnectionResult(int statusCode) {
        this(statusCode, null, null);
    }

    public ConnectionResult(int statusCode, PendingIntent pendingIntent, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    public int getErrorCode() {
        return statusCode;
    }

    /**
     * The message given with the status, or null.
     */
    public String getErrorMessage() {
        return message;
    }
}
