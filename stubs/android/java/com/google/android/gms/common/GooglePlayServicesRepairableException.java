// Stand-in for Google Play services (not served here): thrown by client calls when the services
// program needs an update or must be enabled; the intent leads the user there.
package com.google.android.gms.common;

import android.content.Intent;

public class GooglePlayServicesRepairableException extends Exception {

    public GooglePlayServicesRepairableException(int connectionStatusCode, String msg, Intent intent) {
        super(msg);
    }
}
