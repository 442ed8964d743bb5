// Stand-in for Google Mobile Ads' old app-install native ad (not served here): ads never fill.
package com.google.android.gms.ads.formats;

import android.os.Bundle;

public abstract class NativeAppInstallAd {
    public abstract Bundle getExtras();
}
