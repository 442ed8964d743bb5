// Stand-in for Google Mobile Ads' old content native ad (not served here): ads never fill.
package com.google.android.gms.ads.formats;

import android.os.Bundle;

public abstract class NativeContentAd {
    public abstract Bundle getExtras();
}
